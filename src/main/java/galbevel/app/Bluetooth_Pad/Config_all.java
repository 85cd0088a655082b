/*
 * Settings screen that loads its entries from an XML resource and keeps them in the default shared
 * preferences. Two entries open child activities for a result. The voice command entry passes its
 * stored string to Config_VoiceList and stores the string that comes back. The Bluetooth entry
 * opens DeviceListActivity and stores the chosen address. While the screen is resumed it listens
 * for preference changes, so three robot-type check boxes stay mutually exclusive. Writes go
 * through setPreferencesString, which needs onCreate to have set sharedPreferences first.
 */
package galbevel.app.Bluetooth_Pad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class Config_all extends PreferenceActivity implements android.content.SharedPreferences.OnSharedPreferenceChangeListener{
	
	private static final boolean D = true;
    
    // Intent request codes
    private static final int REQUEST_SET_VOICE = 1;
    /**
     * Request codes let onActivityResult tell which child activity has returned.
     */
    private static final int REQUEST_SET_DEVICE = 2;
    
	EditTextPreference pre_edit = null;
	Preference pre_config = null;
	Preference pre_device = null;
	SharedPreferences sharedPreferences = null;
    /**
     * The editor is made on the first write and then reused by every later call.
     */
    SharedPreferences.Editor sp_edit = null;
	
	public final static String PREFS_NAME ="BluetoothPadConfig";
	/**
	 * Stores a string under the key named by a string resource and commits at once, so a read
	 * right after sees it; it returns true in every case.
	 */
	public boolean setPreferencesString(int rid,String str)
	{
		if(sp_edit == null)sp_edit = sharedPreferences.edit();
		
		sp_edit.putString(getString(rid), str);
		sp_edit.commit();
		
		return true;
	}
	
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     addPreferencesFromResource(R.xml.config_all);
	     sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

	     String CmdStr = "";
	     // Any failure in reading the value, such as a non-string stored under this key, is only
	     // logged and leaves CmdStr empty.
	     try{CmdStr = sharedPreferences.getString(getString(R.string.Config_VoiceCmd_Key),"");
	     }catch(Exception e){
	    	 Log.d("Config_activity","cant get vlue");
	     }
	     
	     // An empty or missing command string is replaced by the default from resources and saved,
	     // so the voice entry always has a value to pass on.
	     if(CmdStr.length()<=0)
	     {
	    	 CmdStr = getString(R.string.Config_VoiceValue);
	    	 setPreferencesString(R.string.Config_VoiceCmd_Key,CmdStr);
	     }
	     pre_config = findPreference(getString(R.string.Config_VoiceCmd_Key));
	     pre_config.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	     		{
					@Override
					public boolean onPreferenceClick(Preference preference) {
				    	Log.d("Config_activity","onPreferenceClick Voice Config");
						Intent intent = new Intent();
						intent.setClass(Config_all.this,Config_VoiceList.class);
	
				    	Log.d("Config_activity","startActivity");
				    	
						String temp_str ="";
						try{
							// The value is read again at click time, so a string saved by an
							// earlier result is the one that gets sent.
							temp_str = sharedPreferences.getString(getString(R.string.Config_VoiceCmd_Key),"");
				        }catch(Exception e){
				        	Log.d("Config_activity","getString");
				        }
						Log.d("Config_activity","putExtra");
						intent.putExtra("value",temp_str);
						
						Log.d("Config_activity","startActivityForResult");
						// The result arrives in onActivityResult under REQUEST_SET_VOICE;
						// returning false leaves the click unconsumed for default handling.
						startActivityForResult(intent, REQUEST_SET_VOICE);
						return false;
					}
	     		}
	    );
	        
	     String device_name = "";
	     try{
	    	 device_name = sharedPreferences.getString(getString(R.string.config_bluetooth_key),"");
	     }catch(Exception e){
	    	 Log.d("Config_activity","cant get vlue");
	     }
	     pre_device = findPreference(getString(R.string.config_bluetooth_key));
	     
	     // The summary starts as the stored string, which onActivityResult fills with the device
	     // address, while a fresh pick shows the device name instead.
	     pre_device.setSummary(device_name);
	     pre_device.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	     	{
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					Intent serverIntent = new Intent(Config_all.this, DeviceListActivity.class);
					startActivityForResult(serverIntent, REQUEST_SET_DEVICE);
					
					return false;
				}
			}
	     );
	}
	// onSharedPreferenceChangedメソッドの定義
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each check box shows the stored value, so a cleared robot type is unticked at once.
		Preference changed = findPreference(key);
		if(changed instanceof CheckBoxPreference)((CheckBoxPreference)changed).setChecked(sharedPreferences.getBoolean(key, false));
		// Robot types are exclusive: when RobotSel, WRCSel or WRC003LV turns true, the other two
		// are written false. Those writes raise further callbacks for the cleared keys, but their
		// value is false, so no branch writes again. For example, ticking WRCSel clears RobotSel
		// and WRC003LV, and each of their callbacks unticks its box.
		if(key.equals(getString(R.string.Config_RobotSel_key)))
	 	{
			if(sharedPreferences.getBoolean(key, false))
			{
				SharedPreferences.Editor edit = sharedPreferences.edit(); 
				edit.putBoolean(getString(R.string.Config_WRCSel_key), false);
				edit.putBoolean(getString(R.string.Config_WRC003LV), false);	
				edit.commit();
			}	 		
	 	}
		else if(key.equals(getString(R.string.Config_WRCSel_key)))
		{
			if(sharedPreferences.getBoolean(key, false))
			{
				SharedPreferences.Editor edit = sharedPreferences.edit(); 
				edit.putBoolean(getString(R.string.Config_RobotSel_key), false);
				edit.putBoolean(getString(R.string.Config_WRC003LV), false);	
				edit.commit();
			}				
		}
		else if(key.equals(getString(R.string.Config_WRC003LV)))
		{
			if(sharedPreferences.getBoolean(key, false))
			{
				SharedPreferences.Editor edit = sharedPreferences.edit(); 
				edit.putBoolean(getString(R.string.Config_RobotSel_key), false);
				edit.putBoolean(getString(R.string.Config_WRCSel_key), false);	
				edit.commit();
			}				
		}
		   
	}
	@Override
	protected void onPause() {
 		Log.d("Config_activity", "onPause");
 		super.onPause();
 		// Unregistering here pairs with registering in onResume, so changes made while another
 		// activity is in front get no exclusivity handling.
 		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onDestroy() {
 		Log.d("Config_activity", "onDestroy");
 		super.onDestroy();
	}
	@Override
	protected void onResume() {
 		Log.d("Config_activity", "onResume");
 		super.onResume();
 		// Keeps the robot types exclusive while the screen is in front
 		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * When a child activity returns, this runs before onResume, so the listener is not yet
	 * registered for these writes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_SET_VOICE:
            switch(resultCode){
            case RESULT_OK:
            	Log.d("Config_activity", "REQUEST_SET_VOICE");
            	// Config_VoiceList returns the edited command string under StrCmdArray, and it
            	// replaces the stored one.
            	String cmdstr = data.getStringExtra("StrCmdArray");
            	setPreferencesString(R.string.Config_VoiceCmd_Key,cmdstr);
            	Log.d("Config_activity", cmdstr);
            default:
            	break;
            }
            break;
            
        case REQUEST_SET_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                String name = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_NAME);
            	// The address is what gets stored, while the summary shows the name for the rest
            	// of this visit.
            	setPreferencesString(R.string.config_bluetooth_key,address);
            	pre_device.setSummary(name);
            }
        }
    }
}
