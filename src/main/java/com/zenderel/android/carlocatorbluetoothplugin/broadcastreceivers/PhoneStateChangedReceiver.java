/*
 * Asks for the car's location to be saved when a chosen Bluetooth device disconnects or the phone
 * leaves a car dock. Each call wakes the screen, lifts the keyguard and reads the settings file
 * written by the preferences screen. It then runs two checks, each gated by its own checkbox. The
 * dock check stores the last dock state between broadcasts to spot the car-to-undocked step. Both
 * locks are released before returning.
 */
package com.zenderel.android.carlocatorbluetoothplugin.broadcastreceivers;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.zenderel.android.carlocatorbluetoothplugin.Global;
import com.zenderel.android.carlocatorbluetoothplugin.activities.EditPreferences;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyGuardLock;

	private static final String KEY_LAST_DOCK_STATE = "last_dock_state";
	private SharedPreferences mSharedPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CarLocatorBluetoothPlugin");
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		mKeyGuardLock = keyguardManager.newKeyguardLock("CarLocatorBluetoothPlugin");

		mWakeLock.acquire();
		mKeyGuardLock.disableKeyguard();
		
		Bundle bundle = intent.getExtras();
		mSharedPreferences = context.getSharedPreferences(EditPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// Check if we need to do save on bluetooth unpair
		if (mSharedPreferences.getBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR, false)) {
			if (bundle != null) {
				if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					BluetoothDevice bluetoothDevice = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					String saveOnUnpairName = mSharedPreferences.getString(EditPreferences.KEY_BLUETOOTH_NAME, "");

					// Matched by name only, the same value the settings list stores; an unnamed
					// device never matches.
					if (null != bluetoothDevice.getName() && bluetoothDevice.getName().equals(saveOnUnpairName)) {
						startSaveLocationIntent(context);
					}
				}
			}
		}

		if (mSharedPreferences.getBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT, false)) {
			if (bundle != null) {
				if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
					
					// No stored state counts as undocked, so the first dock event can never
					// trigger a save.
					int lastDockState = mSharedPreferences.getInt(KEY_LAST_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
					
					// Example: stored CAR, then an event reporting UNDOCKED starts the save; any
					// other pair does not.
					if (lastDockState == Intent.EXTRA_DOCK_STATE_CAR &&
							bundle.getInt(Intent.EXTRA_DOCK_STATE) == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
						startSaveLocationIntent(context);
					}
					
				    // Stored after every dock event, saved or not, so the next event compares
				    // against it.
				    SharedPreferences.Editor editor = mSharedPreferences.edit();
				    editor.putInt(KEY_LAST_DOCK_STATE, bundle.getInt(Intent.EXTRA_DOCK_STATE));
				    
				    editor.commit();
				}
			}
		}

		mWakeLock.release();
		mKeyGuardLock.reenableKeyguard();
	}
	
	private void startSaveLocationIntent(Context context) {
		try {				
			String intentUri = Global.CAR_LOCATOR_SCHEME + "locations" + "/";
			Uri uri = Uri.parse(intentUri);
			Intent carLocatorIntent = new Intent(Intent.ACTION_INSERT, uri);
			// Needed because the activity is started from a receiver's context, not from an
			// activity.
			carLocatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(carLocatorIntent);				
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
