/*
 * Collects a one-time registration number from the user and checks it with the authentication
 * service in the background. On success it stores the pairing data and token and closes with
 * RESULT_OK. The input form and the connecting screen are swapped with setContentView. The
 * background task reports failures through a Handler bound to the main thread, which shows either
 * a failure page with a reconnect button or an alert over the input form again. A single alert
 * dialog is created in onCreate and reused for every message.
 */
package com.belretra.windmill.smartrcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belretra.windmill.smartrcu.util.PrefManager;
import com.belretra.windmill.smartrcu.util.WindmillService;

import java.lang.ref.WeakReference;

/**
 * Activity which takes the otp and registers the device with it.<br />
 */
public class RegisterActivity extends Activity {
    /**
     * Message codes sent to FailHandler; WRONG_OTP and DUPLICATE_OTP are also passed to showFail
     * to pick its text.
     */
    private static final int WRONG_OTP = 0;
    private static final int CAN_NOT_CONNECT_STB = 1;
    private static final int CAN_NOT_CONNECT_SERVER = 2;
    private static final int GET_TOKEN_FAIL = 3;
    private static final int DUPLICATE_OTP = 4;

    AlertDialog alertDialog;
    private final FailHandler failHandler = new FailHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is shown before the dialog is built; its listeners reach alertDialog only
        // through user actions, which come after onCreate has finished.
        showInputForm();

        // One dialog with a single dismissing button, reused for every message by changing its
        // text.
        alertDialog = new AlertDialog.Builder(this).setPositiveButton(" ", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button can be styled only once the dialog is showing, so its background is
                // set here and focus is moved to it each time the dialog opens.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_ok_02));
                b.setFocusable(true);
                b.setFocusableInTouchMode(true);
                b.requestFocus();
            }
        });
    }

    /**
     * Created in a field initializer on the main thread, so messages sent from ConnectTask's
     * background thread are handled on that thread; the weak reference lets a finished activity be
     * collected, after which messages are dropped.
     */
    private static class FailHandler extends Handler {
        private final WeakReference<RegisterActivity> activity;

        public FailHandler(RegisterActivity activity) {
            this.activity = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity activity = this.activity.get();
            if (activity != null) {
                switch (msg.what) {
                    case WRONG_OTP:
                        activity.showFail(WRONG_OTP);
                        break;
                    case DUPLICATE_OTP:
                        activity.showFail(DUPLICATE_OTP);
                        break;
                    case CAN_NOT_CONNECT_STB:
                        activity.showFail(CAN_NOT_CONNECT_STB);
                        break;
                    case CAN_NOT_CONNECT_SERVER:
                        // Server and token failures show the dialog over a fresh input form
                        // instead of the failure page.
                        activity.alertDialog.setMessage("인증서버에 접속할 수 없습니다.");
                        activity.alertDialog.show();
                        activity.showInputForm();
                        break;
                    case GET_TOKEN_FAIL:
                        activity.alertDialog.setMessage("토큰 정보를 얻지 못했습니다.");
                        activity.alertDialog.show();
                        activity.showInputForm();
                        break;
                }
            }

        }
    }

    /**
     * Display fail pages which can be shown in pairing procedure and provide
     * event to reconnect. If status is duplicate otp, a message that the device
     * is already registered is shown. If status is wrong otp provide message and help text
     * for the otp to be entered exactly. Otherwise, message
     * and help text for power are displayed with provide reconnect event.
     * @param status status value.
     */
    private void showFail(int status) {
        // Works on the views of layout_connect, which doOtp sets before starting the task, so it
        // must run only after that layout is in place.
        findViewById(R.id.connecting).setVisibility(View.INVISIBLE);

        TextView textMsg1 = (TextView) findViewById(R.id.textMsg1);
        TextView textMsg2 = (TextView) findViewById(R.id.textMsg2);
        // DUPLICATE_OTP clears the second line; any other status except WRONG_OTP, such as
        // CAN_NOT_CONNECT_STB, gets the set-top box text.
        if (status == DUPLICATE_OTP) {
            textMsg1.setText("이미 등록된 장비 입니다.");
            textMsg2.setText("");
        } else {
            textMsg1.setText(status == WRONG_OTP ? "등록인증번호가 잘못 입력되었습니다."
                    : "셋탑박스가 연결되지 않습니다.");
            textMsg2.setText(status == WRONG_OTP ? "등록인증번호를 다시 입력해 주세요." : "셋탑박스의 전원상태를 확인해 주세요.");
        }
        ImageButton btnReconnect = (ImageButton) findViewById(R.id.btnReconnect);
        // Reconnect returns to the input form rather than retrying with the old number.
        btnReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputForm();
            }
        });
        btnReconnect.setOnTouchListener(haptic);
        btnReconnect.setSoundEffectsEnabled(false);
        findViewById(R.id.connectFail).setVisibility(View.VISIBLE);
    }

    /**
     * After the user has entered his otp, checks that the otp is not empty
     * and that a network is available.
     * If all of the conditions are matched, display connecting layout and
     * execute connecting task using entered otp.
     */
    private void doOtp() {
        EditText edit = (EditText) findViewById(R.id.editOTP);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Empty input or no network each show an alert and keep the form, so no task starts.
        if (edit.getText().toString().length() == 0) {
            alertDialog.setMessage("등록인증번호를 입력해주세요.");
            alertDialog.show();
            return;
        }
        if (!WindmillService.isNetworkAvailable((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            alertDialog.setMessage("사용 가능한 네트워크에 연결되어 있지 않습니다.");
            alertDialog.show();
            return;
        }
        // The new layout replaces the form, but edit still refers to the old EditText, whose text
        // is handed to the task.
        setContentView(R.layout.layout_connect);
        findViewById(R.id.connectFail).setVisibility(View.INVISIBLE);
        findViewById(R.id.connecting).setVisibility(View.VISIBLE);
        new ConnectTask().execute(edit.getText().toString());
    }

    /**
     * Display default layout, and set listeners.
     */
    private void showInputForm() {
        // Rebuilding the layout creates new views, so the listeners are attached again on every
        // call.
        setContentView(R.layout.activity_register);
        EditText editOTP = ((EditText) findViewById(R.id.editOTP));
        editOTP.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME done action submits; other actions return false so the editor
                // handles them itself.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doOtp();
                    return true;
                }
                return false;
            }
        });

        ImageButton button = (ImageButton) findViewById(R.id.btnRegister);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doOtp();
            }
        });
        button.setOnTouchListener(haptic);
        button.setSoundEffectsEnabled(false);
    }

    /**
     * AsyncTask for registering the device.<br />
     * In background, it authenticate device, store pairing data to preference,
     * and get token infos.<br />
     * If any step process is failed, it sends failHandler message which matched
     * to prompt fail message to user.<br />
     * Finish if token infos are received successfully.
     */
    class ConnectTask extends AsyncTask<Object, Object, Object> {
        /**
         * Runs off the main thread, so failures go through failHandler, while on success setResult
         * and finish are called directly.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // authDevice gets the device's ANDROID_ID and the entered number; result[0] is either
            // a status constant or the first of five pairing fields.
            String[] result = WindmillService.authDevice(
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), (String) params[0]);
            if (WindmillService.CAN_NOT_CONNECT.equals(result[0])) {
                failHandler.sendEmptyMessage(CAN_NOT_CONNECT_SERVER);
            } else if (WindmillService.WRONG_OTP.equals(result[0])) {
                failHandler.sendEmptyMessage(WRONG_OTP);
            } else if (WindmillService.DUPLICATE_OTP.equals(result[0])) {
                failHandler.sendEmptyMessage(DUPLICATE_OTP);
            } else {
                // Pairing is stored before the token request, so it stays stored even when
                // GET_TOKEN_FAIL follows.
                PrefManager.storePairing(result[0], result[1], result[2], result[3], result[4]);
                // The token is requested with pairing fields 0 and 2, and field 0 also becomes the
                // login id.
                String auth = WindmillService.getToken(result[0], result[2]);
                if (auth != null) {
                    PrefManager.setToken(auth);
                    PrefManager.setLoginId(result[0]);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    failHandler.sendEmptyMessage(GET_TOKEN_FAIL);
                }
            }
            return null;
        }
    }

    /**
     * Play haptic feedback on ACTION_DOWN event.
     */
    View.OnTouchListener haptic = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
    };
}
