/*
 * Tests the dictionary that a long press on a page opens, DicLink lookups against the card's data,
 * util string helpers, and how DicView lays out entry bytes built by hand. Long presses go through
 * the page view's dispatchTouchEvent at a character's painted position. DicView output is captured
 * by Canvas subclasses that record drawText and drawBitmap calls instead of rendering. Entries are
 * built by item() as a '#' header, a face in the high nibble, a zero byte, a 16-bit little-endian
 * byte length, then UTF-16LE text, with 0x0d ending a paragraph. DicLink.g_shImgSearch is static,
 * so the picture test wraps it and puts it back.
 */
package com.talridex.nnmc.literary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.dic.samhung.BHSearch;
import com.app.dic.samhung.DATA;
import com.app.dic.samhung.DicLink;
import com.app.dic.samhung.util;
import com.calvonor.samhungdic.CustomScroll;
import com.calvonor.samhungdic.DicView;
import com.calvonor.samhungdic.KeyView;
import com.calvonor.samhungdic.Samhung;
import com.calvonor.utils.DicContentView;
import com.calvonor.utils.DicKindView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.*;

// The long-press dictionary, its lookups and its entry view
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	/**
	 * The dictionary data folder on the card, passed to DicLink.LoadDic.
	 */
	static final String DICDATA = ShelfTest.CARD + "/samhung/dicdata/";

	@Before
	public void freshFont() {
		DataManager.CurrentFont = 1;
	}

	static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first search that includes v itself and returns the first view of the class, or
		// null when there is none.
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			T t = find(((ViewGroup)v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	// a long press on the first place where word stands on the current page
	static void longPress(BookActivity book, String word) {
		// PaintBookView fills these with one entry per drawn character; they are used below as
		// left edge, y and right edge.
		Vector<Short> x1 = new Vector<Short>(), y = new Vector<Short>(), x2 = new Vector<Short>();
		int[] font = new int[1];
		boolean[] indent = new boolean[2];
		short page = book.m_PageCurrent;
		Canvas canvas = new Canvas(Bitmap.createBitmap(DataManager.ScreenWidth, DataManager.ScreenHeight, Bitmap.Config.ARGB_8888));
		int row = DataManager.getrowfrompage(page, font, indent);
		book.PaintBookView(canvas, page, row, font[0], indent, 0, x1, y, x2);
		StringBuilder chars = new StringBuilder();
		// Rows are appended until there are as many characters as entries, so index i in chars
		// matches index i in the vectors.
		for (int r = row; chars.length() < x1.size(); r++) {
			byte[] len = new byte[1];
			chars.append(DataManager.exportrow(new short[1], len, new byte[1], r, false), 0, len[0]);
		}
		int i = chars.indexOf(word);
		assertTrue(word, i >= 0);
		ListView list = (ListView)((ViewGroup)book.findViewById(R.id.BookRelative)).getChildAt(0);
		View pageView = list.getChildAt(0);
		// Touches the middle of the character, 5 pixels above its y. The looper idles for 1500 ms
		// before the up event, so the press counts as long.
		pageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (x1.get(i) + x2.get(i)) / 2, y.get(i) - 5, 0));
		Start.idle(1500);
		pageView.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, (x1.get(i) + x2.get(i)) / 2, y.get(i) - 5, 0));
	}

	static void press(View.OnTouchListener owner, View v) {
		// The same as BookTest.press, but for any touch listener.
		owner.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		owner.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	// the text DicView paints, with each piece's left and right edges
	static List<float[]> paintedLines(DicView view, StringBuilder text) {
		final List<float[]> pieces = new ArrayList<float[]>();
		// Each drawText(String) call adds its text and a piece holding left x, left x plus the
		// measured width, and y.
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 2000, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String s, float x, float y, Paint paint) {
				text.append(s);
				pieces.add(new float[] { x, x + paint.measureText(s), y });
			}
		};
		view.draw(canvas);
		return pieces;
	}

	// where DicView draws its picture; null if it draws none
	static Rect paintedPicture(DicView view) {
		final Rect[] at = new Rect[1];
		view.draw(new Canvas(Bitmap.createBitmap(600, 2000, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				// Keeps the target rectangle of the last drawBitmap(Bitmap, Rect, Rect, Paint)
				// call.
				at[0] = new Rect(dst);
			}
		});
		return at[0];
	}

	@Test
	public void aLongPressLooksUpTheWordAndStepsThroughTheDictionary() throws Exception {
		BookActivity book = BookTest.openBook(R.id.frame1, 0, 0, 0);
		View root = book.findViewById(R.id.BookRelative);
		longPress(book, "나무를");
		DicKindView kinds = find(root, DicKindView.class);
		// A Korean word offers six dictionary kinds; the English word later offers two.
		assertEquals(6, kinds.getChildCount());

		press(kinds, kinds.getChildAt(0));
		DicContentView content = find(root, DicContentView.class);
		assertEquals(View.VISIBLE, content.getVisibility());
		KeyView key = find(content, KeyView.class);
		// The word pressed carries a suffix, and the key shown is its headword.
		assertEquals("나무", key.getText().toString());
		StringBuilder text = new StringBuilder();
		paintedLines(find(content, DicView.class), text);
		assertTrue(text.toString(), text.toString().contains("여러해살이"));
		Rect picture = paintedPicture(find(content, DicView.class));
		// The entry's picture is drawn 120 by 80.
		assertEquals(120, picture.width());
		assertEquals(80, picture.height());

		// Child 4 steps to the next entry and child 3 steps back.
		press(content, content.getChildAt(4));
		assertEquals("새벽", key.getText().toString());
		press(content, content.getChildAt(3));
		assertEquals("나무", key.getText().toString());

		View back = (View)content.getParent();
		// Clicking the backdrop removes it from its parent and hides the content.
		back.performClick();
		assertNull(back.getParent());
		assertEquals(View.INVISIBLE, content.getVisibility());

		book.movePage((short)2, true);
		Start.idle(300);
		longPress(book, "light");
		assertEquals(2, kinds.getChildCount());
	}

	@Test
	public void withoutDictionaryDataALongPressSaysSo() throws Exception {
		File dic = new File(ShelfTest.CARD, "samhung"), aside = new File(ShelfTest.CARD, "samhung.aside");
		// Moving the folder aside makes loading fail; finally puts it back so later tests find it.
		assertTrue(dic.renameTo(aside));
		try {
			BookActivity book = BookTest.openBook(R.id.frame1, 0, 0, 0);
			longPress(book, "나무를");
			assertEquals("사전자료가 존재하지 않습니다.", ShadowToast.getTextOfLatestToast());
		} finally {
			aside.renameTo(dic);
		}
	}

	static String headword(DATA data) throws Exception {
		// Bytes 3 and 4 hold the headword's byte length, little-endian, and the text starts at
		// byte 5, the same layout that item() writes.
		int len = (data.lpData[3] & 0xff) | (data.lpData[4] & 0xff) << 8;
		return new String(data.lpData, 5, len, "UTF-16LE");
	}

	static DATA lookUp(DicLink link, String word, int kind) throws Exception {
		// The key is UTF-16LE, and its length is in bytes, not characters.
		byte[] key = word.getBytes("UTF-16LE");
		return link.findData(key, key.length, kind);
	}

	@Test
	public void lookUpsNormaliseTheWordAndMissWhatTheDictionaryLacks() throws Exception {
		DicLink link = new DicLink();
		assertTrue(link.LoadDic(DICDATA));
		// Punctuation, brackets and upper case are dropped before matching; kind 12 reduces a
		// Korean inflected form, and a capital Cyrillic letter matches lower case.
		assertEquals("light", headword(lookUp(link, "Light,", 0)));
		assertEquals("sky", headword(lookUp(link, "(SKY)", 0)));
		assertEquals("나무", headword(lookUp(link, "나무를", 12)));
		assertEquals("книга", headword(lookUp(link, "книга", 2)));
		assertEquals("книга", headword(lookUp(link, "Книга", 2)));
		// A word the dictionary lacks gives null, not a near match.
		assertNull(lookUp(link, "xylophone", 0));
		assertNull(lookUp(link, "뚝", 12));
		link.releaseDB();
	}

	@Test
	public void aKeyAppendedToAReusedBufferEndsTheString() {
		byte[] key = { 'l', 'i', 'g', 'h', 't', 0 }, tail = { 's', 0 };
		// Cutting the buffer to "lig" means strcat must append at the first zero; the result
		// "ligs" has length 4.
		key[3] = 0;
		util.strcat(key, tail);
		assertEquals(4, util.strlen(key, 0));
	}

	static byte[] item(int face, String text) throws Exception {
		byte[] b = text.getBytes("UTF-16LE");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The length is written in two bytes, so text longer than 65535 bytes would lose its high
		// bits.
		out.write(new byte[] { '#', (byte)(face << 4), 0, (byte)b.length, (byte)(b.length >> 8) });
		out.write(b);
		return out.toByteArray();
	}

	// an entry: the headword, a paragraph of n sentences, an indented one
	static byte[] entry(int n) throws Exception {
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < n; i++)
			longText.append("긴 뜻풀이가 여러 줄로 이어진다. ");
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		entry.write(item(3, "올림말"));
		entry.write(0x0d);
		entry.write(item(3, longText.toString()));
		entry.write(0x0d);
		// '+' followed by 2 indents the next item by two steps.
		entry.write(new byte[] { '+', 2 });
		entry.write(item(3, "들여쓴 보기"));
		entry.write(0x0d);
		return entry.toByteArray();
	}

	@Test
	public void theEntryViewWrapsIndentsAndScrolls() throws Exception {
		BookActivity book = BookTest.openBook(R.id.frame1, 0, 1);
		// DicView uses these static width tables, so they must be built before SetData.
		Samhung.CreateCharWidthTable();
		CustomScroll scroll = new CustomScroll(book, null);
		DicView view = new DicView(book, null);
		view.setWidthHeight(498, 298);
		scroll.addView(view);
		byte[] data = entry(12);
		view.SetData(data, data.length, false);

		StringBuilder text = new StringBuilder();
		List<float[]> pieces = paintedLines(view, text);
		float lastY = -1, lines = 0;
		for (float[] p : pieces) {
			// No piece may cross the view's right edge.
			assertTrue(p[1] <= 498);
			if (p[2] != lastY) {
				lines++;
				lastY = p[2];
			}
		}
		assertTrue(lines > 3);
		// a line's leading space is not drawn
		assertEquals(("긴 뜻풀이가 여러 줄로 이어진다. ".repeat(12) + "들여쓴 보기").replace(" ", ""), text.toString().replace(" ", ""));
		// The indented item starts at 20 plus two '+' steps, each step being m_nKoSpaceWidth wide.
		assertEquals(20 + 2 * Samhung.m_nKoSpaceWidth, pieces.get(text.indexOf("들여쓴"))[0], 0.5);

		data = entry(30);
		view.SetData(data, data.length, false);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(498, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(298, View.MeasureSpec.EXACTLY));
		// Laying out at 498 by 298 limits painting to the first screen, which does not reach the
		// indented item.
		scroll.layout(0, 0, 498, 298);
		assertFalse(paintedText(view).contains("들여쓴"));
		scroll.scrollTo(0, 100000);
		assertTrue(scroll.getScrollY() > 34);
		// Scrolling past the end stops at the bottom, and m_nScrollPos counts 34-pixel lines; for
		// example, scrollY 340 gives 10.
		assertEquals(scroll.getScrollY() / 34, DicView.m_nScrollPos);
		assertTrue(paintedText(view).contains("들여쓴"));
	}

	static String paintedText(DicView view) {
		StringBuilder text = new StringBuilder();
		paintedLines(view, text);
		return text.toString();
	}

	// ImageInfo as a larger one gives it: its pictures from index 500 on
	static class FarPictures extends BHSearch {
		/**
		 * Wraps the search object in use; indices shown outward are shifted up by 500 and shifted
		 * back before each call, so the same pictures come back at indices from 500 on.
		 */
		final BHSearch real = DicLink.g_shImgSearch;

		@Override
		public int Search(byte[] key, int len, byte[] realKey, byte[] data, int max) {
			return real.Search(key, len, realKey, data, max);
		}

		@Override
		public int GetCurrentKeyIndex() {
			return real.GetCurrentKeyIndex() + 500;
		}

		@Override
		public int GetKeyFromDataLen(int index) {
			return real.GetKeyFromDataLen(index - 500);
		}

		@Override
		public int GetKeyFromData(int index, byte[] data, int max) {
			return real.GetKeyFromData(index - 500, data, max);
		}
	}

	// an entry: the headword, n sentences, then the picture "tree"
	static byte[] pictureEntry(int n) throws Exception {
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		entry.write(item(3, "나무"));
		entry.write(0x0d);
		if (n > 0) {
			entry.write(item(3, "긴 뜻풀이가 여러 줄로 이어진다. ".repeat(n)));
			entry.write(0x0d);
		}
		// '.' followed by 8 and 0 gives the picture name's byte length, 8 being "tree" in
		// UTF-16LE.
		entry.write(new byte[] { '.', 8, 0 });
		entry.write("tree".getBytes("UTF-16LE"));
		entry.write(0x0d);
		return entry.toByteArray();
	}

	@Test
	public void aPictureFarIntoImageInfoStandsWhereEachEntryPutsIt() throws Exception {
		DicLink link = new DicLink();
		// LoadDic sets g_shImgSearch, so this must come before it is wrapped.
		assertTrue(link.LoadDic(DICDATA));
		FarPictures pictures = new FarPictures();
		DicLink.g_shImgSearch = pictures;
		Samhung.CreateCharWidthTable();
		CustomScroll scroll = new CustomScroll(RuntimeEnvironment.getApplication(), null);
		DicView view = new DicView(RuntimeEnvironment.getApplication(), null);
		view.setWidthHeight(498, 298);
		scroll.addView(view);

		byte[] near = pictureEntry(0), far = pictureEntry(3);
		view.SetData(near, near.length, false);
		Rect first = paintedPicture(view);
		view.SetData(far, far.length, false);
		// Three sentences above the picture push it lower.
		assertTrue(paintedPicture(view).top > first.top);
		view.SetPosData(near, near.length, null, 0, false);
		// SetPosData with the first entry puts the picture back where it was, so no position is
		// carried over from the previous entry.
		assertEquals(first, paintedPicture(view));
		DicLink.g_shImgSearch = pictures.real;
		link.releaseDB();
	}
}
