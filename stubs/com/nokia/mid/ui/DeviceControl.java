/*
 * Stand-in for the Nokia UI API's DeviceControl (a device API that no registry serves).
 * It holds only the member the program calls; the backlight level is kept, nothing is lit.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	private static int lightLevel;

	/**
	 * Only keeps the level, unlike the Nokia API, which sets the device's lights.
	 */
	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
