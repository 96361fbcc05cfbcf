/*
 * Robolectric tests that drive the EditPreferences activity by clicking rows of its preference
 * list. They check both the visible preference state and the values written to its private
 * SharedPreferences file. Each test seeds stored values or the shadow Bluetooth adapter before
 * launch, because the activity reads them while it is set up. Choices made in dialogs need the
 * main looper idled so queued UI work runs before anything is asserted.
 */
package com.zenderel.android.carlocatorbluetoothplugin.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {
	/**
	 * Row indexes of the three preferences in the activity's list view; reordering the preference
	 * screen means updating these.
	 */
	private static final int BLUETOOTH_POSITION = 0;
	private static final int BLUETOOTH_NAME_POSITION = 1;
	private static final int CAR_DOCK_POSITION = 2;

	/**
	 * Opens the same private file the activity writes, so tests can seed values before launch and
	 * read what clicks stored.
	 */
	private SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(EditPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * setup() runs the full launch lifecycle, so the preference screen is built and attached
	 * before any lookup or click.
	 */
	private EditPreferences launch() {
		return Robolectric.buildActivity(EditPreferences.class).setup().get();
	}

	/**
	 * Simulates a tap on a row without a real view, passing the position as the item id as well.
	 */
	private void click(EditPreferences activity, int position) {
		activity.getListView().performItemClick(null, position, position);
	}

	@Test
	public void opensWithTheStoredSettingsAndNoTitle() {
		// Seeded before launch, so the checkbox must pick the value up on creation. The Bluetooth
		// option stays unset and must default to unchecked, and the summary must show the
		// no-device placeholder.
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT, true).commit();
		EditPreferences activity = launch();

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("Save on Bluetooth disconnect",
				activity.findPreference(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR).getTitle());
		assertEquals("Car's Bluetooth device", activity.findPreference(EditPreferences.KEY_BLUETOOTH_NAME).getTitle());
		assertEquals("Location will be saved whenever No device selected disconnects from your phone. ",
				activity.findPreference(EditPreferences.KEY_BLUETOOTH_NAME).getSummary());
		assertTrue(((CheckBoxPreference) activity.findPreference(EditPreferences.KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT)).isChecked());
		assertFalse(((CheckBoxPreference) activity.findPreference(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR)).isChecked());
	}

	@Test
	public void bluetoothOptionEnablesTheDeviceList() {
		EditPreferences activity = launch();
		// The device list starts disabled because the Bluetooth option defaults to off; clicking
		// twice checks the dependency in both directions.
		assertFalse(activity.findPreference(EditPreferences.KEY_BLUETOOTH_NAME).isEnabled());

		click(activity, BLUETOOTH_POSITION);
		assertTrue(preferences().getBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR, false));
		assertTrue(activity.findPreference(EditPreferences.KEY_BLUETOOTH_NAME).isEnabled());

		click(activity, BLUETOOTH_POSITION);
		assertFalse(activity.findPreference(EditPreferences.KEY_BLUETOOTH_NAME).isEnabled());
	}

	@Test
	public void withoutBluetoothTheOptionShowsBluetoothRequired() {
		// Marking Bluetooth unsupported before launch sends the click down the no-Bluetooth path:
		// a dialog appears and the device list stays disabled.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		EditPreferences activity = launch();

		click(activity, BLUETOOTH_POSITION);

		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Bluetooth required", dialog.getTitle());
		assertEquals("This phone has no Bluetooth, so it can't tell when the car's device disconnects.", dialog.getMessage());
		assertFalse(activity.findPreference(EditPreferences.KEY_BLUETOOTH_NAME).isEnabled());
	}

	@Test
	public void choosingABondedDeviceStoresItsName() {
		preferences().edit().putBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_BLUETOOTH_UNPAIR, true).commit();
		// Two bonded devices share a prefix but have different addresses, and only their names are
		// set.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(car).setName("Car");
		shadowOf(headset).setName("Headset");
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(car, headset)));
		EditPreferences activity = launch();
		ListPreference list = (ListPreference) activity.findPreference(EditPreferences.KEY_BLUETOOTH_NAME);

		// Entries are sorted on a copy because the test does not fix the order in which the
		// activity lists bonded devices.
		CharSequence[] names = list.getEntries().clone();
		Arrays.sort(names);
		assertArrayEquals(new CharSequence[] {"Car", "Headset"}, names);
		// Equal entries and values mean the stored value is the device's display name, not its
		// address.
		assertArrayEquals(list.getEntries(), list.getEntryValues());

		click(activity, BLUETOOTH_NAME_POSITION);
		// Idling lets the list's choice dialog appear before the latest alert dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		// The index comes from the entry values, so the click lands on "Car" whatever order the
		// activity used.
		int carIndex = Arrays.asList(list.getEntryValues()).indexOf("Car");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(carIndex);
		// Idles again so persisting the choice and refreshing the summary finish before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Car", preferences().getString(EditPreferences.KEY_BLUETOOTH_NAME, null));
		assertEquals("Location will be saved whenever Car disconnects from your phone. ", list.getSummary());
	}

	@Test
	public void carDockOptionIsStored() {
		EditPreferences activity = launch();

		// The option defaults to false here, so one click must store true.
		click(activity, CAR_DOCK_POSITION);

		assertTrue(preferences().getBoolean(EditPreferences.KEY_ENABLE_SAVE_ON_CAR_DOCK_DISCONNECT, false));
	}
}
