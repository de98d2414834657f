/*
 * Checks that a launch on a rooted device shows only the refusal dialog and starts no registration
 * activity, even after a second of looper time.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs with a su binary on the PATH (see the pom's rooted-device profile). */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {

	@Test
	public void rootedDeviceGetsOnlyTheRefusalDialog() {
		SmartActivity activity = App.launch();
		AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("본 기기에서는 서비스를 이용하실 수 없습니다.", shadowOf(refusal).getMessage().toString());
		// One second covers the 500 ms after which an unpaired launch would otherwise start
		// registration.
		App.idle(1000);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
