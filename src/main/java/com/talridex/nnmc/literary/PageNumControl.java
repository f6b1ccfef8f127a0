/*
 * Lets the reader pick a page with a four-digit counter shown in a dialog over a BookActivity.
 * Each digit is cut from one sprite bitmap into its own small bitmap. Touching a digit, or
 * pressing D-pad left/right, picks which place value is in focus and slides the up/down arrows
 * above it. Up/down (touch or D-pad) adds or subtracts that place value, clamps the result to the
 * book's page range, redraws all four digits and posts the new page to a handler that tells the
 * activity to move there.
 */
package com.talridex.nnmc.literary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

/**
 * The dialog keeps its own working copy of the page number, so the activity only changes page when
 * an up/down step posts a message.
 */
public class PageNumControl extends Dialog implements View.OnTouchListener{
	
	private ImageView BtnUp;
	private ImageView BtnDown;
	
	/**
	 * The four digit views, thousands down to ones, each show one of the numTh/numHu/numTe/numOn
	 * bitmaps.
	 */
	private ImageView NumberTh;
	private ImageView NumberHu;
	private ImageView NumberTe;
	private ImageView NumberOn;
	
	/**
	 * Size of one digit cell in the sprite sheet, read in initViews from a digit view's
	 * background; zero until then.
	 */
	private int NUM_W = 0;
	private int NUM_H = 0;
	
	private BookActivity act = null;
	
	/**
	 * Sprite sheet with the ten digits side by side, one cell wide each; its first row is drawn
	 * while a digit is pressed, its second row otherwise.
	 */
	private Bitmap numBmp = null;
	private Bitmap numTh = null;
	private Bitmap numHu = null;
	private Bitmap numTe = null;
	private Bitmap numOn = null;
	
	/**
	 * Page being chosen; the setNum methods keep it within 1 to act.m_Pages.
	 */
	private int pageNum = 0;
	
	/**
	 * Place value in focus: 0 ones, 1 tens, 2 hundreds, 3 thousands; it picks which setNum method
	 * the up/down arrows call.
	 */
	private byte focusNum = 0;

	public PageNumControl(Context context) {
		super(context);
		// The context must be a BookActivity, or this cast throws; the activity supplies the
		// current page, the page count and movePage.
		act = (BookActivity)context;
		
		pageNum = act.m_PageCurrent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pagenum);
		
		// The sprite must be decoded before initViews, because initViews ends by drawing the
		// digits from it.
		numBmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.num);
		getWindow().setBackgroundDrawableResource(R.drawable.empty);
		initViews();
		setListener();
		
		findViewById(R.id.NumLayout).setOnTouchListener(this);
	}

	@Override
	protected void onStop() {
		// Frees the per-digit bitmaps; they are made only in onCreate, so drawing after a stop
		// would use recycled bitmaps.
		numTh.recycle();
		numHu.recycle();
		numTe.recycle();
		numOn.recycle();

		super.onStop();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Every listener in this dialog is this method, so the touched view's id decides what the
		// event means.
		int btnID = v.getId();
		int touchID = event.getAction();
		
		switch(btnID){
		case R.id.NumLayout:
			
			// touching outside the digits closes the dialog
			if(touchID == MotionEvent.ACTION_DOWN){
				cancel();
			}
			break;
			
		case R.id.NumOn:

			
			// On press the digit is redrawn from the sprite's first row and takes the focus; on
			// release it goes back to the second row.
			if(touchID == MotionEvent.ACTION_DOWN){

				// The ones digit picks the sprite column, e.g. page 347 gives 7, so the source
				// rect starts at 7 * NUM_W.
				int num = pageNum % 10;

				Canvas c = new Canvas(numOn);
				Rect src = new Rect(num * NUM_W, 0, (num + 1) * NUM_W, NUM_H);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberOn.setImageBitmap(numOn);

				// The ones digit is the arrows' base position, so their left margin returns to
				// zero.
				focusNum = 0;
				LayoutParams params;
				
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = 0;
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = 0;
				BtnDown.setLayoutParams(params);

			}else if(touchID == MotionEvent.ACTION_UP){

				int num = pageNum % 10;

				Canvas c = new Canvas(numOn);
				Rect src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberOn.setImageBitmap(numOn);
			}
			break;
			
		case R.id.NumTe:

			
			if(touchID == MotionEvent.ACTION_DOWN){

				int num = (pageNum / 10) % 10;

				Canvas c = new Canvas(numTe);
				Rect src = new Rect(num * NUM_W, 0, (num + 1) * NUM_W, NUM_H);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberTe.setImageBitmap(numTe);

				focusNum = 1;

				LayoutParams params;
				
				params = (LayoutParams)BtnUp.getLayoutParams();
				// The arrows' margin is the tens digit's offset from the ones digit, which lines
				// them up over the tens digit.
				params.leftMargin = NumberTe.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberTe.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);

			}else if(touchID == MotionEvent.ACTION_UP){

				int num = (pageNum / 10) % 10;

				Canvas c = new Canvas(numTe);
				Rect src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberTe.setImageBitmap(numTe);
			}
			break;
			
		case R.id.NumHu:

			if(touchID == MotionEvent.ACTION_DOWN){

				int num = (pageNum / 100) % 10;

				Canvas c = new Canvas(numHu);
				Rect src = new Rect(num * NUM_W, 0, (num + 1) * NUM_W, NUM_H);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberHu.setImageBitmap(numHu);

				focusNum = 2;

				LayoutParams params;
				
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberHu.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberHu.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);



			}else if(touchID == MotionEvent.ACTION_UP){

				int num = (pageNum / 100) % 10;

				Canvas c = new Canvas(numHu);
				Rect src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberHu.setImageBitmap(numHu);

			}
			break;
			
		case R.id.NumTh:

			
			if(touchID == MotionEvent.ACTION_DOWN){

				// No modulo here, so the thousands index is the whole quotient, e.g. 2150 / 1000 =
				// 2.
				int num = pageNum / 1000;

				Canvas c = new Canvas(numTh);
				Rect src = new Rect(num * NUM_W, 0, (num + 1) * NUM_W, NUM_H);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberTh.setImageBitmap(numTh);

				focusNum = 3;

				LayoutParams params;
				
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberTh.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberTh.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);

			}else if(touchID == MotionEvent.ACTION_UP){

				int num = pageNum / 1000;

				Canvas c = new Canvas(numTh);
				Rect src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
				Rect dest = new Rect(0, 0, NUM_W, NUM_H);
				c.drawBitmap(numBmp, src, dest, null);

				NumberTh.setImageBitmap(numTh);
			}
			break;
			
		case R.id.NumUp:

			
			if(touchID == MotionEvent.ACTION_DOWN){

				// Each arrow press steps the focused place value by one, e.g. with focus 1 page
				// 125 becomes 135.
				switch (focusNum) {
				case 0: 
					setNumOn(true);
					break;
				case 1: 
					setNumTe(true);
					break;
				case 2: 
					setNumHu(true);
					break;
				case 3: 
					setNumTh(true);
					break;
				}
				
				// The page number travels as the message's what field; the handler turns it into a
				// movePage call once the message is handled.
				mPageChangeHandler.sendEmptyMessage(pageNum);
			}
			break;
			
		case R.id.NumDown:

			
			if(touchID == MotionEvent.ACTION_DOWN){
				switch (focusNum) {
				case 0: 
					setNumOn(false);
					break;
				case 1: 
					setNumTe(false);
					break;
				case 2: 
					setNumHu(false);
					break;
				case 3: 
					setNumTh(false);
					break;
				}
				
				mPageChangeHandler.sendEmptyMessage(pageNum);
			}
			break;
		}
		
		// Returning true consumes every event, which keeps the ACTION_UP of the same gesture
		// coming back here for the release redraw.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT: 

			// Left moves focus to the next higher place and wraps: from 3 it becomes 4 % 4 = 0,
			// back to the ones digit.
			focusNum = (byte)((++focusNum) % 4);
			LayoutParams params;
			switch (focusNum) {
			case 3: 
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberTh.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberTh.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);
				
				break;
				
			case 2: 
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberHu.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberHu.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);
				break;
				
			case 1: 
				
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberTe.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberTe.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);

				break;
				
			case 0: 

				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = 0;
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = 0;
				BtnDown.setLayoutParams(params);

				break;
			}
			break;
			
		case KeyEvent.KEYCODE_DPAD_RIGHT: 

			// Right moves focus to the next lower place; from 0 it wraps to 3, the thousands
			// digit.
			focusNum = (byte)(focusNum == 0 ? 3 : (--focusNum));
			
			switch (focusNum) {
			case 3: 
				
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberTh.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberTh.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);

				break;
				
			case 2: 
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberHu.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberHu.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);
				break;
				
			case 1: 
				
				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = NumberTe.getLeft() - NumberOn.getLeft();
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = NumberTe.getLeft() - NumberOn.getLeft();
				BtnDown.setLayoutParams(params);

				break;
				
			case 0: 

				params = (LayoutParams)BtnUp.getLayoutParams();
				params.leftMargin = 0;
				BtnUp.setLayoutParams(params);
				
				params = (LayoutParams)BtnDown.getLayoutParams();
				params.leftMargin = 0;
				BtnDown.setLayoutParams(params);

				break;
			}
			break;
			
		case KeyEvent.KEYCODE_DPAD_UP: 
			
			// Up and down keys fake an ACTION_DOWN on the arrow views so they share the touch
			// path, message posting included.
			onTouch(BtnUp, MotionEvent.obtain(10, 10, MotionEvent.ACTION_DOWN, 1, 1, 0));
			break;
			
		case KeyEvent.KEYCODE_DPAD_DOWN: 
			
			onTouch(BtnDown, MotionEvent.obtain(10, 10, MotionEvent.ACTION_DOWN, 1, 1, 0));
			break;
		}
		// Every key, handled here or not, also goes to Dialog's default handling, so keys such as
		// back keep their usual effect.
		return super.onKeyDown(keyCode, event);
	}
	
	private void initViews(){
		
		BtnUp = (ImageView)findViewById(R.id.NumUp);
		BtnDown = (ImageView)findViewById(R.id.NumDown);
		
		NumberTh = (ImageView)findViewById(R.id.NumTh);
		NumberHu = (ImageView)findViewById(R.id.NumHu);
		NumberTe = (ImageView)findViewById(R.id.NumTe);
		NumberOn = (ImageView)findViewById(R.id.NumOn);
		
		// Each digit cell is taken to be the size of the thousands view's background drawable; the
		// digit bitmaps below use the same size.
		NUM_W = NumberTh.getBackground().getIntrinsicWidth();
		NUM_H = NumberTh.getBackground().getIntrinsicHeight();
		
		numTh = Bitmap.createBitmap(NUM_W, NUM_H, Bitmap.Config.ARGB_8888);		
		numHu = Bitmap.createBitmap(NUM_W, NUM_H, Bitmap.Config.ARGB_8888);		
		numTe = Bitmap.createBitmap(NUM_W, NUM_H, Bitmap.Config.ARGB_8888);		
		numOn = Bitmap.createBitmap(NUM_W, NUM_H, Bitmap.Config.ARGB_8888);
		
		drawPageNum();
	}
	
	private void setListener(){

		BtnUp.setOnTouchListener(this);
		BtnDown.setOnTouchListener(this);
		NumberTh.setOnTouchListener(this);
		NumberHu.setOnTouchListener(this);
		NumberTe.setOnTouchListener(this);
		NumberOn.setOnTouchListener(this);
		
		findViewById(R.id.NumLayout).setOnTouchListener(this);
	}
	
	/**
	 * Draws all four digits in their unpressed form (second sprite row) from pageNum, e.g. 1207
	 * gives 1, 2, 0, 7.
	 */
	private void drawPageNum(){
		
		int num =  pageNum / 1000;
		Canvas c = new Canvas(numTh);
		// The second sprite row, from NUM_H to 2 * NUM_H, holds the unpressed digits.
		Rect src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
		Rect dest = new Rect(0, 0, NUM_W, NUM_H);
		c.drawBitmap(numBmp, src, dest, null);
		
		NumberTh.setImageBitmap(numTh);
		
		num = (pageNum / 100) % 10;
		c = new Canvas(numHu);
		src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
		dest = new Rect(0, 0, NUM_W, NUM_H);
		c.drawBitmap(numBmp, src, dest, null);
		
		NumberHu.setImageBitmap(numHu);
		
		num = (pageNum / 10) % 10;
		c = new Canvas(numTe);
		src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
		dest = new Rect(0, 0, NUM_W, NUM_H);
		c.drawBitmap(numBmp, src, dest, null);
		
		NumberTe.setImageBitmap(numTe);
		
		num = pageNum % 10;
		c = new Canvas(numOn);
		src = new Rect(num * NUM_W, NUM_H, (num + 1) * NUM_W, NUM_H * 2);
		dest = new Rect(0, 0, NUM_W, NUM_H);
		c.drawBitmap(numBmp, src, dest, null);
		
		NumberOn.setImageBitmap(numOn);
	}
	
	/**
	 * Moves one thousand pages, then clamps: with 250 pages, 180 up gives 1180 and becomes 250,
	 * and 180 down gives -820 and becomes 1.
	 */
	private void setNumTh(final boolean isUp){

		if(isUp){
			pageNum += 1000;
		}else{
			pageNum -= 1000;
		}
	    
		// The bounds are checked only after the step, so any overshoot lands on the first or last
		// page rather than being refused.
		if(act.m_Pages < pageNum){
			pageNum = act.m_Pages;
		}else if(pageNum < 1){
			pageNum = 1;
		}
		drawPageNum();
	}
	
	private void setNumHu(final boolean isUp){
		
		if(isUp){
			pageNum += 100;
		}else{
			pageNum -= 100;
		}
	    
		if(act.m_Pages < pageNum){
			pageNum = act.m_Pages;
		}else if(pageNum < 1){
			pageNum = 1;
		}
		drawPageNum();
	}
	
	private void setNumTe(final boolean isUp){
		

		if(isUp){
			pageNum += 10;
		}else{
			pageNum -= 10;
		}
	    
		if(act.m_Pages < pageNum){
			pageNum = act.m_Pages;
		}else if(pageNum < 1){
			pageNum = 1;
		}
		
		drawPageNum();
	}
	
	/**
	 * Same stepping and clamping as setNumTh, one page at a time, e.g. page 1 down gives 0 and is
	 * raised back to 1.
	 */
	private void setNumOn(final boolean isUp){

		if(isUp){
			++pageNum;
		}else{
			--pageNum;
		}
	    
		if(act.m_Pages < pageNum){
			pageNum = act.m_Pages;
		}else if(pageNum < 1){
			pageNum = 1;
		}
		
		drawPageNum();
	}
	
	  /**
	   * Built with the no-argument Handler constructor, so messages run on the looper of the
	   * thread that made the dialog.
	   */
	  Handler mPageChangeHandler = new Handler() {   
	        @Override   
	        public void handleMessage(Message msg) {
	        	// The page is cast to short before movePage, so it is only kept whole while it
	        	// fits in 16 bits.
	        	short page = (short)msg.what;
				act.movePage(page, true);

	            super.handleMessage(msg);   
	        }   
	    };  
}
