/*
 * Follows pairing from start to finish. An unpaired launch starts RegisterActivity, and the OTP is
 * submitted with the keyboard's done action. The RESULT_OK then handed back to SmartActivity loads
 * the box list and a token. The drawer checks run on the idled main looper, so its opening and
 * closing follow App.idle rather than wall time. A second test starts already paired and expects
 * no registration at all.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belretra.windmill.smartrcu.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

	@Before
	public void setUp() throws Exception {
		App.standIns();
	}

	@Test
	public void otpPairsTheBoxAndTheRemoteGetsItsToken() {
		SmartActivity smart = App.launch();
		// After 500 ms of looper time the registration activity has been started for result.
		App.idle(500);
		Intent intent = shadowOf(smart).peekNextStartedActivityForResult().intent;
		RegisterActivity register = App.register(smart, "123456");
		((EditText) register.findViewById(R.id.editOTP)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		App.waitUntil(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("family01", PrefManager.getLoginId());

		// Clearing the token means the later check proves a token was fetched after the result,
		// not left over from registration.
		PrefManager.setToken(null);
		shadowOf(smart).receiveResult(intent, Activity.RESULT_OK, null);
		App.waitUntil(() -> smart.stbList.getAdapter() != null && smart.stbList.getAdapter().getCount() == 1);
		assertEquals("Living room", smart.stbList.getAdapter().getItem(0));
		assertTrue(PrefManager.getToken() != null);
		assertTrue(smart.findViewById(R.id.btnGuide).hasOnClickListeners());
		// The drawer is open 2.9 s after the result and closed by 4.0 s.
		App.idle(2900);
		assertTrue(smart.hiddenDrawer.isOpened());
		App.idle(1100);
		assertFalse(smart.hiddenDrawer.isOpened());
	}

	@Test
	public void pairedPhoneStartsWithATokenAndWiredControls() {
		App.paired("654321");
		SmartActivity smart = App.launch();
		App.waitUntil(() -> PrefManager.getToken() != null && smart.hiddenButtons != null);
		assertEquals(View.VISIBLE, smart.rcuLayout.getVisibility());
		// A paired phone starts no registration activity.
		assertEquals(null, shadowOf(smart).getNextStartedActivityForResult());
	}
}
