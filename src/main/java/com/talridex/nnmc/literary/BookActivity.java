/*
 * Shows a book as a vertical list of rendered pages, with a slide-up toolbar (page number, title,
 * font size buttons, sound button), text-to-speech reading with underlining and automatic page
 * turns, pinch-to-zoom font changes and long-press dictionary lookup. Loading starts in onCreate,
 * which shows a progress dialog and starts BookLoadThread; that thread only posts to
 * mDataLoadHandler, so dataProc, initViews, the dictionary setup and the adapter all run on the UI
 * thread. A font change goes through fontChange, MyInitThread and mMyDataProcHandler, which lays
 * the text out again with myDataProc and rebuilds the adapter. All of these share the page and
 * code-position fields (m_PageCurrent, m_CurrentPageCodepos, m_NextPageCodepos, m_voiceNextPos,
 * m_voiceCurPos) and the static mTTS. PaintBookView draws one page and records a screen position
 * for each character, and getStrByPt later uses those positions to map a long press to a word.
 */
package com.talridex.nnmc.literary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.dic.samhung.COMMON;
import com.app.dic.samhung.DicLink;
import com.calvonor.samhungdic.Samhung;
import com.calvonor.speechsynth.TTSSynthesis;
import com.calvonor.utils.DicContentView;
import com.calvonor.utils.DicKindView;

import java.util.Vector;

/**
 * Serves as the touch listener for the sound and font buttons and as the click listener for the
 * page number image and the dictionary overlay.
 */
public class BookActivity extends Activity implements View.OnTouchListener, View.OnClickListener
{
// ---------------------------------------------------------------------------
// GLOBAL
// ---------------------------------------------------------------------------
	public static TTSSynthesis mTTS = null;
	
/**
 * Pixel size taken from DataManager.FontSize[DataManager.CurrentFont]; FontProc adds fixed offsets
 * to it for titles.
 */
private int mFontSize;
private ListView mListView = null;

/**
 * mode becomes ZOOM once two fingers are more than 10 px apart, and only then does a pointer-up
 * apply the zoom.
 */
private final int NONE = 0, ZOOM = 1;
private int mode = NONE;
/**
 * Finger distance at the second finger's down event; each later move is compared against it to get
 * the pinch direction.
 */
private double fOldDist = 10f;
/**
 * -1 shrink, 0 no change, 1 grow. It is set during the pinch, applied once by zoomingPage on
 * pointer up, and reset to 0 there.
 */
private short m_nZoomState = 0;

/**
 * m_pageFrontView is the first page view the adapter creates, and m_pageView the one it handed out
 * most recently; underlines and refreshes go to both.
 */
private PageView m_pageView = null, m_pageFrontView = null;

/**
 * BtnSound, TextPageNumber, TextTitle, FontPlus and FontMinus are built in code by initViews and
 * placed inside Toolbar, which is added to BackRl only while it is shown.
 */
private ImageView BtnSound = null, TextPageNumber = null;
private TextView TextTitle = null;
private ImageView FontPlus = null, FontMinus = null;
private RelativeLayout Toolbar = null, BackRl = null;
private Bitmap m_paper = null;
private Paint m_paint = null;


/**
 * Set by setPageBorder. Text_R and Text_B are the right and bottom text limits after subtracting
 * the margins, and PaintBookView stops drawing rows at Text_B.
 */
private short   Book_W = 0,		// 페지의 너비
				Book_H = 0,		// 페지의 높이
				Text_R = 0,		// 페지우측테두리
				Text_B = 0;		// 페지제일아래테두리

public String mTitle = "";
private int    mIndex = 0;
/**
 * Read from the intent; PaintBookView uses it to decide whether and where the book title is drawn
 * in the page header.
 */
private short  mContent = -1;


public short m_Pages = 0;		// 전체 페지수
public short m_PageCurrent = 1;	// 현재 페지
private short m_PageCurTemp = 1;
/**
 * Row count returned by DataManager.ordertext; PaintBookView stops at this row index.
 */
private int m_RowSize = 0;		// 전체 행의 개수

/**
 * Code position where the next speech chunk starts; playVoice advances it by each chunk's length.
 */
public int m_voiceNextPos = 0;
/**
 * Code position of the character being spoken. checkOverPage advances it as underline ranges
 * arrive, and onStop copies it back into m_voiceNextPos so speech resumes from the interrupted
 * chunk.
 */
private int m_voiceCurPos = 0;
private int   m_NextPageCodepos = 0;	// 다음 페지의 첫 글자의 앞에 있는 코드화면위치(코드위치)
/**
 * One-element out array filled by getnextpagecodepos; checkOverPage adds half of its value to the
 * page boundary before turning the page.
 */
private byte[] m_AddCodepos = new byte[1];
/**
 * Code position of the first character on the current page; drawUnderLine subtracts it to get a
 * page-relative index.
 */
private int   m_CurrentPageCodepos = 0;
private String m_strFilePath = "";

/**
 * Titles longer than m_nLimitTextNum characters are cut by initViews, so a 15-character title
 * shows its first 12 characters followed by "...".
 */
private float m_fToolbarTitleFont = 23.0f;
private int m_nLimitTextNum = 12;

// 현재 페지의 글자크기등에 따로는 출력정법들(용도: 려백체크)
private Vector<Short> m_CharX1 = new Vector<Short>();
/**
 * The three vectors stay parallel, with one entry per character or control code that PaintBookView
 * consumes. Zero-width entries (X1 == X2) mark spaces, line ends and control codes, and getStrByPt
 * relies on that to find word boundaries.
 */
private Vector<Short> m_CharY  = new Vector<Short>();
private Vector<Short> m_CharX2 = new Vector<Short>();

/**
 * bVoicePlay means speech is running. bVoicePause means the user paused it, so a later press
 * resumes instead of restarting. bHomeButton is set in onStop and blocks playVoice until onResume
 * clears it.
 */
public boolean bVoicePlay   = false;		// 음성재생or중지 Flag
private boolean bVoicePause = false;		// 강제적으로 음성재생중지했을때의 Falg
private boolean bHomeButton = false;

/**
 * End of the last underline range handled by checkOverPage. playVoice resets it to -1, so the
 * first range of a chunk also counts the gap from position -1.
 */
private int prevEnd = -1;
/**
 * Set by fontChange when it interrupts speech, so the handler that runs after the relayout knows
 * it should resume playback.
 */
private boolean bVoiceForceStop = false;

// ProgressDialog 해당변수들
private ProgressDialog pd = null;	

// 페지번호 입력창을 위한 해당변수들
private PageNumControl pageDlg = null;

// 복귀상태 Flag (코드의 정상적실행을 보증하기위해)
private boolean bBackPressed=false;

// Toolbar호출 Flag (메뉴단추)
private boolean mIsShowToolbar = false;
/**
 * Only read and reset in mToolbarHideHandler to decide which button image to restore; values 0, 2,
 * 3 and 4 match the page number, minus, plus and sound buttons.
 */
private int mFocusIndex = 0;
private boolean mNextFlipped = false;

// 사전 해당변수들
private DicLink mDicLink = null;
private DicKindView mDicKindView = null;
private DicContentView mDicContentView = null;
private String mSelectedText = null;
private ImageView selWordView = null;
private RelativeLayout DicBackView = null;
/**
 * Y coordinate just below the last row PaintBookView drew; a long press at or below it is ignored.
 */
private int bottomLimit = 0;
private boolean bIsShowDicBackView = false;

/**
 * Puts the sound button back to its idle image and clears both speech flags, so the next press
 * starts reading fresh instead of resuming.
 */
public void stopVoice()
{
	mTTS.SynthTTSStop();
	bVoicePlay  = false;
	bVoicePause = false;
	BtnSound.setBackgroundResource(R.drawable.sound);
}

// 회전과 려백을 동시에 처리시...
private void afterFlipProc()
{
	// Called around page flips. Speech that is playing is stopped outright. Paused speech is first
	// sent SynthTTSPause, the same call onTouch uses to resume, and then stopped, so neither state
	// carries over to the new page.
	if(bVoicePlay)
		stopVoice();
	if(bVoicePause)
	{
		mTTS.SynthTTSPause();
		stopVoice();
	}
}

/**
 * Moves one step through the DataManager.FontSize table in the pinch direction. At either end it
 * clamps the index, shows a toast and returns without a relayout. For example, with CurrentFont 0
 * and a pinch inward, the index becomes -1, is clamped back to 0, and no fontChange happens.
 */
private void zoomingPage()
{
	switch(m_nZoomState)
	{
	case -1:	// 축소
		DataManager.CurrentFont--;
		if(DataManager.CurrentFont < 0)
		{
			DataManager.CurrentFont = 0;
			Toast.makeText(BookActivity.this, "최소글자크기입니다.", Toast.LENGTH_SHORT).show();
			mFontSize = DataManager.FontSize[DataManager.CurrentFont];
			mode = NONE;
			m_nZoomState = 0;
			return;
		}
		
		break;
	
	case 0 :	// 변화없음
		return;
		
	case 1 :	// 확대
		DataManager.CurrentFont++;
		if(DataManager.CurrentFont > DataManager.FontSize.length - 1)
		{
			DataManager.CurrentFont = DataManager.FontSize.length - 1;
			Toast.makeText(BookActivity.this, "최대글자크기입니다.", Toast.LENGTH_SHORT).show();
			mFontSize = DataManager.FontSize[DataManager.CurrentFont];
			mode = NONE;
			m_nZoomState = 0;
			return;
		}
		
		break;
	}
	
	mFontSize = DataManager.FontSize[DataManager.CurrentFont];
	
   	// false keeps the toolbar as it is after the reload; the toolbar buttons pass true.
   	fontChange(mFontSize, false);
   	
   	// Resetting here makes each pinch gesture apply at most one font step.
   	mode = NONE;
   	m_nZoomState = 0;
}

/**
 * Euclidean distance between pointers 0 and 1; fingers at (0,0) and (30,40) give 50. Callers only
 * use it when at least two pointers are down.
 */
private double spacing(MotionEvent event)
{
	double x = event.getX(0);
	double y = event.getY(0);
	double _x = event.getX(1);
	double _y = event.getY(1);
	return Math.sqrt(Math.pow(x - _x,2) + Math.pow(y - _y,2));
}


// ---------------------------------------------------------------------------
// ACTIVITY LIFE-CYCLE
// ---------------------------------------------------------------------------
@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.book);
                    
	// Full-resolution paper background; setPageBorder later replaces it with a copy scaled to the
	// page size.
	m_paper = BitmapFactory.decodeResource(this.getResources(), R.drawable.paper);
    
    m_AddCodepos[0] = 0;
    
    // TTS is only created when its data exists. If a static instance is left over from an earlier
    // activity, a new one is made with false as its second argument instead of true.
    if(DataManager.bTTS_DBExist) 
    {
    	if(mTTS == null)
    	{
    		mTTS = new TTSSynthesis(BookActivity.this, true);
    	}
	    else
	    {
	    	mTTS = null;
	    	mTTS = new TTSSynthesis(BookActivity.this, false);
	    }
	}
    
    // Title, Index and FilePath are passed to the loader and the toolbar; Content selects the
    // header style in PaintBookView.
    Intent intent = getIntent();    
    mTitle = intent.getStringExtra("Title");		
    mIndex = intent.getIntExtra("Index", 0);		
    mContent = intent.getShortExtra("Content", (short)0);	
    m_strFilePath = intent.getStringExtra("FilePath");
    
    BitmapFactory.Options op = new BitmapFactory.Options();
	op.inScaled = false;
	
    m_paint = new Paint();
    m_paint.setAntiAlias(true);
    m_paint.setFilterBitmap(true);
    
    // Root layout that the page list, the toolbar and the dictionary overlay are all added to and
    // removed from.
    BackRl = (RelativeLayout)findViewById(R.id.BookRelative);
    BackRl.setBackgroundColor(Color.WHITE);
    
    // ProgressDialog 를 띄우고 Thread 로 자료읽기를 시작한다
	pd = ProgressDialog.show(this, null, "자료를 불러들이고있습니다...");
	// The thread only posts a delayed message, so the actual loading runs on the UI thread about
	// 200 ms later, after the progress dialog has been shown.
	new BookLoadThread().start();
}

@Override
protected void onDestroy() 
{
	// Releases the dictionary database opened in mDataLoadHandler; it stays null if loading never
	// reached that point.
	if(mDicLink != null)
		mDicLink.releaseDB();
	
	mDicLink = null;

	super.onDestroy();
}

@Override
public void onBackPressed() 
{
	// Stops speech and frees TTS here, then sets bBackPressed so onStop skips a second free and
	// instead recycles the paper bitmap and frees DataManager memory.
	if(bVoicePlay)
	{
		mTTS.SynthTTSStop();
		bVoicePlay = false;
	}

	if(mTTS != null) mTTS.TTSFree();	
	bBackPressed = true;
	
	// 메모리 해제
	System.gc();
	
	super.onBackPressed();
}

// ToolbarFocus를 관리하기위한 Listener
@Override
public boolean onTouch(View v, MotionEvent event)
{
	// For each toolbar button, a down event shows the pressed image and an up event restores the
	// image and performs the action. Returning true consumes the whole gesture.
	int action = event.getAction();
	
	if(v.equals(BtnSound))
	{		
		if(DataManager.bTTS_DBExist)
		{
			// A press while speaking pauses speech and records the front page, so a later press on
			// the same page resumes the paused chunk.
			if(bVoicePlay)
			{
				if(action == MotionEvent.ACTION_DOWN)
				{
					BtnSound.setBackgroundResource(R.drawable.mutesel);
				}
				else if(action == MotionEvent.ACTION_UP)
				{
					BtnSound.setBackgroundResource(R.drawable.sound);
					bVoicePause = true;
					bVoicePlay	= false;
					mTTS.SynthTTSPause();
					m_PageCurTemp = m_pageFrontView.mCurrPage;
					
					// Any action taken from the toolbar also cancels the pending auto-hide and
					// removes the toolbar.
					if(mIsShowToolbar)
					{
						mToolbarHideHandler.removeMessages(0);
						BackRl.removeView(Toolbar);
					}
					mIsShowToolbar = false;
				}
			}
			else
			{
				if(action == MotionEvent.ACTION_DOWN)
				{
					BtnSound.setBackgroundResource(R.drawable.soundsel);
				}
				else if(action == MotionEvent.ACTION_UP)
				{
					bVoicePlay = true;
					// Resume only when the pause happened on the page still in front. movePage
					// with false keeps m_voiceNextPos, and SynthTTSPause continues the paused
					// chunk. Otherwise reading restarts from the top of the front page.
					if(bVoicePause && m_PageCurTemp == m_pageFrontView.mCurrPage)
					{
						movePage(m_pageFrontView.mCurrPage, false);
						mTTS.SynthTTSPause();
					}
					else
					{
						movePage(m_pageFrontView.mCurrPage, true);
						playVoice(m_voiceNextPos);
					}
					bVoicePause = false;
					
					if(mIsShowToolbar)
					{
						mToolbarHideHandler.removeMessages(0);
						BackRl.removeView(Toolbar);
					}
					mIsShowToolbar = false;
				}
			}
		}
		else
		{
			// Without TTS data, only a notice dialog appears, shown on the down event.
			if(action == MotionEvent.ACTION_DOWN)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(BookActivity.this);
				builder.setMessage("랑독자료가 없습니다.")
				       .setCancelable(false)
				       .setPositiveButton("예", null);
				AlertDialog alert = builder.create();
				alert.show();
			}			
		}
	}	
	else if(v.equals(FontPlus))
	{
		if(action == MotionEvent.ACTION_DOWN)
		{
			FontPlus.setBackgroundResource(R.drawable.font_big1);
		}
		else if(action == MotionEvent.ACTION_UP)
		{
			FontPlus.setBackgroundResource(R.drawable.font_big);
			
			// At the last FontSize index the increment is undone, a toast is shown, the toolbar is
			// removed and no relayout happens. For example, with 5 sizes and index 4, the index
			// becomes 5 and is clamped back to 4.
			boolean bChange = true;
			DataManager.CurrentFont++;
			if(DataManager.CurrentFont > DataManager.FontSize.length - 1)
			{
				DataManager.CurrentFont = DataManager.FontSize.length - 1;
				Toast.makeText(BookActivity.this, "최대글자크기입니다.", Toast.LENGTH_SHORT).show();
				bChange = false;
				BackRl.removeView(Toolbar);
			}
			
			mFontSize = DataManager.FontSize[DataManager.CurrentFont];

			if(mIsShowToolbar)
			{
				mToolbarHideHandler.removeMessages(0);
			}
			
			mIsShowToolbar = false;
			
			// true makes the handler that runs after the relayout remove the toolbar.
			if(bChange) fontChange(mFontSize, true);
		}
	}
	else if(v.equals(FontMinus))
	{
		if(action == MotionEvent.ACTION_DOWN)
		{
			FontMinus.setBackgroundResource(R.drawable.font_usual1);
		}
		else if(action == MotionEvent.ACTION_UP)
		{
			FontMinus.setBackgroundResource(R.drawable.font_usual);
			
			// Mirror of the plus button: at index 0 the decrement is clamped and nothing is laid
			// out again.
			boolean bChange = true;
			DataManager.CurrentFont--;
			if(DataManager.CurrentFont < 0)
			{
				DataManager.CurrentFont = 0;
				Toast.makeText(BookActivity.this, "최소글자크기입니다.", Toast.LENGTH_SHORT).show();
				bChange = false;
				BackRl.removeView(Toolbar);
			}

			mFontSize = DataManager.FontSize[DataManager.CurrentFont];

			if(mIsShowToolbar)
			{
				mToolbarHideHandler.removeMessages(0);
			}
			
			mIsShowToolbar = false;
			
			if(bChange) fontChange(mFontSize, true);
		}
	}
	
	return true;
}

// 글질길게누를때의 처리
//	e: MotionEvent		nPage: 현재 페지코드
public void onLongPress(MotionEvent e, short nPage, 
						int nViewYPos, boolean isNewAdded, Vector<Short> CharX1, Vector<Short> CharY, Vector<Short> CharX2)
{
	// Ignores presses in the side margins, in the header band above 3 * TextVMargin and below the
	// last drawn row.
	if(e.getX() <= DataManager.TextHMargin || e.getX() >= Book_W - DataManager.TextHMargin 
	|| e.getY() <= DataManager.TextVMargin * 3 || e.getY() >= bottomLimit) return;
	
	if(mDicKindView == null)
	{
		Toast.makeText(BookActivity.this, "사전자료가 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
	}
	else
	{
		int[] index = new int[3];
		// The y value is shifted by 4 * TextVMargin, the same offset PaintBookView starts drawing
		// rows at. index receives the row number and a row height that getStrByPt uses, and
		// getStrByPt then overwrites it with popup coordinates.
		char[] rowSel = DataManager.exportrowbypt(nPage, (short)(e.getY() - DataManager.TextVMargin * 4), index);
		
		mSelectedText = getStrByPt(e.getX(), rowSel, index, nViewYPos, isNewAdded, CharX1, CharY, CharX2);
		
		if(mSelectedText != null && !mSelectedText.isEmpty()) {	
			// 글자코드에 기반하여 사전종류 결정
			int firstCharCode = mSelectedText.toCharArray()[0];

			// Keeps the popup on screen: if it would cross the right edge, it is placed to end at
			// the selection's left side. For example, with ScreenWidth 1024, a popup width of 300
			// and a right side at 800, 800 + 300 >= 1024, so xPos = left - 300.
			int xPos = index[1] + DataManager.DICKINDVIEW_W >= DataManager.ScreenWidth ? index[0] - DataManager.DICKINDVIEW_W : index[1];
			// Same clamp vertically, with 35 px kept free at the bottom.
			int yPos = index[2] + DataManager.DICKINDVIEW_H + 35 >= DataManager.ScreenHeight ? DataManager.ScreenHeight - DataManager.DICKINDVIEW_H - 35 : index[2];
			
			// The dictionary type comes from the Unicode block of the first character: Latin
			// letters A..z, Hiragana or Katakana, basic Cyrillic, CJK unified or compatibility
			// ideographs, or Hangul jamo and syllables. Anything else falls back to the same type
			// as Hangul.
			if('A' <= firstCharCode && firstCharCode <= 'z')
				mDicKindView.setType(COMMON.SH_DIC_EK, mSelectedText);
			else if((0x3041 <= firstCharCode && firstCharCode <= 0x3093) || 
			        (0x30A1 <= firstCharCode && firstCharCode <= 0x30F6))
			        mDicKindView.setType(COMMON.SH_DIC_JK, mSelectedText);
			else if((0x0410 <= firstCharCode && firstCharCode <= 0x044F))
				mDicKindView.setType(COMMON.SH_DIC_RK, mSelectedText);
			else if((0x4E00 <= firstCharCode && firstCharCode <= 0x9FA5) ||
			        (0xF900 <= firstCharCode && firstCharCode <= 0xFA29))
			        mDicKindView.setType(COMMON.SH_DIC_CK, mSelectedText);
			else if((0x3131 <= firstCharCode && firstCharCode <= 0x3144) ||
					(0xAC00 <= firstCharCode && firstCharCode <= 0xC701))
			        mDicKindView.setType(COMMON.SH_DIC_KK, mSelectedText); 
			else 
				mDicKindView.setType(COMMON.SH_DIC_KK, mSelectedText);
				
			mDicKindView.show(xPos, yPos);
			
			// The full-screen overlay holds the highlight and the popups; a tap on it or a list
			// drag removes it again.
			BackRl.addView(DicBackView);
			bIsShowDicBackView = true;
		}
	}	
}

/**
 * Maps a touch x on the row index[0] to a word and positions the blue highlight over it. It relies
 * on the parallel position vectors filled by PaintBookView for the page, and returns null when the
 * touch lies past the row's last character or past the last entry.
 */
private String getStrByPt(float x, char[] rowSel, int[] index, int nViewYPos, boolean isNewAdded, 
						  Vector<Short> charX1, Vector<Short> charY, Vector<Short> charX2)
{
	int c;
	int nRow = 0;
	short nYTemp = charY.get(0).shortValue();
	// Counts changes in Y to step over earlier rows. The loop leaves c one entry past the first
	// entry of the target row.
	for(c = 0; nRow < index[0]; c++)
	{
		if(charY.get(c).shortValue() != nYTemp)
		{
			nYTemp = charY.get(c).shortValue();
			nRow ++;
		}
	}
	// Steps back to that first entry. For row 0 the loop never runs, so c becomes -1 and is
	// clamped to 0.
	if(--c < 0) c = 0;
	
	int nStart = c;
	int nEnd   = c;
	
	String s;
	
	// Advances nEnd to the first character that has width and whose right edge reaches x. Each
	// zero-width entry (space, line end or control code) on the way moves nStart just past it, so
	// nStart marks the start of the word.
	while(charX2.get(nEnd).floatValue() < x || charX1.get(nEnd).shortValue() != charX2.get(nEnd).shortValue())
	{
		if(charX1.get(nEnd).shortValue() == charX2.get(nEnd).shortValue())
			nStart = nEnd + 1;
		if(++nEnd >= charX2.size()) {s = null; return s;}
	}
	
	// A match on a different Y means the touch was right of the row's last character.
	if(charY.get(nEnd).shortValue() != nYTemp)
		s = null;
	else {
		// rowSel starts at the row's first entry, so the vector indices are made row-relative
		// before copying characters.
		nStart -= c;
		nEnd   -= c;
		
		// Highlight box from the word's left edge to the matched character's right edge; its
		// height adds index[1] to the Y difference.
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
									   (charX2.get(nEnd + c).shortValue() - 
									    charX1.get(nStart + c).shortValue()), 
									   (charY.get(nEnd + c).shortValue() - 
									    charY.get(nStart + c).shortValue() + index[1]));
		lparams.leftMargin = charX1.get(nStart + c).shortValue();
		lparams.topMargin  = (charY.get(nStart + c).shortValue() - index[1] + 5) + nViewYPos;
		
		selWordView.setLayoutParams(lparams);
		
		// index is reused as an output: left and right with 15 px of padding, and top, which
		// onLongPress uses to place the popup.
		index[0] = lparams.leftMargin - 15;
		index[1] = lparams.leftMargin + lparams.width + 15;
		index[2] = lparams.topMargin;
		
		s = String.copyValueOf(rowSel, nStart, nEnd - nStart);
	}
	
	return s;
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
	// The menu key toggles the toolbar. Hiding also cancels the pending 5-second auto-hide so it
	// cannot fire later.
	if(keyCode == KeyEvent.KEYCODE_MENU)
	{
		if(!mIsShowToolbar)
		{
			showToolbar();
		}
		else
		{
			mToolbarHideHandler.removeMessages(0);
			BackRl.removeView(Toolbar);
			mIsShowToolbar = false;
		}
	}
	return super.onKeyUp(keyCode, event);
}

private void showToolbar()
{
	// The toolbar is as tall as its background drawable and pinned to the bottom of the root
	// layout.
	RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
			   RelativeLayout.LayoutParams.FILL_PARENT, Toolbar.getBackground().getIntrinsicHeight());
	layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	
	// addView throws if Toolbar still has a parent, which can happen when the menu key is pressed
	// again during the slide-in, before mIsShowToolbar is set; the catch leaves the current
	// toolbar in place.
	try {			
		BackRl.addView(Toolbar, layoutparams);

		// Slides up from one toolbar height below over 500 ms. ToolbarAniListener sets
		// mIsShowToolbar only when the slide ends.
		TranslateAnimation aniTrans = new TranslateAnimation(0f, 0f, Toolbar.getBackground().getIntrinsicHeight(), 0f);
        aniTrans.setDuration(500);
        aniTrans.setRepeatCount(0);
        aniTrans.setFillAfter(true);
        aniTrans.setAnimationListener(new ToolbarAniListener());        
        Toolbar.startAnimation(aniTrans);
        
        // Auto-hide after 5 s; every hide path removes message 0 first.
        mToolbarHideHandler.sendEmptyMessageDelayed(0, 5000);
	}
	catch (Exception e) {
		
	}
}

/**
 * Updates the page and code positions and rewinds speech to the start of pageNum without
 * refreshing the list; movePage does the same and also redraws.
 */
public void pageMoving(short pageNum)
{
	m_PageCurrent = pageNum;
	m_NextPageCodepos  = DataManager.getnextpagecodepos(m_PageCurrent, m_AddCodepos);
	m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
	m_voiceNextPos = DataManager.getposfrompage(m_PageCurrent);
}

@Override
protected void onResume() 
{
	// bHomeButton is only true after onStop, so this branch runs when returning to a stopped
	// activity. TTS is created again and, if it was reading, speech continues from m_voiceNextPos,
	// which onStop rewound.
	if(bHomeButton)
	{
if(DataManager.bTTS_DBExist) mTTS = new TTSSynthesis(this, true);
		
		bHomeButton = false;
		
		if(bVoicePlay) playVoice(m_voiceNextPos);
	}
	
	super.onResume();
}

@Override
protected void onStop()
{
	// Rewinding m_voiceNextPos to the chunk being spoken makes onResume repeat the interrupted
	// chunk instead of skipping it.
	bVoicePause = false;
	if(bVoicePlay) 
	{
		mTTS.SynthTTSStop();
		m_voiceNextPos = m_voiceCurPos;
	}
	
	// When the activity is only stopped, TTS and its dictionary are freed and the reference set to
	// null; onResume creates it again. Leaving through the back button has already freed it.
	if(!bBackPressed)
	{
		if(mTTS != null)
		{
			mTTS.TTSFree();
			
			mTTS.DictFree();
			mTTS = null;
		}
	}
	
	// 메모리 해제
	if(bBackPressed)
	{
		// Only when leaving for good, since the paper bitmap and DataManager data are needed again
		// on resume.
		m_paper.recycle();
		DataManager.freememory();
	}
		
	// Blocks playVoice until onResume clears it.
	bHomeButton = true;
	super.onStop();
}

/**
 * Speaks one chunk starting at codepos. getvoicetext returns the text and puts its length in code
 * positions into addNum[0]; -1 there ends reading and resets the button. A null chunk with a valid
 * length is skipped by recursing on the advanced position. Callers pass m_voiceNextPos, which is
 * what gets advanced.
 */
public void playVoice(int codepos)
{
	if(bHomeButton) return;
	
	// TTS로부터 오류가 회답되였을때 혹은 화면에 이미 다 출력되였는동안에 음성재생을 중지
	int addNum[] = new int[1];
	
	// Resetting prevEnd lets checkOverPage treat the first range of the new chunk as fresh.
	prevEnd  = -1;
	m_voiceCurPos = codepos;
	char chText[] = DataManager.getvoicetext(codepos, addNum);

	if(addNum[0] != -1)
	{
		m_voiceNextPos += addNum[0];			
		if(chText != null)
		{
			String str = new String(chText);
			mTTS.SynthTTSPlay(str);	
		}
		else playVoice(m_voiceNextPos);
	}
	else
	{
		bVoicePlay = false;
		mTTS.SynthTTSStop();
		BtnSound.setBackgroundResource(R.drawable.sound);
	}
}

// 음성재생시에 글자의 재생범위를 목표로 진행량을 계산하고 밑선그리기정보를 얻는 해당핸들러에 송부한다
// nStart, nEnd: 해당 밑선그리기정보
public void checkOverPage(int nStart, int nEnd)
{	
	// Handles one underline range of the chunk being spoken; a repeated nEnd is ignored. nAdd is
	// the number of real characters in the range plus the gap since the previous end. For example,
	// if the first range is 0..3 and getrealcharnums returns 3, then nAdd = 3 + (0 - (-1)) = 4.
	if(prevEnd != nEnd)
	{
		int nAdd = DataManager.getrealcharnums(m_voiceCurPos, nEnd - nStart); 
		nAdd = nAdd + (nStart - prevEnd);
		
		// 이전단어계산을 위한 Flag 설정.
		prevEnd = nEnd;

		// Keeps the cursor from running past the end of the current chunk, and never below 0.
		if(m_voiceCurPos + nAdd > m_voiceNextPos) m_voiceCurPos = m_voiceNextPos - nAdd;
		if(m_voiceCurPos < 0) m_voiceCurPos = 0;
		
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = nAdd;
		msg.arg2 = m_voiceCurPos;
		// Drawing is posted to mUnderLineHandler with the count and the start position; the cursor
		// advances only after the message is built.
		mUnderLineHandler.sendMessage(msg);
		m_voiceCurPos += nAdd;
		
		// 읽기위치가 다음 페지로 넘어가면 페지를 넘긴다
		if(m_voiceCurPos >= m_NextPageCodepos + m_AddCodepos[0] / 2 && m_PageCurrent < m_Pages)
		{
			m_PageCurrent++;
			m_NextPageCodepos = DataManager.getnextpagecodepos(m_PageCurrent, m_AddCodepos);
			Log.e("COMS", "checkOverPage call");
			movePage(m_PageCurrent, false);
		}
	}
}

private void initViews()
{
	// Builds the toolbar in code and then the page list. Buttons are placed right to left: the
	// sound button at the right edge, minus left of it, plus left of minus. Each gap is 30 px
	// scaled from a 1024-px width, so an 800-px screen gets 23 px.
	BtnSound = new ImageView(this);
	BtnSound.setId(DataManager.ID_SOUNDBTN);
	BtnSound.setBackgroundResource(R.drawable.sound);
	
	TextPageNumber = new ImageView(this);
	TextPageNumber.setBackgroundResource(R.drawable.numback);
	
	TextTitle = new TextView(this);
	TextTitle.setBackgroundResource(R.drawable.titlebtn);
	TextTitle.setTypeface(DataManager.faceGothic);
	TextTitle.setTextColor(Color.rgb(63, 42, 17));
	TextTitle.setTextSize(m_fToolbarTitleFont);
	TextTitle.setGravity(Gravity.CENTER);
	
	// For example, a 15-character title becomes its first 12 characters plus "...".
	String str = mTitle;
	if(mTitle.length() > m_nLimitTextNum)
		str = mTitle.substring(0, m_nLimitTextNum) + "...";

	TextTitle.setText(str);
	
	FontPlus = new ImageView(this);
	FontPlus.setBackgroundResource(R.drawable.font_big);
	
	FontMinus = new ImageView(this);
	FontMinus.setId(DataManager.ID_FONTMINUSBTN);
	FontMinus.setBackgroundResource(R.drawable.font_usual);
	
	mFontSize = DataManager.FontSize[DataManager.CurrentFont];
	
	Toolbar = new RelativeLayout(this);
	Toolbar.setBackgroundResource(R.drawable.maintop);
	
	RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
			TextPageNumber.getBackground().getIntrinsicWidth(),
			TextPageNumber.getBackground().getIntrinsicHeight());
	lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	TextPageNumber.setLayoutParams(lparams);
	Toolbar.addView(TextPageNumber, lparams);
	
	RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(
			TextTitle.getBackground().getIntrinsicWidth(),
			TextTitle.getBackground().getIntrinsicHeight());
	lparams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
	lparams1.topMargin = 15;
	TextTitle.setLayoutParams(lparams1);
	Toolbar.addView(TextTitle, lparams1);
	
	RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(
			BtnSound.getBackground().getIntrinsicWidth(),
			BtnSound.getBackground().getIntrinsicHeight());
	lparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	lparams2.rightMargin = (int)(DataManager.ScreenWidth * 30.0f / 1024.0f);
	BtnSound.setLayoutParams(lparams2);
	Toolbar.addView(BtnSound, lparams2);
	
	RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(
			FontMinus.getBackground().getIntrinsicWidth(),
			FontMinus.getBackground().getIntrinsicHeight());
	lparams3.addRule(RelativeLayout.LEFT_OF, BtnSound.getId());
	lparams3.rightMargin = (int)(DataManager.ScreenWidth * 30.0f / 1024.0f);
	FontMinus.setLayoutParams(lparams3);
	Toolbar.addView(FontMinus, lparams3);
	
	RelativeLayout.LayoutParams lparams4 = new RelativeLayout.LayoutParams(
			FontPlus.getBackground().getIntrinsicWidth(),
			FontPlus.getBackground().getIntrinsicHeight());
	lparams4.addRule(RelativeLayout.LEFT_OF, FontMinus.getId());
	lparams4.rightMargin = (int)(DataManager.ScreenWidth * 30.0f / 1024.0f);
	FontPlus.setLayoutParams(lparams4);
	Toolbar.addView(FontPlus, lparams4);
	
	BtnSound.setOnTouchListener(this);
	TextPageNumber.setOnClickListener(this);
	FontMinus.setOnTouchListener(this);
	FontPlus.setOnTouchListener(this);
	
	// The page list fills the width. BookPageView adds pinch zoom, dictionary dismissal and
	// stopping speech on touch-up.
	mListView = new BookPageView(this);
	RelativeLayout.LayoutParams lparams5 = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	BackRl.addView(mListView, lparams5);
	mListView.setVerticalScrollBarEnabled(false);
	mListView.setVerticalFadingEdgeEnabled(false);
	mListView.setDividerHeight(0);
	mListView.setCacheColorHint(Color.TRANSPARENT);
	mListView.setSelector(R.drawable.num0);
    
	// Matches the sound button image to the current speech state, because this can run again while
	// speech is active.
	if(!bVoicePlay) BtnSound.setBackgroundResource(R.drawable.sound);
	else BtnSound.setBackgroundResource(R.drawable.mute);
}

/**
 * Sets the paint for a font type code read from the text. Body text uses mFontSize, the title
 * kinds add 4 to 13 px, and the word kind switches to the Gothic face at +2. An unknown code
 * leaves the paint unchanged.
 */
private void FontProc(int n)
{
	switch(n)
	{
	case DataManager.JCFONTTYPE_CH_USUAL:
		m_paint.setTypeface(DataManager.faceChongbong);
		m_paint.setTextSize(mFontSize);
		break;
		
	case DataManager.JCFONTTYPE_CH_TITLE:
		m_paint.setTypeface(DataManager.faceChongbong);
		m_paint.setTextSize(mFontSize + 10);
		break;
		
	case DataManager.JCFONTTYPE_CH_SUBTITLE:
		m_paint.setTypeface(DataManager.faceChongbong);
		m_paint.setTextSize(mFontSize + 7);
		break;
		
	case DataManager.JCFONTTYPE_CH_SMALLTITLE:
		m_paint.setTypeface(DataManager.faceChongbong);
		m_paint.setTextSize(mFontSize + 4);
		break;
		
	case DataManager.JCFONTTYPE_CH_MAINTITLE:
		m_paint.setTypeface(DataManager.faceChongbong);
		m_paint.setTextSize(mFontSize + 13);
		break;
		
	case DataManager.JCFONTTYPE_CH_WORD:
		m_paint.setTypeface(DataManager.faceGothic);
		m_paint.setTextSize(mFontSize + 2);
		break;
	}
}

// 페지경계설정
public void setPageBorder(int w, int h)
{
	// Stored as shorts. The text limits are derived here, and the paper is rescaled so
	// PaintBookView can draw it at 0,0 to cover the page.
	Book_W = (short)w;
	Book_H = (short)h;
	
	Text_R = (short)(Book_W - DataManager.TextHMargin);
	Text_B = (short)(Book_H - DataManager.TextVMargin);
	
	m_paper = Bitmap.createScaledBitmap(m_paper, w, h, true);	
}

private void drawTitle(Canvas canvas,
                       int limitW, float deltaY, Paint paint)
{
	// 책제목을 페지머리에 limitW안에서 가운데 맞추어 그린다
	String str = mTitle;
	// Drops characters from the end until the title fits limitW (an empty string if nothing fits),
	// then centers it horizontally at 3 * TextVMargin plus deltaY.
	while(str.length() > 0 && paint.measureText(str) > limitW)
		str = str.substring(0, str.length() - 1);
	canvas.drawText(str, (Book_W - paint.measureText(str)) / 2, DataManager.TextVMargin * 3 + deltaY, paint);
}

/**
 * 페지출력
 *  canvas: Canvas        nPage: 페지코드
 *  nBeginRow: 시작번호   nBeginFont: 시작글자크기
 *  bIdn: 옮김Flag, 처음현시일때의 옮김Flag --> bIdn[0] 는 처음글자가 나타나기전에의 옮김Flag
 *                                           bIdn[1] 는 <T></T>사이에서의 옮김Flag(머리제목)
 */
public void PaintBookView(Canvas canvas, short nPage, int nBeginRow, int nBeginFont, boolean[] bIdn, 
		                  int nAdd, Vector<Short> CharX1, Vector<Short> CharY, Vector<Short> CharX2)
{
	// Renders one page. Rows from nBeginRow are drawn until the next row would cross Text_B. Each
	// character is placed at its measured width plus a justification share, and every consumed
	// code gets an entry in the three vectors so getStrByPt can map touches back to characters.
	byte[]  rowLen = new byte[1];
	char[]  wCode  = new char[1];
	int     jPos   = 0;
	short[] jCommon= new short[1],
			jRemain= new short[1];
	short[] rowWidth = new short[1];	// 줄의 너비
	char[]  szTemp = new char [16];
	
	short   xp, yp,		// 현재 글자출력위치(x, y좌표)
			viewW;		// 에디트뷰출력위치

	boolean bTitle = false,
			bIndent = bIdn[0],
			bT = bIdn[1];
	
	int index = nBeginRow;
	byte[] rowHeight = new byte[1];
	
	// Width available to text between the two horizontal margins.
	viewW = (short)(Text_R - DataManager.TextHMargin);
	// The vectors describe only the page drawn last, so they are cleared first.
	if(CharX1.size() > 0) {
		CharX1.clear(); CharY.clear(); CharX2.clear();
	}
	
	canvas.drawBitmap(m_paper, 0, 0, m_paint);	// 바탕그림그린다.
	m_paint.setTypeface(DataManager.faceChongbong);
	// Page number font is 20 px at a screen height of 712 and scales with the height.
	m_paint.setTextSize(20.0f * DataManager.ScreenHeight/712);
	
	// Values over three digits get a space before the last three: 12345 becomes "12 345", and
	// 1234567 only "1234 567". The result reads like "12 / 340".
	String strCur = String.format("%d", nPage + nAdd);
	String strAll = String.format("%d", m_Pages);
	if(strCur.length() > 3) strCur = String.format("%s %s", strCur.substring(0, strCur.length() - 3), strCur.substring(strCur.length() - 3));
	if(strAll.length() > 3) strAll = String.format("%s %s", strAll.substring(0, strAll.length() - 3), strAll.substring(strAll.length() - 3));
	String strPageNum = String.format("%s / %s", strCur, strAll);
	float pageNumMargin = 70.0f * DataManager.ScreenWidth / 1024.0f;
	// Right-aligned in the top-right corner, inset by 70 px scaled from a 1024-px width both
	// across and down.
	canvas.drawText(strPageNum, Book_W - m_paint.measureText(strPageNum) - pageNumMargin, pageNumMargin, m_paint);

	// Content kinds 1-3 and 8-10 draw the title from the second page on, kinds 6-7 on every page,
	// and kind 8-10 headers use a wider margin and sit higher.
	switch(mContent)
	{
	case 1: case 2: case 3:
		if(nPage + nAdd > 1) drawTitle(canvas, Book_W - DataManager.TextHMargin * 3, m_paint.getTextSize() / 4.0f, m_paint);
		break;
		
	case 6: case 7:
		drawTitle(canvas, Book_W - DataManager.TextHMargin * 3, m_paint.getTextSize() / 4.0f, m_paint);
		break;
		
	case 8: case 9: case 10:
		if(nPage + nAdd > 1) {
			drawTitle(canvas, Book_W - DataManager.TextHMargin * 6, -2.0f * m_paint.getTextSize() / 3.0f, m_paint);
		}
		break;
	}
	
	
	// 기초글자의 글자크기를 한번 설정한다
	FontProc(nBeginFont);
	// Text begins at 4 * TextVMargin, the same offset onLongPress subtracts.
	rowHeight[0] = 0;		
	// 시작출력위치 설정
	yp = (short)(DataManager.TextVMargin * 4);
	// 첫행을 가져온다	
	char[] rowChar = DataManager.exportrow(rowWidth, rowLen, rowHeight, index, false);					
	
	// rowHeight is that of the row just fetched, so a row is drawn only if it fits entirely above
	// Text_B.
	while(rowHeight[0] + yp <= Text_B && index < m_RowSize)
	{	
		int i = 0;
		short nJposAdd = 0;
		
		/* 동화책이나 전설지들에 설정된 들여쓰기코드처리 */
		if(bIndent)
		{
			// A row after a line end is indented by two space widths.
			wCode[0] = ' ';
			// 들여쓰기는 공백 두글자너비만큼 옮겨놓는다
			nJposAdd = (short)(Math.ceil(m_paint.measureText(wCode, 0, 1)) * 2);
			bIndent = false;
		}							
		
		xp = (short)(DataManager.TextHMargin + nJposAdd);		// 글자출력위치 x좌표설정
		// 이 행에서의 글자간 평균려백크기를 얻는다
		//	 - 초기옮김값은 들어쓴경우에는 nJposAdd, 주제목의 경우에는 (viewW - rowWidth) / 2, 들어안쓴경우 0이다
		if(bTitle){
			// Inside a centered title, the row is centered and not justified.
			xp += (viewW - rowWidth[0]) / 2;
			jCommon[0] = 0;
			jRemain[0] = 0;
		}
		else
		{
			// Inside a T block, rows start 100 px in and are not justified. Otherwise
			// calcrowjustify returns the code index after which extra spacing starts and fills in
			// the per-gap amount and the remainder.
			if(bT)
			{
				xp = (short)(DataManager.TextHMargin + 100);
				jCommon[0] = 0;
				jRemain[0] = 0;
			}	
			else jPos = DataManager.calcrowjustify(index, (short)(viewW - nJposAdd), jCommon, jRemain, false);
		}	
		
		while(rowLen[0] > 0)
		{
			// 려백 및 특수코드처리
			if(rowChar[i] == '<' && rowChar[i + 1] == '/')
			{
				// Codes starting "</" are not drawn. Each consumed character still adds a
				// zero-width entry so vector indices stay aligned with rowSel: "</" plus a letter
				// and one more character makes 4 entries, and the F form with two digits makes 6.
				i += 2;
				rowLen[0] -= 2;

				for(int c = 0; c < 2; c++)
				{
					CharX1.add(new Short(xp));
					CharY.add(new Short((short)(rowHeight[0] + yp)));
					CharX2.add(new Short(xp));
				}
				
				switch(rowChar[i])
				{
				case 'T':
					i += 2;
					rowLen[0] -= 2;
					
					// T toggles the indented block on or off.
					if(bT) bT = false;
					else bT = true;

					xp = (short)(DataManager.TextHMargin + 100);
					jCommon[0] = 0;
					jRemain[0] = 0;					
					
					for(int c = 0; c < 2; c++)
					{
						CharX1.add(new Short(xp));
						CharY.add(new Short((short)(rowHeight[0] + yp)));
						CharX2.add(new Short(xp));
					}
										
					break;
					
				case 'C':
					i += 2;
					rowLen[0] -= 2;
					
					bTitle = true;
					// C starts a centered title that lasts until the next line end.
					xp = (short)(DataManager.TextHMargin + (viewW - rowWidth[0]) / 2);		// 제목이므로 글자들은 현재 행의 중심의 글자위치에 놓인다
					jCommon[0] = 0;
					jRemain[0] = 0;
					
					for(int c = 0; c < 2; c++)
					{
						CharX1.add(new Short(xp));
						CharY.add(new Short((short)(rowHeight[0] + yp)));
						CharX2.add(new Short(xp));
					}
					
					break;
					
				case 'R':
					i += 2;
					rowLen[0] -= 2;
					
					// R right-aligns the row, leaving half a margin at the right.
					xp = (short)(DataManager.TextHMargin + (viewW - rowWidth[0] - DataManager.TextHMargin / 2));
					jCommon[0] = 0;
					jRemain[0] = 0;
					
					for(int c = 0; c < 2; c++)
					{
						CharX1.add(new Short(xp));
						CharY.add(new Short((short)(rowHeight[0] + yp)));
						CharX2.add(new Short(xp));
					}
					
					break;
					
				case 'F':
					// The two characters after F are parsed as a font type code for FontProc.
					szTemp[0] = rowChar[i + 1];
					szTemp[1] = rowChar[i + 2];
					szTemp[2] = '\0';
					
					int n = Global.atoi(szTemp);
					
					i += 4;
					rowLen[0] -= 4;
					
					FontProc(n);
					
					for(int c = 0; c < 4; c++)
					{
						CharX1.add(new Short(xp));
						CharY.add(new Short((short)(rowHeight[0] + yp)));
						CharX2.add(new Short(xp));
					}
					
					break;
				}
				
				continue;
			}
			else
			{
				// 본 글자처리
				wCode[0] = rowChar[i];
				i++;
				rowLen[0]--;
				
				// CR LF ends the row: it closes a centered title, marks the next row for
				// indentation and adds two zero-width entries.
				if(wCode[0] == '\r' && rowChar[i] == '\n')		// 줄끝코드처리
				{
					i++;
					rowLen[0]--;
					
					bTitle = false;
					for(int c = 0; c < 2; c++)
					{
						CharX1.add(new Short(xp));
						CharY.add(new Short((short)(rowHeight[0] + yp)));
						CharX2.add(new Short(xp));
					}

					bIndent = true;
					continue;
				}
				else
				{
					// Rounded up, so fractional widths never make characters overlap.
					short charWidth = (short)(Math.ceil(m_paint.measureText(wCode, 0, 1)));
					
					CharX1.add(new Short(xp));
					CharY.add(new Short((short)(rowHeight[0] + yp)));
					
					// Spaces get zero width in the vectors, which is what getStrByPt treats as a
					// word break.
					if(wCode[0] == ' ') CharX2.add(new Short(xp));
					else CharX2.add(new Short((short)(xp + charWidth)));
					
					canvas.drawText(wCode, 0, 1, xp, rowHeight[0] + yp, m_paint);
					
					xp += charWidth;

					// Past jPos, each character except an ideographic space gets jCommon extra
					// pixels, plus one more (or one less, if the remainder is negative) until
					// jRemain is used up. For example, with jCommon 2 and jRemain 3, the first
					// three gaps get 3 px and the rest 2.
					if(wCode[0] != '\u3000' && i > jPos && (jCommon[0] != 0 || jRemain[0] != 0))
					{
						xp += jCommon[0];
						if(jRemain[0] == 0) continue;
						else if(jRemain[0] > 0)
						{
							xp++;
							jRemain[0]--;
						}
						else
						{
							xp--;
							jRemain[0]++;	
						}					
					}
				}				
			}
		}
		// bottomLimit follows the last row drawn, so long presses below the text are ignored.
		yp += rowHeight[0];
		bottomLimit = yp;
		index++;
		
		rowChar = null;
		rowChar = DataManager.exportrow(rowWidth, rowLen, rowHeight, index, false);
	}	
}

private void drawUnderLine(int n, int pos)
{
	// Converts the absolute position to an index on the current page, clamped at 0, and sends the
	// underline to both page views.
	int index = pos - m_CurrentPageCodepos;
	if(index < 0) index = 0;
	
	m_pageView.drawUnderLine(n, pos, index);
	m_pageFrontView.drawUnderLine(n, pos, index);
}

public void setPageInfo(short pageNum)
{
	// Like pageMoving, but leaves the speech position alone.
	m_PageCurrent = pageNum;
	m_NextPageCodepos  = DataManager.getnextpagecodepos(m_PageCurrent, m_AddCodepos);
	m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
}

public void movePage(short pageNum, boolean bVoiceUpdate)
{
	// bVoiceUpdate decides whether reading restarts at the top of the new page. A new adapter and
	// setSelection(page - 1) redraw the list at that page.
	m_PageCurrent = pageNum;
	m_NextPageCodepos  = DataManager.getnextpagecodepos(m_PageCurrent, m_AddCodepos);
	m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
	
	if(bVoiceUpdate) m_voiceNextPos = DataManager.getposfrompage(m_PageCurrent);
	
	mListView.setAdapter(new VListAdapter());
	mListView.setSelection(m_PageCurrent - 1);
	
	Log.i("COMS", "--movePage()-- page is moved to " + pageNum);
}

/**
 * Pauses speech that is playing and sets bVoiceForceStop, so the handler that runs after the
 * relayout can resume it. The relayout itself comes after MyInitThread's delay.
 */
public void fontChange(int nFontSize, boolean bHideToolbar)
{
	bVoicePause = false;
	if(bVoicePlay)
	{
		bVoicePause = true;		// 음성재생을 잠간 정지한다.
		bVoiceForceStop = true;
		bVoicePlay = false;		// 음성재생을 잠간 정지한다.
		mTTS.SynthTTSPause();
	}
	
	pd = ProgressDialog.show(this, null, "자료를 정리하고있습니다...");
	new MyInitThread(bHideToolbar).start();
}

private void dataProc()
{
	// First layout. The text is loaded at mIndex, which returns the starting code position, and
	// laid out in an area of the screen minus two horizontal margins and five vertical ones. The
	// page found from the position is clamped into 1..m_Pages.
	int w = DataManager.ScreenWidth;
	int h = DataManager.ScreenHeight;
		
	m_AddCodepos[0] = 0;

	int codepos = DataManager.loadmytext(m_strFilePath, mIndex);
	m_voiceNextPos = codepos;
	
	short[] pageCount = new short[1];
	m_RowSize = DataManager.ordertext((short)(w - DataManager.TextHMargin * 2), 
			      					  (short)(h - DataManager.TextVMargin * 5), 
			      					  DataManager.FontSize[DataManager.CurrentFont], false, pageCount);
	m_Pages = pageCount[0];
	m_PageCurrent = DataManager.getpagefrompos(codepos);
	
	if(m_PageCurrent > m_Pages) m_PageCurrent = m_Pages;
	else if(m_PageCurrent < 1) m_PageCurrent = 1;
	
	m_NextPageCodepos  = DataManager.getnextpagecodepos(m_PageCurrent, m_AddCodepos);
	m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
	
	// If the starting position lies past the end of that page, the view moves to the next page and
	// reading starts at its beginning.
	if(m_voiceNextPos > m_NextPageCodepos)
	{
		m_PageCurrent++;
		m_CurrentPageCodepos = m_NextPageCodepos;
		m_voiceNextPos = m_CurrentPageCodepos;
		m_NextPageCodepos  = DataManager.getnextpagecodepos(m_PageCurrent, m_AddCodepos);
	}
	
	// ProgressDialog를 해제한다.
	if(pd != null)
	{
		pd.dismiss();
		pd = null;		
	}
}

private void myDataProc()
{
	// Layout after a font change, in the same area as dataProc expressed through Text_R and
	// Text_B. The position is kept: the paused speech position if there is one, otherwise the
	// start of the front page.
	m_PageCurrent = m_pageFrontView.mCurrPage;

	int codepos;
	if(!bVoicePause) codepos = DataManager.getposfrompage(m_PageCurrent);
	else codepos = m_voiceCurPos;
	
	short[] pageCount = new short[1];
	m_RowSize = DataManager.ordertext((short)(Text_R - DataManager.TextHMargin), 
                					  (short)(Text_B - DataManager.TextVMargin * 4), 
                					  mFontSize, false, pageCount);
	m_Pages = pageCount[0];
	pageCount = null;	
	
	m_PageCurrent = DataManager.getpagefrompos(codepos);
	
	if(m_PageCurrent > m_Pages) m_PageCurrent = m_Pages;
	else if(m_PageCurrent < 1) m_PageCurrent = 1;
	
	m_NextPageCodepos  = DataManager.getnextpagecodepos(m_PageCurrent, m_AddCodepos);
	m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
	
	// Without a pause, reading restarts at the top of the page that now holds that position.
	if(!bVoicePause) m_voiceNextPos = m_CurrentPageCodepos;
}

private boolean isContinuousMoving(int nPrevPos, int nCurrPos)
{
	// 중복되는 페지이동을 막기 위해
	boolean bIsContinue = false;
	
	// True when the two positions are equal or one apart; for example 5 to 6 is true and 5 to 7 is
	// false.
	if(nPrevPos	+ 1 		== nCurrPos ||
	   nPrevPos - 1 		== nCurrPos || 
	   nPrevPos 			== nCurrPos) bIsContinue = true;
	
	return bIsContinue;
}

private class ToolbarAniListener implements Animation.AnimationListener
{

	@Override
	public void onAnimationEnd(Animation animation) {
		// Marking the toolbar as shown only after the slide keeps the hide paths from removing it
		// mid-animation.
		mIsShowToolbar = true;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}	
}

class BookLoadThread extends Thread
{
	public void run()
	{
		// Runs on a worker thread but only posts to a handler created on the UI thread, 200 ms
		// later.
		mDataLoadHandler.sendEmptyMessageDelayed(0, 200);
	}
}

class MyInitThread extends Thread
{
	boolean bHideToolbar = false;
	
	MyInitThread(boolean bHideToolbar)
	{
		this.bHideToolbar = bHideToolbar;
	}
	
	public void run() 
	{
		try
		{
			// The delay gives the progress dialog time to appear before the relayout.
			Thread.sleep(1500);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// ProgressDialog를 해제한다.
		if(pd != null)
		{
			pd.dismiss();
			pd = null;
			// what = 1 asks mMyDataProcHandler to remove the toolbar after the relayout; the
			// message is sent only if the dialog was still showing.
			mMyDataProcHandler.sendEmptyMessage(bHideToolbar ? 1 : 0);
		}
	}
}

Handler mToolbarHideHandler = new Handler(){
	@Override
	public void handleMessage(android.os.Message msg) {
		
		// Auto-hide: restores the image of the button recorded in mFocusIndex, resets it to 0 and
		// removes the toolbar.
		if(mIsShowToolbar)
		{			
			switch(mFocusIndex)
			{
			case 0:
				TextPageNumber.setBackgroundResource(R.drawable.numback);
				break;
			case 2:
				FontMinus.setBackgroundResource(R.drawable.font_usual);
				break;
			case 3:
				FontPlus.setBackgroundResource(R.drawable.font_big);
				break;
			case 4:
				BtnSound.setBackgroundResource(bVoicePlay ? R.drawable.mute : R.drawable.sound);
				break;
			}
			mFocusIndex = 0;
			BackRl.removeView(Toolbar);
		}
		mIsShowToolbar = false;
		
		super.handleMessage(msg);
	}
};

Handler mDataProcHandler = new Handler(){
	public void handleMessage(android.os.Message msg)
	{
		// Resumes speech interrupted by fontChange, using the same SynthTTSPause call that onTouch
		// uses to resume, and then attaches the touch listeners to the toolbar buttons.
		if(bVoicePause && bVoiceForceStop)
		{
			mTTS.SynthTTSPause();
			bVoicePause = false;
			bVoicePlay = true;
			bVoiceForceStop = false;
		}
		
		BtnSound.setOnTouchListener(BookActivity.this);
		TextPageNumber.setOnTouchListener(BookActivity.this);
		FontPlus.setOnTouchListener(BookActivity.this);
		FontMinus.setOnTouchListener(BookActivity.this);
		
		super.handleMessage(msg);
	};
};

// mTTS로부터 회답된 문서재생정보(1회 재생분음성의 령행위치 지적 즉 한 글자가 재생될때또다의 위치(nStart, nEnd)정보를 밑선착색모듈에 호출한다.
Handler mUnderLineHandler = new Handler(){
	public void handleMessage(android.os.Message msg)
	{
		// Runs on the UI thread with the count and start position sent by checkOverPage.
		drawUnderLine(msg.arg1, msg.arg2);
		super.handleMessage(msg);
	};
};

// 자료다루기와 관련한 Message관리 Handler
Handler mDataLoadHandler = new Handler(){
	public void handleMessage(android.os.Message msg) 
	{	
		// dataProc must come first because it sets m_Pages and m_PageCurrent, which the adapter
		// and setSelection below depend on. initViews creates mListView before the adapter is set.
		dataProc();  	// 자료다루기(페지수와 글자체계관련)
		initViews();	// 뷰초기화
		
		// Transparent full-screen overlay that catches taps to close the dictionary; it holds the
		// highlight and the dictionary views.
		DicBackView = new RelativeLayout(BookActivity.this);
		DicBackView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		DicBackView.setLayoutParams(lparams);
		
		DicBackView.setOnClickListener(BookActivity.this);
		
		selWordView = new ImageView(BookActivity.this);
		selWordView.setBackgroundColor(Color.argb(100, 0, 0, 255));
		
		RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The highlight starts 100 px above the screen, so it is hidden until getStrByPt sets its
		// position.
		lparams1.leftMargin = 0; lparams1.topMargin = -100;
		
		DicBackView.addView(selWordView, lparams1);
		
		mDicLink = new DicLink();
		// If the dictionary data does not load, mDicKindView stays null and a long press only
		// shows a toast.
		if(mDicLink != null && mDicLink.LoadDic(DataManager.szSamhungData)) {
			Samhung.CreateCharWidthTable();
			
			mDicContentView = new DicContentView(BookActivity.this, mDicLink);
			RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparams2.addRule(RelativeLayout.CENTER_IN_PARENT);
			DicBackView.addView(mDicContentView, lparams2);
			mDicContentView.setVisibility(View.INVISIBLE);
			
			mDicKindView = new DicKindView(BookActivity.this, mDicContentView, mDicLink);
			RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparams3.leftMargin = 0; lparams3.topMargin = -100;
			DicBackView.addView(mDicKindView, lparams3);
		}
		
		// Selection is zero-based, so page n is list position n - 1.
		mListView.setAdapter(new VListAdapter());
		mListView.setSelection(m_PageCurrent - 1);
		
		super.handleMessage(msg);
	};
};

Handler mMyDataProcHandler = new Handler(){
	public void handleMessage(android.os.Message msg)
	{
		// Runs on the UI thread, after MyInitThread's delay.
		myDataProc();	// 목록이 읽는 자료이므로 UI Thread에서 다시 정리한다
		
		if(bVoicePause && bVoiceForceStop)
		{
			mTTS.SynthTTSPause();
			bVoicePause = false;
			bVoicePlay = true;
			bVoiceForceStop = false;
		}
				
		mListView.setAdapter(new VListAdapter());
		mListView.setSelection(m_PageCurrent - 1);

		// Toolbar 숨김이 요청되였을때 Toolbar를 없앤다
		if(msg.what == 1) BackRl.removeView(Toolbar);
		
		super.handleMessage(msg);
	};
};

class BookPageView extends ListView
{
	public BookPageView(Context context) 
	{
		super(context);
	}
	
	@Override
	public void setSelection(int position)
	{
		super.setSelection(position);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// A drag closes the dictionary overlay, a second finger lifting applies a pending pinch
		// zoom, and a touch-up while speaking stops speech and redraws the front page.
		if(ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(bIsShowDicBackView)
			{
				BackRl.removeView(DicBackView);
				mDicContentView.setVisibility(View.INVISIBLE);
				bIsShowDicBackView = false;				
			}
		}
		else if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
		{
			if(mode == ZOOM) zoomingPage();
		}
		else if(ev.getAction() == MotionEvent.ACTION_UP)
		{
			if(bVoicePlay)
			{
				stopVoice();
				m_pageFrontView.refreshCurrentPage();
			}
		}
		
		return super.onTouchEvent(ev);
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {		
		// Only two-finger gestures are inspected. The result still comes from the ListView, so
		// scrolling keeps working during a pinch.
		if(event.getPointerCount() >= 2)
		{
			switch(event.getAction() & MotionEvent.ACTION_MASK){
			
			case MotionEvent.ACTION_POINTER_DOWN:
				fOldDist = spacing(event);
				// Fingers 10 px or closer are ignored so that a noisy measurement is not taken as
				// a pinch.
				if(fOldDist > 10f){
					mode = ZOOM;
				}
				break;
			
			case MotionEvent.ACTION_MOVE:
				if(mode == ZOOM)
				{
					double newDist = spacing(event);
					if(newDist > 10f)
					{
						// For example, a start distance of 100 and a current distance of 150 give
						// 1.5, so the font grows. Only the direction is kept, not the amount.
						double scale = newDist / fOldDist; // scale
						if(scale > 1.0)
						{
							m_nZoomState = 1;
						}
						else if(scale < 1.0)
						{
							m_nZoomState = -1;
						}
						else m_nZoomState = 0;
					}
				}
				break;
			}
		}
		
		return super.onInterceptTouchEvent(event);
    }
}

private class VListAdapter extends BaseAdapter
{
	@Override
	public int getCount() {
		// One list item per page; position p shows page p + 1.
		return m_Pages;		
	}

	@Override
	public Object getItem(int position) {
		// Builds a fresh page view each time instead of returning a cached one.
		return getView(position, null, null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		short pageNum = (short)(position + 1);
		StringBuffer strLog = new StringBuffer();
		
		// The first view ever created becomes the front view. Each later new view becomes
		// m_pageView, both views are refreshed and m_PageCurrent follows it.
		if(convertView == null)
		{
			if(m_pageFrontView == null)
			{
				convertView = new PageView(BookActivity.this, true, pageNum, 
									DataManager.ScreenWidth, DataManager.ScreenHeight);
				m_pageFrontView = (PageView)convertView;
			}
			else
			{				
				convertView = new PageView(BookActivity.this, true, pageNum, 
								    DataManager.ScreenWidth, DataManager.ScreenHeight);
				m_pageView = (PageView)convertView;
				m_pageView.refreshCurrentPage();
				m_pageFrontView.refreshCurrentPage();
				m_PageCurrent = pageNum;
			}
			strLog.append("m_PageCurrent = " + m_PageCurrent);
			Log.i("COMS", "page " + pageNum + " is created!");
		}
		else
		{
			// A recycled view is given the new page. Except for position 0, it becomes both the
			// front view and m_pageView.
			if(position != 0) m_pageFrontView = (PageView)convertView;
			m_pageView = (PageView)convertView;
			
			m_pageView.setPage(pageNum);
			strLog.append("m_PageCurrent = " + m_PageCurrent);
			m_pageView.refreshCurrentPage();
			m_pageFrontView.refreshCurrentPage();
			
			Log.i("COMS", "page " + pageNum + " is drawed!");
		}
		
		if(m_pageFrontView != null)
			strLog.append(" m_PageFrontView = " + m_pageFrontView.mCurrPage);
		else
			strLog.append(" m_pageFrontView = null!");
		
		if(m_pageView != null)
			strLog.append(" m_pageView = " + m_pageView.mCurrPage);
		else
			strLog.append(" m_pageView = null!");
		Log.i("COMS", strLog.toString());
		
		return convertView;
	}
}

@Override
public void onClick(View v)
{
	// The page number image stops speech without a resume, takes the current page from the front
	// view and opens the page number dialog, then hides the toolbar.
	if(v.equals(TextPageNumber))
	{
		bVoicePause = false;
		if(bVoicePlay)
		{
			mTTS.SynthTTSStop();
			bVoicePlay = false;
			
			BtnSound.setBackgroundResource(R.drawable.sound);
		}
		
		if(pageDlg != null)
		{
			pageDlg = null;
		}
		
		m_PageCurrent = m_pageFrontView.mCurrPage;
		pageDlg = new PageNumControl(this);
		pageDlg.show();
		
		if(mIsShowToolbar)
		{
			mToolbarHideHandler.removeMessages(0);
			BackRl.removeView(Toolbar);
		}
		mIsShowToolbar = false;
	}
	else if(v.equals(TextTitle))
	{
		BackRl.removeView(Toolbar);
		
		mIsShowToolbar = false;
	}
	else if(v.equals(DicBackView))
	{
		// A tap on the overlay closes the dictionary and hides its content view.
		BackRl.removeView(DicBackView);		
		mDicContentView.setVisibility(View.INVISIBLE);
		bIsShowDicBackView = false;
	}
}
}
