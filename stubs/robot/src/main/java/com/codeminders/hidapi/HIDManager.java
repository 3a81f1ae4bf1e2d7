/*
 * Stand-in for com.codeminders.hidapi.HIDManager: lists the stand-in robot while it is attached.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {

	private static final HIDManager instance = new HIDManager();

	public static HIDManager getInstance() throws IOException {
		return instance;
	}

	public HIDDeviceInfo[] listDevices() throws IOException {
		return StandInRobot.attached ? new HIDDeviceInfo[] {new HIDDeviceInfo()} : new HIDDeviceInfo[0];
	}
}
