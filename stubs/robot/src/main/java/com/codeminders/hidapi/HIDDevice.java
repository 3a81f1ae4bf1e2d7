/*
 * Stand-in for com.codeminders.hidapi.HIDDevice: a handle on the stand-in robot. Reports written
 * go to the robot; reads return its pending reply.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDevice {

	public void close() {
	}

	public int write(byte[] report) throws IOException {
		if (!StandInRobot.attached) {
			throw new IOException("device detached");
		}
		StandInRobot.receive(report);
		return report.length;
	}

	/** Copies the robot's pending reply, if any, and gives its length; 0 when there is none. */
	public int readTimeout(byte[] buffer, int milliseconds) {
		byte[] reply = StandInRobot.takeReply();
		if (reply == null) {
			return 0;
		}
		System.arraycopy(reply, 0, buffer, 0, Math.min(reply.length, buffer.length));
		return reply.length;
	}
}
