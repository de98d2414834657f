/*
 * Hosts the remote-control screen for a set-top box: remote buttons, a Bluetooth touch pad, a text
 * keypad, voice search and a list of saved boxes, shown one at a time inside a drawer-driven
 * layout. onCreate builds the views and dialogs, registers a Bluetooth receiver, and then takes
 * one of three start paths: no network, fetching a token for the saved pairing, or opening
 * RegisterActivity. Every path ends in setListeners, so the buttons respond only after it has run.
 * Network and IETP work runs in AsyncTasks. Results come back to the UI through MainHandler, which
 * IETP, ConnectThread and the touch widgets also post to.
 */
package com.belretra.windmill.smartrcu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretra.ietp.IetpClient;
import com.belretra.windmill.smartrcu.bluetooth.ConnectThread;
import com.belretra.windmill.smartrcu.bluetooth.MouseData;
import com.belretra.windmill.smartrcu.comp.CustomBaseAdapter;
import com.belretra.windmill.smartrcu.comp.CustomEditText;
import com.belretra.windmill.smartrcu.comp.HiddenDrawer;
import com.belretra.windmill.smartrcu.comp.HorizontalScroll;
import com.belretra.windmill.smartrcu.comp.TouchPad;
import com.belretra.windmill.smartrcu.comp.VerticalScroll;
import com.belretra.windmill.smartrcu.util.IETP;
import com.belretra.windmill.smartrcu.util.PrefManager;
import com.belretra.windmill.smartrcu.util.WindmillService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class SmartActivity extends FragmentActivity {
	/**
	 * Request codes for startActivityForResult. They are a separate namespace from the handler
	 * message codes below, so a shared value such as 1 does not clash.
	 */
	public static final int	REQUEST_WINDMILL		= 0;
	public static final int	REQUEST_BLUETOOTH		= 1;
	public static final int REQUEST_DISCOVERABLE	= 2;
	public static final int RELOAD_STB_LIST			= 3;

	/**
	 * Message codes for MainHandler.handleMessage. Several are posted from background tasks or
	 * from IETP, ConnectThread and the touch widgets that receive mainHandler.
	 */
	public static final int NETWORK_NOT_AVAILABLE	= 4;
	public static final int GET_TOKEN_OK			= 1;
	public static final int GET_TOKEN_FAIL			= 2;
	public static final int NOT_PAIRED_DEVICE		= 0;
	public static final int	NOT_CONNECTED_DEVICE	= 5;
	public static final int	AUTO_HIDING_MENU		= 9;

	public static final int CONNECT_MOUSE 			= 7;
	public static final int NOT_PAIRED_BLUETOOTH	= 6;
	public static final int BLUETOOTH_WRITE			= 200;
	public static final int BLUETOOTH_READ			= 201;

	/**
	 * Action strings dispatched by IETPTask.doInBackground on its first parameter. The second
	 * parameter's type depends on the action.
	 */
	public static final String IETP_SEND_KEY 			= "sendKey";
	public static final String IETP_SEND_TEXT 			= "sendText";
	public static final String IETP_SEND_MOUSE 			= "sendMouse";
	public static final String IETP_SEND_MOUSE_CONNECT	= "sendMouseConnect";
	public static final String IETP_SEND_MOUSE_DISCONNECT = "sendMouseDisconnect";
	public static final String IETP_DISPOSE				= "dispose";

	public static final String PACKAGE_TBROAD_APP  = "com.tbroad.mobile.app";

	/**
	 * Fallback device-name list used by verifyBluetoothSTB when no model number is stored.
	 */
	private static final String BLUETOOTH_STB_NAMES[] = { "UC2000" };

	public static final int IETP_ERROR					= 100;
	public static final int IETP_ERR_LOSE_PAIRING		= 102;

	/**
	 * Created with the activity and passed to IETP, ConnectThread and the touch widgets. It holds
	 * the activity only through a WeakReference.
	 */
	private final MainHandler mainHandler = new MainHandler(this);

	/**
	 * Static handle set in onCreate. reloadStbList builds its ArrayAdapter from it, so it must be
	 * set before the list is loaded.
	 */
	public static Context context;
	public static final boolean LIVE = true;

    ImageButton[] hiddenButtons;
	LinearLayout rcuLayout;
	LinearLayout touchPadLayout;
	TouchPad touchPad;
	VerticalScroll verticalScroll;
	HorizontalScroll horizontalScroll;
	LinearLayout stbListLayout;
	RelativeLayout keyPadLayout;
	CustomEditText keyPad;
	ListView stbList;
	HiddenDrawer hiddenDrawer;
	
	/**
	 * Plays a keyboard-tap haptic on press. It returns false so the view's click listener still
	 * gets the gesture.
	 */
	View.OnTouchListener haptic = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			}
			return false;
		}
	};
	
	/**
	 * Time of the last accepted remote-button click, used by rcuListener to debounce.
	 */
	long clickTime;
	/**
	 * Maps a button id to a key code and sends it through IETPTask when a token exists. Otherwise
	 * it prompts for a box and opens the saved-box list.
	 */
	View.OnClickListener rcuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("SmartActivity", "onClick()- v : " + v);

			long currentTime = System.currentTimeMillis();
			// Debounce: a click within 250 ms of the last accepted one is dropped, and clickTime
			// is not updated. Example: accepted at t=1000; t=1200 gives 200 < 250 and is ignored;
			// t=1300 gives 300 and is accepted.
			if(currentTime - clickTime < 250) {
				return;
			}
			clickTime = currentTime;

			// key codes expected by the set-top box
			int keyCode = 0;
			// Menu, VOD and power clear this flag, so pressing them leaves the hidden drawer open.
			// Any id not matched below keeps keyCode 0 and still reaches the send step.
			boolean closeDrawer = true;
			switch(v.getId()) {
			case R.id.btnOk:
			case R.id.btnNumberOk:
				keyCode = 10;
				break;
			case R.id.btnColorYellow:
				keyCode = 405;
				break;
			case R.id.btnColorRed:
				keyCode = 403;
				break;
			case R.id.btnColorGreen:
				keyCode = 404;
				break;
			case R.id.btnColorBlue:
				keyCode = 406;
				break;
			case R.id.btnVolUp: 
				keyCode = 447;
				break;
			case R.id.btnVolDown:
				keyCode = 448;
				break;
			case R.id.btnUp:
				keyCode = 38;
				break;
			case R.id.btnDown:
				keyCode = 40;
				break;
			case R.id.btnLeft:
				keyCode = 37;
				break;
			case R.id.btnRight:
				keyCode = 39;
				break;
			case R.id.btnMenu:
				keyCode = 602;
				closeDrawer = false;
				break;
			case R.id.btnBack:
				keyCode = 608;
				break;
			case R.id.btnNumber1:
				keyCode = 49;
				break;
			case R.id.btnNumber2:
				keyCode = 50;
				break;
			case R.id.btnNumber3:
				keyCode = 51;
				break;
			case R.id.btnNumber4:
				keyCode = 52;
				break;
			case R.id.btnNumber5:
				keyCode = 53;
				break;
			case R.id.btnNumber6:
				keyCode = 54;
				break;
			case R.id.btnNumber7:
				keyCode = 55;
				break;
			case R.id.btnNumber8:
				keyCode = 56;
				break;
			case R.id.btnNumber9:
				keyCode = 57;
				break;
			case R.id.btnNumber0:
				keyCode = 48;
				break;
			case R.id.btnExit:
				keyCode = 601;
				break;
			case R.id.btnVod:
				keyCode = 623;
				closeDrawer = false;
				break;
			case R.id.btnOn:
				keyCode = 409;
				closeDrawer = false;
				break;
			// Launches the app for PACKAGE_TBROAD_APP if it is installed, or else a market details
			// URI for it. It returns early so no key is sent.
			case R.id.btnAppList: {
				Intent intent = null;
				try {
					intent = getPackageManager().getLaunchIntentForPackage(PACKAGE_TBROAD_APP);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.d("SmartActivity", "onClick(), Intent : " + intent);
				if (intent == null) {
					Log.d("SmartActivity", "onClick(), package is not installed.");
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_TBROAD_APP));
				}
				try {
					startActivity(intent);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			}

			case R.id.btnChannelDown:
				keyCode = 428;
				break;
			case R.id.btnChannelUp:
				keyCode = 427;
				break;
			case R.id.btnNumberDel:
				keyCode = 127;
				break;
			case R.id.btnMute:
				keyCode = 449;
				break;
			}

			// Only a drawer that is open is closed, so animateClose is never run on a closed
			// drawer.
			if(closeDrawer && hiddenDrawer.isOpened()) {
				hiddenDrawer.animateClose();
			}

			// A null token means no box is connected. The user is alerted and the box list is
			// opened instead of sending.
			if(PrefManager.getToken() != null) {
				new IETPTask().execute(SmartActivity.IETP_SEND_KEY, keyCode);
			} else {
				alertDialog.setMessage("지금 연결된 셋톱박스가 없습니다.\n새로운 셋톱박스를 연결해주세요.");
				alertDialog.show();

				showStbList();
			}
		}
	};

	/**
	 * True between onStop and onStart. The bond-state receiver reads it so that it reconnects only
	 * while the activity is started.
	 */
	private boolean isStopped = true;
    private BluetoothServerSocket bServerSocket = null;
    private LinearLayout voicesearchLayout = null;
    private RelativeLayout layoutVoiceOn = null;
    private LinearLayout voicesearchResultLayout = null;
    private LinearLayout voicesearchErrorLayout = null;
    private ImageView imgVoiceLoading = null;
    private AnimationDrawable aniVoiceLoading = null;
    private Intent speechIntent = null;
    private SpeechRecognizer speechRecognizer = null;
    private ImageView imgMicBar = null;
    private ImageView imgMicBarTop = null;
    private ImageButton btnReVoice = null;
    private TextView txtVoiceTitle = null;
    private TextView txtVoiceDesc = null;
    private ListView listVoiceResult = null;
    private CustomBaseAdapter voiceResultAdapter = null;
    /**
     * micTopHeight and padding are read from dimension resources in createVoiceSearchView. They
     * scale the microphone level bars.
     */
    private int micTopHeight = 0;
    private int padding = 0;
    private ArrayList<String> searchResults = null;
    /**
     * Runs on the thread that created the activity. It applies mic-level padding that onRmsChanged
     * posts.
     */
    private Handler voiceHandler = new VoiceHandler();

    /**
     * Drives the voice-search views through the recognizer's lifecycle. Most callbacks return
     * early when voicesearchLayout is hidden, so late callbacks after the user leaves voice search
     * do not change the screen.
     */
    RecognitionListener speechListener = new RecognitionListener() {
        @Override
        public void onRmsChanged(float rmsdB) {
            Log.d("RecognitionListener", "called onRmsChanged()-rmsdB : "+rmsdB);
            if(voicesearchLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            // The cast happens before the doubling, and quiet input is clamped at 0. Example:
            // rmsdB 3.7 gives 3, then 6, then 20 - 6 = 14, then 14 * padding. rmsdB -2 clamps to 0
            // and gives the largest value, 20 * padding, so louder speech yields a smaller top
            // padding.
            int rms = (int)rmsdB*2;
            if(rms < 0) {
                rms = 0;
            }
            rms = 20 - rms;
            rms = rms*padding;

            // The int is boxed into obj.
            voiceHandler.sendMessage(Message.obtain(voiceHandler, VoiceHandler.HANDLE_RMS_CHANGE, rms));
        }

        @Override
        public void onResults(Bundle results) {
            Log.d("RecognitionListener", "called onResults()-results : "+results);


            // The recognizer is destroyed and the loading animation stopped before the visibility
            // check, so both happen even when the results are ignored.
            speechRecognizer.destroy();
            aniVoiceLoading.stop();

            if(voicesearchLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            ArrayList<String> arrayResults =
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            Log.d("RecognitionListener", "onResults()-arrayResults : "+arrayResults);
            if(arrayResults != null) {
                Log.d("RecognitionListener", "onResults()-arrayResults.length : " + arrayResults.size());
            }
            // A null result list becomes empty, and only the first five entries are kept. Example:
            // seven results lose index 5 twice, leaving five.
            searchResults = arrayResults != null ? arrayResults : new ArrayList<String>();

            while(searchResults.size() > 5) {
                searchResults.remove(5);
            }

            showSearchResultDialog();
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("RecognitionListener", "called onReadyForSpeech()-params : "+params);

            if (voicesearchLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            layoutVoiceOn.setVisibility(View.VISIBLE);
            txtVoiceTitle.setText("검색 단어를 말하세요");
        }

        @Override
        public void onError(int error) {
            Log.d("RecognitionListener", "called onError()-error : "+error);
            // On error the recognizer is released. The error layout replaces the listening layout
            // only if voice search is still showing.
            speechRecognizer.destroy();
            aniVoiceLoading.stop();

            if(voicesearchLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            voicesearchLayout.setVisibility(View.GONE);
            voicesearchErrorLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("RecognitionListener", "called onEndOfSpeech()");

            if(voicesearchLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            // Once speech ends, the title changes and the loading animation runs until onResults
            // or onError stops it.
            txtVoiceTitle.setText("음성 분석 중입니다...");
            imgVoiceLoading.setVisibility(View.VISIBLE);
            aniVoiceLoading.start();
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d("RecognitionListener", "called onBufferReceived()-buffer : "+buffer);
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d("RecognitionListener", "called onBeginningOfSpeech()");
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("RecognitionListener", "called onPartialResults()-partialResults : "+partialResults);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("RecognitionListener", "called onPartialResults()-eventType : "+eventType);
        }
    };

    ViewPager viewPager;
    AlertDialog alertDialog;
	AlertDialog noBluetooth;
	AlertDialog noBluetoothPair;
	AlertDialog stbListMenu;
	AlertDialog confirmDialog;
	AlertDialog voiceErrDialog;
	AlertDialog noVoice;
	AlertDialog searchResultDialog;
    RelativeLayout bgLayout;
    ImageButton [] rcuButtons;
	int stbListSelectedOld;
	int stbListSelected;
	ConnectThread connectThread;
	BroadcastReceiver bluetoothReceiver;

	/**
	 * Unregisters the Bluetooth receiver, releases the speech recognizer, sends a mouse
	 * disconnect if the pointer screen is showing, then disposes IETP in the background.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("SmartActivity", "called onDestroy()");
		
		unregisterReceiver(bluetoothReceiver);
		speechRecognizer.destroy();

		// AsyncTask.execute queues tasks on one serial executor, so the mouse-disconnect message
		// is sent before IETP is disposed.
		disconnectMouse();
		new IETPTask().execute(IETP_DISPOSE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d("SmartActivity", "called onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("SmartActivity", "called onResume()");
	}

	/**
	 * Clears isStopped. If the touch pad was showing when the activity stopped, it reruns
	 * checkBluetooth to reconnect the Bluetooth link.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
		
		Log.d("SmartActivity", "called onStart()");
		
		isStopped = false;
		
		if(touchPadLayout.getVisibility() == View.VISIBLE) {
			checkBluetooth();
		}
	}

	/**
	 * Sets isStopped, hides the soft keyboard and sends a mouse disconnect. It leaves
	 * touchPadLayout visible so that onStart knows to reconnect.
	 */
	@Override
	protected void onStop() {
	    super.onStop();

	    Log.d("SmartActivity", "called onStop()");
	    
	    isStopped = true;
	    
	    InputMethodManager keypad = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		keypad.hideSoftInputFromWindow(keyPad.getWindowToken(), 0);

		disconnectMouse();
	}

	/**
	 * Builds the UI, refuses service when a root shell can be started, registers the Bluetooth
	 * receiver and creates the shared dialogs. It then picks a start path: no network leads to
	 * setListeners after 500 ms; a saved pairing leads to TokenTask; no pairing leads to
	 * RegisterActivity after 500 ms.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart);
		// The microphone-permission notice is shown before the root check, so it can appear even
		// on the refusal path.
		doPermAudio();
		bgLayout = (RelativeLayout) findViewById(R.id.bgLayout);
        bgLayout.setBackgroundResource(R.drawable.bg_rcu );

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new RcuPageAdaptor(getSupportFragmentManager()));

		rcuLayout = (LinearLayout) findViewById(R.id.rcuLayout);
		touchPadLayout = (LinearLayout) findViewById(R.id.touchPadLayout);
		touchPad = (TouchPad) findViewById(R.id.touchPad);
		verticalScroll = (VerticalScroll) findViewById(R.id.verticalScroll);
		horizontalScroll = (HorizontalScroll) findViewById(R.id.horizontalScroll);
		keyPadLayout = (RelativeLayout) findViewById(R.id.keyPadLayout);
		keyPad = (CustomEditText) findViewById(R.id.keyPad);
		stbListLayout = (LinearLayout) findViewById(R.id.stbListLayout);
		stbList = (ListView) findViewById(R.id.stbList);
		hiddenDrawer = (HiddenDrawer) findViewById(R.id.hiddenDrawer);

		// If exec("su") succeeds, a blocking dialog is shown and onCreate returns early, without
		// the receiver, the dialogs or the handler setup. Dismissing the dialog finishes the
		// activity and kills the process. If exec throws, startup continues below.
		try {
			Runtime.getRuntime().exec("su");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("본 기기에서는 서비스를 이용하실 수 없습니다.");

	        final AlertDialog d = builder.setPositiveButton(" ",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                })
	                .setOnDismissListener(new DialogInterface.OnDismissListener() {
	                    @Override
	                    public void onDismiss(DialogInterface dialog) {
	                        finish();
	                        Process.killProcess(Process.myPid());
	                    }
	                })
	                .create();
	        
	        // Dialog buttons exist only once the dialog is shown, so styling and focus are applied
	        // in onShow. The same pattern is used for the dialogs below.
	        d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setBackground(getResources().getDrawable(R.drawable.selector_btn_ok_02));
                    b.setFocusable(true);
                    b.setFocusableInTouchMode(true);
                    b.requestFocus();
                }
            });
	        d.show();

	        return;

		} catch(Exception ex) {
			ex.printStackTrace();
		}

        Log.d("ROOTING", "THIS IS NOT ROOTING DEVICE");
        // The remote view is shown first, so the drawer starts open and the Remote menu button
        // starts disabled, matching changeHiddenEnable's rule that the current view's button is
        // off.
        hiddenDrawer.open();
        ((ImageButton) findViewById(R.id.btnRemote)).setEnabled(false);
        createVoiceSearchView();

		// Reacts to Bluetooth broadcasts. A bond change to bonded on a matching box, while the
		// activity is started and the touch pad is visible, reruns checkBluetooth. Adapter
		// STATE_OFF clears IETP's Bluetooth socket. Found devices and scan-mode changes are only
		// logged.
		bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();

	    		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	    			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    			if(verifyBluetoothSTB(device)) {
	    				Log.d("BroadcastReceiver", "onReceive()-ACTION_FOUND - device : "+device.getName()+", "+device.getAddress()+", "+device.getBondState());
	    			}

	    		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

	    			Log.d("BroadcastReceiver", "onReceive()-ACTION_BOND_STATE_CHANGED - device : "+device.getName()+", "+device.getAddress()+", "+device.getBondState());

	    			if(verifyBluetoothSTB(device)) {
	    				if(device.getBondState() == BluetoothDevice.BOND_BONDED && isStopped == false && touchPadLayout.getVisibility() == View.VISIBLE) {
	    					checkBluetooth();
	    				}
	    			}
	    			
	    		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	    			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	    			
	    			String strState = "";
	    			switch(state) {
	    			case BluetoothAdapter.STATE_OFF:
	    				strState = "Bluetooth off";
						IETP.setBluethoothSocket(null);

						break;
	    			case BluetoothAdapter.STATE_ON:
	    				strState = "Bluetooth on";
						break;
	    			case BluetoothAdapter.STATE_TURNING_OFF:
	    				strState = "Turning Bluetooth off...";
						break;
	    			case BluetoothAdapter.STATE_TURNING_ON:
	    				strState = "Turning Bluetooth on...";
	    				break;
	    			}

	    			Log.d("BroadcastReceiver", "onReceive()-ACTION_STATE_CHANGED - strState : "+strState);

				} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
					int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);

					String strMode = "";
					switch(mode) {
					case BluetoothAdapter.SCAN_MODE_NONE:
						strMode = "mode changed: SCAN_MODE_NONE";
						break;
					case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
						strMode = "mode changed: SCAN_MODE_CONNECTABLE";
						break;
					case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
						strMode = "mode changed: SCAN_MODE_CONNECTABLE_DISCOVERABLE";
						break;
					}

					Log.d("BroadcastReceiver", "onReceive()-ACTION_SCAN_MODE_CHANGED - strMode : "+strMode);
	    		}
			}
		};
        
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        registerReceiver(bluetoothReceiver, filter);

		noVoice = new AlertDialog.Builder(this)
				.setMessage("음성검색 서비스 준비중입니다.\n자동으로 검색 모드로 전환됩니다.")
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.create();

		noVoice.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = noVoice.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setBackground(getResources().getDrawable(R.drawable.selector_btn_ok_02));
				b.setFocusable(true);
				b.setFocusableInTouchMode(true);
				b.requestFocus();
			}
		});

		// Positive button asks the system to enable Bluetooth. A RESULT_OK comes back to
		// onActivityResult as REQUEST_BLUETOOTH and reruns checkBluetooth.
		noBluetooth = new AlertDialog.Builder(this)
        .setMessage("블루투스를 이용하는 기능입니다.\n블루투스 활성화가 필요합니다.")
        .setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            	startActivityForResult(intent, REQUEST_BLUETOOTH);
            }
        })
        .create();
		
		noBluetooth.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = noBluetooth.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setBackground(getResources().getDrawable(R.drawable.selector_btn_ok_02));
                b.setFocusable(true);
                b.setFocusableInTouchMode(true);
                b.requestFocus();
			}
		});
        
		// Positive button requests discoverability only when the adapter is not already
		// connectable and discoverable.
		noBluetoothPair = new AlertDialog.Builder(this)
        .setMessage("블루투스로 연결된 셋톱박스가 없습니다.\n검색기능 활성화가 필요합니다.")
        .setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
				if(bluetooth.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					startActivityForResult(intent, REQUEST_DISCOVERABLE);
				}
            }
        })
        .create();
		
		noBluetoothPair.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = noBluetoothPair.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setBackground(getResources().getDrawable(R.drawable.selector_btn_ok_02));
                b.setFocusable(true);
                b.setFocusableInTouchMode(true);
                b.requestFocus();
			}
		});
        
		// Shared one-button alert. Callers set its message before each show, so the last
		// setMessage before show wins.
		alertDialog = new AlertDialog.Builder(this)
        .setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create();
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setBackground(getResources().getDrawable(R.drawable.selector_btn_ok_02));
                b.setFocusable(true);
                b.setFocusableInTouchMode(true);
                b.requestFocus();
			}
		});

		// Options for the tapped saved box: 0 fetches a token for that entry's login id, 1 asks
		// for delete confirmation, and 2 restores the check mark to the last login.
		// stbListSelected must be set by the list's item click before this is shown.
		stbListMenu = new AlertDialog.Builder(this)
		.setItems(new String[] { "연결 하기", "목록에서 삭제", "취소" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                String stbName = stbList.getAdapter().getItem(stbListSelected).toString();

                Log.d("StbList", "stbName = " + stbName + ", which = " + which);

				String loginId;
				switch(which) {
				case 0:
					loginId = PrefManager.getLoginId(stbListSelected);
					String deviceId = PrefManager.getDeviceId(loginId);
					new TokenTask().execute(loginId, deviceId);
					break;
				case 1:
					confirmDialog.show();
					break;
				case 2 :
					stbList.setItemChecked(PrefManager.getIdxLastLogin(), true);

					break;
				}

				dialog.dismiss();
			}
		}).create();

		// Positive button deletes the selected box in DeleteDeviceTask. Negative restores the
		// check mark to the last login.
		confirmDialog = new AlertDialog.Builder(this)
		.setMessage("정말로 삭제 하시겠습니까?")
		.setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String stbName = stbList.getAdapter().getItem(stbListSelected).toString();
                String loginId = PrefManager.getLoginId(stbListSelected);
                String deviceId = PrefManager.getDeviceId(loginId);
                String token = PrefManager.getToken();


				new DeleteDeviceTask().execute(loginId, deviceId, token, stbName);
            }
        })
		.setNegativeButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				stbList.setItemChecked(PrefManager.getIdxLastLogin(), true);
                dialog.dismiss();
            }
        })
        .create();

		confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setBackground(getResources().getDrawable(R.drawable.selector_btn_delete));
				b = confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setBackground(getResources().getDrawable(R.drawable.selector_btn_cancle));
			}
		});

		// IETP reports errors and pairing loss through this handler. The device id sent to it
		// comes from Settings.Secure.ANDROID_ID.
		IETP.mainHandler = mainHandler;

		IETP.udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		context = this;
		// PrefManager needs the context before its first use below in isPaired and getLoginId.
		PrefManager.setContext(this);

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if(!WindmillService.isNetworkAvailable(connectivityManager)) {
			alertDialog.setMessage("사용 가능한 네트워크에 연결되어 있지 않습니다.");
			alertDialog.show();

			mainHandler.sendEmptyMessageDelayed(NETWORK_NOT_AVAILABLE, 500);

		} else {
			if(PrefManager.isPaired()) {
					String loginId = PrefManager.getLoginId();
					String deviceId = PrefManager.getDeviceId(loginId);
					new TokenTask().execute(loginId, deviceId);
			} else {
					mainHandler.sendEmptyMessageDelayed(NOT_PAIRED_DEVICE, 500);
			}
		}
	}

    /**
     * Cancels discovery, closes any previous server socket and opens a new insecure RFCOMM
     * listening socket. Failures are only printed, so bServerSocket can be left unset.
     */
    private void createServerSocket() {
    	BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

    	closeServerSocket();

		// Create a new listening server socket
		try {
			bServerSocket = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("Windmill_Smart_Remocon",
					UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    private void closeServerSocket() {
		try {
			if (bServerSocket != null) {
				bServerSocket.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Captures bServerSocket when it is constructed, so it must be created after
     * createServerSocket. The run loop blocks on accept, logs the remote device and, on
     * IOException, logs and waits again.
     */
    @SuppressWarnings("unused")
	private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket mmServerSocket = bServerSocket;
 
        public AcceptThread() {
        	Log.d("AcceptThread", "mmServerSocket : "+mmServerSocket);
        }
 
        public void run() {
        	Log.d("AcceptThread", "run()");
        	
            BluetoothSocket socket = null;
 
            // Listen to the server socket
            while (true) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();

                	Log.d("AcceptThread", "run() - socket : "+socket);

                	BluetoothDevice device = socket.getRemoteDevice();
                    Log.d("AcceptThread","device = "+device.getName()+", "+device.getAddress()+", "+device.getBondState());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A device matches when its name equals the stored STB model number, if that is non-empty, or
     * otherwise any name in BLUETOOTH_STB_NAMES. Example: with a stored model number, a device
     * carrying a fallback-list name does not match. A null device or a null name never matches.
     */
    private boolean verifyBluetoothSTB(BluetoothDevice device) {
    	if(device == null) {
    		return false;
    	}
    	
    	String deviceName = device.getName();
    	Log.d("SmartActivity", "verifyBluetoothSTB() - deviceName : "+deviceName);
    	
    	if(deviceName == null) {
    		return false;
    	}

		String modelName = PrefManager.getStbModelNumber();
		String COMP_STB_NAMES[] = null;

		// Check Device Name
    	if(modelName != null && modelName.length() > 0) {
			COMP_STB_NAMES = new String[1];
			COMP_STB_NAMES[0] = modelName;

    	} else {
    		COMP_STB_NAMES = BLUETOOTH_STB_NAMES;
    	}

		if(COMP_STB_NAMES != null)	{
			for(int i=0; i<COMP_STB_NAMES.length; i++) {
				if(deviceName.equals(COMP_STB_NAMES[i])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows noBluetooth when there is no adapter or it is off. Otherwise it opens the server
	 * socket and filters bonded devices through verifyBluetoothSTB. If none match it shows
	 * noBluetoothPair; if some match it replaces any running ConnectThread with a new one for
	 * those devices, but only when a token exists.
	 */
	private void checkBluetooth() {
    	Log.d("SM_Bluetooth", "called checkBluetooth()");
    	
    	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if(bluetooth == null || bluetooth.isEnabled() == false) {
			noBluetooth.show();

		} else {
			createServerSocket();
			
			Set<BluetoothDevice> devices = bluetooth.getBondedDevices();
			if(devices.isEmpty()) {
				noBluetoothPair.show();
				
			} else {
				Log.d("SM_Bluetooth", "device size = "+devices.size());
				
				Vector<BluetoothDevice> vtDevices = new Vector<BluetoothDevice>();
				for(BluetoothDevice device : devices) {
					Log.d("SM_Bluetooth", "device = "+device.getName()+", "+device.getAddress()+", "+device.getBondState());
					
					if(verifyBluetoothSTB(device) == true) {
						vtDevices.add(device);
					}				
				}
				
				if(vtDevices.size() > 0) {
					// The old thread is cancelled and cleared before a new one is made, so at most
					// one ConnectThread is held. With no token the field stays null.
					if(connectThread != null) {
						connectThread.cancel();
						connectThread = null;
					}

					String token = PrefManager.getToken() ;
					if( token != null ) {
						connectThread = new ConnectThread(vtDevices, false, mainHandler);
						connectThread.start();
					}

				} else {
					noBluetoothPair.show();					
				}
			}
		}
    }
    
    /**
     * REQUEST_BLUETOOTH retries checkBluetooth after the user enables the adapter.
     * REQUEST_DISCOVERABLE cancels discovery for any non-negative result. REQUEST_WINDMILL fetches
     * a token on RESULT_OK, and otherwise attaches the listeners directly, since TokenTask's
     * onPostExecute would normally do that.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	case REQUEST_BLUETOOTH:
    		Log.d("SmartActivity", "onActivityResult()-REQUEST_BLUETOOTH-resultCode : "+resultCode);

			if(resultCode == Activity.RESULT_OK) {
				checkBluetooth();
			}
			
			break;
    	case REQUEST_DISCOVERABLE:
    		Log.d("SmartActivity", "onActivityResult()-REQUEST_DISCOVERABLE-resultCode : "+resultCode);

			if(resultCode >= 0) {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			}
			
			break;
    	// Also returned by btnNewConnect, which starts RegisterActivity with this request code.
    	case REQUEST_WINDMILL:
			if(resultCode == Activity.RESULT_OK) {
				// token 얻기
				String loginId = PrefManager.getLoginId();
				String deviceId = PrefManager.getDeviceId(loginId);
				new TokenTask().execute(loginId, deviceId);
			} else {
			    setListeners();
            }
    		
    		break;
    	}
    }
	
	/**
	 * Attaches every UI listener. It runs after each token fetch and on the no-network and
	 * cancelled-register paths, and the set* calls replace earlier listeners rather than add to
	 * them. It finishes by posting what = -1, which MainHandler neither logs nor handles.
	 */
	private void setListeners() {
		Log.d("MainActivity", "setListeners()");

		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				(((ImageView) findViewById(R.id.position1))).setImageResource(position == 0 ? R.drawable.img_circle_fc : R.drawable.img_circle);
				(((ImageView) findViewById(R.id.position2))).setImageResource(position == 1 ? R.drawable.img_circle_fc : R.drawable.img_circle);
			}
		});

		LinearLayout position = (LinearLayout) findViewById(R.id.positionLayout);
		position.setOnTouchListener(haptic);
		position.setSoundEffectsEnabled(false);
		position.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There are two pages, so 1 - current toggles between 0 and 1.
				viewPager.setCurrentItem(1 - viewPager.getCurrentItem());
			}
		});

		rcuButtons = new ImageButton [] {
				(ImageButton) findViewById(R.id.btnMenu),
				(ImageButton) findViewById(R.id.btnVod),
				(ImageButton) findViewById(R.id.btnMenu),
				(ImageButton) findViewById(R.id.btnAppList),
				(ImageButton) findViewById(R.id.btnOn),
				(ImageButton) findViewById(R.id.btnColorRed),
				(ImageButton) findViewById(R.id.btnColorYellow),
				(ImageButton) findViewById(R.id.btnColorGreen),
				(ImageButton) findViewById(R.id.btnColorBlue),
				(ImageButton) findViewById(R.id.btnExit),
				(ImageButton) findViewById(R.id.btnBack),
				(ImageButton) findViewById(R.id.btnUp),
				(ImageButton) findViewById(R.id.btnDown),
				(ImageButton) findViewById(R.id.btnLeft),
				(ImageButton) findViewById(R.id.btnRight),
				(ImageButton) findViewById(R.id.btnOk),
				(ImageButton) findViewById(R.id.btnChannelUp),
				(ImageButton) findViewById(R.id.btnChannelDown),
				(ImageButton) findViewById(R.id.btnVolUp),
				(ImageButton) findViewById(R.id.btnVolDown),
				(ImageButton) findViewById(R.id.btnMute),
				(ImageButton) findViewById(R.id.btnNumber0),
				(ImageButton) findViewById(R.id.btnNumber1),
				(ImageButton) findViewById(R.id.btnNumber2),
				(ImageButton) findViewById(R.id.btnNumber3),
				(ImageButton) findViewById(R.id.btnNumber4),
				(ImageButton) findViewById(R.id.btnNumber5),
				(ImageButton) findViewById(R.id.btnNumber6),
				(ImageButton) findViewById(R.id.btnNumber7),
				(ImageButton) findViewById(R.id.btnNumber8),
				(ImageButton) findViewById(R.id.btnNumber9),
				(ImageButton) findViewById(R.id.btnNumberOk),
				(ImageButton) findViewById(R.id.btnNumberDel),
		};

		for (int i = 0; i < rcuButtons.length; i++) {
			// Buttons missing from the current layout return null from findViewById and are
			// skipped.
			if (rcuButtons[i] != null) {
				rcuButtons[i].setOnTouchListener(haptic);
				rcuButtons[i].setSoundEffectsEnabled(false);
				rcuButtons[i].setOnClickListener(rcuListener);
			}
		}
		
		// Only the search action is consumed. Its text is cleared from the field and sent when it
		// is non-empty and a token exists, after which the remote view returns.
		keyPad.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					String input = keyPad.getText().toString();
					keyPad.getText().clear();
					if(input != null && input.length() > 0) {
						if(PrefManager.getToken() != null) {
							new IETPTask().execute(IETP_SEND_TEXT, input);
							showRcu();
						} else {
					        alertDialog.setMessage("지금 연결된 셋톱박스가 없습니다.\n새로운 셋톱박스를 연결해주세요.");
					        alertDialog.show();

							showStbList();
						}
					}

					return true;
				}
				
				return false;
			}
		});
		
		stbList.setOnTouchListener(haptic);
		stbList.setSoundEffectsEnabled(false);
		stbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Records the tapped position for the menu and confirm dialogs. The dialogs read
				// stbListSelected, not the list's own selection.
				stbListSelectedOld = stbList.getSelectedItemPosition();
				stbListSelected = position;
				
				Log.d("StbList", "onItemClick(), selected = "+stbListSelected);

				stbListMenu.show();
			}
		});
		
		((ImageButton) findViewById(R.id.btnNewConnect)).setOnTouchListener(haptic);
		((ImageButton) findViewById(R.id.btnNewConnect)).setSoundEffectsEnabled(false);
		((ImageButton) findViewById(R.id.btnNewConnect)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SmartActivity.this, RegisterActivity.class);
				startActivityForResult(intent, REQUEST_WINDMILL);
			}
		});

		// Switches the main view. disconnectMouse runs first because it checks touchPadLayout's
		// visibility, which is hidden just after. All views are then reset, the pressed menu
		// button is disabled, and only the chosen view is shown. Guide is the one choice that
		// keeps the drawer open.
		View.OnClickListener menuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Log.d("SmartActivity", "v : "+v);
                Log.d("SmartActivity", "v : "+v.getId());
				if(v.getId() != R.id.btnGuide && hiddenDrawer.isOpened()) {
					hiddenDrawer.animateClose();
				}

				// 마우스 연결 종료
				disconnectMouse();

				if(v.getId() == R.id.btnPointer) {
					checkBluetooth();
				}


				InputMethodManager keypad = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(v.getId() != R.id.btnKeypad) keypad.hideSoftInputFromWindow(keyPad.getWindowToken(), 0);

				stbListLayout.setVisibility(View.GONE);
				rcuLayout.setVisibility(View.GONE);
				touchPadLayout.setVisibility(View.GONE);
				touchPad.touchListener(false, null);
				verticalScroll.touchListener(false, null);
				horizontalScroll.touchListener(false, null);
				keyPadLayout.setVisibility(View.GONE);
				voicesearchLayout.setVisibility(View.GONE);
				disableVoiceSearch();
                changeHiddenEnable(v.getId());

                bgLayout.setBackgroundResource(0);
				switch(v.getId()) {
				case R.id.btnRemote:
					bgLayout.setBackgroundResource(R.drawable.bg_rcu);
					rcuLayout.setVisibility(View.VISIBLE);
					break;
				case R.id.btnPointer:
					bgLayout.setBackgroundResource(R.drawable.bg_rcu);
                    touchPadLayout.setVisibility(View.VISIBLE);
					touchPad.touchListener(true, mainHandler);
					verticalScroll.touchListener(true, mainHandler);
					horizontalScroll.touchListener(true, mainHandler);
					break;
				case R.id.btnKeypad:
					bgLayout.setBackgroundResource(R.drawable.bg_3);
                    keyPadLayout.setVisibility(View.VISIBLE);
                    keyPad.getText().clear();
					keyPad.requestFocus();
					// SHOW_FORCED makes the soft keyboard appear even though the field gained
					// focus from code rather than a tap.
					keypad.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					break;
				case R.id.btnGuide:
					bgLayout.setBackgroundResource(R.drawable.bg_3);
					if(!hiddenDrawer.isOpened()) {
						hiddenDrawer.animateOpen();
					}

					stbListLayout.setVisibility(View.VISIBLE);
                    reloadStbList();
					break;
				case R.id.btnVoice:
                    voicesearchLayout.setVisibility(View.VISIBLE);
                    initVoiceSearch();
					break;
				}
			}
		};

		hiddenButtons = new ImageButton [] {
				(ImageButton) findViewById(R.id.btnRemote),
				(ImageButton) findViewById(R.id.btnVoice),
				(ImageButton) findViewById(R.id.btnPointer),
				(ImageButton) findViewById(R.id.btnKeypad),
				(ImageButton) findViewById(R.id.btnGuide),
		};

		for(int i = 0; i < hiddenButtons.length; i++) {
			hiddenButtons[i].setOnTouchListener(haptic);
			hiddenButtons[i].setSoundEffectsEnabled(false);
			hiddenButtons[i].setOnClickListener(menuListener);
		}

		// Delayed by one second. The message value is negative, so MainHandler skips logging and
		// falls to its default case.
		mainHandler.sendEmptyMessageDelayed(-1, 1000);
	}

    /**
     * Sets the top padding of the bar cap to the posted value and of the bar to that value plus
     * micTopHeight. Both move together, and the bar stays micTopHeight below the cap. Example:
     * value 40 with micTopHeight 10 gives paddings 40 and 50.
     */
    private class VoiceHandler extends Handler {
        public static final int HANDLE_RMS_CHANGE = 0 ;

        @Override
        public void handleMessage(Message msg) {

            if(msg.what == HANDLE_RMS_CHANGE) {
                // obj holds the boxed Integer from onRmsChanged, read back through its string
                // form.
                int micHeight = Integer.parseInt(msg.obj.toString());
                imgMicBarTop.setPadding(0, micHeight, 0, 0);
                imgMicBarTop.invalidate();

                micHeight += micTopHeight;
                imgMicBar.setPadding(0, micHeight, 0, 0);
                imgMicBar.invalidate();
            }
        }
    }

	/**
	 * Rebuilds the adapter from PrefManager's paired list on each call and checks the last-login
	 * row. It uses the static context, so onCreate must have set it.
	 */
	private void reloadStbList() {
		if(stbList != null) {
			ArrayList<String> paired = PrefManager.getPairedList();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, paired);
			stbList.setAdapter(adapter);
			stbList.setItemChecked(PrefManager.getIdxLastLogin(), true);
			stbList.invalidate();
		}
	}

	/**
	 * Looks up the voice-search views, wires result taps to send text, creates the recognizer with
	 * a Korean-language intent, and reads the mic-bar dimensions. It runs once from onCreate,
	 * before setListeners or initVoiceSearch can use these fields.
	 */
	private void createVoiceSearchView() {

	    voicesearchLayout = (LinearLayout) findViewById(R.id.voicesearchLayout);
        voicesearchResultLayout = (LinearLayout) findViewById(R.id.voicesearchResultLayout);
        voicesearchErrorLayout = (LinearLayout) findViewById(R.id.voicesearchErrorLayout);

        layoutVoiceOn = (RelativeLayout) findViewById(R.id.layoutVoiceOn);
        imgVoiceLoading = (ImageView)findViewById(R.id.imgVoiceLoading);
        imgVoiceLoading.setBackgroundResource(R.drawable.ani_voice_loading);
        aniVoiceLoading = (AnimationDrawable)imgVoiceLoading.getBackground();

        imgMicBar = (ImageView) findViewById(R.id.imgMicBar);

		imgMicBarTop = (ImageView) findViewById(R.id.imgMicBarTop);

        txtVoiceTitle = (TextView) findViewById(R.id.txtVoiceTitle);
        txtVoiceDesc = (TextView) findViewById(R.id.txtVoiceDesc);

        listVoiceResult = (ListView) findViewById(R.id.listVoiceResult);
        voiceResultAdapter = new CustomBaseAdapter(this, R.layout.item_voice_result, null, null);
        listVoiceResult.setAdapter(voiceResultAdapter);
        listVoiceResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("listVoiceResult", "onItemClick()");

                if(PrefManager.getToken() != null) {
                    // position indexes searchResults directly, which matches the trimmed list
                    // given to the adapter.
                    new IETPTask().execute(IETP_SEND_TEXT, searchResults.get(position));
                    showRcu();
                } else {
                    alertDialog.setMessage("지금 연결된 셋톱박스가 없습니다.\n새로운 셋톱박스를 연결해주세요.");
                    alertDialog.show();

                    showStbList();
                }
            }
        });

        btnReVoice = (ImageButton) findViewById(R.id.btnReVoice);
        btnReVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initVoiceSearch();
            }
        });

        speechIntent =  new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");

        speechRecognizer =  SpeechRecognizer.createSpeechRecognizer(this);

        padding = (int) getResources().getDimension(R.dimen.micBarPadding);
        micTopHeight = (int) getResources().getDimension(R.dimen.micBarTop);

    }

	/**
	 * Fewer than two results selects a single-item background. The adapter is then refilled and
	 * the results layout replaces the listening layout.
	 */
	private void showSearchResultDialog() {
		listVoiceResult.setSelection(0);
		if(searchResults.size() < 2) {
			listVoiceResult.setBackgroundResource(R.drawable.bg_voice_result_one);
		}else {
			listVoiceResult.setBackgroundResource(R.drawable.bg_voice_result);
		}

		voiceResultAdapter.setItems(searchResults);
		voiceResultAdapter.notifyDataSetChanged();

		voicesearchLayout.setVisibility(View.GONE);
		voicesearchResultLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides all three voice layouts and releases the recognizer and the animation. Every view
	 * switch calls it, so recognition never keeps running behind another view.
	 */
	private void disableVoiceSearch() {

		voicesearchLayout.setVisibility(View.GONE);
		voicesearchResultLayout.setVisibility(View.GONE);
		voicesearchErrorLayout.setVisibility(View.GONE);

		speechRecognizer.destroy();
		aniVoiceLoading.stop();

		if(searchResultDialog != null) {
		    searchResultDialog.dismiss();
        }
	}

	/**
	 * Resets the listening layout to its starting text, hides the mic bars and loader until
	 * onReadyForSpeech and onEndOfSpeech show them, and starts recognition with speechListener.
	 */
	private void initVoiceSearch() {

        voicesearchResultLayout.setVisibility(View.GONE);
        voicesearchErrorLayout.setVisibility(View.GONE);
        voicesearchLayout.setVisibility(View.VISIBLE);

		txtVoiceTitle.setText("음성 검색을 시작합니다");
		txtVoiceDesc.setVisibility(View.VISIBLE);

		layoutVoiceOn.setVisibility(View.GONE);
		imgVoiceLoading.setVisibility(View.GONE);

        speechRecognizer.setRecognitionListener(speechListener);
        speechRecognizer.startListening(speechIntent);

    }
	/**
	 * Disables the button whose id matches and enables the rest. An id not in hiddenButtons leaves
	 * all five enabled.
	 */
	private void changeHiddenEnable(int id) {
		for(int i = 0; i < hiddenButtons.length; i++){
			if( id == hiddenButtons[i].getId() ) {
				hiddenButtons[i].setEnabled( false );
			} else {
				hiddenButtons[i].setEnabled( true );
			}
		}
	}

	private void connectMouse() {
		new IETPTask().execute(SmartActivity.IETP_SEND_MOUSE_CONNECT);
	}

	/**
	 * Sends a disconnect only while the touch pad is visible, so callers must call it before
	 * hiding touchPadLayout.
	 */
	private void disconnectMouse() {
		if(touchPadLayout.getVisibility() == View.VISIBLE) {
			new IETPTask().execute(SmartActivity.IETP_SEND_MOUSE_DISCONNECT);
		}
	}

	/**
	 * Back on a voice result or error screen restarts listening. Back on any view other than the
	 * remote returns to the remote. Both return before super.onKeyDown, so the activity's default
	 * back handling does not start; on the remote view back falls through to it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("SmartActivity", "onKeyDown()- keyCode : "+keyCode);

		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if(voicesearchResultLayout.getVisibility() == View.VISIBLE || voicesearchErrorLayout.getVisibility() == View.VISIBLE ) {
						initVoiceSearch();
						return false;
					}
					if( rcuLayout.getVisibility() == View.GONE ) {
                        showRcu();
						return false;
					}

					break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resets voice, mouse, keyboard and the other views, then shows the remote view with its
	 * background and disables the Remote menu button. It leaves the drawer as it is.
	 */
	public void showRcu() {

	    disableVoiceSearch();
		disconnectMouse();
		changeHiddenEnable(R.id.btnRemote);
		InputMethodManager keypad = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		keypad.hideSoftInputFromWindow(keyPad.getWindowToken(), 0);
		stbListLayout.setVisibility(View.GONE);
		touchPadLayout.setVisibility(View.GONE);
		touchPad.touchListener(false, null);
		verticalScroll.touchListener(false, null);
		horizontalScroll.touchListener(false, null);
		keyPadLayout.setVisibility(View.GONE);

        bgLayout.setBackgroundResource(R.drawable.bg_rcu);
        rcuLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Same reset as showRcu, but it opens the drawer if needed, shows the box list and reloads it,
	 * with Guide as the disabled menu button.
	 */
	private void showStbList() {

        disableVoiceSearch();
	    disconnectMouse();
		changeHiddenEnable(R.id.btnGuide);
		InputMethodManager keypad = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		keypad.hideSoftInputFromWindow(keyPad.getWindowToken(), 0);
		rcuLayout.setVisibility(View.GONE);
		touchPadLayout.setVisibility(View.GONE);
		touchPad.touchListener(false, null);
		verticalScroll.touchListener(false, null);
		horizontalScroll.touchListener(false, null);
		keyPadLayout.setVisibility(View.GONE);
        bgLayout.setBackgroundResource(R.drawable.bg_3);

		if(!hiddenDrawer.isOpened()) {
			hiddenDrawer.animateOpen();
		}

		stbListLayout.setVisibility(View.VISIBLE);
        reloadStbList();
    }

	/**
	 * Shows the notice only when RECORD_AUDIO is not granted. Its one button triggers the system
	 * request.
	 */
	private void doPermAudio() {
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			new AlertDialog.Builder(this).setTitle("접근권한 알림")
					.setMessage("[접근 권한 안내]\n정보통신망 법령에 맞추어 서비스에 꼭 필요한 항목만 필수 접근하고 있습니다.\n \n" +
							"[필수 접근 권한]\n필수 접근 권한은 해당 기능을 사용할 때 허용이 필요하고 비허용 시 서비스의 정상 이용에 제한이 있을 수 있습니다.\n" +
							"- 마이크 : VOD 및 방송 프로그램 음성검색을 위해 마이크에 접근합니다.\n")
					.setNeutralButton("승인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermAudio();
						}
					}).create().show();
		}
	}

	private void requestPermAudio() {
		// Request code 1 for the permission request.
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 1);
	}

	/**
	 * Takes login id and device id. It disposes the current IETP and Bluetooth links before
	 * fetching a new token, then waits one second. On success it stores the token and login id and
	 * posts GET_TOKEN_OK; on failure it posts GET_TOKEN_FAIL. onPostExecute attaches the listeners
	 * in both cases.
	 */
	class TokenTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object ...params) {
			IETP.dispose();
			IETP.disposeBluetooth();
			
			String token = WindmillService.getToken((String) params[0], (String) params[1]);

			try {
				Thread.sleep(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(token != null) {
				PrefManager.setToken(token);
				PrefManager.setLoginId((String) params[0]);
				mainHandler.sendEmptyMessage(GET_TOKEN_OK);
			} else {
				mainHandler.sendEmptyMessage(GET_TOKEN_FAIL);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);

			setListeners();
		}
	}

	/**
	 * Takes login id, device id and token. It deletes the device on the server and removes the
	 * entry locally. If the removed id is the current login, the stored client id, login id and
	 * token are cleared and the links disposed. The list is reloaded through the handler in every
	 * case.
	 */
	class DeleteDeviceTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object ...params) {
			WindmillService.deleteDevice((String) params[0], (String) params[1], (String) params[2]);

			String deletedId = PrefManager.delete((String) params[0]);
			if(deletedId != null && deletedId.equals(PrefManager.getLoginId()) == true) {
				// 저장문자열의 로그인 ID 값이 연결 로그인 ID 값이면, 연결 해제
				PrefManager.storeClientId(deletedId, null);
				PrefManager.setLoginId(null);
				PrefManager.setToken(null);

				IETP.dispose();
				IETP.disposeBluetooth();
			}
			mainHandler.sendEmptyMessage(RELOAD_STB_LIST);

			return null;
		}
	}

	/**
	 * Static, so a queued task holds no activity reference. params[0] picks the IETP call;
	 * SEND_KEY needs an Integer, SEND_TEXT anything with toString, and SEND_MOUSE a MouseData. An
	 * unknown action does nothing.
	 */
	public static class IETPTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object ...params) {
			if(IETP_DISPOSE.equals(params[0])) {
				IETP.dispose();
				
			} else if(IETP_SEND_KEY.equals(params[0])) {
				IETP.sendKey((Integer) params[1]);
				
			} else if(IETP_SEND_TEXT.equals(params[0])) {
				IETP.sendText(params[1].toString());
				
			} else if(IETP_SEND_MOUSE.equals(params[0])) {
				MouseData md = (MouseData) params[1];
				IETP.sendMouseEvent(md.action, md.code, md.x, md.y);
				
			} else if(IETP_SEND_MOUSE_CONNECT.equals(params[0])) {
				IETP.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_CONNECT);
				
			} else if(IETP_SEND_MOUSE_DISCONNECT.equals(params[0])) {
				IETP.sendMouseStatusEvent(IetpClient.MOUSE_STATUS_DISCONNECT);
			}

			return null;
		}
	}

	/**
	 * Holds the activity weakly and drops messages once it has been collected. Error messages
	 * carry their text in obj, and BLUETOOTH_READ carries a byte array whose first arg1 bytes are
	 * shown.
	 */
	private static class MainHandler extends Handler {
		private final WeakReference<SmartActivity> activity;

		public MainHandler(SmartActivity activity) {
			this.activity = new WeakReference<SmartActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			 if(msg.what >= 0) {
	    		 Log.d("SmartActivity", "handleMessage(), what = "+msg.what);
			 }
	    	
			SmartActivity smartActivity = activity.get();
			if(smartActivity == null) {
				 return;
			}

			switch(msg.what) {
			case SmartActivity.NOT_PAIRED_DEVICE:
				smartActivity.startActivityForResult(new Intent(smartActivity, RegisterActivity.class), REQUEST_WINDMILL);

				break;
			case SmartActivity.GET_TOKEN_OK:
				smartActivity.reloadStbList();
				if(smartActivity.stbListLayout.getVisibility() != View.VISIBLE) {
					// The menu auto-hides three seconds after a token arrives, unless the box list
					// is showing, since that view keeps the drawer open.
					smartActivity.mainHandler.sendEmptyMessageDelayed(SmartActivity.AUTO_HIDING_MENU, 3000);
				}
			    break;
			case SmartActivity.GET_TOKEN_FAIL:
				smartActivity.alertDialog.setMessage("토큰 정보를 얻지 못했습니다.");
				smartActivity.alertDialog.show();
				
				break;
			case SmartActivity.IETP_ERROR:
				smartActivity.alertDialog.setMessage(msg.obj.toString());
				smartActivity.alertDialog.show();
				
				break;
			case SmartActivity.IETP_ERR_LOSE_PAIRING:
				smartActivity.alertDialog.setMessage(msg.obj.toString());
				smartActivity.alertDialog.show();
				smartActivity.showStbList();
				
				break;
			case SmartActivity.NETWORK_NOT_AVAILABLE:
				smartActivity.setListeners();
				
				break;
			case SmartActivity.AUTO_HIDING_MENU:
				if(smartActivity.hiddenDrawer.isOpened()) {
					smartActivity.hiddenDrawer.animateClose();
				}
				
				break;
			case SmartActivity.NOT_CONNECTED_DEVICE:
				smartActivity.alertDialog.setMessage("지금 연결된 셋톱박스가 없습니다.\n새로운 셋톱박스를 연결해주세요.");
				smartActivity.alertDialog.show();
				smartActivity.showStbList();

				break;
			case SmartActivity.NOT_PAIRED_BLUETOOTH:
				smartActivity.noBluetoothPair.show();
				
				break;
			case SmartActivity.BLUETOOTH_WRITE:
				Toast.makeText(smartActivity, "블루투스 "+msg.obj.toString(), Toast.LENGTH_SHORT).show();

				break;
			case SmartActivity.BLUETOOTH_READ:
				smartActivity.alertDialog.setMessage(new String((byte[]) msg.obj, 0, msg.arg1));
				smartActivity.alertDialog.show();

				break;
			case SmartActivity.RELOAD_STB_LIST:
				smartActivity.reloadStbList();

				break;
			default:
				break;
			}
		}
	}
    /**
     * Two pages: index 0 is the remote part and index 1 the numeric part. getCount limits requests
     * to these two, so the null default is not reached through the pager.
     */
    public static class RcuPageAdaptor extends FragmentPagerAdapter {
        public RcuPageAdaptor(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return new RcuPart();
                case 1:
                    return new NumericPart();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Inflates the remote button layout. Its buttons get their listeners in setListeners through
     * findViewById on the activity.
     */
    public static class RcuPart extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_rcu, container, false);
        }
    }

    public static class NumericPart extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_num, container, false);
        }
    }
}
