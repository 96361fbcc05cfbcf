/*
 * Holds app-wide constants: a debug flag and two URI scheme prefixes for building intents.
 */
package com.zenderel.android.carlocatorbluetoothplugin;

public class Global {
	public static final boolean DEBUG = false;
	public static final String CAR_LOCATOR_SCHEME = "carlocator://";
	public static final String CAR_LOCATOR_BLUETOOTH_PLUGIN_SCHEME = "carlocatorbluetoothplugin://";
}
