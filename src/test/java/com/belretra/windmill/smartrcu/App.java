package com.belretra.windmill.smartrcu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as Android does: the launcher activity that the manifest declares. */
public class App {

	public static SmartActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
		try {
			Class<?> type = Class.forName(launcher.activityInfo.name);
			return (SmartActivity) Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), main).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
