/*
 * Stand-in for com.codeminders.hidapi.HIDDeviceInfo: the stand-in robot's vendor and product.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDeviceInfo {

	public int getVendor_id() {
		return 0x04D8;
	}

	public int getProduct_id() {
		return 0x1947;
	}

	public HIDDevice open() throws IOException {
		return StandInRobot.attached ? new HIDDevice() : null;
	}
}
