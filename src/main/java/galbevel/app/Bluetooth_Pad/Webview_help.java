/*
 * Lets the user pick pad buttons with sixteen check boxes and returns the choice as one int bit
 * mask. onCreate ticks the boxes whose bits are set in the incoming value extra. ReturnCmdData
 * rebuilds the mask from the boxes and sets it as the result. OK and the back key both return the
 * mask before the activity closes, while Cancel closes with no result set.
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

public class Webview_help extends Activity {
	private static final boolean D = true;
	
	Button btn_ok;
	Button btn_cancel;
	/**
	 * A box's index in this list is its bit number in the mask.
	 */
	ArrayList<CheckBox> ChackArray = new ArrayList<CheckBox>();
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("config_cmd", "onCreate");
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.config_cmd);
	    Log.d("config_cmd", "ArrayList");
	    btn_ok = (Button)findViewById(R.id.button_OK);
	    btn_ok.setOnClickListener(new View.OnClickListener()
	      {
	
	      	@Override
	      	public void onClick(View v) {
	              ReturnCmdData();
	              // setResult in ReturnCmdData must run before finish for the caller to receive
	              // the mask.
	              finish();
	      	}
	      	
	    });
	    btn_cancel = (Button)findViewById(R.id.button_CANCEL);
	    btn_cancel.setOnClickListener(new View.OnClickListener()
	      {
			@Override
			public void onClick(View v) {
			  // No result is set here, so the caller gets RESULT_CANCELED and keeps its old value.
			  finish();
			}
	    });
	    Log.d("config_cmd", "getIntent");
	    // A missing extra gives 0, so every box starts unticked.
	    int value = getIntent().getIntExtra("value",0);
	    Log.d("config_cmd", "value = "+String.valueOf(value));
	    Log.d("config_cmd", "findViewById");
		// Order sets the bit numbers, as in Config_Voice_PadCmd.
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_L2));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_R2));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_L1));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_R1));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_sankaku));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_maru));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_batsu));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_sikaku));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_SELECT));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_L3));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_R3));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_START));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_up));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_right));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_down));
		ChackArray.add((CheckBox)findViewById(R.id.checkBox_left));
		Log.d("config_cmd", "setChecked");
		for(int i = 0;i<ChackArray.size();i++)
		{
			// Shift binds tighter than &, so this tests bit i; for value 0x0011, bits 0 and 4 tick
			// L2 and sankaku.
			if((0x0001 << i & value) != 0)
			{
				ChackArray.get(i).setChecked(true);
			}
		}
	}
	  
	@Override
	protected void onPause() {
	  	  super.onPause();
	}
	
	/**
	 * Sixteen boxes fill bits 0 to 15 of the int; ticking L1 (index 2) and START (index 11) gives
	 * 4 + 2048 = 2052.
	 */
	private void ReturnCmdData(){
	  	int value = 0;
	  	for(int i = 0;i<ChackArray.size();i++)
	  	{
	  		if(ChackArray.get(i).isChecked())
	  		{
	  			value |= 0x0001 << i;
	  		}
	  	}
	  	
	  	Intent parent_intent = new Intent();
	  	parent_intent.putExtra("value", value);
	  	setResult(RESULT_OK,parent_intent);		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
			    // Back saves the same way OK does: the result is set first, then the default
			    // handling closes the activity.
			    ReturnCmdData();
				ret = super.onKeyDown(keyCode, event);
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}
}
