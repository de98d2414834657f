/*
 * Checks the remote's key buttons against what StandIns.box receives, including the 250 ms gap
 * under which a second tap is dropped. Before the first key the app registers with the box
 * ("register 1") and stores the client id it gets for family01. The app button opens a market page
 * or launches the installed app, depending on what the package manager knows. unpairedWithControls
 * cancels the registration, giving wired controls with no token.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.belretra.windmill.smartrcu.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

	@Before
	public void setUp() throws Exception {
		App.standIns();
	}

	@Test
	public void bothPagesSendTheirKeysAndFastTapsAreDropped() throws Exception {
		SmartActivity smart = App.connected();
		smart.findViewById(R.id.btnMenu).performClick();
		// The click comes straight after btnMenu, inside the 250 ms gap, so the box receives only
		// the menu key.
		smart.findViewById(R.id.btnVolUp).performClick(); // under 250 ms later: dropped
		assertEquals("register 1", App.box());
		assertEquals("key 602", App.box());
		assertEquals("1", PrefManager.getClientId("family01"));
		// The menu key also opens the drawer.
		assertTrue(smart.hiddenDrawer.isOpened());

		// The sleeps are real time, so the gap is measured on the clock rather than the idled
		// looper.
		Thread.sleep(250);
		smart.findViewById(R.id.btnOk).performClick();
		assertEquals("key 10", App.box());

		smart.findViewById(R.id.positionLayout).performClick();
		// Clicking positionLayout moves the pager to its second page, where the number keys are.
		assertEquals(1, smart.viewPager.getCurrentItem());
		Thread.sleep(250);
		smart.findViewById(R.id.btnNumber5).performClick();
		assertEquals("key 53", App.box());
		App.idle(1000);
		// One more second of looper time closes the drawer.
		assertFalse(smart.hiddenDrawer.isOpened());
	}

	@Test
	public void withoutATokenAKeyShowsTheAlertAndTheBoxList() {
		SmartActivity smart = unpairedWithControls();
		smart.findViewById(R.id.btnUp).performClick();
		assertEquals("지금 연결된 셋톱박스가 없습니다.\n새로운 셋톱박스를 연결해주세요.",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// With no token, a key shows the no-box alert and switches to the box list.
		assertEquals(View.VISIBLE, smart.stbListLayout.getVisibility());
	}

	@Test
	public void appButtonOpensTheMarketPageElseLaunchesTheInstalledApp() throws Exception {
		SmartActivity smart = unpairedWithControls();
		smart.findViewById(R.id.btnAppList).performClick();
		Intent market = shadowOf(smart).getNextStartedActivity();
		// With the app not installed, the button opens its market details page.
		assertEquals("market://details?id=" + SmartActivity.PACKAGE_TBROAD_APP, market.getDataString());

		ShadowPackageManager packages = shadowOf(smart.getPackageManager());
		ComponentName launcher = new ComponentName(SmartActivity.PACKAGE_TBROAD_APP, "Main");
		// Declares a launcher activity for the package, so the app finds a launch intent for it.
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
		// The app button is also subject to the 250 ms gap.
		Thread.sleep(250);
		smart.findViewById(R.id.btnAppList).performClick();
		assertEquals(launcher, shadowOf(smart).getNextStartedActivity().getComponent());
	}

	/** Not paired; the registration was left, so the controls are wired with no token. */
	private static SmartActivity unpairedWithControls() {
		SmartActivity smart = App.launch();
		// 500 ms of looper time lets SmartActivity start the registration activity, which is then
		// cancelled.
		App.idle(500);
		Intent register = shadowOf(smart).getNextStartedActivityForResult().intent;
		shadowOf(smart).receiveResult(register, Activity.RESULT_CANCELED, null);
		return smart;
	}
}
