/*
 * Robolectric tests that drive the app from its splash to the shelf (SortActivity) and into the
 * title picker, using Start to play out the splash and launch each activity that was started. The
 * helpers click a shelf button, read the picker's rows and path label, click a row, and fill in
 * and send the search dialog. The tests check the card path, the shelf intents and the exit
 * prompt, folder navigation, margin scaling across restarts, search results, and the alert for a
 * missing book. DataManager's static fields carry state from one app start to the next, and one
 * test writes rows straight into its database.
 */
package com.talridex.nnmc.literary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The start, the shelf, the catalogue, the title search and a missing book
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * Absolute folder of the stub SD card, resolved against the working directory; the expected
	 * data path and the book file renamed below are built from it.
	 */
	static final File CARD = new File("stubs/mnt/sdcard").getAbsoluteFile();

	/**
	 * Clicks the button-th child of the frame, then launches what the shelf started; this returns
	 * null if nothing was started, and the cast throws if it was not a picker.
	 */
	static TitlePickerActivity openShelf(SortActivity sort, int frame, int button) {
		ViewGroup shelf = (ViewGroup)sort.findViewById(frame);
		shelf.getChildAt(button).performClick();
		return (TitlePickerActivity)Start.follow(sort);
	}

	static List<String> rows(TitlePickerActivity picker) {
		ListView list = (ListView)picker.findViewById(R.id.listTitles);
		List<String> titles = new ArrayList<String>();
		// Each row view is built fresh from the adapter with no recycled view, so the text read is
		// what the adapter binds now, whatever the list has laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.textTitle)).getText().toString());
		return titles;
	}

	static String path(TitlePickerActivity picker) {
		return ((TextView)picker.findViewById(R.id.textSortName)).getText().toString();
	}

	static void click(TitlePickerActivity picker, int position) {
		ListView list = (ListView)picker.findViewById(R.id.listTitles);
		// A freshly built row view and id 0 are passed to the click, and the 300 ms idle lets
		// posted work, such as a folder reload or an alert, run before the caller checks.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Start.idle(300);
	}

	static Dialog search(android.app.Activity act, View searchButton, String text) {
		searchButton.performClick();
		// Reads the latest dialog right after the click, so the search button must show its dialog
		// synchronously.
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText)dlg.findViewById(R.id.SearchEdit)).setText(text);
		dlg.findViewById(R.id.SearchBtn).performClick();
		return dlg;
	}

	@Test
	public void splashEndsOnTheShelfWithTheCardFound() {
		SortActivity sort = Start.startApp();
		assertNotNull(sort);
		assertEquals(CARD + "/Literary/Data/", DataManager.szDataPath);
		assertTrue(DataManager.bNovelDataExist);
	}

	@Test
	public void eachShelfButtonOpensItsContentAndBackClosesTheDatabase() {
		SortActivity sort = Start.startApp();
		// Ten buttons, three in each of frames 1 to 3 and one in frame 4; button n must carry
		// Content n+1, so n=4 is frame2's child 1 with Content 5.
		int[] frames = { R.id.frame1, R.id.frame1, R.id.frame1, R.id.frame2, R.id.frame2, R.id.frame2,
				R.id.frame3, R.id.frame3, R.id.frame3, R.id.frame4 };
		for (int n = 0; n < frames.length; n++) {
			((ViewGroup)sort.findViewById(frames[n])).getChildAt(n == 9 ? 0 : n % 3).performClick();
			Intent intent = shadowOf(sort).getNextStartedActivity();
			assertEquals(TitlePickerActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(n + 1, intent.getShortExtra("Content", (short)0));
		}

		// Kept before the back press so the test can prove that this same database was closed, not
		// only that the field was cleared.
		SQLiteDatabase db = DataManager.m_database;
		sort.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("열람을  끝내겠습니까?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the close and finish queued by the positive button run.
		Start.idle(100);
		assertNull(DataManager.m_database);
		assertFalse(db.isOpen());
		assertTrue(sort.isFinishing());
	}

	@Test
	public void aFolderListsItsChildrenAndBackClimbs() {
		TitlePickerActivity picker = openShelf(Start.startApp(), R.id.frame1, 0);
		assertEquals("불멸의 력사", path(picker));
		assertEquals(Arrays.asList("새벽길", "푸른 언덕"), rows(picker));

		click(picker, 0);
		assertEquals("불멸의 력사/새벽길", path(picker));
		assertEquals(Arrays.asList("새벽길 (상)", "새벽길 (하)"), rows(picker));

		picker.onBackPressed();
		assertEquals("불멸의 력사", path(picker));
		assertEquals(Arrays.asList("새벽길", "푸른 언덕"), rows(picker));
		// Back inside a folder climbs one level instead of finishing.
		assertFalse(picker.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-xlarge-land-mdpi")
	public void eachStartScalesTheTextMarginFromTheSameBase() {
		Start.startApp();
		// Two starts must give the same margin, so scaling cannot compound on a value an earlier
		// start already scaled.
		short margin = DataManager.TextHMargin;
		Start.startApp();
		assertEquals(margin, DataManager.TextHMargin);
	}

	@Test
	public void aFolderFoundDeepInTheCatalogueOpens() {
		SortActivity sort = Start.startApp();
		// Adds a Folder chain at levels 1 to 3 ending in 잎새, with the File 잎새 한장 under it, so the
		// folder hit sits three levels below a shelf folder.
		DataManager.m_database.execSQL("INSERT INTO Literary (code,mainkind,subkind,title,age,publish,level,type,pos) VALUES "
				+ "('01001','1','새벽길','갈래','','','1','Folder','0'),('01001','1','갈래','잎새','','','2','Folder','0'),"
				+ "('01001','1','잎새','잎새 한장','','','3','File','0')");
		search(sort, sort.findViewById(R.id.btnSearch), "잎새");
		TitlePickerActivity hits = (TitlePickerActivity)Start.follow(sort);
		assertEquals(Arrays.asList("불멸의 력사/잎새", "불멸의 력사/잎새 한장"), rows(hits));
		click(hits, 0);
		assertTrue(path(hits).endsWith("/잎새"));
		assertEquals(Arrays.asList("불멸의 력사/잎새 한장"), rows(hits));
	}

	@Test
	public void searchListsHitsWithTheirShelfAndRepeatsWhenNothingIsFound() {
		SortActivity sort = Start.startApp();
		View btnSearch = sort.findViewById(R.id.btnSearch);

		// An empty search must start nothing.
		search(sort, btnSearch, "");
		assertNull(shadowOf(sort).getNextStartedActivity());

		search(sort, btnSearch, "별");
		TitlePickerActivity hits = (TitlePickerActivity)Start.follow(sort);
		assertEquals("검색결과", path(hits));
		assertEquals(Arrays.asList("조선문학작품/고향의 별", "아동문학작품/별을 세는 아이"), rows(hits));

		// A search with no hits still starts the picker, which toasts, finishes itself and shows a
		// new SearchDialog.
		Dialog first = search(sort, btnSearch, "없는 제목");
		TitlePickerActivity none = (TitlePickerActivity)Start.follow(sort);
		assertEquals("검색결과가 없습니다.", ShadowToast.getTextOfLatestToast());
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof SearchDialog);
		assertNotSame(first, again);
		assertTrue(again.isShowing());
		assertTrue(none.isFinishing());
	}

	@Test
	public void aMissingBookFileSaysSoAndOpensNothing() {
		File book = new File(CARD, "Literary/Data/01/01002.ebk"), aside = new File(book.getPath() + ".aside");
		TitlePickerActivity picker = openShelf(Start.startApp(), R.id.frame1, 0);
		// Hides the book only for the click; the finally block renames it back even if the click
		// throws, so later tests find the card whole.
		assertTrue(book.renameTo(aside));
		try {
			click(picker, 1);
		} finally {
			aside.renameTo(book);
		}
		assertEquals("도서가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(picker).getNextStartedActivity());
	}
}
