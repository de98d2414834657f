/*
 * Checks how pairing and startup report failures. Each case ends either on an AlertDialog, read
 * with lastAlert, or on RegisterActivity's failure page, read with failPage, and its message text
 * is compared. Failures are produced from outside the app: the connectivity shadow,
 * StandIns.operator being stopped, reset or told to refuse tokens, and PrefManager entries written
 * directly. launchUnpaired runs the main looper for 500 ms, which is when SmartActivity has
 * started RegisterActivity for result, so App.register can take that intent.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.belretra.windmill.smartrcu.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PairingErrorsTest {

	@Before
	public void setUp() throws Exception {
		App.standIns();
	}

	private static String lastAlert() {
		// Returns the newest dialog Robolectric recorded, so if the step under test shows none, an
		// earlier dialog's message would be read.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	private static String failPage(RegisterActivity register) {
		register.findViewById(R.id.btnRegister).performClick();
		// Because && binds tighter than ||, this ends on either outcome: connectFail present and
		// visible, or the OTP field present because the form is still there.
		App.waitUntil(() -> register.findViewById(R.id.connectFail) != null
				&& register.findViewById(R.id.connectFail).getVisibility() == View.VISIBLE
				|| register.findViewById(R.id.editOTP) != null);
		return ((TextView) register.findViewById(R.id.textMsg1)).getText().toString();
	}

	@Test
	public void emptyOtpOrNoNetworkStopsWithADialog() {
		RegisterActivity register = App.register(launchUnpaired(), "");
		register.findViewById(R.id.btnRegister).performClick();
		// The empty-OTP check happens on the click itself, so no waiting is needed.
		assertEquals("등록인증번호를 입력해주세요.", lastAlert());

		// With no active network info, the connectivity check finds no network. The OTP is filled
		// in first, so only that check can fail.
		shadowOf((ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((TextView) register.findViewById(R.id.editOTP)).setText("123456");
		register.findViewById(R.id.btnRegister).performClick();
		assertEquals("사용 가능한 네트워크에 연결되어 있지 않습니다.", lastAlert());
		// The form stays in place after the network alert.
		assertNotNull(register.findViewById(R.id.editOTP));
	}

	@Test
	public void wrongOtpShowsItsPageAndReconnectBringsTheFormBack() {
		RegisterActivity register = App.register(launchUnpaired(), "999999");
		assertEquals("등록인증번호가 잘못 입력되었습니다.", failPage(register));
		register.findViewById(R.id.btnReconnect).performClick();
		// Reconnect brings the form back with the OTP field cleared.
		assertEquals("", ((TextView) register.findViewById(R.id.editOTP)).getText().toString());
	}

	@Test
	public void usedOtpShowsTheDuplicatePage() {
		SmartActivity smart = launchUnpaired();
		// The OTP is used once here, so submitting it again hits the already-registered case.
		App.paired("111111");
		assertEquals("이미 등록된 장비 입니다.", failPage(App.register(smart, "111111")));
	}

	@Test
	public void unreachableServerShowsADialogAndTheForm() throws Exception {
		RegisterActivity register = App.register(launchUnpaired(), "123456");
		// Stopping the operator makes the pairing request fail to connect.
		StandIns.operator.stop();
		try {
			register.findViewById(R.id.btnRegister).performClick();
			App.waitUntil(() -> register.findViewById(R.id.editOTP) != null);
			assertEquals("인증서버에 접속할 수 없습니다.", lastAlert());
			assertFalse(PrefManager.isPaired());
		} finally {
			// StandIns starts its servers only once per run, so the operator is restarted on port
			// 443 with StandIns.tls for the tests that follow.
			StandIns.operator.start("127.0.0.1", 443, StandIns.tls);
		}
	}

	@Test
	public void pairingWithoutATokenShowsADialogAndTheForm() {
		RegisterActivity register = App.register(launchUnpaired(), "123456");
		// App.standIns sets this back to false before the next test.
		StandIns.operator.refuseTokens = true;
		register.findViewById(R.id.btnRegister).performClick();
		App.waitUntil(() -> register.findViewById(R.id.editOTP) != null);
		assertEquals("토큰 정보를 얻지 못했습니다.", lastAlert());
		assertFalse(register.isFinishing());
		// The pairing is stored even though no token came back, giving one entry in the list.
		assertEquals(1, PrefManager.getPairedList().size());
	}

	@Test
	public void pairingThatTheServerNoLongerKnowsGetsNoToken() throws Exception {
		App.paired("123456");
		// Resetting the operator makes it forget the pairing, while the phone still has it stored.
		StandIns.operator.reset();
		SmartActivity smart = App.launch();
		// Waits on hiddenButtons rather than the token, because the token is expected to stay
		// null.
		App.waitUntil(() -> smart.hiddenButtons != null);
		assertEquals("토큰 정보를 얻지 못했습니다.", lastAlert());
		assertNull(PrefManager.getToken());
	}

	@Test
	public void aStoredEntryThatCannotBeReadLosesNoPairing() {
		App.paired("654321");
		// Stores an entry that has a name but no login id.
		PrefManager.storePairing(null, "Old", null, null, null); // an entry with no login id
		App.paired("123456");
		assertEquals(Arrays.asList("Bedroom", "Old"), PrefManager.getPairedList());
	}

	@Test
	public void noNetworkAtStartAlertsAndWiresTheControlsAfter500ms() {
		// The network is removed before launch, so the startup check sees none.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SmartActivity smart = App.launch();
		// The alert is already showing when launch returns, without the looper having run.
		assertEquals("사용 가능한 네트워크에 연결되어 있지 않습니다.", lastAlert());
		App.idle(400);
		// The controls are still unwired at 400 ms of looper time; by 500 ms the guide button has
		// its listener.
		assertNull(smart.hiddenButtons);
		App.idle(100);
		assertTrue(smart.findViewById(R.id.btnGuide).hasOnClickListeners());
	}

	private static SmartActivity launchUnpaired() {
		SmartActivity smart = App.launch();
		App.idle(500);
		return smart;
	}
}
