package galbevel.app.Bluetooth_Pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/** Touches, tilt and voice become bytes on the connected socket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PadControlsTest extends PadTestSupport {
	// Spots on the 800 x 480 pad
	static final float[] L2 = {49, 443}, L1 = {49, 34}, SELECT = {263, 30}, START = {539, 32};
	static final float[] AN_L = {287, 406}, AN_R = {513, 405}, VOICE = {400, 122};
	static final String RELEASED = frame("00 00", "00 00", "00 00");

	static String frame(String buttons, String rightX, String leftX) {
		return "w 2009e2 " + buttons + " 00 00 00 00 " + rightX + " 00 00 " + leftX + " 00 00 \r\n";
	}

	static float[] both(float[] a, float[] b) {
		return new float[] {a[0], a[1], b[0], b[1]};
	}

	static float[] plus(float[] at, float dx, float dy) {
		return new float[] {at[0] + dx, at[1] + dy};
	}

	/** The frames the robot received, one a line. */
	String[] frames() throws Exception {
		String text = received();
		return text.isEmpty() ? new String[0] : text.split("(?<=\r\n)");
	}

	String last(String[] frames) {
		return frames[frames.length - 1];
	}

	/** Starts the pad and connects it; the frames sent on connecting are dropped. */
	void startConnected() throws Exception {
		startPad(true);
		connect();
		idleFor(10);
		received();
	}

	/** Holds SELECT and START, then lets go. */
	void powerHold() {
		touch(MotionEvent.ACTION_DOWN, SELECT);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, both(SELECT, START));
		idleFor(350);
		touch(MotionEvent.ACTION_POINTER_2_UP, both(SELECT, START));
		touch(MotionEvent.ACTION_UP, SELECT);
		idleFor(500);
	}

	@Test
	public void buttonsSetTheirBitsWhileHeld() throws Exception {
		startConnected();
		touch(MotionEvent.ACTION_DOWN, L2);
		idleFor(250);
		String[] held = frames();
		assertEquals(3, held.length);
		for (String f : held) assertEquals(frame("01 00", "00 00", "00 00"), f);

		touch(MotionEvent.ACTION_POINTER_2_DOWN, both(L2, L1));
		idleFor(150);
		assertEquals(frame("05 00", "00 00", "00 00"), last(frames()));
		touch(MotionEvent.ACTION_POINTER_2_UP, both(L2, L1));
		idleFor(150);
		assertEquals(frame("01 00", "00 00", "00 00"), last(frames()));
		touch(MotionEvent.ACTION_UP, L2);
		idleFor(1000);
		String[] after = frames();
		assertEquals(RELEASED, last(after));
		// the chain ends once released: two repeats and the last frame
		assertEquals(3, after.length);
		idleFor(1000);
		assertEquals(0, frames().length);
	}

	@Test
	public void aTouchBesideEveryButtonSendsNothing() throws Exception {
		startConnected();
		touch(MotionEvent.ACTION_DOWN, 400, 460);
		touch(MotionEvent.ACTION_UP, 400, 460);
		idleFor(500);
		assertEquals(0, frames().length);
	}

	/** A 1600 x 1200 screen: the pad is drawn twice as large, 120 pixels below the top. */
	@Test
	@Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
	public void aLargerScreenOfAnotherShapeHitsTheSameButtonsAndHoldsTheStick() throws Exception {
		startConnected();
		float[] r3 = {902, 718}, anL = {574, 932};
		touch(MotionEvent.ACTION_DOWN, r3);
		idleFor(50);
		assertEquals(frame("00 02", "00 00", "00 00"), last(frames()));
		touch(MotionEvent.ACTION_UP, r3);
		idleFor(500);
		received();
		touch(MotionEvent.ACTION_DOWN, anL);
		touch(MotionEvent.ACTION_MOVE, anL);
		idleFor(50);
		assertEquals(RELEASED, last(frames()));
	}

	@Test
	public void sticksFollowTheFingerClamped() throws Exception {
		startPad(true);
		connect();
		touch(MotionEvent.ACTION_DOWN, AN_L);
		touch(MotionEvent.ACTION_MOVE, plus(AN_L, 100, 0));
		idleFor(150);
		assertEquals(frame("00 00", "00 00", "7f 00"), last(frames()));
		touch(MotionEvent.ACTION_MOVE, plus(AN_L, -100, 0));
		idleFor(150);
		assertEquals(frame("00 00", "00 00", "80 ff"), last(frames()));
		touch(MotionEvent.ACTION_UP, plus(AN_L, -100, 0));

		touch(MotionEvent.ACTION_DOWN, AN_R);
		touch(MotionEvent.ACTION_MOVE, plus(AN_R, 13, 0));
		idleFor(150);
		assertEquals(frame("00 00", "14 00", "00 00"), last(frames()));
		touch(MotionEvent.ACTION_UP, plus(AN_R, 13, 0));
		idleFor(500);
		assertEquals(RELEASED, last(frames()));
	}

	@Test
	public void tiltDrivesTheStickWithTheSettingOn() throws Exception {
		setPreference(R.string.config_checkbox_AN_L_key, true);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		startPad(true);
		connect();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {1, 2, 9.8f}).build());
		touch(MotionEvent.ACTION_DOWN, AN_L);
		// the finger is ignored; the tilt since touch-down counts, times 12
		touch(MotionEvent.ACTION_MOVE, plus(AN_L, 100, 0));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {1, 7, 9.8f}).build());
		idleFor(150);
		assertEquals(frame("00 00", "00 00", "3c 00"), last(frames()));
		// held past the send window, it keeps sending
		idleFor(1000);
		assertEquals(10, frames().length);
	}

	@Test
	public void selectAndStartTogglePowerOncePerHold() throws Exception {
		startConnected();
		powerHold();
		String on = received();
		assertTrue(on, on.startsWith("w 2009f6 01 00\r\nw 2009e0 01 00\r\nw 2009e2 "));
		assertEquals(1, on.split("2009f6").length - 1);
		powerHold();
		assertTrue(received().startsWith("w 2009e0 00 00\r\nw 2009f6 00 00\r\n"));
	}

	@Test
	public void krrRobotGetsBinaryPacketsWithChecksum() throws Exception {
		setPreference(R.string.Config_RobotSel_key, true);
		startPad(true);
		connect();
		idleFor(10);
		assertEquals("\u0080\0\0\u0040\u0040\u0040\u0040\0", received());
		touch(MotionEvent.ACTION_DOWN, L2);
		idleFor(450);
		assertEquals("\u0080\u0004\0\u0040\u0040\u0040\u0040\u0004".repeat(3), received());
		touch(MotionEvent.ACTION_UP, L2);
		touch(MotionEvent.ACTION_DOWN, AN_L);
		touch(MotionEvent.ACTION_MOVE, plus(AN_L, 100, 0));
		idleFor(250);
		// stick 127 halves to 63, plus 0x40
		assertTrue(received().endsWith("\u0080\0\0\u007f\u0040\u0040\u0040\u003f"));
	}

	@Test
	public void wrcRobotGetsAlternatingWrites() throws Exception {
		setPreference(R.string.Config_WRCSel_key, true);
		startConnected();
		touch(MotionEvent.ACTION_DOWN, L2);
		// the first frame, sent on connecting, was a "w 36"
		idleFor(300);
		assertEquals("w 3a 000000000000\n\rw 36 00010000\n\rw 3a 000000000000\n\rw 36 00010000\n\r", received());
		touch(MotionEvent.ACTION_UP, L2);
		idleFor(500);
		received();
		powerHold();
		assertTrue(received().startsWith("w 04 03\n\rw 04 03\n\r"));
		powerHold();
		assertTrue(received().startsWith("w 04 00\n\rw 04 00\n\r"));
	}

	@Test
	public void wrc003lvRobotWritesEvery200Msec() throws Exception {
		setPreference(R.string.Config_WRC003LV, true);
		startConnected();
		touch(MotionEvent.ACTION_DOWN, L2);
		idleFor(450);
		assertEquals("w 3a 000000000000\n\rw 36 00010000\n\rw 3a 000000000000\n\r", received());
	}

	int touchedPixel() {
		touch(MotionEvent.ACTION_DOWN, L2);
		View view = padView();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		assertEquals(PadTestSupport.BACKGROUND, screen.getPixel(400, 300));
		// one of the marker's dots, 80 pixels right of the button
		return screen.getPixel(129, 443);
	}

	@Test
	public void aTouchDrawsTheMarker() {
		startPad(true);
		assertNotEquals(PadTestSupport.BACKGROUND, touchedPixel());
	}

	@Test
	public void theMarkerSettingHidesIt() {
		setPreference(R.string.Config_check_Marker, true);
		startPad(true);
		assertEquals(PadTestSupport.BACKGROUND, touchedPixel());
	}

	/** Touches the VOICE spot and answers the recognizer with phrase. */
	void say(String phrase) {
		touch(MotionEvent.ACTION_DOWN, VOICE);
		touch(MotionEvent.ACTION_UP, VOICE);
		Intent recognizer = shadowOf(pad).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(phrase)));
		shadowOf(pad).receiveResult(recognizer, Activity.RESULT_OK, result);
	}

	@Test
	public void aMatchingPhraseHoldsItsButtonsForItsTime() throws Exception {
		startConnected();
		say("forward");
		idleFor(1500);
		String[] sent = frames();
		// up (bit 12) for the phrase's 1000 msec, then released
		assertEquals(frame("00 10", "00 00", "00 00"), sent[0]);
		assertEquals(10, Arrays.stream(sent).filter(frame("00 10", "00 00", "00 00")::equals).count());
		assertEquals(RELEASED, last(sent));
		assertEquals("forward", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoredListSkipsABadTripleAndHoldsAtLeast200Msec() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Config_VoiceCmd_Key", "bad ,x ,100 ,jump up ,32 ,50 ,").commit();
		startConnected();
		say("bad");
		assertEquals("Voice does not match", ShadowToast.getTextOfLatestToast());
		idleFor(500);
		received();
		say("jump up");
		idleFor(500);
		String[] sent = frames();
		assertEquals(2, Arrays.stream(sent).filter(frame("20 00", "00 00", "00 00")::equals).count());
		assertEquals(RELEASED, last(sent));
	}

	@Test
	public void withoutARecognizerItSaysSo() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		startPad(true);
		touch(MotionEvent.ACTION_DOWN, VOICE);
		assertEquals("Speech recognition is not available", ShadowToast.getTextOfLatestToast());
	}
}
