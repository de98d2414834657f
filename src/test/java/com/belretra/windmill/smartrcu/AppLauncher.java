/*
 * Each step drives the launched SmartActivity as a person would and prints one [app] line, while
 * pause() keeps real time and the main looper's time moving together so that background work and
 * posted UI work both advance. The run stops early if launch started no activity for a result, if
 * the otp property is unset, or if pairing fails. Later steps rest on earlier ones: the box list
 * needs the pairing result, and the remote, keypad, voice and pointer screens need the connection
 * made from that list.
 */
package com.belretra.windmill.smartrcu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.belretra.windmill.smartrcu.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The README's start command: starts the app in Robolectric from the manifest's launcher activity
 * and prints what it shows. With -Dotp=N (and the stand-ins running) it then pairs with that OTP,
 * shows the box list, connects to the box, sends it keys, keypad text and a voice result, uses
 * the pointer pad over Bluetooth with a bonded "UC2000" and, with -Ddelete, deletes the box. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoxDevice.class)
public class AppLauncher {

	@Test
	public void start() {
		// The same PHONE_ID that App.paired passes to the operator.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, App.PHONE_ID);
		SmartActivity smart = App.launch();
		// Lets the main looper run 600 ms of posted work, so startup dialogs and any started
		// activity show up.
		App.idle(600);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("[app] dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}
		// peek leaves the started intent in place, so App.register can still take it.
		Intent next = shadowOf(smart).peekNextStartedActivityForResult() == null ? null
				: shadowOf(smart).peekNextStartedActivityForResult().intent;
		System.out.println("[app] started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
		String otp = System.getProperty("otp");
		if (next == null || otp == null) {
			return;
		}
		RegisterActivity register = App.register(smart, otp);
		register.findViewById(R.id.btnRegister).performClick();
		// waitUntil returns on any of these, and isFinishing alone then tells a finished pairing
		// from a failure.
		App.waitUntil(() -> register.isFinishing() || register.findViewById(R.id.editOTP) != null
				|| register.findViewById(R.id.connectFail).isShown());
		System.out.println("[app] pairing with OTP " + otp + ": " + (register.isFinishing() ? "paired" : "failed"));
		if (!register.isFinishing()) {
			return;
		}
		// Hands RESULT_OK back to SmartActivity as if RegisterActivity had returned, and the box
		// list is then awaited.
		shadowOf(smart).receiveResult(next, Activity.RESULT_OK, null);
		App.waitUntil(() -> smart.stbList.getCount() > 0);
		smart.findViewById(R.id.btnGuide).performClick();
		System.out.println("[app] box list: " + smart.stbList.getItemAtPosition(0) + " (checked "
				+ smart.stbList.getCheckedItemPosition() + ")");
		// The first row opens a dialog; item 0 connects here, while item 1 further down deletes.
		smart.stbList.performItemClick(null, 0, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		App.waitUntil(() -> PrefManager.getToken() != null && smart.hiddenButtons != null);
		System.out.println("[app] connected to " + PrefManager.getLoginId());

		smart.findViewById(R.id.btnRemote).performClick();
		// 300 ms between presses, with the looper advanced by the same span.
		for (int button : new int[] { R.id.btnOk, R.id.btnChannelUp, R.id.btnNumber7 }) {
			pause(300);
			smart.findViewById(button).performClick();
			System.out.println("[app] pressed " + smart.getResources().getResourceEntryName(button));
		}
		smart.findViewById(R.id.btnKeypad).performClick();
		smart.keyPad.setText("news");
		// The search action submits what was typed.
		smart.keyPad.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		System.out.println("[app] keypad search: news");
		smart.findViewById(R.id.btnVoice).performClick();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("movie", "music")));
		// Delivers both results to the most recently created recognizer; tapping row 0 picks
		// movie.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		((ListView) smart.findViewById(R.id.listVoiceResult)).performItemClick(null, 0, 0);
		System.out.println("[app] voice results movie, music; tapped movie");
		pause(1000);

		// Bluetooth is switched on and UC2000 bonded before the pointer button is pressed.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		App.bonded("UC2000");
		smart.findViewById(R.id.btnPointer).performClick();
		System.out.println("[app] pointer screen, bonded UC2000");
		pause(1000);
		View pad = smart.findViewById(R.id.touchPad);
		long t = SystemClock.uptimeMillis();
		// A drag from (20, 20) to (60, 45) held 100 ms before release, then a 50 ms tap at (40,
		// 40).
		App.touch(pad, t, t, MotionEvent.ACTION_DOWN, 20, 20);
		App.touch(pad, t, t + 30, MotionEvent.ACTION_MOVE, 60, 45);
		pause(100);
		App.touch(pad, t, t + 130, MotionEvent.ACTION_UP, 60, 45);
		t = SystemClock.uptimeMillis();
		App.touch(pad, t, t, MotionEvent.ACTION_DOWN, 40, 40);
		App.touch(pad, t, t + 50, MotionEvent.ACTION_UP, 40, 40);
		// App.fling makes five 10 ms moves at the given speed: 3000 px/s down the vertical strip,
		// then 6000 px/s left along the horizontal one.
		App.fling(smart.findViewById(R.id.verticalScroll), 0, 3000);
		App.fling(smart.findViewById(R.id.horizontalScroll), -6000, 0);
		System.out.println("[app] pad move, tap, vertical and horizontal flings");
		pause(500);
		smart.findViewById(R.id.btnRemote).performClick();
		System.out.println("[app] back to the remote");
		pause(500);
		if (System.getProperty("delete") != null) {
			smart.stbList.performItemClick(null, 0, 0);
			// Item 1 asks to delete and the positive button confirms; the list is then waited on
			// until it is empty.
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.waitUntil(() -> smart.stbList.getCount() == 0);
			System.out.println("[app] deleted; boxes left: " + smart.stbList.getCount());
		}
	}

	/**
	 * Sleeps in real time so background threads progress, then advances the main looper by the
	 * same span.
	 */
	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		App.idle(millis);
	}
}
