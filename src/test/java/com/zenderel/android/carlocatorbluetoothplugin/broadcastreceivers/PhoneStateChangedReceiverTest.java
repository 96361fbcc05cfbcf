/*
 * Robolectric tests for the receiver that starts a location save when the car's Bluetooth device
 * disconnects or the phone leaves a car dock. Each test writes options into the EditPreferences
 * file and sends broadcasts through the application. It then idles the main looper so receivers
 * run, and checks the next activity the application started. A save is an insert on the carlocator
 * locations URI. The dock tests show the receiver remembers the previous dock state between
 * broadcasts.
 */
package com.zenderel.android.carlocatorbluetoothplugin.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.zenderel.android.carlocatorbluetoothplugin.activities.EditPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateChangedReceiverTest {
	private final Application application = RuntimeEnvironment.getApplication();

	private SharedPreferences preferences() {
		return application.getSharedPreferences(EditPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when nothing was started, and consumes the intent it returns.
	 */
	private Intent startedActivity() {
		return shadowOf(application).getNextStartedActivity();
	}

	/**
	 * Every disconnect uses the same address and only the name changes, so these cases differ by
	 * device name alone.
	 */
	private void disconnect(String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		application.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void dock(int state) {
		application.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSaveStarted() {
		Intent started = startedActivity();
		assertEquals(Intent.ACTION_INSERT, started.getAction());
		assertEquals(Uri.parse("carlocator://locations/"), started.getData());
		// Masks out the other flags so only the new-task bit is checked; starting an activity from
		// outside an activity needs it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void disconnectOfTheStoredDeviceSavesAndReleasesTheWakeLock() {
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR, true)
				.putString(EditPreferences.KEY_BLUETOOTH_NAME, "Car").commit();

		disconnect("Car");

		assertSaveStarted();
		// getLatestWakeLock is dereferenced, so the receiver must have taken a wake lock and
		// released it after starting the save.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void otherDeviceNamelessDeviceOrOptionOffDoNotSave() {
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR, true)
				.putString(EditPreferences.KEY_BLUETOOTH_NAME, "Car").commit();
		// Another device, a device with no name, and the right device with the option off must all
		// leave no started activity.
		disconnect("Headset");
		disconnect(null);
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR, false).commit();
		disconnect("Car");

		assertNull(startedActivity());
		// The wake lock must be released even when nothing is saved.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void leavingACarDockSaves() {
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT, true).commit();

		// Entering the car dock only records the state and starts nothing.
		dock(Intent.EXTRA_DOCK_STATE_CAR);
		assertNull(startedActivity());
		dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);

		assertSaveStarted();
	}

	@Test
	public void firstUndockOrLeavingADeskDockDoNotSave() {
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT, true).commit();
		// An undock with no stored state and an undock after a desk dock must not save; only car
		// followed by undocked counts.
		dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
		dock(Intent.EXTRA_DOCK_STATE_DESK);
		dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);

		assertNull(startedActivity());
	}

	@Test
	public void withTheOptionOffTheDockStateIsNotStored() {
		// With the option off, the car dock is not remembered, so the later undock finds no car
		// state even after the option is turned on.
		dock(Intent.EXTRA_DOCK_STATE_CAR);
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT, true).commit();
		dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);

		assertNull(startedActivity());
	}
}
