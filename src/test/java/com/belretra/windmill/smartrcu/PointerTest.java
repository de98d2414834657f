/*
 * Tests the pointer screen, which sends mouse input to the bonded box over Bluetooth under
 * ShadowBoxDevice, whose refuse flag makes the connection fail. setUp enables the adapter, bonds a
 * device named UC2000 and connects the app, so each test starts on the remote with a token.
 * App.box reads what the box received, in order. Link changes arrive as "mouse status connect" or
 * "disconnect", and input as "mouse" followed by four numbers.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belretra.windmill.smartrcu.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoxDevice.class)
public class PointerTest {

	private SmartActivity smart;
	private BluetoothDevice box;

	@Before
	public void setUp() throws Exception {
		App.standIns();
		ShadowBoxDevice.refuse = false;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		box = App.bonded("UC2000");
		smart = App.connected();
	}

	private void pointer() throws Exception {
		smart.findViewById(R.id.btnPointer).performClick();
		// Lets work that the click posted run on the main looper.
		App.idle(10);
	}

	private void connects() throws Exception {
		String seen = App.box();
		// A registration message can come before the connect message, and it is skipped.
		if (seen.startsWith("register")) seen = App.box();
		assertEquals("mouse status connect", seen);
	}

	@Test
	public void padMovesTapsAndStripFlingsReachTheBox() throws Exception {
		pointer();
		connects();
		View pad = smart.findViewById(R.id.touchPad);
		long t = SystemClock.uptimeMillis();
		// Traced: the first move at 5 ms sends the offset from the press, (5.7, 2), with the
		// fraction cut to "2 0 5 2". The move at 6 ms is dropped. The move to (20, 20) sends its
		// offset from the last point sent, (4.3, 8), as "4 8". The move off the pad at x = -5 ends
		// tracking, so the last move and the release send nothing.
		App.touch(pad, t, t, MotionEvent.ACTION_DOWN, 10, 10);
		App.touch(pad, t, t + 5, MotionEvent.ACTION_MOVE, 15.7f, 12);
		App.touch(pad, t, t + 6, MotionEvent.ACTION_MOVE, 30, 30); // under 20 ms later: dropped
		// Real sleeps make each following move more than 20 ms after the last one on the clock as
		// well as by event time.
		Thread.sleep(25);
		App.touch(pad, t, t + 30, MotionEvent.ACTION_MOVE, 20, 20);
		Thread.sleep(25);
		App.touch(pad, t, t + 60, MotionEvent.ACTION_MOVE, -5, 20); // off the pad: tracking ends
		Thread.sleep(25);
		App.touch(pad, t, t + 90, MotionEvent.ACTION_MOVE, 40, 40);
		Thread.sleep(100);
		App.touch(pad, t, t + 200, MotionEvent.ACTION_UP, 40, 40);
		assertEquals("mouse 2 0 5 2", App.box());
		assertEquals("mouse 2 0 4 8", App.box());

		t = SystemClock.uptimeMillis();
		App.touch(pad, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		App.touch(pad, t, t + 50, MotionEvent.ACTION_UP, 50, 50);
		// A press and release at the same point within 50 ms is a tap, sent as "mouse 3 1 0 0".
		assertEquals("mouse 3 1 0 0", App.box());

		View vertical = smart.findViewById(R.id.verticalScroll);
		View horizontal = smart.findViewById(R.id.horizontalScroll);
		// App.fling moves vx·i/100 px every 10 ms, which is vx px/s. The 800 px/s fling sends
		// nothing. Direction picks the first number: down 5, up 4, left 6, right 7. Speed picks
		// the second: 7000 px/s gives 2 and 3000 px/s gives 1.
		App.fling(vertical, 0, 800);
		App.fling(vertical, 0, 7000);
		App.fling(vertical, 0, -3000);
		App.fling(horizontal, -7000, 0);
		App.fling(horizontal, 3000, 0);
		assertEquals("mouse 5 2 0 0", App.box());
		assertEquals("mouse 4 1 0 0", App.box());
		assertEquals("mouse 6 2 0 0", App.box());
		assertEquals("mouse 7 1 0 0", App.box());
		// Nothing further arrives within 300 ms, which confirms that the slow fling sent nothing.
		assertNull(StandIns.box.next(300));
	}

	@Test
	public void adapterOffShowsTheEnableDialogAndItsResultChecksAgain() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		pointer();
		assertTrue(smart.noBluetooth.isShowing());
		// The positive button starts ACTION_REQUEST_ENABLE for result, which is checked below.
		smart.noBluetooth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(10);
		Intent enable = shadowOf(smart).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With the adapter now on, the RESULT_OK makes the app check again, and this time it
		// connects.
		shadowOf(smart).receiveResult(enable, Activity.RESULT_OK, null);
		connects();
	}

	@Test
	public void noMatchingBondedBoxOrAFailedConnectionShowsTheDiscoverableDialog() throws Exception {
		// With no bonded devices, no box can match.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
		pointer();
		assertTrue(smart.noBluetoothPair.isShowing());
		smart.noBluetoothPair.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(10);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
				shadowOf(smart).getNextStartedActivityForResult().intent.getAction());

		// Stored model UC2000 is not matched by a lowercase name or by another model.
		for (String name : new String[] { "uc2000", "UC3000" }) {
			smart.noBluetoothPair.dismiss();
			App.bonded(name);
			pointer();
			assertTrue(name, smart.noBluetoothPair.isShowing());
		}

		smart.noBluetoothPair.dismiss();
		App.bonded("UC2000");
		ShadowBoxDevice.refuse = true;
		// Leaving for the remote screen means the next pointer click tries to connect again, this
		// time against the refused link.
		smart.findViewById(R.id.btnRemote).performClick();
		pointer();
		// The failed connection is reported off the main thread, so the dialog is awaited.
		App.waitUntil(() -> smart.noBluetoothPair.isShowing());
	}

	@Test
	public void storedModelNumberIsTheOnlyNameThatMatches() throws Exception {
		App.paired("333333"); // model UC3000
		// With model UC3000 stored, the bonded UC2000 no longer matches.
		pointer();
		assertTrue(smart.noBluetoothPair.isShowing());
		smart.noBluetoothPair.dismiss();
		App.bonded("UC3000");
		smart.findViewById(R.id.btnRemote).performClick();
		pointer();
		connects();
	}

	@Test
	public void leavingTheScreenStoppingOrDestroyingDisconnectsAndStartOrBondingReconnects() throws Exception {
		pointer();
		connects();
		smart.findViewById(R.id.btnRemote).performClick();
		// Leaving the pointer screen disconnects.
		assertEquals("mouse status disconnect", App.box());
		pointer();
		connects();
		App.controller.pause().stop();
		// Stopping disconnects, and starting again reconnects, because the pointer screen is still
		// showing.
		assertEquals("mouse status disconnect", App.box());
		App.controller.start();
		connects();

		Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, box);
		// A bond-state broadcast for the box makes the app connect again.
		smart.sendBroadcast(bonded);
		App.idle(10);
		connects();

		// After the adapter-off broadcast, stopping sends nothing within 300 ms. The shadow
		// adapter is still enabled, so the start below connects again.
		smart.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		App.idle(10);
		App.controller.pause().stop();
		assertNull(StandIns.box.next(300));

		App.controller.start();
		connects();
		// A single disconnect is expected over the whole resume, pause, stop and destroy sequence.
		App.controller.resume().pause().stop().destroy();
		assertEquals("mouse status disconnect", App.box());
	}

	@Test
	public void withoutATokenThePadShowsTheAlertAndTheBoxList() throws Exception {
		pointer();
		connects();
		// The token is cleared after connecting, so the pad's next press finds none.
		PrefManager.setToken(null);
		long t = SystemClock.uptimeMillis();
		App.touch(smart.findViewById(R.id.touchPad), t, t, MotionEvent.ACTION_DOWN, 10, 10);
		App.idle(10);
		assertTrue(smart.alertDialog.isShowing());
		assertEquals(View.VISIBLE, smart.stbListLayout.getVisibility());
	}
}
