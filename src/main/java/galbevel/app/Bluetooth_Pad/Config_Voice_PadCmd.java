/*
 * Lets the user pick pad buttons with 16 check boxes and returns them as a bitmask, with bit k for
 * check box k. The incoming value extra sets the starting checks. OK or Back puts the mask built
 * from the current checks into a RESULT_OK result, while Cancel finishes with none.
 */
package galbevel.app.Bluetooth_Pad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;

public class Config_Voice_PadCmd extends Activity{
 
	private static final boolean D = true;
	
	Button btn_ok;
	Button btn_cancel;

	/**
	 * Box k maps to bit k; the order must match the PadBtnName lists in Config_VoiceList and
	 * Config_VoiceSetting.
	 */
	ArrayList<CheckBox> ChackArray = new ArrayList<CheckBox>();
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D) Log.d("config_cmd", "onCreate");// DEBUGOUT
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_cmd);	
		
		if (D) Log.d("config_cmd", "ArrayList");// DEBUGOUT

		btn_ok = (Button)this.findViewById(R.id.button_OK);
		btn_ok.setOnClickListener(new View.OnClickListener(){			
			public void onClick(View v) {
				// The result is set before finish so the caller receives it.
				ReturnCmdData();
				finish();
			}	
		});
		
		btn_cancel = (Button)this.findViewById(R.id.button_CANCEL);
		btn_cancel.setOnClickListener(new View.OnClickListener(){			
			public void onClick(View v) {
				// No result is set, so the caller sees RESULT_CANCELED and keeps its mask.
				finish();
			}	
		});
		
		if (D) Log.d("config_cmd", "getIntent");// DEBUGOUT
			Intent i = getIntent();
			// 0 when the extra is absent, so no box is checked.
			int value = i.getIntExtra("value", 0);
		if (D) Log.d("config_cmd", "value = " + String.valueOf(value));// DEBUGOUT
		
		
		if (D) Log.d("config_cmd", "findViewById");// DEBUGOUT
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_L2));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_R2));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_L1));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_R1));

		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_sankaku));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_maru));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_batsu));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_sikaku));

		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_SELECT));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_L3));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_R3));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_START));

		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_up));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_right));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_down));
		ChackArray.add((CheckBox)this.findViewById(R.id.checkBox_left));
		
		if (D) Log.d("config_cmd", "setChecked");// DEBUGOUT
		// Example: 36 has bits 2 and 5 set, so L1 and maru are checked.
		for (int k = 0; k < ChackArray.size(); k++) {
			if ((value & (1 << k)) != 0x00)
				ChackArray.get(k).setChecked(true);
		}

	}


	@Override
	protected void onPause() {

		super.onPause();

	}
	
	/**
	 * Builds the mask from the checks: L1 and maru give 4 | 32 = 36. With nothing checked the mask
	 * is 0, which is still returned as RESULT_OK.
	 */
	private void ReturnCmdData()
	{
		int value = 0;
		for (int k = 0; k < ChackArray.size(); k++) {	
			if (ChackArray.get(k).isChecked() == true)
				value = value | (1 << k);
		}

		Intent i = new Intent();
		i.putExtra("value", value);

		this.setResult(RESULT_OK, i);
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		// 戻るボタンが押された時
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets the result before super handles Back and finishes, so Back keeps the choice
			// just as OK does.
			ReturnCmdData();
		}
	
		return super.onKeyDown(keyCode, event);
	}
	

}
