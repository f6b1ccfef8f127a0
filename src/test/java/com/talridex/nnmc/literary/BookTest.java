/*
 * Drives the reader under Robolectric. Each test starts the app, opens a work from the shelf
 * through ShelfTest and Start, and waits until BookActivity has laid out pages. It then compares
 * what PaintBookView draws with the rows DataManager exports for the same page. The toolbar is
 * shown with the MENU key and found by its shape, and it is pressed through BookActivity.onTouch.
 * The last test calls DataManager alone to check paging and justification for every font size.
 * DataManager.CurrentFont is static and one test changes it, so it is reset before each test.
 */
package com.talridex.nnmc.literary;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import static org.junit.Assert.*;

// Opening a book, its pages, the font size and the page-number dialog; the engine's rules
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	/**
	 * One file holding two works separated by form feeds; text() splits them, and positions count
	 * characters across both works joined.
	 */
	static final String TWO_WORKS = ShelfTest.CARD + "/Literary/Data/01/01001.ebk";

	@Before
	public void freshFont() {
		// Without this reset, page counts would depend on which test ran before, because the
		// font-size test leaves CurrentFont raised.
		DataManager.CurrentFont = 1;
	}

	static void until(BookActivity book, java.util.function.BooleanSupplier done) throws Exception {
		// Polls done at most 100 times, sleeping 30 ms and calling Start.idle(100) each round; if
		// done never turns true it returns silently and the caller's asserts report the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			Start.idle(100);
		}
		// Runs even when done is already true, so work posted after the condition flipped gets its
		// chance to run.
		Start.idle(600);
	}

	// the shelf, then the list rows clicked in turn
	static BookActivity openBook(int frame, int button, int... rows) throws Exception {
		// frame and button pick the shelf entry, and each row is then clicked in order; for
		// example rows 0, 1 clicks the first row and then the second row of the list that follows.
		TitlePickerActivity picker = ShelfTest.openShelf(Start.startApp(), frame, button);
		for (int row : rows)
			ShelfTest.click(picker, row);
		BookActivity book = (BookActivity)Start.follow(picker);
		// m_Pages stays 0 until layout has produced pages, so this waits for the book to be
		// usable.
		until(book, () -> book.m_Pages > 0);
		return book;
	}

	static ViewGroup toolbar(BookActivity book) {
		// The key-up toggles the toolbar: a second MENU press hides it again, as the second test
		// checks.
		book.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Start.idle(600);
		// Null when no toolbar is showing.
		return shownToolbar(book);
	}

	static ViewGroup shownToolbar(BookActivity book) {
		ViewGroup back = (ViewGroup)book.findViewById(R.id.BookRelative);
		// The toolbar is known only by its shape, a RelativeLayout child of BookRelative with
		// exactly five children; the first such child wins.
		for (int i = 0; i < back.getChildCount(); i++)
			if (back.getChildAt(i) instanceof RelativeLayout && ((ViewGroup)back.getChildAt(i)).getChildCount() == 5)
				return (ViewGroup)back.getChildAt(i);
		return null;
	}

	static void press(BookActivity book, View v) {
		// Calls onTouch directly with a down and then an up at (1,1), so only BookActivity's
		// listener sees the press and nothing is dispatched through the view tree.
		book.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		book.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	// what PaintBookView writes on a page, character by character
	static String painted(BookActivity book, short page) {
		final StringBuilder out = new StringBuilder();
		// Only the char[] overload of drawText is overridden, so the result holds just the text
		// PaintBookView draws through it, with nothing actually rendered.
		Canvas canvas = new Canvas(Bitmap.createBitmap(DataManager.ScreenWidth, DataManager.ScreenHeight, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				out.append(text, index, count);
			}
		};
		int[] font = new int[1];
		boolean[] indent = new boolean[2];
		// Gives the page's first row and fills font and indent with the state that row starts in,
		// so painting begins as it would on screen.
		int row = DataManager.getrowfrompage(page, font, indent);
		// The position vectors are only filled here, never read.
		book.PaintBookView(canvas, page, row, font[0], indent, 0, new Vector<Short>(), new Vector<Short>(), new Vector<Short>());
		return out.toString();
	}

	// the text of a page's rows, codes and paragraph ends left out
	static String pageText(BookActivity book, short page) {
		int[] font = new int[1];
		boolean[] indent = new boolean[2];
		// The next page's first row bounds this page; the last page has no next page, so the loop
		// ends at the empty-row check instead.
		int last = page < book.m_Pages ? DataManager.getrowfrompage((short)(page + 1), font, indent) : Integer.MAX_VALUE;
		StringBuilder sb = new StringBuilder();
		for (int row = DataManager.getrowfrompage(page, font, indent); row < last; row++) {
			byte[] len = new byte[1], h = new byte[1];
			char[] c = DataManager.exportrow(new short[1], len, h, row, false);
			// A row with zero length and zero height lies past the end of the laid-out text.
			if (len[0] == 0 && h[0] == 0)
				break;
			sb.append(c, 0, len[0]);
		}
		// Codes and paragraph breaks are dropped because the painter does not draw them, which
		// makes this directly comparable with painted().
		return withoutCodes(sb.toString()).replace("\r\n", "");
	}

	static String withoutCodes(String s) {
		// Strips </T>, </C>, </R> and </F plus two digits>; for example "</F01>abc</C>" becomes
		// "abc".
		return s.replaceAll("</(T|C|R|F\\d\\d)>", "");
	}

	static String text(String path, int work) throws Exception {
		// Decodes the whole file as UTF-16LE and drops its leading character before splitting on
		// form feeds.
		String all = new String(Files.readAllBytes(new File(path).toPath()), "UTF-16LE").substring(1);
		return all.split("\f")[work];
	}

	@Test
	public void theSecondWorkOpensOnItsOwnFirstPage() throws Exception {
		// Clicking rows 0 and then 1 opens the second work.
		BookActivity book = openBook(R.id.frame1, 0, 0, 1);
		// The second work begins where the first work's text ends, so that length is its starting
		// position.
		int start = text(TWO_WORKS, 0).length();
		assertEquals(start, DataManager.getposfrompage(book.m_PageCurrent));
		assertTrue(book.m_PageCurrent > 1);
		assertTrue(painted(book, book.m_PageCurrent).startsWith("새벽길 (하)"));
		short before = (short)(book.m_PageCurrent - 1);
		// The page just before belongs to the first work and must still paint exactly its own
		// rows.
		assertEquals(pageText(book, before), painted(book, before));
		ListView list = (ListView)((ViewGroup)book.findViewById(R.id.BookRelative)).getChildAt(0);
		// The list's first visible child must show the page the book opened on.
		assertEquals(book.m_PageCurrent, ((PageView)list.getChildAt(0)).mCurrPage);
	}

	@Test
	public void pagesPaintTheBooksRowsAndTheMenuKeyShowsTheToolbar() throws Exception {
		BookActivity book = openBook(R.id.frame1, 0, 1);
		// Pages are numbered from 1 to m_Pages inclusive.
		for (short page = 1; page <= book.m_Pages; page++)
			assertEquals(pageText(book, page), painted(book, page));

		ViewGroup bar = toolbar(book);
		assertNotNull(bar);
		// Child 1 of the bar shows the title of the work that is open.
		assertEquals("푸른 언덕", ((TextView)bar.getChildAt(1)).getText().toString());
		// After five seconds without input, the bar hides itself.
		Start.idle(5000);
		assertNull(shownToolbar(book));
		toolbar(book);
		book.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// A second MENU press hides a showing bar at once.
		assertNull(shownToolbar(book));
	}

	@Test
	public void fontSizeRelaysTheBookAndKeepsThePlace() throws Exception {
		BookActivity book = openBook(R.id.frame1, 0, 0, 0);
		// Moves to page 3 and records its first position, so the test can check that the reader
		// stays in the same place after relayout.
		book.movePage((short)3, true);
		int place = DataManager.getposfrompage((short)3);
		short pages = book.m_Pages;

		// Child 4 of the bar enlarges the font, which starts a relayout.
		press(book, toolbar(book).getChildAt(4));
		// while the book is re-laid, the list's pages stay those of its adapter
		ListView list = (ListView)((ViewGroup)book.findViewById(R.id.BookRelative)).getChildAt(0);
		// The sleep lands in the middle of the relayout, when the list's count must still match
		// its adapter.
		Thread.sleep(2500);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		until(book, () -> book.m_Pages != pages);
		assertTrue(book.m_Pages > pages);
		// The new current page must contain the old place: its start is at or before the place,
		// and the next page starts after it.
		assertTrue(DataManager.getposfrompage(book.m_PageCurrent) <= place);
		assertTrue(place < DataManager.getnextpagecodepos(book.m_PageCurrent, new byte[1]));

		// a pinch: two pointers spreading, then one up
		short before = book.m_Pages;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		// The second pointer goes down with pointer index 1 shifted into the action; the gap
		// between pointers grows from 100 to 300, which is a spread.
		list.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400));
		list.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 200, 500));
		list.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 500));
		until(book, () -> book.m_Pages != before);
		assertTrue(book.m_Pages > before);
		// Font goes from 2, set by the button, to 3 through the pinch.
		assertEquals(3, DataManager.CurrentFont);

		press(book, toolbar(book).getChildAt(4));
		until(book, () -> DataManager.CurrentFont == 4 && book.m_Pages > 0);
		press(book, toolbar(book).getChildAt(4));
		// At font 4 a further press only shows the "largest size" toast.
		assertEquals("최대글자크기입니다.", ShadowToast.getTextOfLatestToast());
		// Set directly to skip relaying the book down to the smallest size; child 3 shrinks the
		// font and must answer with the "smallest size" toast.
		DataManager.CurrentFont = 0;
		press(book, toolbar(book).getChildAt(3));
		assertEquals("최소글자크기입니다.", ShadowToast.getTextOfLatestToast());
	}

	static MotionEvent pinch(long t, int action, float y0, float y1) {
		// Two pointers with ids 0 and 1, both at x 500, pointer 0 at y0 and pointer 1 at y1; the
		// event time is t plus 10.
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			coords[i].x = 500;
		}
		coords[0].y = y0;
		coords[1].y = y1;
		return MotionEvent.obtain(t, t + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void thePageNumberDialogStepsDigitsAndStopsAtTheLastPage() throws Exception {
		BookActivity book = openBook(R.id.frame1, 0, 0, 0);
		// Child 0 opens the page-number dialog.
		toolbar(book).getChildAt(0).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof PageNumControl);
		Start.idle(100);

		View up = dlg.findViewById(R.id.NumUp);
		((PageNumControl)dlg).onTouch(up, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Start.idle(100);
		assertEquals(2, book.m_PageCurrent);

		dlg.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		Start.idle(100);
		// DPAD_LEFT selects the tens digit, and the up arrow moves by a left margin equal to the
		// tens digit's offset from the ones digit.
		int tens = dlg.findViewById(R.id.NumTe).getLeft() - dlg.findViewById(R.id.NumOn).getLeft();
		assertEquals(tens, ((RelativeLayout.LayoutParams)up.getLayoutParams()).leftMargin);
		// Raising the tens digit past the page count stops at the last page.
		dlg.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		Start.idle(100);
		assertEquals(book.m_Pages, book.m_PageCurrent);
	}

	@Test
	public void theEngineKeepsItsLayoutRules() throws Exception {
		Start.startApp();
		String first = text(TWO_WORKS, 0), all = first + text(TWO_WORKS, 1);
		// A fixed text area makes the results independent of the screen size.
		short width = 764, height = 643;
		byte[] add = new byte[1];
		int justified = 0;
		for (int size : DataManager.FontSize) {
			// Reloads for each size; the return value is where work 1 starts, which equals the
			// first work's length.
			int second = DataManager.loadmytext(TWO_WORKS, 1);
			assertEquals(first.length(), second);
			short[] pages = new short[1];
			// Returns the row count and writes the page count into pages[0].
			int rows = DataManager.ordertext(width, height, size, false, pages);
			StringBuilder laid = new StringBuilder();
			for (int row = 0; row < rows; row++) {
				short[] w = new short[1], jc = new short[1], jr = new short[1];
				byte[] len = new byte[1];
				String s = new String(DataManager.exportrow(w, len, new byte[1], row, false), 0, len[0]);
				laid.append(s);
				assertTrue(w[0] <= width);
				// A code such as </F01> must never be split between two rows.
				assertFalse("a code split: " + s, withoutCodes(s).contains("</"));
				DataManager.calcrowjustify(row, width, jc, jr, false);
				if (jc[0] != 0 || jr[0] != 0) {
					int n = withoutCodes(s).replace("\u3000", "").length();
					// A justified row fills the width exactly: its width, plus n minus 1 gaps of
					// jc, plus jr. For example, w 700, n 21, jc 3 and jr 4 give 700 + 60 + 4 =
					// 764. n counts visible characters, leaving out codes and U+3000.
					assertEquals(width, w[0] + (n - 1) * jc[0] + jr[0]);
					justified++;
				}
			}
			// Joining every row gives back the whole text, so nothing is lost or repeated.
			assertEquals(all, laid.toString());
			for (short p = 1; p <= pages[0]; p++) {
				int next = DataManager.getnextpagecodepos(p, add);
				// A page's first position and the position just before the next page both map back
				// to that page, and consecutive pages meet with no gap.
				assertEquals(p, DataManager.getpagefrompos(DataManager.getposfrompage(p)));
				assertEquals(p, DataManager.getpagefrompos(next - 1));
				if (p < pages[0])
					assertEquals(DataManager.getposfrompage((short)(p + 1)), next);
			}
			assertEquals(all.length(), DataManager.getnextpagecodepos(pages[0], add));
			// The start of the second work is itself a page start.
			assertEquals(second, DataManager.getposfrompage(DataManager.getpagefrompos(second)));
		}
		// Across all sizes, at least one row is justified, so the width check above has run.
		assertTrue(justified > 0);
	}
}
