/*
 * Edits the list of voice commands, each a spoken phrase tied to a set of pad buttons held as a
 * 16-bit mask and a duration in milliseconds. onCreate parses the list from shared preferences
 * into ListData entries. Every later change to that list is followed by updateCursorView, which
 * rebuilds the ListView from it. Tapping an entry either deletes it, when a delete menu item armed
 * DeleteFlag, or opens Config_VoiceSetting; on return, onActivityResult reads the edited values
 * from shared preferences into the entry at callNum. The OK button or Back returns the list,
 * encoded again as one string, as this activity's result.
 */
package galbevel.app.Bluetooth_Pad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Config_VoiceList extends Activity {

	private static final boolean D = true;
	/**
	 * Request code for Config_VoiceSetting; onActivityResult acts only on this code.
	 */
	private static final int REQUEST_SET_PAD_SET = 2;
	
	/**
	 * One voice command: id fills the cursor's _id column, value is the phrase, cmd is the button
	 * bitmask as built by getPadNum, and msec is the duration.
	 */
	class ListData
	{
		int id;
		String value;
		int cmd;
		int msec;
		
		ListData(int id, String value,int cmd,int msec)
		{
			this.id = id;
			this.value = value;
			this.cmd = cmd;
			this.msec = msec;

		}
	};
	
	
	Button btn_ok;
	Button btn_cancel;
	ListView listview;
	/**
	 * The entries being edited; this list holds the data, and both the result string and the view
	 * are built from it.
	 */
	List<ListData> list;
	
	SimpleCursorAdapter adapter;
	MatrixCursor cursor;
	
	/**
	 * SimpleCursorAdapter needs an _id column; name and value feed text1 and text2 of the two-line
	 * item layout.
	 */
	final String[] matrix    = {"_id", "name", "value"};
	final String[] columns = new String[] {"name","value" };
	final int[] layouts = new int[] { android.R.id.text1,
			android.R.id.text2 };
	
	/**
	 * Next id to hand out; it only grows, so ids stay unique after deletions but are not list
	 * positions.
	 */
	int key = 0;
	/**
	 * List position of the entry sent to Config_VoiceSetting, so onActivityResult knows which
	 * entry to update.
	 */
	int callNum = 0;
	
	/**
	 * Reset to false in onStart and not set to true anywhere here, so Back always returns the
	 * list.
	 */
	boolean clickcancel = false;
	SharedPreferences sharedPreferences = null;
	SharedPreferences.Editor sp_edit = null;
	
	/**
	 * Armed by the delete menu items; while set, the next item tap removes that item instead of
	 * opening it.
	 */
	boolean DeleteFlag = false;
	
	
	/**
	 * Index i names the button for bit i of a command mask.
	 */
	ArrayList<String> PadBtnName = new ArrayList<String>();
	
	/**
	 * The add order fixes the bit order, L2 as bit 0 through left as bit 15, and must match the
	 * check box order in Config_Voice_PadCmd and the list in Config_VoiceSetting.
	 */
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
	 * Turns a comma-separated list of button names back into a bitmask; a name not in PadBtnName
	 * is skipped, so an empty string gives 0. For example the L1 and maru names, each followed by
	 * ",", set bits 2 and 5, giving 36.
	 */
	public int getPadNum(String names) {
		int temp = 0;
		// split drops trailing empty strings, so the final comma yields no extra name.
		String[] name = names.split(",");

		for (int j = 0; j < name.length; j++) {
			for (int i = 0; i < PadBtnName.size(); i++) {
				if (PadBtnName.get(i).equals(name[j])) {
					temp |= (1 << i);
					break;
				}
			}
		}
		Log.d("VoiceList", "getPadNum" + String.valueOf(temp));
		return temp;
	}

	/**
	 * Inverse of getPadNum: every set bit among the 16 adds its name plus a trailing
	 * comma, so 36 gives the L1 and maru names, each followed by ",", and 0 gives "".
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
		super.onCreate(savedInstanceState);
        if (D) Log.d("VoiceList","onCreate");// DEBUGOUT

		// Must run before updateCursorView below, whose rows are built with getPadName.
		InitPadBtnArray();

        if (D) Log.d("VoiceList","setContentView");// DEBUGOUT
		setContentView(R.layout.voice_list);
        if (D) Log.d("VoiceList","btn_ok");// DEBUGOUT
		btn_ok = (Button) this.findViewById(R.id.button_ok);
		 btn_ok.setOnClickListener(new View.OnClickListener(){
			
				public void onClick(View v) {
			        if (D) Log.d("VoiceList","onClick btn_ok");// DEBUGOUT
					// 保存
					putReternData();
					// finish comes after setResult so the caller receives the list.
					finish();
					
				}			
		 });
		 
		 if (D) Log.d("VoiceList","btn_cancel");// DEBUGOUT
		btn_cancel = (Button) this.findViewById(R.id.button_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		        if (D) Log.d("VoiceList","onClick btn_cancel");// DEBUGOUT
				// No setResult is called, so the caller gets RESULT_CANCELED with no data.
				finish();
			}	
		});
		
        if (D) Log.d("VoiceList","listview");// DEBUGOUT
		listview=(ListView)findViewById(R.id.listView1);
			
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sp_edit =	sharedPreferences.edit();
		String temp_str = "";
		// The stored list, or "" when nothing is saved yet.
		temp_str = sharedPreferences.getString(getString(R.string.Config_VoiceCmd_Key),"");
		Log.d("VoiceList",temp_str);
			
		if (D) Log.d("VoiceList","init ArrayList");// DEBUGOUT
			list = new ArrayList<ListData>();		
			key = 0;
	
			
			// An empty string splits into one empty element; the second read in the loop then
			// throws, is caught, and k is past the length, so the list starts empty. An incomplete
			// or non-numeric triple is skipped the same way, because k has already moved past it.
			String[] temp_cmd_array = temp_str.split(",");
			if (D) Log.d("VoiceList", "add ArrayList " + String.valueOf(temp_cmd_array.length));
			
			// entries are stored as "voice ,cmd ,msec ," triples
			for (int k = 0; k < temp_cmd_array.length;) {
				
				try {
					
					// Spaces are removed because putReternData writes " ," after each field; the
					// phrase keeps those inside it.
					String value = temp_cmd_array[k++].trim();
					String str_cmd = (temp_cmd_array[k++]).replaceAll(" ", "");
					String str_sec = (temp_cmd_array[k++]).replaceAll(" ", "");
					// Example: "hi ,36 ,200 ," splits into "hi ", "36 " and "200 ", giving phrase
					// hi, mask 36 and 200 msec.
					int cmd = Integer.parseInt(str_cmd);
					int msec = Integer.parseInt(str_sec);
					if (D) Log.d("VoiceList", "value: " + value + " cmd: " + str_cmd);
					
					list.add(new ListData(key++,value,cmd,msec));
					
				} catch (Exception e) {
					if (D) Log.d("VoiceList", "list add error : " + e.toString());
				}
			}
							
			
		if (D) Log.d("VoiceList","add cursor");// DEBUGOUT
			
			
			updateCursorView();	
			
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				    public void onItemClick(AdapterView<?> parent,View view,int position,long id) {  
				    //ある行をクリックした時の位置(position)を元に選択された内容を取得 intent.putExta 	    
				    	if(DeleteFlag)
				    	{	
							// position equals the list index because rows are added in list order;
							// the view is rebuilt and the flag cleared, so one Delete removes one
							// entry.
							list.remove(position);
							updateCursorView();	
							DeleteFlag = false;
				    	}
				    	else
				    	{
							if (D) Log.d("VoiceList", "putExtra " 
									+ (list.get(position).value)+ " "
									+ (String.valueOf(list.get(position).cmd))+ " "
									+ (String.valueOf(list.get(position).msec))+ " "
									);// DEBUGOUT
	
						// Hands the entry's current values to Config_VoiceSetting for editing; its
						// changes come back through shared preferences.
						Intent i = new Intent(Config_VoiceList.this, Config_VoiceSetting.class);
						
						// 呼び出し先に渡すデータ
						i.putExtra("voice", (list.get(position).value));
						i.putExtra("cmd", (list.get(position).cmd));
						i.putExtra("msec", (list.get(position).msec));
						startActivityForResult(i, REQUEST_SET_PAD_SET);
						// Remembered so onActivityResult updates this entry.
						callNum = position;
						}
				    } 
				}); 
	}
	
	/**
	 * Encodes each entry as phrase, cmd and msec, each followed by " ,", which is the format
	 * onCreate parses. The string is set as RESULT_OK data under StrCmdArray; the list is not
	 * written to shared preferences here. Example: one entry hi, 36, 200 gives "hi ,36 ,200 ,",
	 * and an empty list gives "".
	 */
	private void putReternData()
	{
		String outstr = "";
		for(ListData t:list)
		{
			outstr += t.value + " ," + String.valueOf(t.cmd) +" ," + String.valueOf(t.msec) + " ," ;
		}
		
		Intent i = new Intent();
		i.putExtra("StrCmdArray", outstr);
		
		this.setResult(RESULT_OK, i);
		
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		// 戻るボタンが押された時
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(clickcancel == false)
			{
		        if (D) Log.d("VoiceList","clickcancel == false");// DEBUGOUT
				// Set before super handles Back and finishes the activity, so the result is
				// already in place.
				putReternData();
			}
		}
	
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onStart() {
		if (D) Log.d("Config_activity", "onStart");// DEBUGOUT
		clickcancel = false;
		super.onStart();
	}	

    /** Called when the activity is about to become visible. */
    @Override
    protected void onResume() {
		if (D) Log.d("VoiceList", "onResume");// DEBUGOUT
        super.onResume();
    }
    
   @Override
	protected void onDestroy() {
		if (D) Log.d("VoiceList", "onDestroy");// DEBUGOUT
		super.onDestroy();
		
	}    
	

	@Override
	protected void onPause() {

		if (D) Log.d("VoiceList", "onPause");// DEBUGOUT
		super.onPause();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater mi = getMenuInflater();
	    // voices_menu supplies the add, delete, delete-all and sort items handled in
	    // onOptionsItemSelected.
	    mi.inflate(R.menu.voices_menu, menu);
	    return true;
	}

	private void updateCursorView() {
		// A new cursor and adapter are built on each call; the cursor is a snapshot, so every list
		// change needs this call to show. The second line joins button names and duration: mask 36
		// and 200 msec give the L1 and maru names, each followed by a comma, then " :200msec".
		cursor = new MatrixCursor(matrix); 
		for(ListData t:list)
		{
				cursor.addRow(new Object[] { t.id, t.value , (getPadName(t.cmd)+ " :"+String.valueOf(t.msec) + "msec" )});
		}

		adapter = new SimpleCursorAdapter(this,android.R.layout.simple_list_item_2, cursor, columns, layouts ); 
		listview.setAdapter(adapter);	
		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("onOptionsItemSelected", "in");
    	int id = item.getItemId();
    	
        switch (id) {
            case R.id.menu_Add:
            	
        		// New entries start as phrase "new", no buttons and 100 msec.
        		list.add(new ListData(key++, "new" ,0 ,100));
        		updateCursorView();	
        		
                return true;
            case R.id.menu_delete:	
            	
            	// Only arms deletion; the entry is removed on the next tap.
            	DeleteFlag = true;
            	Toast.makeText(this, "削除する項目を選択してください。",Toast.LENGTH_SHORT).show();
            	
            	return true;
            case R.id.menu_delete_all:
            	
            	DeleteFlag = true;
        		list.clear();
        		updateCursorView();	
        		
                return true;
            case R.id.menu_sort:
            	
        		// Redraws the list in its current order; nothing is reordered here.
        		updateCursorView();	
        		
                return true;
            default:
            	
                // false lets other handlers process the item.
                return false;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d("VoiceList","onActivityResult ");// DEBUGOUT

 
     switch(requestCode) {
         // Intentの識別子
         case REQUEST_SET_PAD_SET:
        	  // Config_VoiceSetting sets no result Intent, so resultCode is not checked and the
        	  // edits are read from the preferences it writes: button names, phrase and duration
        	  // text.
        	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	  String cmd_str = prefs.getString(getString(R.string.Config_cmd_key), "");
        	  String voice_str = prefs.getString(getString(R.string.config_edit_key), "");
        	  String sec_str = prefs.getString(getString(R.string.Config_cmd_sec), "");

        	  if (D) Log.d("VoiceList","REQUEST_SET_CMD " + voice_str + " " + cmd_str + " " + sec_str );	 
        	  
        	  Log.d("VoiceList","set_list?"+ "value " + (String.valueOf(callNum)) + cmd_str);
	 
			// getPadNum turns the stored names back into the bitmask; the L1 and maru names give
			// 36.
			list.get(callNum).cmd = getPadNum(cmd_str);
			list.get(callNum).msec = Integer.valueOf(sec_str);
			list.get(callNum).value = voice_str;
			
			if (D) Log.d("VoiceList","updateCursorView ");// DEBUGOUT
			
			updateCursorView();	
  
         break;
         default:
         break;
     }
    }	//onActivityResult
}
