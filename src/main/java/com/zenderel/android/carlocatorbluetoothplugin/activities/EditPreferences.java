/*
 * Shows the plugin's settings screen, backed by a named preferences file that the broadcast
 * receiver also reads. onCreate selects that file, inflates the screen, then wires listeners. The
 * unpair checkbox toggles whether the device list is enabled, and the device list rewrites its own
 * summary. The list is filled with bonded device names, so the stored choice is a name, and it is
 * later matched by name.
 */
package com.zenderel.android.carlocatorbluetoothplugin.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import com.zenderel.android.carlocatorbluetoothplugin.R;

import java.util.Iterator;
import java.util.Set;

public class EditPreferences extends PreferenceActivity {
	public static final String PREFERENCES_NAME = "car_locator_bluetooth_plugin_preferences";
	private PreferenceManager mPreferenceManager;
	public static final String KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR = "enable_save_on_bluetooth_unpair";
	public static final String KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT = "enable_save_on_car_dock_disconnect";
	public static final String KEY_BLUETOOTH_NAME = "bluetooth_name";
	private CheckBoxPreference mEnableSaveOnBluetoothUnpairPreference;
	private CheckBoxPreference mEnableSaveOnCarDockDisconnectPreference; 
	private ListPreference mBluetoothNamePreference;
	private BluetoothAdapter mBTAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before any content is attached to the window, so it comes before super.onCreate
		// and the preference inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mPreferenceManager = getPreferenceManager();
		// Set before inflating so the preferences read and write this named file instead of the
		// default one.
		mPreferenceManager.setSharedPreferencesName(PREFERENCES_NAME);
		addPreferencesFromResource(R.layout.preferences);

		mBTAdapter = BluetoothAdapter.getDefaultAdapter();

		mEnableSaveOnBluetoothUnpairPreference = (CheckBoxPreference) findPreference(KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR);
		mEnableSaveOnBluetoothUnpairPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// With no adapter the phone has no Bluetooth, so the user is told why the device
				// list stays disabled.
				if (null == mBTAdapter) {
					showBluetoothRequired();
				}
				
				return true;
			}
		});
		mEnableSaveOnCarDockDisconnectPreference = (CheckBoxPreference) findPreference(KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT);
		
		boolean bluetoothUnpairEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR, false);
		
		// Initial state: the device list is usable only when the stored unpair option is on and an
		// adapter exists.
		findPreference(KEY_BLUETOOTH_NAME).setEnabled(bluetoothUnpairEnabled && mBTAdapter != null);
		
		mEnableSaveOnBluetoothUnpairPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the checkbox's new Boolean, compared to a boxed true; returning true
				// lets the change be saved.
				findPreference(KEY_BLUETOOTH_NAME).setEnabled(newValue.equals(true) && mBTAdapter != null);
				
				return true;
			}
		});

		mBluetoothNamePreference = (ListPreference) findPreference(KEY_BLUETOOTH_NAME);
		if (null != mBTAdapter) {
			// Offer the names of all bonded devices as choices
			Set<BluetoothDevice> deviceSet = mBTAdapter.getBondedDevices();
			
			Iterator<BluetoothDevice> deviceIterator = deviceSet.iterator();

			// Entries and values are both the names, so for bonded devices "Car" and "Headset" the
			// list holds two names and stores the chosen name itself.
			CharSequence[] deviceNames = new CharSequence[deviceSet.size()];
			
			for (int i = 0; i < deviceSet.size(); i++) {
				deviceNames[i] = deviceIterator.next().getName();
			}
			
			mBluetoothNamePreference.setEntries(deviceNames);
			mBluetoothNamePreference.setEntryValues(deviceNames);
		}
		
		
		
		// The default only feeds the summary text when no device has been chosen yet; it is not
		// written back.
		String bluetoothDevice = mPreferenceManager.getSharedPreferences().getString(KEY_BLUETOOTH_NAME, "No device selected");
		
		setBluetoothNameSummary(bluetoothDevice);
		
		mBluetoothNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Runs before the value is stored, so the summary is built from newValue rather
				// than read from the preferences.
				setBluetoothNameSummary(newValue.toString());
				
				return true;
			}
		});

		if (savedInstanceState == null) {
			getIntent().getExtras();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void showBluetoothRequired() {
		AlertDialog.Builder bluetoothAlert = new AlertDialog.Builder(this);
	    
	    bluetoothAlert.setTitle(R.string.bluetooth_required_title);
	    bluetoothAlert.setMessage(R.string.bluetooth_required_message);
	    bluetoothAlert.setIcon(android.R.drawable.ic_dialog_alert);
	    
	    bluetoothAlert.setNegativeButton("Close",
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    			
	    		}
	    );
	    
	    bluetoothAlert.show();
	}
	
	private void setBluetoothNameSummary(String bluetoothNameValue) {
		mBluetoothNamePreference.setSummary("Location will be saved whenever " + bluetoothNameValue + " disconnects from your phone. ");
	}
	
}
