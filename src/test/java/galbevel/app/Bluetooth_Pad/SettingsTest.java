/*
 * Robolectric tests of the screens reached from the pad's menu: Config_all, the voice command list
 * Config_VoiceList, its entry editor Config_VoiceSetting, the button picker Config_Voice_PadCmd,
 * and Webview_help. next() builds each screen from the intent its parent started, and back()
 * returns the finished child's result through handBack. startedWith keeps each child's intent so
 * the result answers the request that made it. Outcomes are checked in the default shared
 * preferences. The voice list is stored there as one flat string of phrase, button bits and
 * milliseconds triples, each value followed by a comma.
 */
package galbevel.app.Bluetooth_Pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The settings chain from the pad's menu, and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PadTestSupport {
	/**
	 * Written by next() and read by back(). It is keyed by activity instance, so screens of the
	 * same class opened one after another stay apart.
	 */
	private final Map<Activity, Intent> startedWith = new HashMap<Activity, Intent>();

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the activity that parent asked for, with the intent it gave. */
	<T extends Activity> T next(Activity parent, Class<T> type) {
		// Consumes the parent's next start-for-result request and checks its target class before
		// building that class from the intent.
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T child = Robolectric.buildActivity(type, intent).setup().get();
		startedWith.put(child, intent);
		return child;
	}

	/** The child has finished: its result goes back to the parent. */
	void back(Activity parent, Activity child) {
		// A child that has not finished has no result yet. This catches a step that forgot to
		// press OK, Cancel or Back.
		assertTrue(child.isFinishing());
		handBack(parent, startedWith.get(child), child);
	}

	/**
	 * Both down and up are sent because an activity acts on Back when the key is released.
	 */
	static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static Preference preference(PreferenceActivity screen, int key) {
		return screen.findPreference(screen.getString(key));
	}

	static void click(PreferenceActivity screen, int key) {
		// performClick with the screen runs the preference's own click handling, including any
		// activity it starts for a result.
		preference(screen, key).performClick(screen.getPreferenceScreen());
	}

	Config_all settings() {
		startPad(true);
		// The voice_list menu item opens Config_all, the settings root that every test here starts
		// from.
		shadowOf(pad).clickMenuItem(R.id.voice_list);
		return next(pad, Config_all.class);
	}

	Config_VoiceList voiceList(Config_all settings) {
		// Clicking the voice command preference starts Config_VoiceList for a result.
		click(settings, R.string.Config_VoiceCmd_Key);
		return next(settings, Config_VoiceList.class);
	}

	/** Taps a row of the voice list, which opens the entry editor. */
	Config_VoiceSetting entry(Config_VoiceList list, int row) {
		// The row index is the list position; with the defaults, row 0 is forward and row 1 is
		// right.
		shadowOf(rows(list)).performItemClick(row);
		return next(list, Config_VoiceSetting.class);
	}

	static ListView rows(Config_VoiceList list) {
		return list.findViewById(R.id.listView1);
	}

	static String stored() {
		// Spaces are removed because the store writes a space before each comma; a later assertion
		// compares the raw string to show that form.
		return preferences().getString("Config_VoiceCmd_Key", null).replace(" ", "");
	}

	@Test
	public void robotTypesStayExclusiveAndThePadReadsThemOnReturn() throws Exception {
		pairRobot();
		Config_all settings = settings();
		// The tilt checkbox is set between the robot-type clicks to show it is not part of the
		// exclusive group. It stays set when Robot clears WRC.
		click(settings, R.string.Config_WRCSel_key);
		click(settings, R.string.config_checkbox_AN_L_key);
		assertTrue(preferences().getBoolean("Config_WRCSel_key", false));
		click(settings, R.string.Config_RobotSel_key);
		assertTrue(preferences().getBoolean("Config_RobotSel_key", false));
		assertFalse(preferences().getBoolean("Config_WRCSel_key", true));
		assertTrue(preferences().getBoolean("config_checkbox_AN_L_key", false));
		// Each robot type clears the one set before it: WRC003LV clears Robot, and Robot again
		// clears WRC003LV.
		click(settings, R.string.Config_WRC003LV);
		assertFalse(preferences().getBoolean("Config_RobotSel_key", true));
		click(settings, R.string.Config_RobotSel_key);
		assertFalse(preferences().getBoolean("Config_WRC003LV", true));
		pressBack(settings);
		back(pad, settings);

		// After returning, the pad reads the chosen type. With Robot selected, the first frame on
		// connecting is the binary packet instead of a text line.
		pickRobot();
		waitFor(() -> "connected".equals(status()));
		idleFor(10);
		assertEquals("\u0080\0\0\u0040\u0040\u0040\u0040\0", received());
	}

	@Test
	public void aPickedDeviceIsStoredByAddressAndShownByName() {
		// Only the robot is bonded, so it is row 0 of the paired list.
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
				.setBondedDevices(java.util.Collections.singleton(device(ROBOT, "robot")));
		Config_all settings = settings();
		click(settings, R.string.config_bluetooth_key);
		DeviceListActivity list = next(settings, DeviceListActivity.class);
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		back(settings, list);
		// The preference keeps the address while its summary shows the name; both come from the
		// picker's result extras.
		assertEquals(ROBOT, preferences().getString("config_bluetooth_key", null));
		assertEquals("robot", preference(settings, R.string.config_bluetooth_key).getSummary());
	}

	@Test
	public void voiceListEditsRowsAndOkStoresThem() {
		Config_all settings = settings();
		Config_VoiceList list = voiceList(settings);
		// The list opens with the four default rows: forward, right, back, left.
		assertEquals(4, rows(list).getCount());
		// Add appends a row that is stored as "new", 0, 100. Delete followed by a tap on row 0
		// removes forward.
		shadowOf(list).clickMenuItem(R.id.menu_Add);
		assertEquals(5, rows(list).getCount());
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		shadowOf(rows(list)).performItemClick(0);
		shadowOf(list).clickMenuItem(R.id.menu_sort);
		assertEquals(4, rows(list).getCount());
		list.findViewById(R.id.button_ok).performClick();
		back(settings, list);
		assertEquals("right,8192,1000,back,16384,1000,left,32768,1000,new,0,100,", stored());
		// read and written again, a phrase gains no space
		list = voiceList(settings);
		list.findViewById(R.id.button_ok).performClick();
		back(settings, list);
		// The raw stored form puts a space and a comma after each value.
		assertEquals("right ,8192 ,1000 ,back ,16384 ,1000 ,left ,32768 ,1000 ,new ,0 ,100 ,",
				preferences().getString("Config_VoiceCmd_Key", null));
	}

	@Test
	public void cancelKeepsTheOldListAndBackStoresTheNewOne() {
		Config_all settings = settings();
		Config_VoiceList list = voiceList(settings);
		// Delete all empties the rows, but Cancel must leave the stored string as it was, here the
		// four defaults.
		shadowOf(list).clickMenuItem(R.id.menu_delete_all);
		assertEquals(0, rows(list).getCount());
		list.findViewById(R.id.button_cancel).performClick();
		back(settings, list);
		assertEquals("forward,4096,1000,right,8192,1000,back,16384,1000,left,32768,1000,", stored());

		list = voiceList(settings);
		shadowOf(list).clickMenuItem(R.id.menu_delete_all);
		// Back, unlike Cancel, stores the edited list, which is empty here.
		pressBack(list);
		back(settings, list);
		assertEquals("", stored());
	}

	@Test
	public void aStoredTripleWithABadNumberIsSkipped() {
		// "x" is not a number, so the whole jump triple is dropped and only stop remains as a row.
		preferences().edit().putString("Config_VoiceCmd_Key", "jump ,x ,100 ,stop ,0 ,200 ,").commit();
		Config_VoiceList list = voiceList(settings());
		assertEquals(1, rows(list).getCount());
	}

	@Test
	public void theVoiceEntryEditsComeBackIntoTheRow() {
		Config_all settings = settings();
		Config_VoiceList list = voiceList(settings);
		Config_VoiceSetting entry = entry(list, 1);
		// Row 1 is right, and the editor shows its phrase in the text preference.
		assertEquals("right", ((EditTextPreference) preference(entry, R.string.config_edit_key)).getText());
		((EditTextPreference) preference(entry, R.string.config_edit_key)).setText("jump");
		((EditTextPreference) preference(entry, R.string.Config_cmd_sec)).setText("500");

		click(entry, R.string.Config_cmd_key);
		// The picker is started for a result with right's current bits.
		Config_Voice_PadCmd buttons = next(entry, Config_Voice_PadCmd.class);
		((CheckBox) buttons.findViewById(R.id.checkBox_maru)).setChecked(true);
		buttons.findViewById(R.id.button_OK).performClick();
		back(entry, buttons);
		// The summary names each bit that is set; Circle joins right's own Right bit.
		assertEquals("Circle,Right,", preference(entry, R.string.Config_cmd_key).getSummary());

		pressBack(entry);
		back(list, entry);
		list.findViewById(R.id.button_ok).performClick();
		back(settings, list);
		// 8224 is right's 8192 plus Circle's 32, and 500 replaces the time of 1000. The other rows
		// are unchanged.
		assertEquals("forward,4096,1000,jump,8224,500,back,16384,1000,left,32768,1000,", stored());
	}

	@Test
	public void aPhraseCanBeGivenBySpeech() {
		Config_VoiceList list = voiceList(settings());
		Config_VoiceSetting entry = entry(list, 0);
		click(entry, R.string.Config_Voice_key);
		Intent recognizer = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		// The recognizer's first result becomes the phrase, both in the text preference and in the
		// stored preference.
		shadowOf(entry).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("hello"))));
		assertEquals("hello", ((EditTextPreference) preference(entry, R.string.config_edit_key)).getText());
		assertEquals("hello", preferences().getString("config_edit_key", null));
		// a cancelled recognition returns no results and changes nothing
		click(entry, R.string.Config_Voice_key);
		recognizer = shadowOf(entry).getNextStartedActivityForResult().intent;
		shadowOf(entry).receiveResult(recognizer, Activity.RESULT_CANCELED, new Intent());
		assertEquals("hello", ((EditTextPreference) preference(entry, R.string.config_edit_key)).getText());
	}

	static boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void thePickerChecksTheValueBitsAndReturnsThem() {
		Config_VoiceList list = voiceList(settings());
		Config_VoiceSetting entry = entry(list, 0);
		click(entry, R.string.Config_cmd_key);
		Config_Voice_PadCmd buttons = next(entry, Config_Voice_PadCmd.class);
		// the row's 4096 is bit 12, Up
		assertTrue(checked(buttons, R.id.checkBox_up));
		assertFalse(checked(buttons, R.id.checkBox_L2) || checked(buttons, R.id.checkBox_down));
		((CheckBox) buttons.findViewById(R.id.checkBox_L2)).setChecked(true);
		buttons.findViewById(R.id.button_OK).performClick();
		// Adding L2, bit 0, to Up gives 0x1000 | 0x1 = 0x1001 in the "value" extra.
		assertEquals(0x1001, shadowOf(buttons).getResultIntent().getIntExtra("value", -1));
		back(entry, buttons);

		click(entry, R.string.Config_cmd_key);
		buttons = next(entry, Config_Voice_PadCmd.class);
		// The picker reopens from the stored bits, so both boxes start checked.
		assertTrue(checked(buttons, R.id.checkBox_L2) && checked(buttons, R.id.checkBox_up));
		((CheckBox) buttons.findViewById(R.id.checkBox_up)).setChecked(false);
		buttons.findViewById(R.id.button_CANCEL).performClick();
		// Cancel sets no result intent, so the entry keeps L2 and Up, as its summary shows.
		assertNull(shadowOf(buttons).getResultIntent());
		back(entry, buttons);
		assertEquals("L2,Up,", preference(entry, R.string.Config_cmd_key).getSummary());

		click(entry, R.string.Config_cmd_key);
		buttons = next(entry, Config_Voice_PadCmd.class);
		((CheckBox) buttons.findViewById(R.id.checkBox_up)).setChecked(false);
		// Back, unlike Cancel, returns the boxes as they stand, so clearing Up takes effect.
		pressBack(buttons);
		back(entry, buttons);
		assertEquals("L2,", preference(entry, R.string.Config_cmd_key).getSummary());
	}

	@Test
	public void helpOpensFromTheMenuAndItsButtonsCloseIt() {
		startPad(true);
		shadowOf(pad).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(pad).getNextStartedActivity();
		assertEquals(Webview_help.class.getName(), help.getComponent().getClassName());
		Webview_help screen = Robolectric.buildActivity(Webview_help.class, help.putExtra("value", 5)).setup().get();
		// the value's bits 0 and 2 check L2 and L1; the ticked boxes come back as bits
		assertTrue(checked(screen, R.id.checkBox_L2) && checked(screen, R.id.checkBox_L1));
		((CheckBox) screen.findViewById(R.id.checkBox_up)).setChecked(true);
		screen.findViewById(R.id.button_OK).performClick();
		assertTrue(screen.isFinishing());
		// Ticking Up adds 0x1000 to the 5 passed in, which gives 0x1005.
		assertEquals(0x1005, shadowOf(screen).getResultIntent().getIntExtra("value", -1));
		screen = Robolectric.buildActivity(Webview_help.class, help).setup().get();
		// Cancel also finishes the help screen.
		screen.findViewById(R.id.button_CANCEL).performClick();
		assertTrue(screen.isFinishing());

		// back on the pad, its spinning marker keeps its 8 frames
		controller.pause().stop().restart().resume();
		// The marker list is read from the pad's private field by reflection after the full
		// lifecycle round trip.
		assertEquals(8, ((List<?>) ReflectionHelpers.getField(pad, "a_Bitmap_Maker")).size());
	}
}
