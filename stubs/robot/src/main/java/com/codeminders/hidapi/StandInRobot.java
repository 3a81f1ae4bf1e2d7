/*
 * Stand-in for the robot on the USB HID link, which is a device and cannot be had here. It answers
 * the program's commands from its own state: byte 0 of a report is the report id, byte 1 the
 * command; a reply starts with the command it answers. Tests and tries attach or detach it, set its
 * battery and firmware, and read what it holds.
 */
package com.codeminders.hidapi;

import java.io.ByteArrayOutputStream;

public final class StandInRobot {

	public static volatile boolean attached = true;
	public static int battery = 80;
	public static int firmwareMajor = 1, firmwareMinor = 4;
	/** Firmware date as the ping reply carries it: day, month, year. */
	public static String firmwareDate = "15 mar 24";
	public static String serial = "RB123456789";
	/** The last date the program sent (day, month code, year), as received. */
	public static String date = "";
	/** The program bytes of the last complete download. */
	public static byte[] program = new byte[0];
	/** 100 memory cells, 2 bytes each. */
	public static final byte[] memory = new byte[200];
	public static final byte[] calibration = new byte[4];
	public static int level;
	/** A failing robot: SILENT gives no reply, ERROR replies 0xFF, WRONG replies another command. */
	public static final int WORKING = 0, SILENT = 1, ERROR = 2, WRONG = 3;
	public static int fault = WORKING;

	private static byte[] reply;
	private static ByteArrayOutputStream download = new ByteArrayOutputStream();

	static synchronized byte[] takeReply() {
		byte[] r = reply;
		reply = null;
		return r;
	}

	private static void answer(int command, byte[] payload) {
		byte[] r = new byte[64];
		r[0] = (byte) (fault == ERROR ? 0xFF : fault == WRONG ? command + 1 : command);
		System.arraycopy(payload, 0, r, 1, Math.min(payload.length, 63));
		reply = fault == SILENT ? null : r;
	}

	static synchronized void receive(byte[] report) {
		int command = report[1];
		switch (command) {
		case 6: {
			byte[] p = new byte[12];
			p[0] = (byte) battery;
			p[1] = (byte) firmwareMajor;
			p[2] = (byte) firmwareMinor;
			byte[] d = firmwareDate.getBytes();
			System.arraycopy(d, 0, p, 3, Math.min(d.length, 9));
			answer(6, p);
			break;
		}
		case 'R':
			if (report[2] == 0) {
				answer('R', ("\0\0" + serial).getBytes());
			} else if (report[2] == 1) {
				serial = new String(report, 5, 11).trim();
			} else if (report[2] == 2) {
				date = new String(report, 3, 6);
			}
			break;
		case 2:
			level = report[2];
			break;
		case 0:
			download.reset();
			download.write(report, 2, 62);
			answer(-3, new byte[0]);
			break;
		case 1:
			download.write(report, 2, 62);
			answer(-3, new byte[0]);
			break;
		case -2:
			program = download.toByteArray();
			break;
		case 'n': {
			int block = report[3] * 50;
			if (report[2] == 0) {
				System.arraycopy(report, 4, memory, block, 50);
				answer('n', new byte[0]);
			} else {
				// the block follows the command and one free byte
				byte[] p = new byte[51];
				System.arraycopy(memory, block, p, 1, 50);
				answer('n', p);
			}
			break;
		}
		case 3:
			System.arraycopy(report, 2, calibration, 0, 4);
			break;
		case 7:
			answer(7, calibration);
			break;
		}
	}
}
