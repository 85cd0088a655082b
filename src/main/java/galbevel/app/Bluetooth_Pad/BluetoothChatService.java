package galbevel.app.Bluetooth_Pad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one Bluetooth serial port (RFCOMM) connection to the robot controller board: it listens
 * for an incoming connection, connects out to a device, reads on a thread of its own and writes.
 * Each change reaches the handler with Bluetooth_Pad's message types.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final String NAME = "Bluetooth_Pad";
	// Serial Port Profile, which the controller board's Bluetooth module serves
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;			// doing nothing
	public static final int STATE_LISTEN = 1;		// listening for an incoming connection
	public static final int STATE_CONNECTING = 2;	// connecting out to a device
	public static final int STATE_CONNECTED = 3;	// connected to a device

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	/**
	 * Each change is posted as MESSAGE_STATE_CHANGE with the new state in arg1, so the handler
	 * sees every transition in the order it happened.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Bluetooth_Pad.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Ends any connection and listens for an incoming one. */
	public synchronized void start() {
		// Closing the sockets is what ends the old threads: their blocking accept(), connect() or
		// read() throws once the socket is closed.
		cancelThreads();
		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
		setState(STATE_LISTEN);
	}

	/** Ends any connection and connects out to device. */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	public void write(byte[] out) {
		write(out, out.length);
	}

	/** Sends the first len bytes of out; does nothing unless connected. */
	public void write(byte[] out, int len) {
		// The thread is taken under the lock but written to outside it, so a blocking write never
		// holds up connect(), stop() or the reader's call to failed().
		ConnectedThread thread;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			thread = mConnectedThread;
		}
		thread.write(out, len);
	}

	/**
	 * Callers hold the lock. This never joins a thread, so an old thread may still finish later;
	 * connected() and failed() then see that it is no longer current.
	 */
	private void cancelThreads() {
		if (mAcceptThread != null) close(mAcceptThread.mServerSocket);
		if (mConnectThread != null) close(mConnectThread.mSocket);
		if (mConnectedThread != null) close(mConnectedThread.mSocket);
		mAcceptThread = null;
		mConnectThread = null;
		mConnectedThread = null;
	}

	/** Starts reading from socket, unless the thread that made it was ended meanwhile. */
	private synchronized void connected(Thread from, BluetoothSocket socket, BluetoothDevice device) {
		// Only the current accept or connect thread may install a socket. One ended by
		// cancelThreads() can still complete, and its socket is closed instead of replacing the
		// live link.
		if (from != mAcceptThread && from != mConnectThread) {
			close(socket);
			return;
		}
		mConnectThread = null;	// its socket is the one kept
		// This now closes only the server socket and any older reader, not the new socket.
		cancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The name is posted before the state change, so the handler already has it when
		// STATE_CONNECTED arrives.
		report(Bluetooth_Pad.MESSAGE_DEVICE_NAME, Bluetooth_Pad.DEVICE_NAME, device.getName());
		setState(STATE_CONNECTED);
	}

	/** Tells the user and listens again, unless the thread was ended by stop() or another call. */
	private synchronized void failed(Thread from, String text) {
		// An ended accept never calls this. Only a failed connect or a lost link starts listening
		// again.
		if (from != mConnectThread && from != mConnectedThread) return;
		report(Bluetooth_Pad.MESSAGE_TOAST, Bluetooth_Pad.TOAST, text);
		// Calling start() here is fine because synchronized is reentrant and the lock is already
		// held.
		start();
	}

	/** Hands the handler a message whose data holds one string. */
	private void report(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private class AcceptThread extends Thread {
		BluetoothServerSocket mServerSocket;

		AcceptThread() {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
		}

		public void run() {
			try {
				// This blocks until a device connects or cancelThreads() closes the server socket.
				// Catching Exception ends the thread quietly either way.
				BluetoothSocket socket = mServerSocket.accept();
				connected(this, socket, socket.getRemoteDevice());
			} catch (Exception e) {
				Log.d(TAG, "accept ended: " + e);
			}
		}
	}

	private class ConnectThread extends Thread {
		final BluetoothDevice mDevice;
		/**
		 * This is volatile because cancelThreads() reads it on another thread while run() sets it.
		 */
		volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			// A running discovery slows the connection down
			mAdapter.cancelDiscovery();
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
			} catch (IOException e) {
				// mSocket is still null if creating the socket failed; close() skips null.
				close(mSocket);
				failed(this, "Unable to connect device");
				return;
			}
			connected(this, mSocket, mDevice);
		}
	}

	private class ConnectedThread extends Thread {
		final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mSocket.getInputStream();
				int bytes;
				// A read of -1 ends the loop, the same as an IOException. A 0-byte read still
				// posts a message.
				while ((bytes = in.read(buffer)) >= 0) {
					// Each message gets its own copy, because the next read refills buffer before
					// the handler may have run.
					mHandler.obtainMessage(Bluetooth_Pad.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.d(TAG, "read ended: " + e);
			}
			// If this thread was already replaced, failed() does nothing, so a deliberate stop
			// shows no toast.
			close(mSocket);
			failed(this, "Device connection was lost");
		}

		/**
		 * Write errors are only logged; a dropped link is reported by run() instead.
		 */
		void write(byte[] out, int len) {
			try {
				mSocket.getOutputStream().write(out, 0, len);
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}
	}
}
