/*
 * Shows the paired Bluetooth devices in a two-line list and returns the one the user taps.
 * onCreate binds an empty list to a SimpleAdapter. loadPairedDevices fills that list either at
 * once or, if Bluetooth was off, once onActivityResult sees the enable request come back OK.
 * onItemClick reads the same list by position, so the list and the adapter must always hold the
 * same rows in the same order.
 */
package com.daltarex.newspapertracking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.daltarex.newspapertracking.helper.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the Bluetooth devices paired with this device by name and address. Started for result
 * SEARCH_PRINTER by SettingsActivity; a tapped device goes back as the "MACAddress" extra with
 * RESULT_OK. When Bluetooth is off the user is asked to turn it on first, because an adapter that
 * is off reports no paired devices.
 */
public class PrinterFinderActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ListView mListView;

	/**
	 * Shared with the SimpleAdapter by reference; each map's keys must match the adapter's from
	 * array, "Name" and "MACAddress".
	 */
	private List<HashMap<String, String>> devices;

	private BluetoothAdapter bluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_printer_finder,
				true);
		setTitle(R.string.find_printer);

		mListView = (ListView) findViewById(R.id.deviceList);
		// The empty view shows whenever devices has no rows, including when there is no adapter or
		// Bluetooth stays off.
		mListView.setEmptyView(findViewById(android.R.id.empty));
		mListView.setOnItemClickListener(this);

		devices = new ArrayList<HashMap<String, String>>();
		// Each row puts "Name" in text1 and "MACAddress" in text2 of the platform two-line item.
		mListView.setAdapter(new SimpleAdapter(this, devices,
				android.R.layout.simple_list_item_2, new String[] { "Name",
						"MACAddress" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));

		// Null on hardware without Bluetooth, which the first branch below handles.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			new UIHelper(this).showLongToast(R.string.no_bluetooth_support);
		} else if (bluetoothAdapter.isEnabled()) {
			loadPairedDevices();
		} else {
			// ENABLE_BLUETOOTH is the request code inherited from BaseActivity; the answer arrives
			// in onActivityResult.
			startActivityForResult(new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH);
		}
	}

	/**
	 * Clears before filling so that a second call does not duplicate rows. It refills the list in
	 * place because the adapter holds this list, not a copy.
	 */
	private void loadPairedDevices() {
		devices.clear();
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Name", device.getName());
			map.put("MACAddress", device.getAddress());
			devices.add(map);
		}
		((SimpleAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		Intent resultIntent = new Intent();

		// The adapter shows devices in list order, so the tapped position is also the index into
		// devices.
		resultIntent.putExtra("MACAddress", devices.get(position).get("MACAddress"));

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user keeps Bluetooth off, the list stays empty and says that no device is
		// paired.
		if (requestCode == ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
			loadPairedDevices();
		} else {
			// Other request codes are left to BaseActivity.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
