package galbevel.app.Bluetooth_Pad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Starts the pad as Android would and connects it through the shadow Bluetooth socket. */
class PadTestSupport {
	static final String ROBOT = "00:11:22:33:44:55";
	/**
	 * This is the pad's background colour; pixel checks compare against it.
	 */
	static final int BACKGROUND = 0xff203048;

	ActivityController<Bluetooth_Pad> controller;
	Bluetooth_Pad pad;
	BluetoothSocket socket;

	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	static void setPreference(int key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(key), value).commit();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds; background threads post to it. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This tries up to 500 rounds of 10 ms, about 5 seconds, before the final assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// The real sleep lets background threads run; idle() then runs what they posted.
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	Bluetooth_Pad startPad(boolean enabled) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
		// setup() takes the activity through create, start and resume, as a launch would.
		controller = Robolectric.buildActivity(Bluetooth_Pad.class).setup();
		pad = controller.get();
		return pad;
	}

	View padView() {
		return ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
	}

	String status() {
		// The view's private field is read under its own name, StutasStr.
		return ReflectionHelpers.getField(padView(), "StutasStr");
	}

	/** Hands a finished activity's result back to the one that started it, as Android does. */
	static void handBack(Activity parent, Intent started, Activity child) {
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The paired robot, and the socket that the shadows hand out for it. */
	BluetoothDevice pairRobot() throws Exception {
		BluetoothDevice robot = device(ROBOT, "robot");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(robot));
		// The socket is made with the service's UUID, so it is the one the shadows hand the
		// service when it connects.
		socket = robot.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return robot;
	}

	/** Picks the paired robot through the options menu and DeviceListActivity. */
	void pickRobot() {
		shadowOf(pad).clickMenuItem(R.id.scan);
		Intent started = shadowOf(pad).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
		// Row 0 is the robot, the only bonded device.
		shadowOf((android.widget.ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		handBack(pad, started, list);
	}

	void connect() throws Exception {
		pairRobot();
		pickRobot();
		waitFor(() -> "connected".equals(status()));
	}

	/** What the robot has received since the last call. */
	String received() throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// This reads all that is available, so each call returns only what arrived since the last
		// one.
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes, "ISO-8859-1");
	}

	/** Dispatches a touch with one or two fingers; x and y hold each finger's position. */
	void touch(int action, float... xy) {
		// Values come in x,y pairs; an odd last value is ignored. For example, both(SELECT, START)
		// gives 4 floats, which is 2 pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the finger order: 0, then 1.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
