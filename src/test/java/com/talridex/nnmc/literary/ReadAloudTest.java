/*
 * Tests reading aloud. A ShadowAudioTrack listener adds up every buffer written, so sound shows
 * whether audio was produced. Tests press the toolbar's sound button, then poll with run() while
 * watching bVoicePlay, m_voiceNextPos, the current page and red pixels in the page bitmaps.
 * DataManager.getvoicetext and getrealcharnums are also checked directly against the two-work
 * file, and AudioPlayer against a play file that does not exist. CurrentFont is set to 4 before
 * each test and set back to 1 after it.
 */
package com.talridex.nnmc.literary;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvonor.speechsynth.AudioPlayer;
import com.calvonor.speechsynth.TTSSynthesis;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Reading aloud through the speech engine's stand-in; getvoicetext and getrealcharnums
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
	final AtomicLong sound = new AtomicLong();
	/**
	 * Adds the length of every audio buffer written by any track.
	 */
	final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> sound.addAndGet(data.length);

	@Before
	public void listen() {
		DataManager.CurrentFont = 4;
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void stopListening() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		DataManager.CurrentFont = 1;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static View soundButton(BookActivity book) {
		// Child 2 of the toolbar is the sound button.
		return BookTest.toolbar(book).getChildAt(2);
	}

	// a red line under the words spoken
	static boolean underlined(BookActivity book) {
		ListView list = (ListView)((ViewGroup)book.findViewById(R.id.BookRelative)).getChildAt(0);
		for (int c = 0; c < list.getChildCount(); c++) {
			Bitmap page = ((PageView)list.getChildAt(c)).mBackBitmap;
			for (int y = 0; y < page.getHeight(); y++)
				for (int x = 0; x < page.getWidth(); x += 2) {
					int p = page.getPixel(x, y);
					if ((p >> 16 & 0xff) > 200 && (p >> 8 & 0xff) < 100 && (p & 0xff) < 100)
						return true;
				}
		}
		return false;
	}

	static void run(long ms) throws Exception {
		// Runs for ms of wall time, sleeping 20 ms and idling the looper 50 ms each round.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			Start.idle(50);
		}
	}

	@Test
	public void theSoundButtonReadsOnTurnsPagesAndStopsAtTheEnd() throws Exception {
		BookActivity book = BookTest.openBook(R.id.frame1, 0, 1);
		assertTrue(book.m_Pages > 1);
		BookTest.press(book, soundButton(book));
		assertTrue(book.bVoicePlay);

		Set<Integer> passages = new HashSet<Integer>();
		boolean underline = false;
		int lastPage = book.m_PageCurrent;
		// Gives reading at most two minutes to stop by itself at the end of the work.
		for (long end = System.currentTimeMillis() + 120000; book.bVoicePlay && System.currentTimeMillis() < end; ) {
			run(100);
			passages.add(book.m_voiceNextPos);
			// Once a red line has been seen the pixel scan is skipped, since scanning is slow.
			underline |= !underline && underlined(book);
			lastPage = Math.max(lastPage, book.m_PageCurrent);
		}
		assertFalse(book.bVoicePlay);
		assertTrue(sound.get() > 0);
		assertTrue(underline);
		assertTrue(passages.size() > 2);
		// Reading turned pages all the way to the last page.
		assertEquals(book.m_Pages, lastPage);
		// After stopping, the button shows the sound drawable again.
		assertEquals(R.drawable.sound, shadowOf(soundButton(book).getBackground()).getCreatedFromResId());
	}

	@Test
	public void pressingWhileReadingPausesAndPressingAgainResumes() throws Exception {
		BookActivity book = BookTest.openBook(R.id.frame1, 0, 0, 0);
		View button = soundButton(book);
		BookTest.press(book, button);
		// Waits up to 20 seconds for the first audio, so the pause comes while sound is being
		// played.
		for (long end = System.currentTimeMillis() + 20000; sound.get() == 0 && System.currentTimeMillis() < end; )
			run(100);
		BookTest.press(book, button);
		assertFalse(book.bVoicePlay);
		run(1000);
		long heard = sound.get();
		int next = book.m_voiceNextPos;
		run(1000);
		// While paused, no audio is written and the next position stays the same.
		assertEquals(heard, sound.get());
		assertEquals(next, book.m_voiceNextPos);

		BookTest.press(book, button);
		assertTrue(book.bVoicePlay);
		run(1500);
		// Resuming plays more audio and moves past the paused position.
		assertTrue(sound.get() > heard);
		assertTrue(book.m_voiceNextPos > next);
		book.stopVoice();
	}

	@Test
	public void withoutTtsDataTheButtonSaysSo() throws Exception {
		File tts = new File(ShelfTest.CARD, "TTS_DB"), aside = new File(ShelfTest.CARD, "TTS_DB.aside");
		// The folder is moved aside and put back in finally, with the static paths reset both
		// times.
		assertTrue(tts.renameTo(aside));
		try {
			resetTts();
			BookActivity book = BookTest.openBook(R.id.frame1, 0, 1);
			BookTest.press(book, soundButton(book));
			assertEquals("랑독자료가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(book.bVoicePlay);
		} finally {
			aside.renameTo(tts);
			resetTts();
		}
	}

	// as the app stands before LogoActivity looks for the card
	static void resetTts() {
		DataManager.bTTS_DBExist = false;
		TTSSynthesis.strDBDir = "/TTS_DB";
		TTSSynthesis.strTemp1 = "/TTS/Temp1";
		TTSSynthesis.strTemp2 = "/TTS/Temp2";
	}

	@Test
	public void passagesEndAtSentencesAndParagraphsAndCountTheirCodes() throws Exception {
		Start.startApp();
		String text = BookTest.text(BookTest.TWO_WORKS, 0) + BookTest.text(BookTest.TWO_WORKS, 1);
		DataManager.loadmytext(BookTest.TWO_WORKS, 0);
		int[] length = new int[1];

		assertEquals("새벽길 (상)", new String(DataManager.getvoicetext(0, length)));
		// The first passage is the title without codes, but its length covers the codes and the
		// CRLF it consumes.
		assertEquals("</C></F01>새벽길 (상)\r\n".length(), length[0]);
		// Three visible characters from position 0 span 13 raw ones: the 10 code characters before
		// them, plus the 3.
		assertEquals(13, DataManager.getrealcharnums(0, 3));
		// From 16, two visible characters span ")", CRLF, two codes and the next character, so
		// line ends and codes do not count.
		assertEquals(")\r\n</F00></T>첫".length(), DataManager.getrealcharnums(16, 2));

		StringBuilder spoken = new StringBuilder();
		int pos = 0, silent = 0;
		while (true) {
			char[] passage = DataManager.getvoicetext(pos, length);
			// A length of -1 marks the end of the text.
			if (length[0] == -1)
				break;
			assertTrue(length[0] > 0);
			// A null passage is skipped silently, but its length still advances the position.
			if (passage == null)
				silent++;
			else {
				String s = new String(passage);
				spoken.append(s);
				// The two raw characters that end the passage.
				String after = text.substring(pos + length[0] - 2, pos + length[0]);
				// A passage ends after ., ! or ? (optionally followed by a closing quote), at a
				// paragraph end, at the end of the text, or at the end of the first work.
				assertTrue(s, s.matches("(?s).*[.!?][”]?") || after.equals("\r\n") || pos + length[0] == text.length()
						|| pos + length[0] == BookTest.text(BookTest.TWO_WORKS, 0).length());
			}
			pos += length[0];
		}
		assertEquals(text.length(), pos);
		assertTrue(silent > 0);
		// Joining the spoken passages gives the text without codes, line ends or "* * *".
		assertEquals(BookTest.withoutCodes(text).replace("\r\n", "").replace("* * *", ""), spoken.toString());
	}

	@Test
	public void aMissingPlayFileIsReportedOnceAndLetGo() throws Exception {
		final AtomicInteger reports = new AtomicInteger();
		// Counts every message sent to this handler instead of queuing it.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				reports.incrementAndGet();
				return true;
			}
		};
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioPlayer player = new AudioPlayer(handler, tmp.getRoot() + "/Temp1", tmp.getRoot() + "/Temp2");
		// This file does not exist in the empty temporary folder.
		player.path = tmp.getRoot() + "/Temp1.wav";
		Thread thread = new Thread(player);
		thread.start();
		Thread.sleep(500);
		player.setStopThreading();
		thread.join();
		// The missing file is reported exactly once, and the player then clears its path.
		assertEquals(1, reports.get());
		assertNull(player.path);
	}
}
