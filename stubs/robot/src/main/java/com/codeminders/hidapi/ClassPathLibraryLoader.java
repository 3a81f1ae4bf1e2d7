/*
 * Stand-in for com.codeminders.hidapi.ClassPathLibraryLoader: there is no native library to load;
 * the devices are the stand-in robot (StandInRobot).
 */
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {

	public static boolean loadNativeHIDLibrary() {
		return true;
	}
}
