package com.belretra.windmill.smartrcu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the app in Robolectric from the manifest's launcher activity
 * and prints what it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		SmartActivity activity = App.launch();
		App.idle(600);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("[app] dialog: " + shadowOf((android.app.AlertDialog) dialog).getMessage());
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("[app] started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
	}
}
