/*
 * Renders one page of text into an off-screen ARGB bitmap and shows that bitmap as the view's
 * background. The actual painting is delegated to the host activity, which must be a BookActivity
 * when m_bBook is true and a Help otherwise; book pages also hand over three parallel position
 * vectors. Underlines and selection boxes are then drawn over the same bitmap, and the background
 * is reset after each draw so the change appears. Touches go through a GestureDetector, and only a
 * long press on a book page does anything.
 */
package com.talridex.nnmc.literary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * Fields are shared between the drawing methods and the gesture callbacks, so all of them read the
 * same bitmap, page number and character positions.
 */
public class PageView extends TextView implements View.OnTouchListener {
	public short mCurrPage = 0;		//현재 페지번호
	public Bitmap mBackBitmap = null;
	public Canvas mBuffCanvas = null;
	GestureDetector m_GestureDetector = null;
	boolean m_bBook = true;
	private Activity mParent = null;
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Together with m_CharY and m_CharX2, this is handed to PaintBookView; drawUnderLine reads
	 * entry i of all three vectors as one character's start x, baseline y and end x.
	 */
	private Vector<Short> m_CharX1 = new Vector<Short>();	//글자별 시작x위치 
	private Vector<Short> m_CharY = new Vector<Short>();	//글자별 y위치
	private Vector<Short> m_CharX2 = new Vector<Short>();	//글자별 끝x위치
 
	public PageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public PageView(Context context, boolean bBook, short nPage, int nWidth, int nHeight) {
		// Chains through the two-argument constructor, so the view gets dropDownHintAppearance as
		// its default style attribute.
		this(context, null);
		// The cast requires the context to be an Activity; the later casts to BookActivity or Help
		// depend on m_bBook matching the real type.
		mParent = (Activity)context;
		m_bBook = bBook;
		mWidth = nWidth;
		mHeight = nHeight;
		mCurrPage = nPage;
		
		mBuffCanvas=new Canvas();
		
		// The bitmap is sized once from the given dimensions; every later draw writes into it
		// through mBuffCanvas or a fresh Canvas.
		mBackBitmap=Bitmap.createBitmap( mWidth, mHeight, Bitmap.Config.ARGB_8888 );
		mBuffCanvas.setBitmap( mBackBitmap );
		
		// The first page is painted in the constructor, so the host activity must already be able
		// to paint when the view is built.
		drawPage(mCurrPage);
		setOnTouchListener(this);
		
		m_GestureDetector = new GestureDetector(context, gestureListener);
	}
	
	public PageView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dropDownHintAppearance);
	}
	
	public void drawPage(short page) {
		System.gc();
		
		// Asks the host to set the page border before painting, which refreshCurrentPage does not
		// do.
		if(m_bBook)
			((BookActivity)mParent).setPageBorder(mWidth, mHeight);
		else
			((Help)mParent).setPageBorder(mWidth, mHeight);
		drawBitmap(page);
	}
	
	public void setPage(short page) {
		mCurrPage = page;
	}
	
	public void refreshCurrentPage() {
		int[] font=new int[1];
		boolean[] indent=new boolean[2];
		
		// Fills font[0] and both indent flags as out-parameters and returns the row to start
		// painting from.
		int row = DataManager.getrowfrompage(mCurrPage, font,indent);		
		
		if(m_bBook) {
			Log.i("COMS", "PageView refresh page = " + mCurrPage);
			((BookActivity)mParent).PaintBookView( mBuffCanvas, mCurrPage, row, font[0],indent,0, m_CharX1, m_CharY, m_CharX2 );
			((BookActivity)mParent).setPageInfo( mCurrPage );
		}
		else
			((Help)mParent).PaintHelpView( mBuffCanvas, row, font[0], indent);
		
		// Wrapping the bitmap again as the background makes the view show what was just painted.
		setBackgroundDrawable(new BitmapDrawable(mBackBitmap));		
	}
	
	protected void drawBitmap(short page) {
		// Unlike refreshCurrentPage, this also records the page, so later long presses and
		// refreshes use it.
		mCurrPage = page;
		int[] font=new int[1];
		boolean[] indent=new boolean[2];
		
		int row = DataManager.getrowfrompage(mCurrPage, font,indent);

		if(m_bBook) {
			Log.i("COMS", "PageView draw page = " + mCurrPage);
			((BookActivity)mParent).PaintBookView( mBuffCanvas, mCurrPage, row, font[0],indent,0, m_CharX1, m_CharY, m_CharX2 );
			((BookActivity)mParent).setPageInfo( mCurrPage );
		}
		else
			((Help)mParent).PaintHelpView( mBuffCanvas, row, font[0], indent);
		
		setBackgroundDrawable(new BitmapDrawable(mBackBitmap));				
	}
	
	public void drawUnderLine(int n, int pos, int index) {
		// This bounds check uses only m_CharX1. For example, with 10 entries, index 8 and n 3 give
		// 11, so nothing is drawn.
		if((index + n) > m_CharX1.size())
			return;
		
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		
		Canvas canvas = new Canvas(mBackBitmap);
        if(m_CharX1.isEmpty() || m_CharY.isEmpty() || m_CharX2.isEmpty())
            return;
		for(int loop = 0; loop < n; loop++) 
			canvas.drawLine(m_CharX1.get(index + loop), m_CharY.get(index + loop)+2, m_CharX2.get(index + loop), m_CharY.get(index + loop)+2, paint);
		
		setBackgroundDrawable(new BitmapDrawable(mBackBitmap));
	}
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		// 화면을 누를 때
		public boolean onDown(MotionEvent event) {			
			return false;
		}
		
		// 화면을 플링할 때
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {			
			return false;
		}
		
		// 화면을 길게 누를 때
		public void onLongPress(MotionEvent e) {			
			if(m_bBook) {
				// Repaints the current page before the activity handles the press.
				refreshCurrentPage();
				// Any voice playback is stopped before the long press is handled.
				if(((BookActivity)mParent).bVoicePlay)
					((BookActivity)mParent).stopVoice();
				// getTop is the view's top edge within its parent, passed on so the activity can
				// place things in parent coordinates.
				int yPos = PageView.this.getTop();
				
				int[] index = new int[3];
				DataManager.exportrowbypt(mCurrPage, (short)(e.getY() - DataManager.TextVMargin*4), index);
				((BookActivity)mParent).onLongPress(e, mCurrPage, yPos, true,m_CharX1, m_CharY, m_CharX2);
			}
		}
		
		// 화면을 스크롤 할 경우
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {			
			return false;
		}
		
		public void onShowPress(MotionEvent event) {			
		}
		
		// 화면을 한 번 탭 할 때
		public boolean onSingleTapUp(MotionEvent event) {			
			return false;
		}

	};
	/**
	 * Logs the batched historical samples of every pointer first, then the current sample, each
	 * with its event time.
	 */
	void printSamples(MotionEvent ev) {	     
		final int historySize = ev.getHistorySize();
        final int pointerCount = ev.getPointerCount();
        for (int h = 0; h < historySize; h++) {
            Log.i("COMS", "At getHistoricalEventTime "
                    + ev.getHistoricalEventTime(h) + ":");
            for (int p = 0; p < pointerCount; p++) {
                Log.i("COMS", "  pointer " + ev.getPointerId(p) + ": "
                        + ev.getHistoricalX(p, h) + ", " + ev.getHistoricalY(p, h));
            }
        }
        Log.i("COMS", "At getEventTime " + ev.getEventTime() + ":");
        for (int p = 0; p < pointerCount; p++) {
            Log.i("COMS", "  pointer " + ev.getPointerId(p) + ": "
                    + ev.getX(p) + ", " + ev.getY(p));
        }
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true claims every touch, so the view keeps receiving the whole event stream
		// and the detector can time a long press.
		m_GestureDetector.onTouchEvent(event);
		return true;
	}
	
	/**
	 * Copies the position and size of the selection image's RelativeLayout params and paints that
	 * same rectangle onto the page in translucent blue (alpha 80 of 255).
	 */
	public void drawSelect(ImageView selWordView) {
		RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams)selWordView.getLayoutParams();
		int nWidth = lay.width;
		int nHeight = lay.height;
		int nXpos = lay.leftMargin;
		int nYpos = lay.topMargin;
		
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAlpha(80);
		
		Canvas canvas = new Canvas(mBackBitmap);
		canvas.drawRect(nXpos, nYpos, nXpos + nWidth, nYpos + nHeight, paint);
		
		setBackgroundDrawable(new BitmapDrawable(mBackBitmap));
	}
	// 선택된 단어령역을 표시하고 그 문자렬을 돌려준다
	private String drawSelect(float x, char[] rowSel, int[] index, int nViewYPos, boolean isNewAdded, Vector<Short> charX1, Vector<Short> charY, Vector<Short> charX2) {
		int c, nRow = 0;
		short nYTemp = charY.get(0);
		
		int nStart, nEnd;
		for(c = 0; nRow < index[0]; c++) {
			if(charY.get(c) != nYTemp) {
				nYTemp = charY.get(c);
				nRow++;
			}
		}
		if(--c < 0)
			c = 0;
		nStart = c;
		nEnd = c;
        while( charX2.get(nEnd) < x || charX1.get(nEnd).shortValue() != charX2.get(nEnd).shortValue() ){
			if(charX1.get(nEnd).shortValue() == charX2.get(nEnd).shortValue()) nStart = nEnd + 1;
			nEnd++;
			if(nEnd >= charX2.size()) return null;
		}

		if( charY.get(nEnd) != nYTemp ) return null;
		
		nStart -= c;
		nEnd -= c;
		int nWidth = charX2.get(nEnd + c) - charX1.get(nStart + c);
		int nHeight = charY.get(nEnd + c) - charY.get(nStart + c) + index[1];
		int nXpos = charX1.get(nStart + c);
		int nYpos = charY.get(nStart + c) - index[1] + 5;
		
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAlpha(80);

		mBuffCanvas.drawRect(nXpos, nYpos, nXpos + nWidth, nYpos + nHeight, paint);
		setBackgroundDrawable(new BitmapDrawable(mBackBitmap));
		setActivated(true);
		index[0] = nXpos - 15;
		index[1] = nXpos + nWidth + 15;
		index[2] = nYpos;
        return String.copyValueOf(rowSel, nStart, nEnd-nStart);
	}
}
