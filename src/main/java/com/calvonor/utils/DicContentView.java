/*
 * A dictionary result panel, built as a RelativeLayout that stacks a key header, a scrollable
 * entry body, a kind badge and previous/next word buttons. setData copies the record's bytes into
 * a fresh array, feeds that array to both the header and the body view, and then swaps the badge
 * for the current kind. Releasing either button asks the DicLink given to the constructor for the
 * neighbouring entry, bounded by nCurIndex and nKeywordNum, and reloads the panel through setData.
 * The panel starts with its left and top margins set to DataManager.ScreenWidth and ScreenHeight.
 */
package com.calvonor.utils;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.app.dic.samhung.COMMON;
import com.app.dic.samhung.DATA;
import com.app.dic.samhung.DicLink;
import com.talridex.nnmc.literary.DataManager;
import com.talridex.nnmc.literary.R;
import com.calvonor.samhungdic.CustomScroll;
import com.calvonor.samhungdic.DicView;
import com.calvonor.samhungdic.KeyView;

public class DicContentView extends RelativeLayout implements View.OnTouchListener
{
	private DicView	    dicView = null;
	private CustomScroll customScrl = null;
	private KeyView keyView = null;
	
	private ImageView   kindNameView = null;
	private ImageView	btnPrevWord = null;
	private ImageView	btnNextWord = null;
	
	/**
	 * Record last passed to setData. It is null until then, and the button handler checks that
	 * before paging.
	 */
	private DATA 		mData = null;
	/**
	 * Kind used both for the badge and for neighbour lookups. It stays Korean-Korean until setData
	 * is called.
	 */
	private int 		mKind = COMMON.SH_DIC_KK;	
	
	/**
	 * Set on a press outside the two buttons and cleared on every release.
	 */
	private PointF   	mTouchdownPoint	= null;
	
	/**
	 * Lookup source for neighbouring entries, fixed at construction.
	 */
	private final DicLink mDicLink;

	public DicContentView(Context context, final DicLink dicLink)
	{
	    super(context); 
	    
	    mDicLink = dicLink;
	    
	    setBackgroundResource(R.drawable.dic_view);
		// The panel receives its own touches as well as the buttons' touches, so onTouch tells
		// them apart by the view argument.
		setOnTouchListener(this);
		
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(DataManager.DICVIEW_W, DataManager.DICVIEW_H);
		lparams.leftMargin = DataManager.ScreenWidth;
		lparams.topMargin = DataManager.ScreenHeight;
		setLayoutParams(lparams);
		
		//Key View
		keyView = new KeyView(context, null);
		// The id is needed because the scroll area is placed with a BELOW rule relative to this
		// view.
		keyView.setId(DataManager.ID_KEYVIEW);
		RelativeLayout.LayoutParams lparams1 = 
			new RelativeLayout.LayoutParams(DataManager.DICCONTENT_W, DataManager.DICKEY_H);
		lparams1.leftMargin = DataManager.DICKEY_X;
		lparams1.topMargin = DataManager.DICKEY_Y;
		addView(keyView, lparams1);
		
		//Custom scroll
		customScrl = new CustomScroll(context, null);
		customScrl.setVerticalFadingEdgeEnabled(false);
		customScrl.setVerticalScrollBarEnabled(false);
		
		//Dic View
		dicView = new DicView(context, null);
		dicView.setVerticalFadingEdgeEnabled(false);
		// The entry view and its scroll container share the same fixed height of 298.
		dicView.setWidthHeight(DataManager.DICCONTENT_W, 298);
		customScrl.addView(dicView);
		RelativeLayout.LayoutParams lparams2 = 
			new RelativeLayout.LayoutParams(DataManager.DICCONTENT_W, 298);
		// Puts the scroll area directly under the key header, with the same left margin so both
		// line up.
		lparams2.addRule(RelativeLayout.BELOW, keyView.getId());
		lparams2.leftMargin = DataManager.DICKEY_X;
		addView(customScrl, lparams2);
		
		kindNameView = new ImageView(context);
		RelativeLayout.LayoutParams lparams3 = 
			new RelativeLayout.LayoutParams(DataManager.DICKIND_W, DataManager.DICKIND_H);
		lparams3.leftMargin = DataManager.DICKIND_X;
		lparams3.topMargin = DataManager.DICKIND_Y;
		kindNameView.setLayoutParams(lparams3);
		addView(kindNameView, lparams3);
		
		//Prev word button
		btnPrevWord = new ImageView(context);
		btnPrevWord.setBackgroundResource(R.drawable.dic_icon_prev);
		btnPrevWord.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams4 = 
			new RelativeLayout.LayoutParams(DataManager.DICBTN_W, DataManager.DICBTN_H);
		lparams4.leftMargin = DataManager.DICBTN_PREV_X;
		lparams4.topMargin = DataManager.DICBTN_Y;
		btnPrevWord.setLayoutParams(lparams4);
		addView(btnPrevWord, lparams4);
		
		//Next word button
		btnNextWord = new ImageView(context);
		btnNextWord.setBackgroundResource(R.drawable.dic_icon_next);
		btnNextWord.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams5 = 
			new RelativeLayout.LayoutParams(DataManager.DICBTN_W, DataManager.DICBTN_H);
		lparams5.leftMargin = DataManager.DICBTN_NEXT_X;
		lparams5.topMargin = DataManager.DICBTN_Y;
		btnNextWord.setLayoutParams(lparams5);
		addView(btnNextWord, lparams5);
	}
	
	public void setData(int kind, DATA data)
	{
		mData = data;
		mKind = kind;
		
		// Copies exactly nDatalen bytes so both child views get an array of the logical length. If
		// lpData is shorter than nDatalen, this copy throws ArrayIndexOutOfBoundsException.
		final byte[] lp = new byte[data.nDatalen];
		for(int i = 0;i < data.nDatalen;i++)  
			lp[i] = data.lpData[i];
		
		dicView.SetData(lp, data.nDatalen, false);
		keyView.setData(lp, data.nDatalen);
		
		// The badge is updated last, after both views hold the new bytes.
		setBackgroundKindNameView();
	}
	
	// Kind codes: 0-7 language pairs, 12 Korean-Korean, 13-15 info popups
	private void setBackgroundKindNameView()
	{
		// A kind with no case reaches the empty default, so the badge keeps its previous image.
		// The three info kinds share one badge.
		switch(mKind)
		{
			case COMMON.SH_DIC_EK:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_e_k);
				break;
			case COMMON.SH_DIC_KE:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_k_e);
				break;
			case COMMON.SH_DIC_RK:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_r_k);
				break;
			case COMMON.SH_DIC_KR:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_k_r);
				break;
			case COMMON.SH_DIC_CK:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_c_k);
				break;
			case COMMON.SH_DIC_KC:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_k_c);
				break;
			case COMMON.SH_DIC_JK:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_j_k);
				break;
			case COMMON.SH_DIC_KJ:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_k_j);
				break;	
			case COMMON.SH_DIC_KK:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_k_k);
				break;
			case COMMON.SH_DIC_KE_INFO:
			case COMMON.SH_DIC_EK_INFO:
			case COMMON.SH_DIC_CK_INFO:
				kindNameView.setBackgroundResource(R.drawable.dic_icon_info);
				break;
			default:
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	    // Only down and up are acted on. Other actions, such as move, fall through and are still
	    // consumed.
	    switch(event.getAction())
	    {
	    case MotionEvent.ACTION_DOWN:
	    	// A press only swaps a button to its pressed image. The lookup waits for the release.
	    	if(v.equals(btnPrevWord))
	    		btnPrevWord.setBackgroundResource(R.drawable.dic_icon_prev_down);
	    	else if(v.equals(btnNextWord))
	    		btnNextWord.setBackgroundResource(R.drawable.dic_icon_next_down);
	    	else
	    		mTouchdownPoint = new PointF(event.getX(), event.getY());
	    	break;
	    case MotionEvent.ACTION_UP:	    
	    	if(v.equals(btnPrevWord))
	    	{
	    		btnPrevWord.setBackgroundResource(R.drawable.dic_icon_prev);
	    		// Paging back stops at index 0: nCurIndex 0 does nothing, while nCurIndex 5 asks
	    		// DicLink for index 4 in the same kind.
	    		if(mData != null && mData.nCurIndex > 0)
	    		{
	    			DATA searchData = mDicLink.findDatabyIndex(mData.nCurIndex - 1, mKind);
	    			// A null lookup leaves the current entry on screen.
	    			if(searchData != null)
	    				setData(mKind, searchData);
	    		}
	    	}
	    	else if(v.equals(btnNextWord))
	    	{
	    		btnNextWord.setBackgroundResource(R.drawable.dic_icon_next);
	    		// Forward paging stops at the last keyword: with nKeywordNum 10, index 9 does
	    		// nothing and index 8 loads 9.
	    		if(mData != null && mData.nCurIndex < (mData.nKeywordNum - 1))
	    		{
	    			DATA searchData = mDicLink.findDatabyIndex(mData.nCurIndex + 1, mKind);
	    			if(searchData != null)
	    				setData(mKind, searchData);
	    		}
	    	}
	    	
	    	// Every release clears the touch-down point and redraws, whichever view received it.
	    	mTouchdownPoint = null;
	    	invalidate();	    	
	    	break;
	    }
	    
	    // Returning true claims the gesture, so its later events, including the release, come back
	    // to this listener.
	    return true;
	}
}
