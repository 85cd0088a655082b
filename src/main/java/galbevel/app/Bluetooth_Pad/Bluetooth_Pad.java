/*
 * Turns touches on a drawn gamepad, the accelerometer and spoken phrases into controller frames
 * and sends them over a Bluetooth link held by BluetoothChatService. The touch handlers keep the
 * state in shared fields: button bits go in pad_btn and stick offsets in the An_* fields, and each
 * change calls sendPadCmd, which arms PadTimer and starts one repeating Runnable. Each tick of
 * that Runnable encodes the current state in one of three formats chosen from preferences: an
 * 8-byte binary frame, alternating short WRC text writes, or a longer text write. The frame goes
 * to sendMessage or sendBytes, which write only while the service reports a connection. State
 * messages from the service arrive in mHandler, which updates the status text, registers or drops
 * the accelerometer listener and starts the loop on connection, while onStart scales the
 * background and builds the marker frames that DrowView draws over pressed controls.
 */
package galbevel.app.Bluetooth_Pad;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The activity is also its own accelerometer listener, so sensor readings land in fields that the
 * frame builders read on each tick.
 */
public class Bluetooth_Pad extends Activity implements SensorEventListener {
	// Debugging
	private static final String TAG = "Bluetooth_Pad";
	/**
	 * Only the onCreate log line checks this flag; the other log calls run whatever its value.
	 */
	private static final boolean D = true;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CONFIG = 3;
	private static final int REQUEST_VOICE = 4;
	private static final int REQUEST_HELP = 5;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what selects the event kind, and for state changes arg1 carries one of the
			// BluetoothChatService states.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothChatService.STATE_NONE:
				case BluetoothChatService.STATE_LISTEN:
					SetStatusText(getString(R.string.title_not_connected), false);
					Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_LISTEN or STATE_NONE");
					// Leaving the connected state stops tilt input, because frames can no longer
					// be written.
					UnRegisterSenserListener();
					break;
				case BluetoothChatService.STATE_CONNECTING:
					SetStatusText(getString(R.string.title_connecting), false);
					Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTING");
					break;
				case BluetoothChatService.STATE_CONNECTED:
					SetStatusText(getString(R.string.title_connected_to), false);
					SetStatusText2("", false);
					Log.i(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTED");
					// mSensorManager must be assigned before SetSenserListener, which dereferences
					// it; this is the only place it gets a value.
					mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
					SetSenserListener();
					// With PadTimer at 0, the first tick sends one neutral frame and then stops,
					// unless a tilt-mode stick is held.
					myPostDelayed(1);
					break;
				}
				break;
			// Incoming data is only logged here; nothing in this handler queues it for
			// SetReadBuffer.
			case MESSAGE_READ:
				Log.i(TAG, "MESSAGE_STATE_CHANGE: MESSAGE_READ");
				break;
			case MESSAGE_WRITE:
				Log.i(TAG, "MESSAGE_STATE_CHANGE: MESSAGE_WRITE");
				break;
			case MESSAGE_DEVICE_NAME:
				Log.i(TAG, "MESSAGE_STATE_CHANGE: MESSAGE_DEVICE_NAME");
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), mConnectedDeviceName
						+ getString(R.string.title_is_connected), Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Log.i(TAG, "MESSAGE_STATE_CHANGE: MESSAGE_TOAST");
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public static final String PREFS_NAME = "BluetoothPadConfig";
	SharedPreferences sharedPreferences = null;

	/**
	 * ShowToast keeps its last toast here so it can cancel it before showing the next one.
	 */
	Toast mytoast = null;

	// 音声コマンド一覧
	ArrayList<ListData> VoicePadCmdArray = new ArrayList<ListData>();
	/**
	 * One voice command: the phrase with its spaces removed, the pad_btn mask it sets, and how
	 * many milliseconds to hold it.
	 */
	class ListData {
		String voice;
		int cmd;
		int msec;
		ListData(String voice, int cmd, int msec) {
			this.voice = voice;
			this.cmd = cmd;
			this.msec = msec;
		}
	}

	// 以下、リモコンコード
	int Back_left, Back_top;
	/**
	 * After onStart, Disp_width always holds the longer screen side and Disp_height the shorter.
	 */
	private int Disp_width;
	private int Disp_height;
	/**
	 * Background scaled in onStart; touch coordinates are divided by its width and height to get
	 * 0..1 fractions.
	 */
	Bitmap m_bitmap;
	/**
	 * Side length of each square marker bitmap, half the scaled background height.
	 */
	int marker_bitmap_size;
	/**
	 * Tick period for the text pad frame. The next three constants are the periods for the binary
	 * frame, the WRC frames and the WRC003LV frames.
	 */
	private final int REPEAT_INTERVAL = 100; //リモコン実行間隔(msec)
	private final int REPEAT_INTERVAL_JO = 200; //リモコン実行間隔(msec)
	private final int REPEAT_INTERVAL_WRC = 75; 		//リモコン実行間隔(msec)
	private final int REPEAT_INTERVAL_WRC003LV = 200;	//リモコン実行間隔(msec)
	/**
	 * This Handler is built along with the activity, so the runnable runs on the looper of the
	 * thread that creates it, the same thread that delivers touch events.
	 */
	private Handler handler = new Handler();
	private Runnable runnable;
	/**
	 * Milliseconds of repeating left. Each tick subtracts its interval unless a touch marker is
	 * showing; at 0 or below, one last frame is sent.
	 */
	int PadTimer = 0;
	/**
	 * Set by a matched voice command so that pad_btn is cleared when its hold time runs out.
	 */
	boolean VoiceFlag=false;
	/**
	 * Eight rotation frames of the touch marker, rebuilt in onStart.
	 */
	ArrayList<Bitmap> a_Bitmap_Maker= new ArrayList<Bitmap>();
	/**
	 * Guards myPostDelayed so that only one chain of the runnable is ever pending.
	 */
	boolean isRunbleRunning = false;
	/**
	 * Markers are drawn when this is true, which is the inverse of the stored Config_check_Marker
	 * checkbox.
	 */
	private boolean isTouchMaker;
	private boolean isWRC;
	private boolean isWRC003LV;
	/**
	 * Even counts send WRC frame A and odd counts send frame B, so the full state needs two ticks.
	 */
	int wrcsendflag = 0;

	/**
	 * Message area corners as fractions of the background bitmap; onStart converts them to screen
	 * pixels.
	 */
	final PointF def_MessArea_TopLeft = new PointF(0.390F,0.01875F);
	final PointF def_MessArea_ButtomRight = new PointF(0.61875F,0.15416667F);
	Point MessArea_TopLeft = new Point();
	Point MessArea_ButtomRight = new Point();

	/**
	 * Indices 0 to 15 are also bit numbers in pad_btn, so L2 is 0x0001 and START is 0x0800; 16 and
	 * 17 are the sticks and 18 is voice. The order must match a_PadPos.
	 */
	private final String[] PadPosName = new String[] {
			"L2", "R2", "L1", "R1",
			"sankaku", "maru", "batu", "sikaku",
			"SELECT", "R3", "L3", "START",
			"up", "right", "down", "left",
			"AN_L","AN_R",
			"VOICE"};
	/**
	 * Half-width of a control's hit box, as a fraction of the bitmap on each axis.
	 */
	private final double Dist_press = 0.07;		//ボタン範囲
	/**
	 * Bit i is set while control i from PadPosName is held. SELECT plus START alone gives
	 * 0x0100|0x0800 = 0x0900, the power-toggle mask.
	 */
	private int pad_btn =0;
	/**
	 * Pointer id of the finger holding the stick, or -1 when it is not held; onTouchEvent tracks
	 * only ids 0 and 1.
	 */
	private int An_L_ON = -1;
	private int An_R_ON = -1;
	/**
	 * Accelerometer reading captured when the stick is touched in tilt mode; later tilt is
	 * measured from it.
	 */
	private double An_L_X_CNENTER = 0;
	private double An_R_X_CNENTER = 0;
	private double An_L_Y_CNENTER = 0;
	private double An_R_Y_CNENTER = 0;
	/**
	 * Stick values from dragging, clamped to -128..127 and reset to 0 on release.
	 */
	private int An_L_OUT_x =0,An_R_OUT_x = 0;
	private int An_L_OUT_y =0,An_R_OUT_y = 0;
	/**
	 * Touch-down point of each stick as a bitmap fraction; drag offsets are measured from it.
	 */
	double An_L_HomePos_x = 0;
	double An_L_HomePos_y = 0;
	double An_R_HomePos_x = 0;
	double An_R_HomePos_y = 0;
	/**
	 * bPow is the power state last sent. bPowSendingFlag makes a held SELECT+START toggle it only
	 * once, until a different frame clears the flag.
	 */
	private boolean bPow = false;
	private boolean bPowSendingFlag = false;
	/**
	 * Scale from the raw background to the screen, set in onStart.
	 */
	double AspectValue = 1.6;
	/**
	 * Whether the first or second finger's marker is shown; while either is true the runnable does
	 * not count PadTimer down.
	 */
	boolean isTouchA = false;
	boolean isTouchB = false;
	/**
	 * Time of the last WRC frame, used by puttimestanp to log the gap between frames.
	 */
	long lasttime = 0;
	/**
	 * Starts the runnable after num milliseconds, unless a chain is already pending.
	 */
	private void myPostDelayed(int num){
		if (isRunbleRunning == false){
			isRunbleRunning = true;
			handler.postDelayed(runnable , num);
		}
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The press indices are static, so they are reset here in case they survive from an
		// earlier instance.
		PressB = -1;
		PressA = -1;

		if(D) Log.d(TAG ,"onCreate");
		// requestWindowFeature must come before setContentView; the layout set here is replaced by
		// the custom view further down.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		//リモコン送信用Runnable
		runnable = new Runnable(){
			public void run(){
				Log.d("Runnable","inRunnable:");

					if( PadTimer > 0 ){
						Log.d("LOG_TIME","PadTimer > 0" );
						Log.d("Runnable","Runnable PadTimer = " + String.valueOf(PadTimer) );
						// The binary frame takes precedence; the WRC flags are checked only when
						// isJO_ZERO is false.
						if(isJO_ZERO){
							sendPadKRR_Runble();
							if(isTouchMaker){
								mView.invalidate();
							}
							// A finger still down keeps PadTimer from falling, so frames repeat
							// for as long as a control is held.
							if (isTouchB || isTouchA){ }
							else { PadTimer -= REPEAT_INTERVAL_JO; }
							handler.postDelayed(this , REPEAT_INTERVAL_JO);
						}
						else {
							if((isWRC == true) || (isWRC003LV == true)){
								// Frame A carries the buttons and the right X value, and frame B
								// carries right Y and left X/Y, so at 75 ms a full update takes
								// 150 ms.
								if ((wrcsendflag%2) == 0){
									sendPadWRC_RunbleA();
								}
								else{
									sendPadWRC_RunbleB();
								}
								wrcsendflag++;

								if(isTouchMaker){
									mView.invalidate();
								}
								// If both WRC flags are set, the WRC003LV interval of 200 ms is
								// used.
								if (isWRC003LV == true){
									if (isTouchB || isTouchA){ }
									else { PadTimer -= REPEAT_INTERVAL_WRC003LV; }
									handler.postDelayed(this , REPEAT_INTERVAL_WRC003LV);
								}
								else {
									if (isTouchB || isTouchA){ }
									else { PadTimer -= REPEAT_INTERVAL_WRC; }
									handler.postDelayed(this , REPEAT_INTERVAL_WRC);
								}
							}
							else {
								sendPadCmdRunble();
								if(isTouchMaker){
									mView.invalidate();
								}
								if (isTouchB || isTouchA){ }
								else { PadTimer -= REPEAT_INTERVAL; }
								handler.postDelayed(this , REPEAT_INTERVAL);
							}
						}

					}
					else {
						// The countdown has run out: send one final frame carrying the current
						// state, such as the release after a finger lifts.
						Log.d("LOG_TIME","PadTimer <= 0" );
						Log.d("Runnable","Runnable PadTimer = 0"  );
						// A voice command's buttons are dropped before this final frame, so the
						// release reaches the device.
						if (VoiceFlag == true){
							VoiceFlag = false;
							pad_btn  = 0;
						}
						if(isJO_ZERO){
							sendPadKRR_Runble();
						}
						else {
							if((isWRC == true) || (isWRC003LV == true)){
								if ((wrcsendflag%2) == 0){
									sendPadWRC_RunbleA();
								}
								else{
									sendPadWRC_RunbleB();
								}
								wrcsendflag++;
							}
							else {
								sendPadCmdRunble();
							}
						}
						// PadTimer can overshoot below zero, for example 200, 125, 50, then -25 at
						// 75 ms, so it is reset to exactly 0.
						PadTimer = 0;
						// 継続パッドがある場合、Senserを読み出し送信する
						if( ((An_L_ON >= 0)&&(isAnSet_L == true)) || ((An_R_ON >= 0)&&(isAnSet_R == true)) ){
							Log.d("Runnable","Acc Send An:");
							handler.postDelayed(this , REPEAT_INTERVAL);
						}
						else {
							// Clearing the flag ends the chain and lets the next myPostDelayed
							// start a new one.
							isRunbleRunning = false;
						}
					}
				}
			};

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Calling finish() from onCreate skips onStart, which would otherwise use the mView
			// that is never built on this path.
			Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		else{
	        // メインカスタムビュー生成
	        mView = new DrowView(this);
	        // The drawing view replaces the inflated layout and is the only content from here on.
	        setContentView(mView);
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	    Log.d("BluetoothChat","onStart");

		WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowmanager.getDefaultDisplay();
		Disp_width = disp.getWidth();
		Disp_height = disp.getHeight();
		int int_temp;
		// Swaps the sides if the display reports portrait, so the layout maths always treats the
		// screen as landscape.
		if (Disp_width < Disp_height) {
			int_temp = Disp_height;
			Disp_height = Disp_width;
			Disp_width = int_temp;
		}

		Log.d("BluetoothChat","height"+String.valueOf(Disp_height) );
		Log.d("BluetoothChat","width"+String.valueOf(Disp_width) );

		// ウインドウサイズに合わせて背景画像を拡大縮小する
		Matrix matrix = new Matrix();
		double dWinRatio,dBitmapRatio;
		dWinRatio = (double)Disp_width/(double)Disp_height;
		dBitmapRatio = 1.66666667;
		// The background is treated as 5:3. On a wider screen it is scaled to the full height;
		// otherwise it is scaled to the full width. Either way the whole image stays visible.
		// The unscaled image is loaded at every start, so a return to the pad scales it only once.
		m_bitmap = BitmapFactory.decodeResource(getResources() ,R.drawable.back_01);
		// For example, 1280x720 gives 1.78 and takes the height branch, while 800x480 gives about
		// 1.6667, just under the constant, and takes the width branch.
		if(dWinRatio > dBitmapRatio){
			Log.d("BluetoothChat","over 1.66666667");
			AspectValue = (double)Disp_height/(double)m_bitmap.getHeight();
		}
		else {
			Log.d("BluetoothChat","under 1.66666667");
			AspectValue = (double)Disp_width/(double)m_bitmap.getWidth();
		}
		matrix.postScale((float)AspectValue, (float)AspectValue);
		m_bitmap = Bitmap.createBitmap(m_bitmap, 0, 0,
				m_bitmap.getWidth(), m_bitmap.getHeight(), matrix, true);

		// Centres the scaled bitmap. For example, a 1200x720 bitmap on a 1280x720 screen gives
		// Back_left 40 and Back_top 0.
		Back_left = (Disp_width - m_bitmap.getWidth())/2;
		Back_top = (Disp_height - m_bitmap.getHeight())/2;

		// メッセージ表示範囲計算
		MessArea_TopLeft.x = Back_left+(int)(m_bitmap.getWidth()*def_MessArea_TopLeft.x);
		MessArea_TopLeft.y = Back_top+(int)(m_bitmap.getHeight()*def_MessArea_TopLeft.y);
		MessArea_ButtomRight.x = Back_left+(int)(m_bitmap.getWidth()*def_MessArea_ButtomRight.x);
		MessArea_ButtomRight.y = Back_top+(int)(m_bitmap.getHeight()*def_MessArea_ButtomRight.y);

		// DrowView sizes its status text from imageHeight.
		mView.imageWidth = m_bitmap.getWidth();
		mView.imageHeight = m_bitmap.getHeight();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int g_color=210;
		float sqrt2 = (float)Math.sqrt(2);

		marker_bitmap_size = m_bitmap.getHeight()/2;
		// onStart runs on every return to the activity, so the list is emptied to hold exactly
		// eight frames.
		a_Bitmap_Maker.clear();

		// Frame j places eight dots on a circle of radius size/3, clockwise from the top. Dot i
		// goes to position (i+j)%8 with grey 210-30*i, so the brightest dot sits at position j.
		// Drawing frames 0 to 7 in turn moves it clockwise, with greys running from 210 down to 0
		// at alpha 128.
		for(int j=0 ; j < 8 ; j++){
			Bitmap m_bitmap_marker = Bitmap.createBitmap(marker_bitmap_size, marker_bitmap_size,
					Bitmap.Config.ARGB_8888);
			Canvas c_mst_bmp = new Canvas(m_bitmap_marker);
			g_color = 210;
			PointF ptf = new PointF(0.0f, 0.0f);

			for(int i = 0; i < 8; i++){
				paint.setColor(Color.argb(128,g_color,g_color,g_color));

				switch((i+j)%8) {
				case 0:
					ptf.x = marker_bitmap_size/2;
					ptf.y = marker_bitmap_size/2-marker_bitmap_size/3;
					break;
				case 1:
					ptf.x = marker_bitmap_size/2+marker_bitmap_size/3/sqrt2;
					ptf.y = marker_bitmap_size/2-marker_bitmap_size/3/sqrt2;
					break;
				case 2:
					ptf.x = marker_bitmap_size/2+marker_bitmap_size/3;
					ptf.y = marker_bitmap_size/2;
					break;
				case 3:
					ptf.x = marker_bitmap_size/2+marker_bitmap_size/3/sqrt2;
					ptf.y = marker_bitmap_size/2+marker_bitmap_size/3/sqrt2;
					break;
				case 4:
					ptf.x = marker_bitmap_size/2;
					ptf.y =marker_bitmap_size/2+marker_bitmap_size/3;
					break;
				case 5:
					ptf.x = marker_bitmap_size/2-marker_bitmap_size/3/sqrt2;
					ptf.y =marker_bitmap_size/2+marker_bitmap_size/3/sqrt2;
					break;
				case 6:
					ptf.x = marker_bitmap_size/2-marker_bitmap_size/3;
					ptf.y = marker_bitmap_size/2;
					break;
				case 7:
					ptf.x = marker_bitmap_size/2-marker_bitmap_size/3/sqrt2;
					ptf.y = marker_bitmap_size/2-marker_bitmap_size/3/sqrt2;
					break;
				}
				// Each dot's radius is one fifteenth of the marker side.
				c_mst_bmp.drawCircle(ptf.x, ptf.y, marker_bitmap_size/15,paint);

				g_color-=30;
			}
			a_Bitmap_Maker.add(m_bitmap_marker);
		}


		// Show the current connection state
		if (mChatService != null) {
			if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				SetStatusText( getString(R.string.title_not_connected), false );
				SetStatusText2("", false);
			}
			else {
				SetStatusText(getString(R.string.title_connected_to), false);
				SetStatusText2("", false);
			}
		}
		else {
			SetStatusText(getString(R.string.title_not_connected), false);
			SetStatusText2("", false);
		}

		mView.invalidate();

		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// These keys are read again, in the same way, after the config screen returns in
		// onActivityResult.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setVoiceArray();

		isAnSet_R = sharedPreferences.getBoolean(getString(R.string.config_checkbox_AN_R_key), false);
		isAnSet_L = sharedPreferences.getBoolean(getString(R.string.config_checkbox_AN_L_key), false);
		isJO_ZERO = sharedPreferences.getBoolean(getString(R.string.Config_RobotSel_key), false);
		isWRC = sharedPreferences.getBoolean(getString(R.string.Config_WRCSel_key), false);
		isWRC003LV = sharedPreferences.getBoolean(getString(R.string.Config_WRC003LV), false);

		isTouchMaker = sharedPreferences.getBoolean(getString(R.string.Config_check_Marker), false);
		// The stored checkbox value is inverted, so an unchecked box shows markers.
		if(isTouchMaker == true){
			isTouchMaker = false;
		}
		else {
			isTouchMaker = true;
		}

	    Log.d("BluetoothChat","onStart End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("BluetoothChat","onResume");
		// onPause drops the sensor listener, so a connected session re-registers it here; the
		// handler assigned mSensorManager when the connection came up.
		if (mChatService != null) {
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				Log.d("BluetoothChat","mChatService.start");
				mChatService.start();
			}
			if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				Log.d("BluetoothChat","BluetoothChatService.STATE_CONNECTED");
				SetSenserListener();
			}
		}
	}

	/**
	 * Starts free-form speech recognition; the phrases arrive in onActivityResult under
	 * REQUEST_VOICE. Returns false only when no recognizer activity exists.
	 */
	public boolean getVoice(){
		try
		{
			// インテントのインスタンス生成
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// 音声認識のインテント発行
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "音声　入力"); // 話しかけるダイアログに表示するテキスト
			startActivityForResult(intent, REQUEST_VOICE);
		}
		// ActivityNotFoundException発生時
		catch(ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.ActivityNotFound), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
    }

	/**
	 * The setting is a comma-separated list of triples: phrase, mask, milliseconds. For example,
	 * "go,16,500" becomes phrase "go", mask 16 (sankaku) and 500 ms. An empty setting falls back
	 * to the Config_VoiceSummary string.
	 */
	private void setVoiceArray (){
		VoicePadCmdArray.clear();
		String temp_str = sharedPreferences.getString(getString(R.string.Config_VoiceCmd_Key), "");
	    Log.d("BluetoothChat","sharedPreferences"+ temp_str);
    	if ( temp_str.length() <= 0 ) {
            temp_str = getString(R.string.Config_VoiceSummary );
    	}
        Log.d("BluetoothChat","init ArrayList");

		String[] a_str= temp_str.split(",");
        Log.d("BluetoothChat","add ArrayList "+ String.valueOf(a_str.length));
        int i=0;
		// All three indices advance before parsing, so a bad number skips just that triple. If
		// only two items are left, reading the third throws, which is caught, and the loop ends.
		while((i+1) < a_str.length){
			int cmd;
			try {
				String str_value = a_str[i++].replaceAll(" ","");
				String str_cmd = a_str[i++].replaceAll(" ","");
				String str_msec = a_str[i++].replaceAll(" ","");
				cmd = Integer.parseInt(str_cmd);
				int msec = Integer.parseInt(str_msec);
		        Log.d("BluetoothChat","value: "+str_value +" cmd: "+str_cmd);
		        VoicePadCmdArray.add(new ListData(str_value,cmd ,msec));
			}catch (Exception e){
				Log.d("BluetoothChat","list add error : "+ e.toString()+" "+String.valueOf(i));
			}
		}
	}
	/**
	 * A match replaces pad_btn outright, dropping any buttons held by touch, and VoiceFlag makes
	 * the runnable clear it when PadTimer runs out.
	 */
	private void sendVoicecmd (ArrayList<String> a_voice) {
		Log.d("BluetoothChat","getVoicecmd");

		for(ListData list_temp : VoicePadCmdArray){
			Log.d("BluetoothChat",list_temp.voice);
			// Only the first three recognizer candidates are compared, by exact match once their
			// spaces are removed, as the stored phrases' are. The first configured entry that
			// matches wins. The hold time is raised to at least 200 ms.
			for(int i=0 ; i < 3 ; i++){
				if(i < a_voice.size()){
					if ( list_temp.voice.equals(a_voice.get(i).replaceAll(" ","")) ){
						pad_btn = list_temp.cmd;
						if(list_temp.msec > 200){
							PadTimer = list_temp.msec ;
						}
						else {
							PadTimer = 200;
						}
						myPostDelayed(1);
						Toast.makeText(this, a_voice.get(i), Toast.LENGTH_LONG).show();
						Log.d("BluetoothChat","sendVoicecmd true :");
						VoiceFlag = true;
						return;
					}
				}
			}
		}
		// Shown only when no configured phrase matched any of the candidates checked.
		Toast.makeText(this, getString(R.string.Voice_does_not_match), Toast.LENGTH_SHORT).show();
	    Log.d("BluetoothChat","sendVoicecmd false");
		//一致する音声コマンドなし
		return;
	}

	private DrowView mView;
	/**
	 * Draws the background, two status lines and the touch markers, using fields that the activity
	 * sets before it calls invalidate.
	 */
	private class DrowView extends View {
		public float imageWidth = 0.0f;
		public float imageHeight = 0.0f;
		private String StutasStr = "";
		private String StutasStr2 = "";
		public int StutasColor = Color.WHITE;
		public int StutasColor2 = Color.WHITE;
		public PointF MarkerPosA = new PointF(0.0f, 0.0f);
		public PointF MarkerPosB = new PointF(0.0f, 0.0f);
		/**
		 * These counters advance on each draw, so each invalidate from the runnable shows the next
		 * rotation frame.
		 */
		public int MarkerCntA = 0;
		public int MarkerCntB = 0;
		private Paint mPaint = new Paint();

	    public DrowView(Context context) {
	      super(context);
	    }

		@Override
	    protected void onDraw(Canvas canvas) {
			Log.d("DrowView","onDraw");
			canvas.drawColor(Color.BLACK);
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(m_bitmap ,Back_left,Back_top,mPaint);
			mPaint.setColor(StutasColor);

			// Text height is 5% of the image height; the second line sits 2.3 text heights below
			// the area's top.
			mPaint.setTextSize((float) (imageHeight*0.05));
			canvas.drawText(StutasStr,MessArea_TopLeft.x,MessArea_TopLeft.y +mPaint.getTextSize() ,mPaint);
			mPaint.setColor(StutasColor2);
			canvas.drawText(StutasStr2,MessArea_TopLeft.x,MessArea_TopLeft.y +mPaint.getTextSize()*2.3f ,mPaint);

			if(isTouchMaker == true){
				if(isTouchA == true){
					// Counts wrap 0..7 to index the eight marker frames.
					MarkerCntA++;
					MarkerCntA%=8;
					canvas.drawBitmap(a_Bitmap_Maker.get(MarkerCntA) ,MarkerPosA.x,MarkerPosA.y,mPaint);
				}
				if(isTouchB == true){
					MarkerCntB++;
					MarkerCntB%=8;
					canvas.drawBitmap(a_Bitmap_Maker.get(MarkerCntB) ,MarkerPosB.x,MarkerPosB.y,mPaint);
				}
			}
		}
	}
	/**
	 * Protocol and tilt-mode switches read from preferences in onStart and after the config
	 * screen.
	 */
	private boolean isJO_ZERO = false;
	private boolean isAnSet_R = false;
	private boolean isAnSet_L = false;

	/**
	 * err selects red text; otherwise the line is white. The view is redrawn at once.
	 */
	private void SetStatusText( String str, Boolean err) {
		mView.StutasStr = str;
		if (err== true){
			mView.StutasColor = Color.RED;
		}
		else {
			mView.StutasColor = Color.WHITE;
		}
		mView.invalidate();
    }

	private void SetStatusText2( String str, Boolean err) {
		mView.StutasStr2 = str;
		if (err== true){
			mView.StutasColor2 = Color.RED;
		}
		else {
			mView.StutasColor2 = Color.WHITE;
		}
		mView.invalidate();
    }

	/**
	 * Control centres as x/y fractions of the background, in PadPosName order; GetPushBtn and the
	 * marker placement both index this table.
	 */
	private final double[][] a_PadPos = {
			{0.06125, 0.922916667},		//L2
			{0.935, 0.922916667},		//R2
			{0.06125, 0.070833333},		//L1
			{0.935, 0.070833333},		//R1
			{0.79625, 0.247916667},		//sankaku
			{0.9125, 0.447916667},		//maru
			{0.79625, 0.645833333},		//batu
			{0.67875, 0.447916667},		//sikaku
			{0.32875, 0.0625},			//SELECT
			{0.56375, 0.622916667},		//R3
			{0.43875, 0.622916667},		//L3
			{0.67375, 0.066666667},		//START
			{0.18125, 0.264583333},	//up
			{0.29375, 0.45},			//right
			{0.18125, 0.625},			//down
			{0.075, 0.45},				//left
			{0.35875, 0.845833333},	//AN_L
			{0.64125, 0.84375},		//AN_R
			{0.50, 0.254166667}			//VOICE
	};
	/**
	 * Positions are fractions of the background bitmap, 0..1 on each axis. The hit box is
	 * ±Dist_press on each axis, whatever the screen size. When boxes overlap, the highest
	 * matching index wins. Returns -1 when nothing is hit.
	 */
	private int GetPushBtn(double pos_x, double pos_y) {
		int pressBtn = -1;			//パッドボタンNo

		for(int i= 0 ; i < PadPosName.length ; i++){
			// The bounds are strict. For example, maru at 0.9125 accepts x only inside (0.8425,
			// 0.9825).
			if(((a_PadPos[i][0]-Dist_press) < pos_x)&&((a_PadPos[i][0]+Dist_press) > pos_x)){
				if(((a_PadPos[i][1]-Dist_press) < pos_y)&&((a_PadPos[i][1]+Dist_press) > pos_y)){
					pressBtn = i;
				}
			}
		}
		return pressBtn;
	}

	/**
	 * Centres a marker on button num by converting its fractions to pixels and subtracting half
	 * the marker size. "A" is the first finger; any other string means the second.
	 */
	private void SetMakerBtn(String str, int num) {
		if (str.equals("A")){
			mView.MarkerPosA.x = (float)a_PadPos[num][0]*m_bitmap.getWidth()+ (Back_left-marker_bitmap_size/2);
			mView.MarkerPosA.y = (float)a_PadPos[num][1]*m_bitmap.getHeight()+(Back_top-marker_bitmap_size/2);
			isTouchA = true;
		}
		else {
			mView.MarkerPosB.x = (float)a_PadPos[num][0]*m_bitmap.getWidth()+ (Back_left-marker_bitmap_size/2);
			mView.MarkerPosB.y = (float)a_PadPos[num][1]*m_bitmap.getHeight()+(Back_top-marker_bitmap_size/2);
			isTouchB = true;
		}
	}
	/**
	 * Like SetMakerBtn, but at an arbitrary bitmap fraction, so a stick marker can follow the
	 * drag.
	 */
	private void SetMakerAn(String str, double x ,double y) {
		if (str.equals("A")){
			mView.MarkerPosA.x = (float)(x*m_bitmap.getWidth())+ (Back_left-marker_bitmap_size/2);
			mView.MarkerPosA.y = (float)(y*m_bitmap.getHeight())+(Back_top-marker_bitmap_size/2);
			isTouchA = true;
		}
		else {
			mView.MarkerPosB.x = (float)(x*m_bitmap.getWidth())+ (Back_left-marker_bitmap_size/2);
			mView.MarkerPosB.y = (float)(y*m_bitmap.getHeight())+(Back_top-marker_bitmap_size/2);
			isTouchB = true;
		}
	}
	/**
	 * Index of the control under the first and second finger, or -1.
	 */
	static int PressB, PressA;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	  // getAction is not masked, so pointer events match the POINTER_1 and POINTER_2 constants
	  // only for pointer indices 0 and 1; events from a third finger match no case.
	  switch (event.getAction()){
	  case MotionEvent.ACTION_DOWN:	//タッチした瞬間
		  Log.d("sqreen_tap","ACTION_DOWN");
		  // Converts the touch to a 0..1 fraction of the background so it can be compared with
		  // a_PadPos.
		  double pos_x = (event.getX(0)-Back_left)/m_bitmap.getWidth();
		  double pos_y = (event.getY(0)-Back_top)/m_bitmap.getHeight();
	      Log.d("sqreen_tap"," x = "+String.valueOf(pos_x)+", y = "+String.valueOf(pos_y) );
	      PressA = GetPushBtn(pos_x, pos_y);

	      if(PressA >= 0) {
	    	  Log.d("sqreen_tap","ACTION_DOWN Press "+ PadPosName[PressA]);
	  		// Indices below 16 are buttons that map directly to a bit of pad_btn.
	  		if(PressA < 16){	//ボタン
	  			pad_btn |= (0x0001 << PressA);
	  			SetMakerBtn("A", PressA);
	  			sendPadCmd();
	  		}
	  		else if (PadPosName[PressA] == "VOICE") {
	  			getVoice();
	  		}
	  		else if (PadPosName[PressA] == "AN_L") {
	  			// The pointer id is kept so that ACTION_MOVE can find this finger again with
	  			// findPointerIndex.
	  			An_L_ON = event.getPointerId(0);
		  		An_L_HomePos_x = pos_x;
		  		An_L_HomePos_y = pos_y;
		  		An_L_OUT_x = 0;
		  		An_L_OUT_y = 0;
		  		// In tilt mode the current reading becomes the stick's centre, so only later tilt
		  		// moves it.
		  		if(isAnSet_L == true){
		  			An_L_X_CNENTER = Senser_AccX;
		  			An_L_Y_CNENTER = Senser_AccY;
		  		}
		  		SetMakerAn("A", pos_x, pos_y);
		  		sendPadCmd();

	  		}
	  		else if (PadPosName[PressA] == "AN_R") {
	  			An_R_ON = event.getPointerId(0);
		  		An_R_HomePos_x = pos_x;
		  		An_R_HomePos_y = pos_y;
		  		An_R_OUT_x = 0;
		  		An_R_OUT_y = 0;
		  		if(isAnSet_R == true){
		  			An_R_X_CNENTER = Senser_AccX;
		  			An_R_Y_CNENTER = Senser_AccY;
		  		}
		  		SetMakerAn("A", pos_x, pos_y);
		  		sendPadCmd();
	  		}
	      }
	      break;

	  case MotionEvent.ACTION_UP:	//離した瞬間
		  Log.d("sqreen_tap","ACTION_UP");
		  if((PressA >= 0)&&(PressA < 16)){
		  	pad_btn &= ~(0x0001 << PressA);
		  }
		  if((PressB >= 0)&&(PressB < 16)){
		  	pad_btn &= ~(0x0001 << PressB);
		  }
		  if((PressB >= 0)||(PressA >= 0)){
			  sendPadCmd();
		  }

	      if(An_R_ON >= 0 ){
	    	  if(An_L_ON == 1){
	    		  PressA = PressB;
	    		  PressB = 0;
	    		  An_L_ON = 0;
	    	  }
	    	  An_R_ON = -1;
	    	  An_R_OUT_x = 0;
			  An_R_OUT_y = 0;
	      }
	      if(An_L_ON >= 0 ){
	    	  if(An_R_ON == 1){
	    		  PressA = PressB;
	    		  PressB = 0;
	    		  An_R_ON = 0;
	    	  }
	    	  An_L_ON = -1;
	    	  An_L_OUT_x =0;
			  An_L_OUT_y =0;
	      }
	      // No finger remains after ACTION_UP, so both markers and press indices are cleared.
	      isTouchB = false;
	      isTouchA = false;
	      PressA = -1;
	      PressB = -1;

		  break;

	  case MotionEvent.ACTION_MOVE:	// 移動
		  boolean isSend;
		  isSend = false;
		  // The stick follows the drag only in touch mode and only for pointer ids 0 and 1; in
		  // tilt mode the frame builders read the accelerometer instead.
		  if( (An_L_ON >= 0)&&(An_L_ON <= 1) &&(isAnSet_L == false) ){
			  int Ptr_ind;
			  Ptr_ind = event.findPointerIndex(An_L_ON);
			  if(Ptr_ind >=0){
			  		// The offset is measured in fractions of the bitmap, as the home position is.
			  		// X is scaled by 1.6*800 and Y by 800, then clamped to -128..127. For example,
			  		// moving a tenth of the bitmap width right gives 128, which is clamped to 127.
			  		An_L_OUT_x = (int)((((event.getX(Ptr_ind)-Back_left)/m_bitmap.getWidth())-An_L_HomePos_x)*1.6*800.0);
			  		An_L_OUT_y = (int)(100.0*8.0*(((event.getY(Ptr_ind)-Back_top)/m_bitmap.getHeight())-An_L_HomePos_y));
			  }
		  	if(An_L_OUT_x > 127){
		  		An_L_OUT_x = 127;
		  	}
		  	else if(An_L_OUT_x < -128){
		  		An_L_OUT_x = -128;
		  	}
		  	if(An_L_OUT_y > 127){
		  		An_L_OUT_y = 127;
		  	}
		  	else if(An_L_OUT_y < -128){
		  		An_L_OUT_y = -128;
		  	}
	        isSend = true;
	        Log.d("sqreen_tap","AN_L_MOVE x:"+ String.valueOf(An_L_OUT_x) +" y:"+ String.valueOf(An_L_OUT_y));
	        // The marker is drawn at the clamped position rather than the raw finger. For example,
	        // home x 0.3588 with x output 127 puts it at 0.3588+127/1280 ≈ 0.458.
	        if ( 0 == An_L_ON){
				SetMakerAn("A", An_L_HomePos_x+(An_L_OUT_x/800.0/1.6), An_L_HomePos_y+(An_L_OUT_y/800.0));
	        }
	        else {
        		SetMakerAn("B", An_L_HomePos_x+(An_L_OUT_x/800.0/1.6), An_L_HomePos_y+(An_L_OUT_y/800.0));
	        }
		  }
		  if( (An_R_ON >= 0)&&(An_R_ON <= 1) &&(isAnSet_R == false) ){
			  int Ptr_ind;
			  Ptr_ind = event.findPointerIndex(An_R_ON);
			  if(Ptr_ind >=0){
			  		An_R_OUT_x = (int)((((event.getX(Ptr_ind)-Back_left)/m_bitmap.getWidth())-An_R_HomePos_x)*1.6*800.0);
			  		An_R_OUT_y = (int)(100.0*8.0*(((event.getY(Ptr_ind)-Back_top)/m_bitmap.getHeight())-An_R_HomePos_y));
			  }
		  	if(An_R_OUT_x > 127){
		  		An_R_OUT_x = 127;
		  	}
		  	else if(An_R_OUT_x < -128){
		  		An_R_OUT_x = -128;
		  	}
		  	if(An_R_OUT_y > 127){
		  		An_R_OUT_y = 127;
		  	}
		  	else if(An_R_OUT_y < -128){
		  		An_R_OUT_y = -128;
		  	}
	        isSend = true;
	        Log.d("sqreen_tap","AN_R_MOVE x:"+ String.valueOf(An_R_OUT_x) +" y:"+ String.valueOf(An_R_OUT_y));
	        if ( 0 == An_R_ON){
				SetMakerAn("A", An_R_HomePos_x+(An_R_OUT_x/800.0/1.6), An_R_HomePos_y+(An_R_OUT_y/800.0));
	        }
	        else {
        		SetMakerAn("B", An_R_HomePos_x+(An_R_OUT_x/800.0/1.6), An_R_HomePos_y+(An_R_OUT_y/800.0));
	        }
		  }
	      // One move event gives one send, even when both sticks changed.
	      if(isSend == true) {
	    	  sendPadCmd();
	      }
	      break;

	  case MotionEvent.ACTION_CANCEL:	//タッチのキャンセル
		  Log.d("sqreen_tap","ACTION_CANCEL");
	      break;

	  // A pointer went down with index 0 while another finger was down; unlike ACTION_DOWN, VOICE
	  // is not handled here.
	  case MotionEvent.ACTION_POINTER_1_DOWN: //タッチした瞬間
    	  Log.d("sqreen_tap","ACTION_POINTER_1_DOWN");
		  pos_x = (event.getX(0)-Back_left)/m_bitmap.getWidth();
		  pos_y = (event.getY(0)-Back_top)/m_bitmap.getHeight();
	      Log.d("sqreen_tap"," x = "+String.valueOf(pos_x)+", y = "+String.valueOf(pos_y) );
	      PressA = GetPushBtn(pos_x, pos_y);

	      if(PressA >= 0) {
	    	  Log.d("sqreen_tap"," Press "+ PadPosName[PressA]);
	  		if(PressA < 16){	//ボタン
	  			pad_btn |= (0x0001 << PressA);
		  		SetMakerBtn("A", PressA);
	  			sendPadCmd();
	  		}
	  		else if (PadPosName[PressA] == "AN_L") {
	  			An_L_ON = event.getPointerId(0);
		  		An_L_HomePos_x = pos_x;
		  		An_L_HomePos_y = pos_y;
		  		An_L_OUT_x = 0;
		  		An_L_OUT_y = 0;
		  		if(isAnSet_L == true){
		  			An_L_X_CNENTER = Senser_AccX;
		  			An_L_Y_CNENTER = Senser_AccY;
		  		}
		  		SetMakerAn("A", pos_x, pos_y);
		  		sendPadCmd();
	  		}
	  		else if (PadPosName[PressA] == "AN_R") {
	  			An_R_ON = event.getPointerId(0);
		  		An_R_HomePos_x = pos_x;
		  		An_R_HomePos_y = pos_y;
		  		An_R_OUT_x = 0;
		  		An_R_OUT_y = 0;
		  		if(isAnSet_R == true){
		  			An_R_X_CNENTER = Senser_AccX;
		  			An_R_Y_CNENTER = Senser_AccY;
		  		}
		  		SetMakerAn("A", pos_x, pos_y);
		  		sendPadCmd();
	  		}
	      }
	      break;

	  // Releases the first finger's button and any stick held by pointer id 0.
	  case MotionEvent.ACTION_POINTER_1_UP:	//離した瞬間
	      Log.d("sqreen_tap","ACTION_POINTER_1_UP");
	      if(PressA >= 0){
	    	  Log.d("sqreen_tap","Relese :"+ PadPosName[PressA]);
	  		if(PressA < 16){
	  			pad_btn &= ~(0x0001 << PressA);
	  		}
	  		sendPadCmd();
	      }
	      if(An_R_ON == 0 ){
	    	  An_R_ON = -1;
	    	  An_R_OUT_x = 0;
	  	    	An_R_OUT_y = 0;
	      }
	      if(An_L_ON == 0 ){
	    	  An_L_ON = -1;
	    	  An_L_OUT_x =0;
	  	    	An_L_OUT_y =0;
	      }
	      isTouchA = false;
	      PressA = -1;
	      break;

	  // The second finger's index is 1, and its control and marker go in PressB and marker B.
	  case MotionEvent.ACTION_POINTER_2_DOWN:	//2つめの指をタッチした瞬間
		  Log.d("sqreen_tap","ACTION_POINTER_2_DOWN");
		  pos_x = (event.getX(1)-Back_left)/m_bitmap.getWidth();
		  pos_y = (event.getY(1)-Back_top)/m_bitmap.getHeight();
	      Log.d("sqreen_tap"," x = "+String.valueOf(pos_x)+", y = "+String.valueOf(pos_y) );
	      PressB = GetPushBtn(pos_x, pos_y);
	      if(PressB >= 0)
	      {
	    	  Log.d("sqreen_tap"," Press "+ PadPosName[PressB]);
	  		if(PressB < 16){	//ボタン
	  			pad_btn |= (0x0001 << PressB);
	  			SetMakerBtn("B", PressB);
	  			sendPadCmd();
	  		}
	  		else if (PadPosName[PressB] == "AN_L") {
	  			An_L_ON = event.getPointerId(1);
		  		An_L_HomePos_x = pos_x;
		  		An_L_HomePos_y = pos_y;
		  		An_L_OUT_x =0;
		  		An_L_OUT_y =0;
		  		if(isAnSet_L == true){
		  			An_L_X_CNENTER = Senser_AccX;
		  			An_L_Y_CNENTER = Senser_AccY;
		  		}
		  		sendPadCmd();
		  		SetMakerAn("B", pos_x, pos_y);
	  		}
	  		else if (PadPosName[PressB] == "AN_R") {
	  			An_R_ON = event.getPointerId(1);
		  		An_R_HomePos_x = pos_x;
		  		An_R_HomePos_y = pos_y;
		  		An_R_OUT_x = 0;
		  		An_R_OUT_y = 0;
		  		if(isAnSet_R == true){
		  			An_R_X_CNENTER = Senser_AccX;
		  			An_R_Y_CNENTER = Senser_AccY;
		  		}
		  		SetMakerAn("B", pos_x, pos_y);
		  		sendPadCmd();
	  		}
	      }
	      break;

	  // Releases the second finger's button and any stick held by pointer id 1.
	  case MotionEvent.ACTION_POINTER_2_UP:	//2つめの指が離れた瞬間
    	  Log.d("sqreen_tap","ACTION_POINTER_2_UP");
    	  if(PressB >= 0){
	    	  Log.d("sqreen_tap","Relese :"+ PadPosName[PressB]);
	  		if(PressB < 16){
	  			pad_btn &= ~(0x0001 << PressB);
	  		}
	  		sendPadCmd();
	      }
	      if(An_R_ON == 1 ){
	    	  An_R_ON = -1;
	    	  An_R_OUT_x = 0;
	  	    	An_R_OUT_y = 0;
	      }
	      if(An_L_ON == 1 ){
	    	  An_L_ON = -1;
	    	  An_L_OUT_x =0;
	  	    	An_L_OUT_y =0;
	      }
	      isTouchB = false;
	      PressB = -1;
	      break;
	  }

	  return super.onTouchEvent(event);
	}

	/**
	 * Every input change gives at least 200 ms of frames after all fingers lift. For example, at
	 * 100 ms two countdown ticks follow, then a final frame.
	 */
	public void sendPadCmd() {
		mView.StutasStr2 = "";
		mView.StutasColor2 = Color.WHITE;
		if(isTouchMaker == true){
			PadTimer = 200;
			myPostDelayed(1);
		}
		else {
			PadTimer = 200;
			myPostDelayed(1);
		}
	}
	private boolean mIsAccSensor;
	private SensorManager mSensorManager;


	@Override
	public synchronized void onPause() {
		super.onPause();
        // Stops sensor callbacks while the activity is not in front; onResume re-registers them if
        // still connected.
        UnRegisterSenserListener();
		Log.d("Bluetooth_Pad", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("Bluetooth_Pad", "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mChatService != null) mChatService.stop();
		Log.d("Bluetooth_Pad", "onDestroy");
	}


	public boolean sendPadCmdRunble() {

		Log.d("sendPadCmdRunble","sendPadCmd");

		// Exactly SELECT and START with nothing else toggles power, once per hold.
		if(pad_btn == 0x0900){	//SEL+START sel+start
			//電源ON/OFF切り替え
			Log.d("sendPadCmdRunble","SendPow");
			if(bPow == false && bPowSendingFlag == false){
				SendVSRC_Pwr(true);
				bPow = true;
				bPowSendingFlag = true;
				Log.d("sendPadCmdRunble","Powew On ");
			}
			else if (bPowSendingFlag == false){
				SendVSRC_Pwr(false);
				bPow = false;
				bPowSendingFlag = true;
				Log.d("sendPadCmdRunble","Powew Off ");
			}
		}
		else{	//通常送信
			// Any other frame re-arms the power toggle for the next SELECT+START hold.
			bPowSendingFlag = false;
			Log.d("Bluetooth_Pad","PAD");
			int An_L_x,An_L_y;
			int An_R_x,An_R_y;
			if((An_L_ON >= 0) && (isAnSet_L==true)){
				// Tilt is the accelerometer change from the centre times 12. For example, 5 m/s²
				// gives 60, and about 10.6 m/s² saturates at 127.
				An_L_x =(int)((Senser_AccX - An_L_X_CNENTER)*12.0);
				An_L_y =(int)((Senser_AccY - An_L_Y_CNENTER)*12.0);
			}
			else {
				An_L_x = An_L_OUT_x;
				An_L_y = An_L_OUT_y;
			}
			if((An_R_ON >= 0)  && (isAnSet_R==true)){
				An_R_x =(int)((Senser_AccX - An_R_X_CNENTER)*12.0);
				An_R_y =(int)((Senser_AccY - An_R_Y_CNENTER)*12.0);
			}
			else {
				An_R_x = An_R_OUT_x;
				An_R_y = An_R_OUT_y;
			}
			// Clamps the stick values to the signed byte range, as touch values already are.
			if(An_L_x > 127)		An_L_x = 127;
			if(An_L_y > 127)		An_L_y = 127;
			if(An_R_x > 127)		An_R_x = 127;
			if(An_R_y > 127)		An_R_y = 127;

			if(An_L_x < -128)		An_L_x = -128;
			if(An_L_y < -128)		An_L_y = -128;
			if(An_R_x < -128)		An_R_x = -128;
			if(An_R_y < -128)		An_R_y = -128;

			// The right stick comes before the left in the argument list.
			SendVSRC_PadCmd(pad_btn,An_R_x,An_R_y,An_L_x,An_L_y);
		}
		return true;
	}


	/**
	 * Two writes 100 ms apart, in opposite order for on and off; the sleep blocks the calling
	 * thread, which is the runnable's thread.
	 */
	private void SendVSRC_Pwr(boolean pwr) {
		if(pwr == false){	//電源OFF
			String message = new String("w 2009e0 00 00" + "\r\n");
			sendMessage(message);

			try{
				Thread.sleep(100);
			}
			catch(Exception e){	}
			message = new String("w 2009f6 00 00" + "\r\n");
			sendMessage(message);
			Log.d("sendPadCmdRunble","Powew Off ");
		}
		else {	//電源ON
			String message = new String("w 2009f6 01 00" + "\r\n");
			sendMessage(message);
			try{
				Thread.sleep(100);
			}
			catch(Exception e){	}
			message = new String("w 2009e0 01 00" + "\r\n");
			sendMessage(message);
			Log.d("sendPadCmdRunble","Powew On ");
		}

	}


	private boolean SendVSRC_PadCmd( int pad_btn,int An_R_x,int An_R_y,int An_L_x,int An_L_y) {
		// "w 2009e2" is followed by seven 16-bit words, each written low byte first: buttons, two
		// zero words, then right X/Y and left X/Y. For example, 0x0900 is written as "00 09".
		String message = new String(
				"w 2009e2 "
				+ getCmdHexString(pad_btn) + " "
				+ getCmdHexString(0) + " "
				+ getCmdHexString(0) + " "

				+ getCmdHexString(An_R_x) + " "
				+ getCmdHexString(An_R_y) + " "
				+ getCmdHexString(An_L_x) + " "
				+ getCmdHexString(An_L_y) + " \r\n");
			return sendMessage(message);
	}

	private String getCmdHexString(int hex_value) {
		// Negative values become eight hex digits and are cut to the last four. For example, -128
		// gives "ffffff80", then "ff80", then "80 ff"; 5 gives "0005", then "05 00".
		StringBuffer str_buf = new StringBuffer(Integer.toHexString(hex_value));
		while (str_buf.length() < 4) {
			str_buf.insert(0, "0");
		}
		while (str_buf.length() > 4) {
			str_buf.delete(0, 1);
		}
		return str_buf.substring(2, 4) + " " + str_buf.substring(0, 2);
	}

	/**
	 * Frame A is "w 36" followed by the buttons and right X as four hex digits each, with no
	 * spaces between them.
	 */
	private boolean SendVSWRC_PadCmdA(int pad_btn, int An_R_x) {
		//パッドコマンド送信
		String message = new String(
				"w 36 "
				+ getCmdWRCHexString(pad_btn)
				+ getCmdWRCHexString(An_R_x)
				+ "\n\r");

		puttimestanp();
		return (sendMessage(message));
	}
	/**
	 * Frame B is "w 3a" followed by right Y, left X and left Y, four hex digits each.
	 */
	private boolean SendVSWRC_PadCmdB( int An_R_y, int An_L_x, int An_L_y) {
		//パッドコマンド送信
		String message = new String(
				"w 3a "
				+ getCmdWRCHexString(An_R_y)
				+ getCmdWRCHexString(An_L_x)
				+ getCmdWRCHexString(An_L_y)
				+ "\n\r");

		puttimestanp();
		return (sendMessage(message));
	}
	/**
	 * Logs the milliseconds since the previous WRC frame, to check the send rate.
	 */
	private void puttimestanp() {
		Calendar calendar = Calendar.getInstance();
		long nowtime = calendar.getTimeInMillis();
		Log.d("LOG_TIME","time: " + (nowtime - lasttime) );
		lasttime = nowtime;
	}

	private String getCmdWRCHexString(int hex_value) {
		// Same trimming as getCmdHexString but keeps the high byte first. For example, 300 gives
		// "012c" and -1 gives "ffff".
		StringBuffer str_buf = new StringBuffer(Integer.toHexString(hex_value));
		while (str_buf.length() < 4) {
			str_buf.insert(0, "0");
		}
		while (str_buf.length() > 4) {
			str_buf.delete(0, 1);
		}
		return str_buf.toString();
	}

	private String getHexBytetoString(byte hex_value) {
		// The byte is sign-extended before formatting, so (byte)0x80 gives "ffffff80", which is
		// cut to "80".
		StringBuffer str_buf = new StringBuffer(Integer.toHexString(hex_value));
		while (str_buf.length() < 2) {
			str_buf.insert(0, "0");
		}
		while (str_buf.length() > 2) {
			str_buf.delete(0, 1);
		}
		return str_buf.toString();
	}

	private int valueofCmd (String rcvstr) {
		int value = 0 ;
		rcvstr = rcvstr.replaceAll(" ", "");
		rcvstr = rcvstr.replaceAll("#", "");
		if(rcvstr.length() >= 4){
			StringBuffer str_buf = new StringBuffer(rcvstr);
			String str = new String(str_buf.charAt(2)+str_buf.charAt(3)+" "+str_buf.charAt(0)+str_buf.charAt(1)+" ");
			value = HexToInt(str);
		}
		return value ;
	}

	/**
	 * Each character adds its hex value and shifts left by four bits, except the last. Non-hex
	 * characters add nothing but still shift. For example, "1a" gives 1*16+10 = 26.
	 */
	private int HexToInt(String str) {
		char[] s = str.toCharArray();
		int r = 0;
		for(int i = 0; i < str.length(); i++) {
			if(s[i] > '0' && s[i] <= '9')
				r += s[i] - '0';
			else if(s[i] >= 'A' && s[i] <= 'F')
				r += s[i] - 'A' + 10;
			else if(s[i] >= 'a' && s[i] <= 'f')
				r += s[i] - 'a' + 10;
			if(i + 1 < str.length())
				r *= 16;
			}
		return r;
	}

	/**
	 * Addresses are words from 0x200800, so addr 1 maps to 0x200802; the value is written low byte
	 * first, as in getCmdHexString.
	 */
	private boolean WriteMemmap(int addr, int value) {
		// アドレス計算
		long realaddr = 0x200800L + addr*2L;


		// 文字列作成
		String sendstr = "w ";
		sendstr += Long.toHexString(realaddr);
		sendstr += " ";
		sendstr += getCmdHexString(value);
		sendstr += "\r\n";

		return sendMessage(sendstr);
	}

	private String ReadMemmap(int addr) {
		//アドレス計算
		long realaddr = 0x200800L + addr*2L;


		// Lines queued earlier are dropped so that the two lines read below belong to this
		// request.
		clearRcvfifo();

		// 文字列作成
		String sendstr = "r ";
		sendstr += Long.toHexString(realaddr);
		sendstr += " ";
		sendstr += " 02\r\n";

		// 送信
		if(sendMessage(sendstr) == true){
			Log.d("Bluetooth_Pad","ReadMemmap sendMessage");
			// 待ち時間ループ
			int timeout = 100;
			// Polls about 101 times, 10 ms apart, for roughly one second, and sees only lines that
			// SetReadBuffer has queued. The first of the two lines is discarded.
			do{
				int value;
				// 受信チェック
				if(RcvStrFifo.size() >= 2){
					String s,rcv,str;
					String[] strAry;
					s = RcvStrFifo.poll();
					rcv = RcvStrFifo.poll();

					// 文字列チェック＆値の取り出し
					str = rcv.replaceAll(Long.toHexString(realaddr),"");
					str = str.replaceAll("#","");
					str = str.replaceFirst(" ","");
					strAry = str.split(" ");
					value = HexToInt(strAry[1])*256+HexToInt(strAry[0]);
					return String.valueOf(value);
				}

				// 待ち時間
				try{
					Thread.sleep(10);
					timeout--;
				}
				catch(Exception e){

				}
			}while(timeout >= 0);

			// エラー
			Log.d("Bluetooth_Pad","ReadMemmap ERROR");

			return "ERROR";
		}
		else {
			return "ERROR";
		}
	}

	public boolean sendPadKRR_Runble() {

		Log.d("Bluetooth_Pad","sendPadKRR_Runble In");

		// Only the first eight bytes are sent: header 0x80, two button bytes, four stick bytes and
		// a checksum.
		byte[] wbuf = new byte[30];

		wbuf[0] = (byte) 0x80;
		wbuf[1] = 0;
		wbuf[2] = 0;

		// btcnt walks the bits 0x0001 to 0x8000 in PadPosName order; SELECT, R3, L3 and START have
		// no bit in this frame.
		int btcnt = 0x01;
		if((pad_btn & btcnt) != 0 )		wbuf[1] |= 4;	//L2

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[1] |= 16;	//R2

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[1] |= 2;	//L1

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[1] |= 8;	//R1

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[2] |= 16;	//sankaku

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[2] |= 64;	//maru

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[2] |= 32;	//batu

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[1] |= 1;	//sikaku

		btcnt = btcnt*2; //SELECT
		btcnt = btcnt*2; //R3
		btcnt = btcnt*2; //L3
		btcnt = btcnt*2; //START

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[2] |= 1;	//up

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[2] |= 4;	//right

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[2] |= 2;	//down

		btcnt = btcnt*2;
		if((pad_btn & btcnt) != 0 ) 	wbuf[2] |= 8;	//left

		int An_L_x,An_L_y;
		int An_R_x,An_R_y;
		if((An_L_ON >= 0) && (isAnSet_L==true)){
			An_L_x =(int)((Senser_AccX - An_L_X_CNENTER)*12.0);
			An_L_y =(int)((Senser_AccY - An_L_Y_CNENTER)*12.0);
		}
		else {
			An_L_x = An_L_OUT_x;
			An_L_y = An_L_OUT_y;
		}
		if((An_R_ON >= 0)  && (isAnSet_R==true)){
			An_R_x =(int)((Senser_AccX - An_R_X_CNENTER)*12.0);
			An_R_y =(int)((Senser_AccY - An_R_Y_CNENTER)*12.0);
		}
		else {
			An_R_x = An_R_OUT_x;
			An_R_y = An_R_OUT_y;
		}
		if(An_L_x > 127)		An_L_x = 127;
		if(An_L_y > 127)		An_L_y = 127;
		if(An_R_x > 127)		An_R_x = 127;
		if(An_R_y > 127)		An_R_y = 127;

		if(An_L_x < -128)		An_L_x = -128;
		if(An_L_y < -128)		An_L_y = -128;
		if(An_R_x < -128)		An_R_x = -128;
		if(An_R_y < -128)		An_R_y = -128;

		// Maps -128..127 onto 0..127 by halving and adding 0x40. For example, -128 gives 0, 0
		// gives 64 and 127 gives 63+64 = 127.
		wbuf[3] = (byte)(An_L_x/2 + 0x40);
		wbuf[4] = (byte)(An_L_y/2 + 0x40);
		wbuf[5] = (byte)(An_R_x/2 + 0x40);
		wbuf[6] = (byte)(An_R_y/2 + 0x40);

		// チェックサム
		byte sum = 0;
		// Byte arithmetic wraps, and the low seven bits of the total are kept. For example, header
		// 0x80 plus four centred sticks of 0x40 sums to 0x180, giving checksum 0.
		for(int i=0 ; i < 7 ; i++){
			sum += wbuf[i];
		}
		wbuf[7] = (byte)(sum & 0x7f);

		sendBytes(wbuf,8);
		Log.d("Bluetooth_Pad","sendPadKRR_Runble out");
		return true;
	}

	public boolean sendPadWRC_RunbleA() {

		Log.d("Bluetooth_Pad","sendPadWRC_Runble In");

		// A and B both check the power combination, but whichever runs first sets bPowSendingFlag,
		// so the toggle is sent once.
		if(pad_btn == 0x0900){	//SEL+START sel+start
			//電源ON/OFF切り替え
			if(bPow == false && bPowSendingFlag == false){
				Log.d("Bluetooth_Pad","SendPow wrc On");
				sendMessage("w 04 03" + "\n\r");
				try{
					Thread.sleep(100);
				}
				catch(Exception e){	}
				sendMessage("w 04 03" + "\n\r");
				bPow = true;
				bPowSendingFlag = true;
			}
			else if (bPowSendingFlag == false){

				Log.d("Bluetooth_Pad","SendPow wrc Off");
				sendMessage("w 04 00" + "\n\r");
				try{
					Thread.sleep(100);
				}
				catch(Exception e){	}
				sendMessage("w 04 00" + "\n\r");
				bPow = false;
				bPowSendingFlag = true;
			}
		}
		else{	//通常送信
			// Frame A needs only the right X value; frame B carries the other stick values.
			bPowSendingFlag = false;
			Log.d("Bluetooth_Pad","SendPad cmd wrc");
			int An_R_x;
			// 右アナログスティック
			if((An_R_ON >= 0)  && (isAnSet_R==true)){
				An_R_x =(int)((Senser_AccX - An_R_X_CNENTER)*12.0);
			}
			else {
				An_R_x = An_R_OUT_x;
			}

			// 値制限
			if(An_R_x > 127)		An_R_x = 127;
			if(An_R_x < -128)		An_R_x = -128;

			// コマンド作成・送信
			SendVSWRC_PadCmdA(pad_btn ,An_R_x);

			Log.d("Bluetooth_Pad","sendPadwrc_Runble out");
		}
		return true;
	}
	public boolean sendPadWRC_RunbleB() {

		Log.d("Bluetooth_Pad","sendPadWRC_Runble In");

		if(pad_btn == 0x0900){	//SEL+START sel+start
			//電源ON/OFF切り替え
			if(bPow == false && bPowSendingFlag == false){
				Log.d("Bluetooth_Pad","SendPow wrc On");
				sendMessage("w 04 03" + "\n\r");
				try{
					Thread.sleep(100);
				}
				catch(Exception e){	}
				sendMessage("w 04 03" + "\n\r");
				bPow = true;
				bPowSendingFlag = true;
			}
			else if (bPowSendingFlag == false){
				Log.d("Bluetooth_Pad","SendPow wrc Off");
				sendMessage("w 04 00" + "\n\r");
				try{
					Thread.sleep(100);
				}
				catch(Exception e){	}
				sendMessage("w 04 00" + "\n\r");
				bPow = false;
				bPowSendingFlag = true;
			}
		}
		else{	//通常送信
			// Re-arms the power toggle and sends right Y with left X/Y, the half of the state that
			// frame A lacks.
			bPowSendingFlag = false;
			Log.d("Bluetooth_Pad","SendPad cmd wrc");
			int An_L_x,An_L_y;
			int An_R_y;
			// 左アナログスティック
			if((An_L_ON >= 0) && (isAnSet_L==true)){
				An_L_x =(int)((Senser_AccX - An_L_X_CNENTER)*12.0);
				An_L_y =(int)((Senser_AccY - An_L_Y_CNENTER)*12.0);
			}
			else {
				An_L_x = An_L_OUT_x;
				An_L_y = An_L_OUT_y;
			}
			// 右アナログスティック
			if((An_R_ON >= 0)  && (isAnSet_R==true)){
				An_R_y =(int)((Senser_AccY - An_R_Y_CNENTER)*12.0);
			}
			else {
				An_R_y = An_R_OUT_y;
			}

			// 値制限
			if(An_L_x > 127)		An_L_x = 127;
			if(An_L_y > 127)		An_L_y = 127;
			if(An_R_y > 127)		An_R_y = 127;

			if(An_L_x < -128)		An_L_x = -128;
			if(An_L_y < -128)		An_L_y = -128;
			if(An_R_y < -128)		An_R_y = -128;

			// コマンド作成・送信
			SendVSWRC_PadCmdB( An_R_y, An_L_x, An_L_y);

			Log.d("Bluetooth_Pad","sendPadwrc_Runble out");
		}
		return true;
	}


	// Receive buffer and received lines
	StringBuffer rcvstr = new StringBuffer();
	/**
	 * Complete received lines, without CR or LF, in arrival order; ReadMemmap reads them.
	 */
	public Queue<String> RcvStrFifo = new LinkedList<String>();

	/*
	   センサの値を格納する
	 */
    enum AccDir {
        X,
        Y,
        Z
    };

    /**
     * Written by onSensorChanged and read by every frame builder in tilt mode.
     */
    private double Senser_AccX;
    private double Senser_AccY;
    private double[] AccBufX = new double[10];
    private double[] AccBufY = new double[10];

	@Override
	  public void onAccuracyChanged(Sensor sensor, int accuracy){
	}
	@Override
	public void onSensorChanged(SensorEvent event){
		// The device's Y axis feeds Senser_AccX and its X axis feeds Senser_AccY.
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			Senser_AccX = event.values[SensorManager.DATA_Y];
			Senser_AccY = event.values[SensorManager.DATA_X];
		}
	}

	/**
	 * mIsAccSensor records that a listener is registered, so unregistering happens only once.
	 * mSensorManager is assigned only on connection, and the flag keeps this call from reaching it
	 * before then.
	 */
	private void UnRegisterSenserListener() {
		if(mIsAccSensor == true ){
			mSensorManager.unregisterListener(this);
			mIsAccSensor = false;
		}
	}
	/**
	 * Registers every accelerometer the device lists. The flag is set only if at least one exists,
	 * so with none the unregister call does nothing.
	 */
	private void SetSenserListener( ) {
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		for (Sensor sensor : sensors) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			mIsAccSensor = true;
			Log.d("BluetoothChat","SetSenser");
		}
	}
	/**
	 * Send a message.
	 * @param message  A string of text to send.
	 */
	private boolean sendMessage(String message) {
		boolean ret = false;
		// Check that we're actually connected before trying anything
		if (mChatService != null){
			if(mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {

				// Check that there's actually something to send
				if (message.length() > 0) {
					// Get the message bytes and tell the BluetoothChatService to write
					byte[] send = null;
					try {
						send = message.getBytes("ASCII");
					}
					catch (Exception e) { }
					if(send != null){
						 mChatService.write(send);
						 Log.d("SnedMessege", "in messege "+message);
					}
					ret = true;
				}
				else {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Send raw bytes.
	 * @param wbuf  The bytes to send.
	 * @param len  Number of bytes to send.
	 */
	private boolean sendBytes(byte[] wbuf ,  int len) {

		boolean ret = false;
		Log.d("Bluetooth_Pad","sendBytes");
		// Check that we're actually connected before trying anything
		if (mChatService != null){
			if(mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {

				// Check that there's actually something to send
				if (len > 0) {
					 mChatService.write(wbuf, len);
					 Log.d("Bluetooth_Pad", "sendMessage write ok");
					ret = true;
				}
				else {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Drops both the queued lines and any partial line.
	 */
	private void clearRcvfifo() {
		while(RcvStrFifo.size()>0){
			RcvStrFifo.poll();
		}
		rcvstr = new StringBuffer("");
	}
	/**
	 * Set the read buffer.
	 * @param readBuf  receive data string.
	 */
	public void SetReadBuffer(byte[] readBuf, int len) {
		// construct a string from the valid bytes in the buffer
        String readstr = new String(readBuf, 0, len);
        rcvstr.append(readstr);
    	Log.d("Bluetooth_Pad","SetReadBuffer "+rcvstr);
        int num;
        // Splits on LF, strips CR and LF, and keeps the remainder. For example, "ab\r\ncd" queues
        // "ab" and keeps "cd" for the next call.
        num = rcvstr.indexOf("\n");
		while (num >= 0 ){
			readstr = rcvstr.substring(0, num+1);
			readstr = readstr.replaceAll("\n", "");
			readstr = readstr.replaceAll("\r", "");
			rcvstr = new StringBuffer(rcvstr.substring(num+1));
			RcvStrFifo.offer(readstr);
			Log.d("Bluetooth_Pad","SetReadBuffer RcvStrFifo"+readstr);
			num = rcvstr.indexOf("\n");
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Bluetooth_Pad","onActivityResult ");
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
        	Log.d("Bluetooth_Pad","onActivityResult REQUEST_CONNECT_DEVICE");
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // If Bluetooth was already on at start, no enable result arrived, so the service
                // is created here on first connect.
                if (mChatService == null) mChatService = new BluetoothChatService(this, mHandler);
                mChatService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
        	Log.d("Bluetooth_Pad","onActivityResult REQUEST_ENABLE_BT");
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                mChatService = new BluetoothChatService(this, mHandler);
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d("Bluetooth_Pad", "BT not enabled");
                SetStatusText( getString(R.string.bt_not_enabled_leaving), false );
                SetStatusText2("", false);
                // Without Bluetooth the pad cannot work, so the activity closes.
                this.finish();
            }
            break;

        case REQUEST_CONFIG:
        	Log.d("Bluetooth_Pad","onActivityResult REQUEST_CONFIG");
            // Reload the settings when the config screen returns
        	setVoiceArray();
			isAnSet_R = sharedPreferences.getBoolean(getString(R.string.config_checkbox_AN_R_key), false);
			isAnSet_L = sharedPreferences.getBoolean(getString(R.string.config_checkbox_AN_L_key), false);
			isJO_ZERO = sharedPreferences.getBoolean(getString(R.string.Config_RobotSel_key), false);
			isWRC = sharedPreferences.getBoolean(getString(R.string.Config_WRCSel_key), false);
			isWRC003LV = sharedPreferences.getBoolean(getString(R.string.Config_WRC003LV), false);

			isTouchMaker = sharedPreferences.getBoolean(getString(R.string.Config_check_Marker), false);
			if(isTouchMaker == true){
				isTouchMaker = false;
			}
			else {
				isTouchMaker = true;
			}
            break;

        // A request code of -1 is handled as a voice result as well. Any missing data or empty
        // result list is ignored.
        case -1:
        case REQUEST_VOICE:	//Voice
        	Log.d("Bluetooth_Pad","onActivityResult REQUEST_VOICE");
            try {
                // 検出された単語をArrayList型の配列として取得
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The recognizer's candidates go to sendVoicecmd, which checks at most the first
                // three.
                if (results.size()>0) {
                	sendVoicecmd(results);
	            }
            } catch(Exception e) {
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("onOptionsItemSelected","in");
        // Returning true marks the item handled; other ids fall through to false.
        switch (item.getItemId()) {
        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;

        case R.id.voice_list:
        	Log.d("onOptionsItemSelected","onOptionsItemSelected");
 		    Intent intent_Sub;
		    intent_Sub = new Intent(this, Config_all.class);
        	Log.d("onOptionsItemSelected","startActivity");
            startActivityForResult(intent_Sub, REQUEST_CONFIG);
            return true;

        case R.id.menu_help:
		    Intent intent_Sub2;
		    intent_Sub2 = new Intent(this, Webview_help.class);
		    startActivity(intent_Sub2);
            return true;

        }
        return false;
    }

	/**
	 * Cancels the previous toast first, so rapid calls do not queue up messages.
	 */
	public void ShowToast(Context context, CharSequence text, int duration) {
		if (mytoast != null) {
			mytoast.cancel();
		}
		mytoast = Toast.makeText(context, text, duration);
		mytoast.show();
	}
}
