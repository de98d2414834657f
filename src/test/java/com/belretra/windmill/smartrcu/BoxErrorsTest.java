/*
 * Checks how the connected app handles what the box sends back or fails to send: an unknown client
 * id, a refused registration, dropped and idle-closed connections, a missing box address or
 * refused tunnel, and unregister and sendData. setUp resets the operator and box through
 * App.standIns, connects, and presses OK once, so the box has seen register 1 and key 10 before
 * each test. key() clicks a button after 250 ms, and alert() gives the shown alert's message or
 * null.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.belretra.windmill.smartrcu.util.IETP;
import com.belretra.windmill.smartrcu.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BoxErrorsTest {

	private SmartActivity smart;

	@Before
	public void setUp() throws Exception {
		App.standIns();
		smart = App.connected();
		smart.findViewById(R.id.btnOk).performClick();
		assertEquals("register 1", App.box());
		assertEquals("key 10", App.box());
	}

	private void key(int id) throws InterruptedException {
		Thread.sleep(250);
		smart.findViewById(id).performClick();
	}

	private String alert() {
		return smart.alertDialog.isShowing() ? shadowOf(smart.alertDialog).getMessage().toString() : null;
	}

	@Test
	public void clientIdErrorRegistersAgainAndResendsThePendingKeyOrText() throws Exception {
		// The box forgets client 1, so the next key is refused; the app registers again, gets id 1
		// back and resends key 38.
		StandIns.box.forgetClients();
		key(R.id.btnUp);
		assertEquals("unknown client 1", App.box());
		assertEquals("register 1", App.box());
		assertEquals("key 38", App.box());

		StandIns.box.forgetClients();
		smart.findViewById(R.id.btnKeypad).performClick();
		smart.keyPad.setText("abc");
		smart.keyPad.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("unknown client 1", App.box());
		assertEquals("register 1", App.box());
		assertEquals("text abc", App.box());
	}

	@Test
	public void registrationRefusedWithCode2DropsThePairing() throws Exception {
		StandIns.box.forgetClients();
		// A registration refused with code 2 ends the session: an alert, the box list shown again,
		// and the pairing and token cleared.
		StandIns.box.refuseRegistration = 2;
		key(R.id.btnUp);
		assertEquals("unknown client 1", App.box());
		assertEquals("register refused 2", App.box());
		App.waitUntil(() -> alert() != null);
		assertEquals("셋톱박스와 연결되지 않았습니다.\n먼저 새로운 연결이 필요합니다.", alert());
		assertEquals(View.VISIBLE, smart.stbListLayout.getVisibility());
		assertFalse(PrefManager.isPaired());
		assertNull(PrefManager.getToken());
	}

	@Test
	public void socketErrorDropsTheSessionAndTheNextKeyReconnects() throws Exception {
		// After the drop and a wait, forgetSeen clears the box's record, so the next entry seen
		// must be the key, sent on a new connection without registering again.
		StandIns.box.dropConnections();
		Thread.sleep(500);
		StandIns.box.forgetSeen();
		key(R.id.btnUp);
		assertEquals("key 38", App.box());
	}

	@Test
	public void idleTimeoutClosesTheSocketAndTheNextKeyReconnectsWithTheSameClient() throws Exception {
		// 5.5 s pass with nothing reaching the box, and the next key then arrives with no register
		// before it.
		Thread.sleep(5500);
		assertNull(StandIns.box.next(100));
		key(R.id.btnDown);
		assertEquals("key 40", App.box());
	}

	@Test
	public void noBoxAddressOrARefusedTunnelShowsAnAlert() throws Exception {
		String token = PrefManager.getToken();
		// Disposing IETP makes the next key set up the connection again, this time with a token
		// that yields no box address.
		IETP.dispose();
		PrefManager.setToken("not-a-token");
		key(R.id.btnUp);
		App.waitUntil(() -> alert() != null);
		assertEquals("셋톱박스의 IP를 얻지 못했습니다.", alert());

		smart.alertDialog.dismiss();
		PrefManager.setToken(token);
		IETP.dispose();
		// With a valid token but the box stopped, connecting fails; finally restarts it on port
		// 8000 for later tests.
		StandIns.box.stop();
		try {
			key(R.id.btnUp);
			App.waitUntil(() -> alert() != null);
			assertEquals("셋톱박스에 접속하지 못했습니다.", alert());
		} finally {
			StandIns.box.start(System.getProperty("boxIp", "127.0.0.1"), 8000);
		}
	}

	@Test
	public void unregisterAndSendDataReachTheBox() throws Exception {
		IETP.sendData("news");
		String data = App.box();
		assertTrue(data, data.startsWith("data {") && data.contains("\"keyword\":\"news\"")
				&& data.contains("\"userId\":\"family01\"") && data.contains("\"methodname\":\"sendSearchKeyword\""));
		assertTrue(IETP.unregister());
		assertEquals("unregister 1", App.box());

		IETP.dispose();
		// Clears the stored client id and makes the box refuse registrations with code 1, so the
		// box then sees a refused register.
		PrefManager.storeClientId(PrefManager.getLoginId(), null);
		StandIns.box.refuseRegistration = 1;
		assertFalse(IETP.unregister()); // no client id to compare with
		assertEquals("register refused 1", App.box());
	}
}
