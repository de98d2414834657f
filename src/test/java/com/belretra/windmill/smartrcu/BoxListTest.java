/*
 * Drives SmartActivity's box list through Robolectric against StandIns, using the helpers in App.
 * Each test clears state with App.standIns, stores pairings with App.paired, launches the activity
 * and opens the list with the guide button. It then works each row's menu by item index: 0
 * connects, 1 deletes and 2 cancels, as the inline comments show. Results come from network work
 * off the main thread, so assertions wait on the list count and on PrefManager's token and login
 * id.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.belretra.windmill.smartrcu.util.PrefManager;
import com.belretra.windmill.smartrcu.util.WindmillService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BoxListTest {

	private SmartActivity smart;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so no pairing, token or box state carries over from an earlier
		// test.
		App.standIns();
	}

	private void startWithBoxList() {
		smart = App.launch();
		// Waits for both the token and the wiring of the hidden buttons, so the guide button is
		// clicked only once the controls are wired.
		App.waitUntil(() -> PrefManager.getToken() != null && smart.hiddenButtons != null);
		smart.findViewById(R.id.btnGuide).performClick();
		assertEquals(View.VISIBLE, smart.stbListLayout.getVisibility());
	}

	private void menu(int position, int item) {
		// The position is passed as both the row position and its id. clickOnItem then picks the
		// item from the newest dialog, so this relies on the row click having shown an
		// AlertDialog.
		smart.stbList.performItemClick(null, position, position);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void newConnectionAddsABoxThatCanBeConnectedOrLeft() {
		App.paired("123456");
		startWithBoxList();
		smart.findViewById(R.id.btnNewConnect).performClick();
		// Peeking leaves the intent queued, so App.register can still take it with
		// getNextStartedActivityForResult. The copy kept here is what receiveResult needs below.
		Intent intent = shadowOf(smart).peekNextStartedActivityForResult().intent;
		RegisterActivity register = App.register(smart, "654321");
		register.findViewById(R.id.btnRegister).performClick();
		App.waitUntil(register::isFinishing);
		// Returns RESULT_OK to SmartActivity, as the finished RegisterActivity would, so the list
		// reloads with the new box.
		shadowOf(smart).receiveResult(intent, Activity.RESULT_OK, null);
		App.waitUntil(() -> smart.stbList.getCount() == 2);
		assertEquals("Bedroom", smart.stbList.getItemAtPosition(1));
		// Row 0 is the family01 box and row 1 the new one, which holds the check as the last
		// login.
		assertEquals(1, smart.stbList.getCheckedItemPosition());

		menu(0, 2); // cancel: the check mark goes back to the last login
		assertEquals(1, smart.stbList.getCheckedItemPosition());

		// Kept so that the wait below can tell a newly fetched family01 token from the one already
		// held.
		String oldToken = PrefManager.getToken();
		menu(0, 0); // connect
		App.waitUntil(() -> "family01".equals(PrefManager.getLoginId()) && !oldToken.equals(PrefManager.getToken()));
	}

	@Test
	public void deleteRemovesTheBoxOnTheServerAndHereAndTheCurrentOneAlsoItsToken() {
		String[] other = App.paired("654321");
		App.paired("123456");
		startWithBoxList();

		menu(0, 1); // delete "Bedroom", not the current box
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitUntil(() -> smart.stbList.getCount() == 1);
		// The deleted pairing's values at indexes 0 and 2 no longer get a token from the server,
		// so the box was removed there too.
		assertNull(WindmillService.getToken(other[0], other[2]));
		assertEquals("family01", PrefManager.getLoginId());

		menu(0, 1); // delete the current box
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Checked without waiting: the negative button sends nothing, so the list keeps its one
		// row.
		assertEquals(1, smart.stbList.getCount());
		menu(0, 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitUntil(() -> smart.stbList.getCount() == 0);
		// Deleting the box in use clears both the token and the login id.
		assertNull(PrefManager.getToken());
		assertNull(PrefManager.getLoginId());
	}
}
