/*
 * Shows a device picker. onCreate fills one list with the bonded devices at once. The scan button
 * starts discovery, and a receiver fills the second list from the adapter's broadcasts; it is
 * registered in onCreate and unregistered in onDestroy. Both lists share one click listener, which
 * splits the tapped row back into name and address and finishes with them as the result. Until
 * that happens the result stays RESULT_CANCELED.
 */
package galbevel.app.Bluetooth_Pad;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and, after a scan, the others in range. A tap returns the device's
 * address and name to the caller with RESULT_OK.
 */
public class DeviceListActivity extends Activity {

	/**
	 * Extra keys under which the tapped row's address and name go back to the caller, who reads
	 * them with these same constants.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Leaving by Back returns no device
		setResult(Activity.RESULT_CANCELED);

		// Each scan button works once: it hides itself after starting discovery, so it cannot be
		// pressed again while this screen is open.
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		// The paired adapter stays local because it is filled only here. The new-devices adapter
		// is a field because the receiver appends to it later.
		ArrayAdapter<String> pairedArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newListView = (ListView) findViewById(R.id.new_devices);
		newListView.setAdapter(mNewDevicesArrayAdapter);
		newListView.setOnItemClickListener(mDeviceClickListener);

		// Registered while onCreate runs, before the scan button can be tapped, so no found or
		// finished broadcast of a scan started here is missed.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no bonded device, a placeholder row is shown and the paired title keeps the
		// layout's visibility. Otherwise each device becomes a row of its name, a newline and its
		// address.
		if (mBtAdapter.getBondedDevices().isEmpty()) {
			pairedArrayAdapter.add(getString(R.string.none_paired));
		} else {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
				pairedArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery belongs to the whole adapter, so it is cancelled here rather than left running
		// after the screen is gone.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A discovery already in progress is cancelled first, so startDiscovery begins a fresh
		// one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	// Rows read "name\naddress"; the none_paired and none_found rows have no address.
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = (String) parent.getItemAtPosition(position);
			// The split is at the last newline. For a row "robot", newline, address, the newline
			// sits at index 5, so the name is "robot" and the address is everything after it.
			int newline = info.lastIndexOf('\n');
			if (newline < 0) return;
			// Stopped before finishing, so the scan does not keep running once a device has been
			// chosen.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(newline + 1));
			intent.putExtra(EXTRA_DEVICE_NAME, info.substring(0, newline));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// Adds each device the scan finds that is not paired already
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action that reaches here is ACTION_DISCOVERY_FINISHED, the only other
			// action in the filter.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because the paired list already shows them.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else {
				setTitle(R.string.select_device);
				// The placeholder appears only when the scan found nothing. It has no newline, so
				// the click listener ignores a tap on it.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
