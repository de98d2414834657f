/*
 * Checks the screens reached from the hidden menu buttons of a connected SmartActivity. For each
 * screen it checks the layout shown, which buttons are enabled, that back returns to the remote,
 * and what the keypad and voice search send to the box. Voice input is driven through
 * ShadowSpeechRecognizer callbacks. App.box reads each message the box receives, and "register 1"
 * comes before the first text.
 */
package com.belretra.windmill.smartrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private SmartActivity smart;

	@Before
	public void setUp() throws Exception {
		App.standIns();
		smart = App.connected();
	}

	private void back() {
		// Calls onKeyDown directly, so only the activity's own back handling runs.
		smart.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void eachMenuButtonShowsItsScreenAndBackReturnsToTheRemote() {
		// Pairs each button with the layout it should show. btnRemote comes last, so the loop ends
		// back on the remote.
		int[][] screens = { { R.id.btnKeypad, R.id.keyPadLayout }, { R.id.btnVoice, R.id.voicesearchLayout },
				{ R.id.btnGuide, R.id.stbListLayout }, { R.id.btnRemote, R.id.rcuLayout } };
		for (int[] screen : screens) {
			smart.findViewById(screen[0]).performClick();
			assertEquals(View.VISIBLE, smart.findViewById(screen[1]).getVisibility());
			for (View button : smart.hiddenButtons) {
				// Exactly one button, the current screen's, is disabled.
				assertEquals(button.getId() != screen[0], button.isEnabled());
			}
			if (screen[0] != R.id.btnRemote) {
				back();
				assertEquals(View.VISIBLE, smart.rcuLayout.getVisibility());
				// After back, the remote's own button is the disabled one.
				assertFalse(smart.findViewById(R.id.btnRemote).isEnabled());
			}
		}
	}

	@Test
	public void keypadSearchSendsTheTextAndReturnsToTheRemote() throws Exception {
		smart.findViewById(R.id.btnKeypad).performClick();
		// The search with an empty field sends nothing. The null from next(300) below shows that
		// only one text message was sent.
		smart.keyPad.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		smart.keyPad.setText("news 9");
		smart.keyPad.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("register 1", App.box());
		assertEquals("text news 9", App.box());
		assertNull(StandIns.box.next(300));
		assertEquals(View.VISIBLE, smart.rcuLayout.getVisibility());
		// After sending, the field is cleared and the remote is shown again.
		assertEquals("", smart.keyPad.getText().toString());
	}

	@Test
	public void voiceSearchListsUpToFiveResultsAndSendsTheOneTapped() throws Exception {
		smart.findViewById(R.id.btnVoice).performClick();
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		recognizer.triggerOnReadyForSpeech(new Bundle());
		assertEquals(View.VISIBLE, smart.findViewById(R.id.layoutVoiceOn).getVisibility());
		// An RMS level of 6.7 is expected to give a top padding of 8 micBarPadding units, and the
		// bar that padding plus micBarTop.
		recognizer.triggerOnRmsChanged(6.7f);
		App.idle(10);
		int padding = (int) smart.getResources().getDimension(R.dimen.micBarPadding);
		int top = (int) smart.getResources().getDimension(R.dimen.micBarTop);
		assertEquals(8 * padding, smart.findViewById(R.id.imgMicBarTop).getPaddingTop());
		assertEquals(8 * padding + top, smart.findViewById(R.id.imgMicBar).getPaddingTop());

		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
				new ArrayList<>(Arrays.asList("one", "two", "three", "four", "five", "six", "seven")));
		recognizer.triggerOnResults(results);
		App.idle(10);
		android.widget.ListView list = smart.findViewById(R.id.listVoiceResult);
		assertEquals(View.VISIBLE, smart.findViewById(R.id.voicesearchResultLayout).getVisibility());
		assertEquals(5, list.getAdapter().getCount());
		// Position 2 is "three", which is the text sent.
		list.performItemClick(null, 2, 2);
		assertEquals("register 1", App.box());
		assertEquals("text three", App.box());
		assertEquals(View.VISIBLE, smart.rcuLayout.getVisibility());
	}

	@Test
	public void recognizerErrorShowsTheErrorViewAndRetryOrBackListensAgain() {
		smart.findViewById(R.id.btnVoice).performClick();
		// Two rounds: the first retries with btnReVoice and the second with back. Both must show
		// the voice layout again and start listening.
		for (int retry = 0; retry < 2; retry++) {
			// Taken again each round, so the error goes to whichever recognizer is the newest.
			ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
			recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
			assertEquals(View.VISIBLE, smart.findViewById(R.id.voicesearchErrorLayout).getVisibility());
			assertEquals(View.GONE, smart.findViewById(R.id.voicesearchLayout).getVisibility());
			if (retry == 0) {
				smart.findViewById(R.id.btnReVoice).performClick();
			} else {
				back();
			}
			assertEquals(View.VISIBLE, smart.findViewById(R.id.voicesearchLayout).getVisibility());
			assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
		}
	}
}
