/*
 * Robolectric tests that drive Bluetooth_Pad from launch through a connection and its loss, using
 * the shadow Bluetooth adapter and socket from PadTestSupport. A device is picked through the
 * pad's menu and DeviceListActivity, and handBack returns the picker's result. The service's
 * connect and read threads run for real off the main looper. For that reason, checks on the status
 * text or on toasts poll with waitFor, which sleeps and idles the main looper until the condition
 * holds.
 */
package galbevel.app.Bluetooth_Pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The start and the connection. */
@RunWith(RobolectricTestRunner.class)
public class PadStartTest extends PadTestSupport {

	/**
	 * Reads the pad's private service field by reflection, so a test can check the service state
	 * directly and not only through the status text.
	 */
	private BluetoothChatService service() {
		return ReflectionHelpers.getField(pad, "mChatService");
	}

	@Test
	public void opensShowingNotConnected() {
		startPad(true);
		assertEquals("not connected", status());
		assertFalse(pad.isFinishing());
	}

	@Test
	public void withoutBluetoothItFinishes() {
		// With no Bluetooth, the pad finishes inside onCreate, so only create() is run here rather
		// than setup().
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Android calls no onStart after a finish() in onCreate
		pad = Robolectric.buildActivity(Bluetooth_Pad.class).create().get();
		assertTrue(pad.isFinishing());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndLeavesWhenDeclined() {
		startPad(false);
		// A disabled adapter makes the pad ask for ACTION_REQUEST_ENABLE. Declining that request
		// must finish the pad.
		Intent request = shadowOf(pad).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(pad).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(pad.isFinishing());
	}

	@Test
	public void enablingBluetoothStartsTheServiceListening() {
		startPad(false);
		Intent request = shadowOf(pad).getNextStartedActivityForResult().intent;
		// The pad is paused around the result, as Android does while the enable dialog is on top.
		// idle() then runs what onActivityResult and onResume posted.
		controller.pause();
		shadowOf(pad).receiveResult(request, Activity.RESULT_OK, null);
		controller.resume();
		idle();
		assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
		assertEquals("not connected", status());
	}

	@Test
	public void pickedPairedDeviceIsConnectedAndALostConnectionShowsNotConnected() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		startPad(true);
		pairRobot();
		// blockConnect holds the service's ConnectThread inside connect(), which keeps
		// "connecting..." visible to the assertion.
		shadowOf(socket).blockConnect();
		pickRobot();
		idle();
		assertEquals("connecting...", status());

		shadowOf(socket).unblockConnect();
		// Once unblocked, ConnectThread completes on its own thread and reports back through the
		// handler, so the status is polled rather than checked after one idle.
		waitFor(() -> "connected".equals(status()));
		assertEquals("robot is connected", ShadowToast.getTextOfLatestToast());
		// The accelerometer listener is registered only once connected, and the check after the
		// loss shows it is removed again.
		assertTrue(shadowOf(sensors).hasListener(pad));
		idleFor(10);
		// idleFor(10) lets the first frame sent on connecting reach the socket. That frame has
		// every button and stick at zero.
		assertEquals("w 2009e2 00 00 00 00 00 00 00 00 00 00 00 00 00 00 \r\n", received());

		// Closing the feeder ends the input the robot sends. ConnectedThread's read loop then
		// stops, failed() toasts the loss, and start() listens again.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor(() -> "not connected".equals(status()));
		assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
		assertFalse(shadowOf(sensors).hasListener(pad));
	}

	@Test
	public void aDeviceFoundByAScanIsConnected() throws Exception {
		startPad(true);
		shadowOf(pad).clickMenuItem(R.id.scan);
		Intent started = shadowOf(pad).getNextStartedActivityForResult().intent;
		// DeviceListActivity is built from the exact intent the pad started, so handBack answers
		// that same request.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		// No device was bonded, so the paired list holds only the placeholder row.
		assertEquals("No devices have been paired", paired.getAdapter().getItem(0));

		list.findViewById(R.id.button_scan).performClick();
		assertEquals("scanning for devices...", list.getTitle().toString());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The scan's results are sent here as broadcasts, and idle() delivers them to the picker's
		// receiver.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ROBOT, "robot")));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals("select a device to connect", list.getTitle().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_new_devices).getVisibility());

		// The robot was not bonded, so it is row 0 of the new-devices list.
		shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(0);
		assertEquals(ROBOT, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		handBack(pad, started, list);
		waitFor(() -> "connected".equals(status()));
	}

	@Test
	public void aScanThatFindsNothingSaysSo() {
		startPad(true);
		// Built without an intent, since the picker reads none.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.findViewById(R.id.button_scan).performClick();
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals("No devices found", found.getAdapter().getItem(0));
		// A tap on that row returns nothing
		shadowOf(found).performItemClick(0);
		// The placeholder row has no newline, so the listener returns before setting a result or
		// finishing.
		assertFalse(list.isFinishing());
	}

	@Test
	public void aFailedConnectionShowsNotConnected() throws Exception {
		startPad(true);
		pairRobot();
		shadowOf(socket).blockConnect();
		pickRobot();
		// The link fails while connecting
		socket.close();
		waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("not connected", status());
		assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
	}
}
