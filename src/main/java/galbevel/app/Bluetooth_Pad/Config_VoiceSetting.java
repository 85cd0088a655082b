/*
 * Edits one voice command as a preference screen. It shows the phrase, duration and pad buttons
 * passed in by Config_VoiceList and writes each into shared preferences; Config_VoiceList reads
 * them back once this activity ends, as no result Intent is set. The phrase can also be spoken
 * through the speech recognizer. The buttons can be picked in Config_Voice_PadCmd, whose returned
 * bitmask is stored here as the comma-joined button names. A shared preference listener,
 * registered only between onResume and onPause, keeps the summaries of the phrase and duration
 * fields in step with their stored text.
 */
package galbevel.app.Bluetooth_Pad;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class Config_VoiceSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

	private static final boolean D = true;
	/**
	 * Separate request codes let onActivityResult tell the button picker from the recognizer.
	 */
	private static final int REQUEST_SET_CMD = 1;
	private static final int REQUEST_VOICE_CODE = 2;// 音声認識の識別コード
	
	EditTextPreference edit_voice = null;
	EditTextPreference edit_sec = null;
	Preference pre_voice = null;
	Preference pre_cmd = null;
	
	int cmd_value;
	
	SharedPreferences sharedPreferences = null;
	SharedPreferences.Editor sp_edit = null;

	/**
	 * Sets the summary of the preference keyed by rid and stores str under that key. commit writes
	 * synchronously, so the value is there when Config_VoiceList reads it after this screen
	 * closes. Always returns true.
	 */
	public boolean setPreferencesString(int rid, String str) {
		if (sp_edit == null) {
			sp_edit = sharedPreferences.edit();
		}
		
		Preference pre_temp = findPreference(getString(rid));
		pre_temp.setSummary(str);
		
		sp_edit.putString(getString(rid), str);
		sp_edit.commit();
		
		return true;
	}
		
	/**
	 * Index i names the button for bit i; the order matches Config_VoiceList and
	 * Config_Voice_PadCmd.
	 */
	ArrayList<String> PadBtnName = new ArrayList<String>();
	
	public void InitPadBtnArray() {
		PadBtnName.add(new String(getString(R.string.cmd_check_L2)));
		PadBtnName.add(new String(getString(R.string.cmd_check_R2)));
		PadBtnName.add(new String(getString(R.string.cmd_check_L1)));
		PadBtnName.add(new String(getString(R.string.cmd_check_R1)));

		PadBtnName.add(new String(getString(R.string.cmd_check_sankaku)));
		PadBtnName.add(new String(getString(R.string.cmd_check_maru)));
		PadBtnName.add(new String(getString(R.string.cmd_check_batsu)));
		PadBtnName.add(new String(getString(R.string.cmd_check_sikaku)));

		PadBtnName.add(new String(getString(R.string.cmd_check_select)));
		PadBtnName.add(new String(getString(R.string.cmd_check_L3)));
		PadBtnName.add(new String(getString(R.string.cmd_check_R3)));
		PadBtnName.add(new String(getString(R.string.cmd_check_start)));

		PadBtnName.add(new String(getString(R.string.cmd_check_up)));
		PadBtnName.add(new String(getString(R.string.cmd_check_right)));
		PadBtnName.add(new String(getString(R.string.cmd_check_down)));
		PadBtnName.add(new String(getString(R.string.cmd_check_left)));
	}
	/**
	 * Current button bitmask; it starts from the cmd extra and is replaced by each accepted picker
	 * result.
	 */
	int cmdvalue = 0;

	/**
	 * Each set bit adds its name and a comma; 36 gives the L1 and maru names.
	 */
	public String getPadName(int num) {
		String temp = "";

		for (int i = 0; i < PadBtnName.size(); i++) {
			if ((num & (1 << i)) != 0x00) {
				temp += PadBtnName.get(i);
				temp += ",";
			}
		}
		return temp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if (D)Log.d("VoiceSetting", "onCreate");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.config_voice);
		
		// Must run before the getPadName calls below.
		InitPadBtnArray();
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sp_edit = sharedPreferences.edit();

		
		Intent i = getIntent();	
		String voice = i.getStringExtra("voice");
		// Removes every space, also those inside the phrase, as the pad does with the stored phrases.
		voice =	voice.replaceAll(" ", "");
		// Missing extras default to 0.
		int msec = i.getIntExtra("msec", 0);
		cmdvalue = i.getIntExtra("cmd", 0);
		
		edit_voice = (EditTextPreference)getPreferenceScreen().findPreference(getString(R.string.config_edit_key));
		if (D)Log.d("VoiceSetting", "edit_voice");
		// setText also stores the text under config_edit_key, so the phrase is in preferences even
		// if never edited; the summary is set by hand because the listener is not yet registered.
		edit_voice.setText(voice);
		edit_voice.setSummary(voice);
		
		edit_sec = (EditTextPreference)getPreferenceScreen().findPreference(getString(R.string.Config_cmd_sec));
		// Stored as text under Config_cmd_sec; Config_VoiceList parses it back into an int.
		edit_sec.setText(String.valueOf(msec));
		edit_sec.setSummary(String.valueOf(msec));

pre_voice = findPreference(getString(R.string.Config_Voice_key));
pre_voice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

	@Override
	public boolean onPreferenceClick(Preference preference) {

		try {
			// 音声入力用インテントの生成
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			// インテント発行
			intent.putExtra(
					RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "音声　入力");

			// Without a speech recognizer installed, the launch throws ActivityNotFoundException,
			// which is shown as a toast.
			startActivityForResult(intent, REQUEST_VOICE_CODE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(Config_VoiceSetting.this,
					"ActivityNotFoundException",
					Toast.LENGTH_LONG).show();
		}	
		return false;
	}
});
		

pre_cmd = findPreference(getString(R.string.Config_cmd_key));
pre_cmd.setSummary(getPadName(cmdvalue));
// Stores the names now, so Config_VoiceList reads the current buttons even if the picker is never
// opened.
setPreferencesString(R.string.Config_cmd_key,getPadName(cmdvalue));
if (D)Log.d("VoiceSetting", "setOnPreferenceClickListener");
pre_cmd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Passes the current mask so the picker starts with those boxes checked.
		Intent i = new Intent(Config_VoiceSetting.this, Config_Voice_PadCmd.class);
		
		// 呼び出し先に渡すデータ
		i.putExtra("value", cmdvalue);

		startActivityForResult(i, REQUEST_SET_CMD);
		
		return false;
	}
});


	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	  // Runs only while resumed; copies the new stored text of the phrase or duration field into
	  // its summary.
	  if(key.equals(getString(R.string.config_edit_key)))
	  {	
		  edit_voice.setSummary(edit_voice.getText());
	  }
	  
	  if(key.equals(getString(R.string.Config_cmd_sec)))
	  {	
		  edit_sec.setSummary(edit_sec.getText());
	  }

	}

    /** Called when the activity is about to become visible. */
    @Override
    protected void onResume() {
		if (D)Log.d("VoiceSetting", "onResume");
        super.onResume();
        // Paired with the unregister in onPause, so summaries are updated only while this screen
        // is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	protected void onPause() {
		if (D)Log.d("VoiceSetting", "onPause");	
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}    
	
	
   @Override
   protected void onDestroy() {
		if (D)Log.d("VoiceSetting", "onDestroy");
		super.onDestroy();

   }    
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
		if (D)Log.d("VoiceSetting", "onActivityResult");
       switch(requestCode) {
           // Intentの識別子
           case REQUEST_SET_CMD:
				if (D)Log.d("VoiceSetting", "REQUEST_SET_CMD" + String.valueOf(resultCode));	
        	   // A cancelled picker leaves cmdvalue and the stored names unchanged.
        	   if(resultCode == RESULT_OK)
           {	  
				  cmdvalue = data.getIntExtra("value", 0); 
				  if (D)Log.d("VoiceSetting", "RESULT_OK" + String.valueOf(cmdvalue));
				  this.pre_cmd.setSummary(getPadName(cmdvalue));
				  // Stored as names: mask 36 becomes the L1 and maru names, each followed by a
				  // comma, which getPadNum in Config_VoiceList turns back into 36.
				  this.setPreferencesString(R.string.Config_cmd_key,getPadName(cmdvalue));
			}
           	break; 
           
           case REQUEST_VOICE_CODE:
     			if (D)Log.d("VoiceSetting", "onActivityResult REQUEST_VOICE_CODE");	 
          ArrayList<String> results;
               // A cancelled recognition can give null data, which the exception skips, or no
               // results, which the check below skips.
               try {
                   // この中身は、単語のリスト
          results = data.getStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS);
               } catch( Exception ex ) {
                   break;
               }
			if (D)Log.d("VoiceSetting", "onActivityResult getresults");	 
          // 認識結果が入っているばず。多分。
          if( results != null && 0 < results.size() ) {
              // 文字列と長さを指定すると、トーストの出来上がり
      		Toast.makeText( Config_VoiceSetting.this, results.get(0), Toast.LENGTH_LONG).show();
      		    // The first result becomes the phrase, both in preferences and in the edit field.
      		    setPreferencesString(R.string.config_edit_key, results.get(0) );
      		    edit_voice.setText(results.get(0));
          }	
		    if (D)Log.d("VoiceSetting", "onActivityResult setresults");	 
               break;
       
           default:
           break;
       }
   }

}
