package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void notPairedShowsMicNoticeThenStartsRegistration() {
		SmartActivity activity = App.launch();
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("접근권한 알림", shadowOf(notice).getTitle());
		App.idle(400);
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		App.idle(100);
		Intent register = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		App.idle(10);
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}
}
