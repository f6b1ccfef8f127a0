/*
 * Tests the help screen: opening it from the sort screen, painting each page, and breaking pages
 * around pictures. painted() draws pages 1 to m_Pages through PaintHelpView onto a canvas that
 * records characters and marks small bitmaps as "[picture]". expected() turns source text into the
 * same form, so the two can be compared in full. writeHelp() writes a help file and index into a
 * temporary folder and loads them through DataManager. The help paths in DataManager are static,
 * so every test that changes them restores them in finally.
 */
package com.talridex.nnmc.literary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The help document, its pages and pictures
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/**
	 * The help data and its index on the card.
	 */
	static final File LAT = new File(ShelfTest.CARD, "Literary/LHelp.lat"), LDX = new File(ShelfTest.CARD, "Literary/LHelp.ldx");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Help openHelp() {
		SortActivity sort = Start.startApp();
		sort.findViewById(R.id.btnHelp).performClick();
		// The activity the help button started.
		return (Help)Start.follow(sort);
	}

	// what PaintHelpView draws, page after page: the characters, and [picture] for each picture
	static String painted(Help help) {
		final StringBuilder out = new StringBuilder();
		Canvas canvas = new Canvas(Bitmap.createBitmap(DataManager.ScreenWidth, DataManager.ScreenHeight, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				out.append(text, index, count);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				// Bitmaps as wide as the screen or wider are ignored; only narrower ones count as
				// pictures.
				if (bitmap.getWidth() < DataManager.ScreenWidth)
					out.append("[picture]");
			}
		};
		for (short page = 1; page <= help.m_Pages; page++) {
			int[] font = new int[1];
			boolean[] indent = new boolean[2];
			// Each page starts from its own first row, with the font and indent that
			// getrowfrompage gives.
			help.PaintHelpView(canvas, DataManager.getrowfrompage(page, font, indent), font[0], indent);
		}
		return out.toString();
	}

	static String expected(String text) {
		// </Pnn> becomes "[picture]", other codes are removed, and CR, LF and U+FEFF are dropped,
		// as the painter does.
		return text.replaceAll("</P\\d\\d>", "[picture]").replaceAll("</(C|R|F\\d\\d)>", "").replaceAll("[\r\n\ufeff]", "");
	}

	@Test
	public void theHelpButtonShowsEveryPageAndThePicture() throws Exception {
		Help help = openHelp();
		assertTrue(help.m_Pages > 1);
		String text = new String(Files.readAllBytes(new File("stubs/card/LHelp.txt").toPath()), "UTF-8");
		assertEquals(expected(text), painted(help));
		assertTrue(painted(help).contains("[picture]"));
	}

	@Test
	public void withoutHelpDataTheButtonSaysSo() {
		File aside = new File(LAT + ".aside");
		assertTrue(LAT.renameTo(aside));
		try {
			// Resets the flag and paths so the app looks for the help data again and sees the file
			// is gone.
			DataManager.bHelpDataExist = false;
			DataManager.szHelpData = "/Literary/LHelp.lat";
			DataManager.szHelpIndex = "/Literary/LHelp.ldx";
			SortActivity sort = Start.startApp();
			sort.findViewById(R.id.btnHelp).performClick();
			assertEquals("도움말자료가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Only the alert appears, and no activity is started.
			assertNull(shadowOf(sort).getNextStartedActivity());
		} finally {
			aside.renameTo(LAT);
			DataManager.bHelpDataExist = false;
			DataManager.szHelpData = "/Literary/LHelp.lat";
			DataManager.szHelpIndex = "/Literary/LHelp.ldx";
		}
	}

	// a help document of n rows, then picture 1, then one more row
	String writeHelp(int n, byte[] jpg) throws Exception {
		// Starts with U+FEFF, then n rows, the code for picture 1, and one more row.
		StringBuilder sb = new StringBuilder("\ufeff");
		for (int i = 0; i < n; i++)
			sb.append("가나다\r\n");
		sb.append("</P01>\r\n끝\r\n");
		byte[] text = sb.toString().getBytes("UTF-16LE");
		ByteArrayOutputStream ix = new ByteArrayOutputStream();
		// Four little-endian ints: the text at offset 0 with its length, then the picture right
		// after the text with its length, matching the order the data file is written in.
		int[] entry = { 0, text.length, text.length, jpg.length };
		for (int v : entry)
			ix.write(new byte[] { (byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24) });
		try (FileOutputStream dt = new FileOutputStream(new File(tmp.getRoot(), "h.lat"))) {
			dt.write(text);
			dt.write(jpg);
		}
		Files.write(new File(tmp.getRoot(), "h.ldx").toPath(), ix.toByteArray());
		DataManager.szHelpIndex = tmp.getRoot() + "/h.ldx";
		DataManager.szHelpData = tmp.getRoot() + "/h.lat";
		DataManager.loadhelp(DataManager.szHelpIndex, DataManager.szHelpData);
		return sb.toString();
	}

	@Test
	public void aPictureThatDoesNotFitStartsTheNextPageAndNothingIsLost() throws Exception {
		Help help = openHelp();
		String index = DataManager.szHelpIndex, data = DataManager.szHelpData;
		int[] size = new int[1];
		// Takes the bytes of picture 1 from the card's help, so the test uses a real JPEG.
		byte[] jpg = DataManager.loadjpg((short)1, index, data, size);
		try {
			// The text area is the screen less two horizontal margins and three vertical margins.
			short width = (short)(DataManager.ScreenWidth - DataManager.TextHMargin * 2), height = (short)(DataManager.ScreenHeight - DataManager.TextVMargin * 3);
			short[] pages = new short[1];
			// A one-row document is laid out only to learn the row height h.
			writeHelp(1, jpg);
			DataManager.ordertext(width, height, DataManager.FontSize[DataManager.CurrentFont], true, pages);
			byte[] h = new byte[1];
			DataManager.exportrow(new short[1], new byte[1], h, 0, true);
			// Room the picture needs: 30 plus its height scaled by ScreenHeight over 712.
			int room = 30 + android.graphics.BitmapFactory.decodeByteArray(jpg, 0, size[0]).getHeight() * DataManager.ScreenHeight / 712;
			// The fewest rows that leave less than that room, rounded up. For example, height 600,
			// room 200 and h 30 give (400 + 29) / 30 = 14 rows, using 420 and leaving 180.
			int n = (height - room + h[0] - 1) / h[0];
			// One more text row would still fit, so the page break is caused by the picture and
			// not by the text.
			assertTrue(n * h[0] + h[0] < height);

			String text = writeHelp(n, jpg);
			help.m_RowSize = DataManager.ordertext(width, height, DataManager.FontSize[DataManager.CurrentFont], true, pages);
			help.m_Pages = pages[0];
			// Page 2 starts at row n, which is the picture's row.
			assertEquals(n, DataManager.getrowfrompage((short)2, new int[1], new boolean[2]));
			assertEquals(expected(text), painted(help));
		} finally {
			DataManager.szHelpIndex = index;
			DataManager.szHelpData = data;
		}
	}
}
