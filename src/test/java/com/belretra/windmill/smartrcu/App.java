package com.belretra.windmill.smartrcu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belretra.windmill.smartrcu.util.IETP;
import com.belretra.windmill.smartrcu.util.PrefManager;
import com.belretra.windmill.smartrcu.util.WindmillService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import stubs.StandIns;

/** Starts the app as Android does, and drives it as a person would. */
public class App {

	public static final String PHONE_ID = "a1b2c3d4e5f60718";
	/** The controller of the last activity that launch() started, for its later lifecycle steps. */
	public static ActivityController<? extends Activity> controller;

	/** The launcher activity that the manifest declares, created, started and resumed. */
	public static SmartActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
		try {
			Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(type, main).setup();
			return (SmartActivity) controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A fresh process (the app's static state cleared) on a device with its ANDROID_ID, and the
	 * stand-ins started once, their state forgotten.
	 */
	public static void standIns() throws Exception {
		PrefManager.setToken(null);
		IETP.dispose();
		IETP.disposeBluetooth();
		StandIns.start();
		StandIns.operator.reset();
		StandIns.operator.refuseTokens = false;
		StandIns.box.forgetClients();
		StandIns.box.dropConnections();
		StandIns.box.refuseRegistration = 0;
		StandIns.box.silent = false;
		StandIns.box.forgetSeen();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, PHONE_ID);
	}

	/** A pairing stored as RegisterActivity stores it, made with the operator for this OTP. */
	public static String[] paired(String otp) {
		SmartActivity.context = RuntimeEnvironment.getApplication();
		PrefManager.setContext(SmartActivity.context);
		String[] result = WindmillService.authDevice(PHONE_ID, otp);
		PrefManager.storePairing(result[0], result[1], result[2], result[3], result[4]);
		PrefManager.setLoginId(result[0]);
		return result;
	}

	/** The app, paired with the first family's box and holding its token. */
	public static SmartActivity connected() {
		paired("123456");
		SmartActivity smart = launch();
		waitUntil(() -> PrefManager.getToken() != null && smart.hiddenButtons != null);
		return smart;
	}

	/** The next thing the box stand-in saw, waiting 5 s at most. */
	public static String box() throws InterruptedException {
		return StandIns.box.next(5000);
	}

	/** RegisterActivity as SmartActivity starts it, with the OTP typed in. */
	public static RegisterActivity register(SmartActivity smart, String otp) {
		Intent intent = shadowOf(smart).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		((EditText) register.findViewById(R.id.editOTP)).setText(otp);
		return register;
	}

	/** A device of this name, bonded: the only one the Bluetooth adapter knows. */
	public static BluetoothDevice bonded(String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(device)));
		return device;
	}

	/** Runs the main looper for this long, as time passes on the device. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background work and the main looper run until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle(20);
		}
	}

	/** A touch event of this action at (x, y), dispatched to the view. */
	public static void touch(View view, long down, long at, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A straight fling at this speed in px/s: a press, five moves 10 ms apart, a release. */
	public static void fling(View view, float vx, float vy) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, 10, 10);
		for (int i = 1; i <= 6; i++) {
			touch(view, t, t + 10 * i, i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 10 + vx * i / 100, 10 + vy * i / 100);
		}
	}
}
