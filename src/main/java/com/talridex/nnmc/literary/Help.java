/*
 * Shows the help text as a vertically scrolling list of pages, one PageView per list item.
 * onCreate loads the help data through DataManager and has ordertext lay it out into rows and
 * pages for the current screen and font size; the page count drives VListAdapter. PaintHelpView
 * draws one page: the paper background, then rows fetched with exportrow, reading inline tags for
 * centering, right alignment, font changes and pictures, and spreading spare width between
 * characters using calcrowjustify. setPageBorder must run before PaintHelpView, which depends on
 * Book_W, Text_B and the scaled paper. The help data and paper bitmap are freed only when the
 * screen is left with the back key.
 */
package com.talridex.nnmc.literary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Vector;

public class Help extends Activity implements OnTouchListener {

	private PageView HelpView = null;
	
	private Bitmap m_paper = null;
	
	/**
	 * Read from the "Help" intent extra and false when it is absent.
	 */
	public boolean m_bHelp = false;

	/**
	 * Lets onStop tell leaving by back apart from merely being hidden, so shared help data is
	 * freed only in the first case.
	 */
	private boolean m_bBackPressed = false;

	public int m_RowSize = 0;
	
	/**
	 * Book_W is the page width and Text_B the lowest y a row may reach; both stay zero until
	 * setPageBorder runs.
	 */
	private short Book_W = 0, Text_B = 0;

	private Paint paint = null;

	private ArrayList<Short> m_RowBeforeTemp = new ArrayList<Short>();
	
	/**
	 * First row index of each page; only page 0 is ever recorded, so getBeginRow answers 0 for
	 * every other position.
	 */
	private Vector<Integer> m_BeginRow = new Vector<Integer>();
	
	private ListView mListView = null;
	
	public int m_Pages = 0;
	/**
	 * m_pageFrontView is the first PageView the adapter created, m_pageView the one most recently
	 * created or reused, and m_PageCurrent the page number taken from them.
	 */
	private short m_PageCurrent = 1;
	private PageView m_pageView = null;
	private PageView m_pageFrontView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		m_bHelp = getIntent().getBooleanExtra("Help", false);
		m_paper = BitmapFactory.decodeResource(getResources(), R.drawable.paper);
		
		DataManager.loadhelp(DataManager.szHelpIndex, DataManager.szHelpData);
		short[] pageCount = new short[1];
		// The row width is the display width minus both horizontal margins and the page height is
		// the screen height minus three vertical margins; the page count comes back through the
		// one-element array.
		m_RowSize = DataManager.ordertext((short)(this.getWindowManager().getDefaultDisplay().getWidth() - DataManager.TextHMargin * 2), (short)(DataManager.ScreenHeight - DataManager.TextVMargin * 3), DataManager.FontSize[DataManager.CurrentFont], true, pageCount);
		m_Pages = pageCount[0];
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		// The first page always begins at row 0.
		m_BeginRow.add(Integer.valueOf(0));

		initViews();
	}

	@Override
	public void onBackPressed() {
		// Set before super, which finishes the activity and so leads to onStop.
		m_bBackPressed = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		if (m_bBackPressed) {
			// Once recycled the paper can no longer be drawn, which is why this happens only on a
			// back exit.
			m_paper.recycle();
			DataManager.freehelp();
		}
		super.onStop();
	}

	private void initViews() {
		mListView = new ListView(this);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		((RelativeLayout)this.findViewById(R.id.HelpRelative)).addView(mListView, lparams);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setSelector(R.drawable.num0);
		mListView.setAdapter(new VListAdapter());
	}

	public void setPageBorder(int w, int h) {
		Book_W = (short)w;
		// For example, h = 712 with a vertical margin of 20 gives a bottom limit of 692.
		Text_B = (short)(h - DataManager.TextVMargin);
		m_paper = Bitmap.createScaledBitmap(m_paper, w, h, true);
	}
	
	/**
	 * nBeginRow is the first row to draw, nBeginFont the font code in effect at that row (0, 4, 9
	 * and 10 are restored), and bIdn[0] whether the first row starts indented. Drawing stops early
	 * when a picture does not fit on the page.
	 */
	public void PaintHelpView(Canvas canvas, int nBeginRow, int nBeginFont, boolean[] bIdn) {
	    byte[] rowLen = new byte[1];
	    char[] wCode = new char[1];
	    int jPos = 0;
	    short[] jCommon = new short[1];
	    short[] jRemain = new short[1];
	    char[] szTemp = new char[16];
	    int i = 0, n = nBeginFont;
	    int index = nBeginRow;
	    byte[] rowHeight = new byte[1];
	    short xp = 0, yp = 0, charWidth;
	    int nJposAdd = 0;
	    short[] rowWidth = new short[1];
	    short viewW = (short)(Book_W - DataManager.TextHMargin * 2);
	    char[] rowChar;
	    short sw = 0;
	    boolean bTitle = false;
	    boolean bIndent = bIdn[0];
	    
		paint.setTypeface(DataManager.faceChongbong);
	    paint.setTextSize(DataManager.FontSize[DataManager.CurrentFont]);
		// The paper is drawn first so it covers whatever the canvas held before.
		canvas.drawBitmap(m_paper, 0, 0, paint);
	    
	    paint.setColor(Color.BLACK);

	    // Restore the font that was active where this page begins
	    switch (n) {
	    case 0:
	    	paint.setTypeface(DataManager.faceChongbong);
	    	paint.setTextSize(DataManager.FontSize[DataManager.CurrentFont]);
	    	break;
	    case 4:
	    	paint.setTypeface(DataManager.faceGothic);
	    	paint.setTextSize(DataManager.FontSize[DataManager.CurrentFont]);
	    	break;
	    case 9:
	    	paint.setTypeface(DataManager.faceGothic);
	    	// One size step larger unless the current size is already the last entry of FontSize.
	    	paint.setTextSize(DataManager.FontSize[(DataManager.CurrentFont == (DataManager.FontSize.length-1) ? DataManager.CurrentFont : DataManager.CurrentFont+1)]);
	    	break;
	    case 10:
	    	paint.setTypeface(DataManager.faceChongbong);
	    	paint.setTextSize(DataManager.FontSize[(DataManager.CurrentFont == (DataManager.FontSize.length-1) ? DataManager.CurrentFont : DataManager.CurrentFont+1)]);
	    	break;
	    }

		// Text starts two vertical margins below the top; each row's baseline is yp plus that
		// row's height.
		yp = (short)(DataManager.TextVMargin * 2);
		
		// exportrow fills the row's width, character count and height and returns its characters.
		rowChar = DataManager.exportrow(rowWidth,rowLen,rowHeight,index, true);
		
	    // Stops when the next row would reach Text_B or when every row has been drawn.
	    while (rowHeight[0] + yp < Text_B && index < m_RowSize) {
	    	i = 0;
	    	nJposAdd = 0;
	    	if (bIndent) {
	    		wCode[0] = ' ';
	    		// The indent is two space widths rounded up, e.g. a space measuring 7.3 px gives 8
	    		// and an indent of 16.
	    		nJposAdd = (int)(2.0 * Math.ceil(paint.measureText(wCode, 0, 1)));
	    		bIndent = false;
	    	}
	    	
	    	xp = (short)(DataManager.TextHMargin + nJposAdd);
	    	
	    	// Rows after a center tag in the same paragraph are centered within viewW and get no
	    	// justification.
	    	if (bTitle) {
	    		xp += (viewW - rowWidth[0]) / 2;
	    		jCommon[0] = 0;
	    		jRemain[0] = 0;
	    	}
	    	else
	    		jPos = DataManager.calcrowjustify(index,(short)(viewW - nJposAdd),jCommon,jRemain, true);

	    		
	    	while (rowLen[0] > 0) {
		        // U+FEFF takes no space and is skipped.
		        if (rowChar[i] == 0xfeff) {
		        	i++;
		        	rowLen[0]--;
		        	continue;
		        }
		        // Tags start with "</"; the letter after them picks the action.
		        if (rowChar[i] == '<' && rowChar[i + 1] == '/') {
		        	i += 2; rowLen[0] -= 2;
		        	sw = (short)rowChar[i];
					switch (sw) {
					case 'C':		// <Center></Center>
						i += 2; rowLen[0] -= 2;
						bTitle = true;
						// Centers on the full page width Book_W, not on viewW.
						xp = (short)((Book_W - rowWidth[0]) / 2);
						jCommon[0] = 0;
						jRemain[0] = 0;
						continue;
					case 'R':		// <Right></Right>
			            i += 2; rowLen[0] -= 2;
						// Right alignment is measured from ScreenWidth, not Book_W.
						xp = (short)(DataManager.ScreenWidth - rowWidth[0] - DataManager.TextHMargin);
			            jCommon[0] = 0;
			            jRemain[0] = 0;
						continue;
					case 'F':		// <Font></Font>
						// The two characters after the letter are the font code, e.g. "01" gives
						// 1; the index then skips the letter, both digits and one more character.
						szTemp[0] = rowChar[i + 1];
						szTemp[1] = rowChar[i + 2];
						szTemp[2] = 0;
						n = Global.atoi(szTemp);
						i += 4; rowLen[0] -= 4;	
						switch (n) {
						case 0:
							paint.setTypeface(DataManager.faceChongbong);
							paint.setTextSize(DataManager.FontSize[DataManager.CurrentFont]);
							break;
						case 1:
							paint.setTypeface(DataManager.faceGothic);
							// For example, with five sizes and CurrentFont 2 this picks index 4,
							// while CurrentFont 3 keeps index 3.
							paint.setTextSize(DataManager.FontSize[(DataManager.CurrentFont >= (DataManager.FontSize.length-2) ? DataManager.CurrentFont : DataManager.CurrentFont+2)]);
							break;
						case 2:
							paint.setTypeface(DataManager.faceChongbong);
							paint.setTextSize(DataManager.FontSize[(DataManager.CurrentFont >= (DataManager.FontSize.length-1) ? DataManager.CurrentFont : DataManager.CurrentFont+1)]);
							break;
						}
						continue;
					case 'P':		// <Pic></Pic>
						szTemp[0] = rowChar[i + 1];
						szTemp[1] = rowChar[i + 2];
						szTemp[2] = 0;
						n = Global.atoi(szTemp);
						int[] size = new int[1];
						byte[] jpg = DataManager.loadjpg((short)n, DataManager.szHelpIndex, DataManager.szHelpData, size);
						Bitmap bitmapTemp = BitmapFactory.decodeByteArray(jpg, 0, size[0]);
						// Scaled against a 1024 by 712 layout, e.g. a 400 px wide image on an 800
						// px wide screen becomes 312 px wide.
						Bitmap bitmap = Bitmap.createScaledBitmap(bitmapTemp, (int)((float)bitmapTemp.getWidth() * (float)DataManager.ScreenWidth / 1024 ), (int)((float)bitmapTemp.getHeight() * (float)DataManager.ScreenHeight / 712), true);
						jpg = null;
						// createScaledBitmap can hand back the same bitmap when no resizing is
						// needed, so the source is recycled only when it is a separate object.
						if (bitmap != bitmapTemp) bitmapTemp.recycle();
						// The picture sits 30 px below the current position, centered on the page;
						// if it would reach Text_B, drawing of this page ends here.
						if (yp + 30 + bitmap.getHeight() < Text_B) {
							yp += 30;
							canvas.drawBitmap(bitmap, (Book_W - bitmap.getWidth()) / 2, yp, null);
							yp += bitmap.getHeight();
							bitmap.recycle();
							i += 4; rowLen[0] -= 4;	
							continue;
						}
						bitmap.recycle();
						rowChar = null;
						return;
					default:
						continue;
					}
				}
		        wCode[0] = rowChar[i++];
		        rowLen[0]--;
		        // CR LF ends a paragraph: centering stops and the next row is indented.
		        if (wCode[0] == 0x000d && rowChar[i] == 0x000a) {
		        	   i++;
		        	   rowLen[0]--;
		        	   bTitle = false;
		        	   bIndent = true;
				   continue;
			}
		        
			   // Widths are rounded up to whole pixels because xp is a short.
			   charWidth = (short)Math.ceil(paint.measureText(wCode, 0, 1));
			   
			   canvas.drawText(wCode, 0, 1, xp, rowHeight[0] + yp, paint);
			   xp += charWidth;
		       
			   // Ideographic spaces and characters at or before jPos get no justification spacing.
			   if (wCode[0] != '\u3000' 
					   && i > jPos
					   && (jCommon[0] != 0 || jRemain[0] != 0)) {
		          xp += jCommon[0];
		          if (jRemain[0] != 0) {
		              if (jRemain[0] > 0) {
		            	  xp++;
		            	  jRemain[0]--;
		              }
		              else {
		            	  xp--;
		            	  jRemain[0]++;
		              }
		          }
		       }
			}
	    	yp += rowHeight[0];
	    	index++;
	    	
	    	rowChar = null;
	    	// The next row is fetched before the loop test, which checks index against m_RowSize.
	    	rowChar = DataManager.exportrow(rowWidth,rowLen,rowHeight,index, true);
	    }
	}

	public int getBeginRow(int pos) {
		if (pos >= m_BeginRow.size())
			return 0;
		return m_BeginRow.get(pos);
	}
	
	public void onDown(MotionEvent event) {
	}

	public void onFling() {

	}

	public void onScroll(float distanceX, float distanceY) {

	}

	public void onSingleTapUp(MotionEvent event) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch is reported as handled and nothing else is done with it.
		return true;
	}
    
    /**
     * One item per page; items carry no object and their id is the position.
     */
    private class VListAdapter extends BaseAdapter {
    	
        public int getCount() {
        	return m_Pages;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

    	public View getView(int position, View convertView, ViewGroup parent) {
    		// List positions are zero-based, page numbers one-based.
    		short pageNum = (short)(position + 1);
    		
    		StringBuffer strLog = new StringBuffer();
    		// A freshly created view becomes the front view if none exists yet; otherwise it
    		// becomes m_pageView and sets the current page. A reused view becomes the front view
    		// unless it is at position 0, and the current page is then read back from the front
    		// view.
    		if (convertView == null) {
    			if (m_pageFrontView == null) {
    				convertView = new PageView(Help.this, false, pageNum, DataManager.ScreenWidth, DataManager.ScreenHeight);
    				m_pageFrontView = (PageView)convertView;
    			} else {
    				convertView = new PageView(Help.this, false, pageNum, DataManager.ScreenWidth, DataManager.ScreenHeight);
    				m_pageView = (PageView)convertView;
    				m_PageCurrent = pageNum;
    				m_pageView.refreshCurrentPage();
    			}
    			strLog.append("m_PageCurrent = " + m_PageCurrent);
    			Log.i("COMS", "page " + pageNum + " is created!");
    		} else {
    			if (position != 0)
    				m_pageFrontView = (PageView)convertView;
    			m_pageView = (PageView)convertView;
    			m_pageView.setPage(pageNum);
    			m_PageCurrent = m_pageFrontView.mCurrPage;
    			strLog.append("m_PageCurrent = " + m_PageCurrent);
    			m_pageView.refreshCurrentPage();
    			m_pageFrontView.refreshCurrentPage();
    			Log.i("COMS", "page " + pageNum + " is drawed!");
    		}
    		if (m_pageFrontView != null)
        		strLog.append(" m_PageFrontView = " + m_pageFrontView.mCurrPage);
    		else 
    			strLog.append(" m_pageFrontView = null!");
    		if (m_pageView != null)
    			strLog.append(" m_pageView = " + m_pageView.mCurrPage);
    		else
    			strLog.append(" m_pageView = null!");
    		// The view states are logged under the tag "COMS".
    		Log.i("COMS", strLog.toString());
    		
    		return convertView;
    	}
    }
}
