/*
 * A popup menu of dictionary-kind buttons for a selected text, which also opens a DicContentView
 * on the chosen kind. setType stores the lowercased text, clears the popup, and attaches the
 * button set and height that match the source type; show and hide move the popup by changing its
 * margins. Releasing a button restores its normal image, picks the matching kind, hides the popup
 * and calls showDictionary. showDictionary packs up to 127 characters of the text into bytes,
 * looks them up through DicLink and, on a hit, fills and reveals the content view. mText starts
 * null, so setType must run before a button press can find anything.
 */
package com.calvonor.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.app.dic.samhung.CommonFunc;
import com.app.dic.samhung.COMMON;
import com.app.dic.samhung.DATA;
import com.app.dic.samhung.DicLink;
import com.app.dic.samhung.util;
import com.talridex.nnmc.literary.DataManager;
import com.talridex.nnmc.literary.R;

public class DicKindView extends RelativeLayout implements View.OnTouchListener
{
	/**
	 * Lowercased search text from the last setType. showDictionary returns early while it is null
	 * or empty.
	 */
	String 			mText = null;
	
	/**
	 * Korean-source buttons, all six attached together for the Korean-Korean type and for any
	 * unknown type.
	 */
	ImageView   	mBtnKorean = null;
	ImageView       mBtnKorEngInfo = null;
	ImageView   	mBtnKorEng = null;
	ImageView   	mBtnKorChn = null;
	ImageView   	mBtnKorRus = null;
	ImageView   	mBtnKorJpn = null;
	
	/**
	 * Foreign-source buttons. setType attaches only the one or two that belong to the current
	 * type.
	 */
	ImageView       mBtnChnKor = null;
	ImageView       mBtnChnKorInfo = null;
	ImageView 		mBtnEngKor = null;
	ImageView 		mBtnEngKorInfo = null;
	ImageView 		mBtnRusKor = null;
	ImageView 		mBtnJpnKor = null;

	/**
	 * Becomes true only after a lookup succeeds and the content view is made visible.
	 */
	boolean 		mShownDictionary = false;
	
	DicContentView  mDicContentView = null;
	DicLink 	    mDicLink = null;
	
	/**
	 * Source type from the last setType. getViewHeight derives the popup height from it.
	 */
	int   	        mType = COMMON.SH_DIC_KK;
	
	Context 	    mContext = null;
	
	/**
	 * Builds all twelve buttons once and attaches none of them; setType decides which ones are
	 * added. Each button gets its own layout params through setLayoutParams, so the later
	 * addView(child) calls without params reuse those positions. Every button reports to this
	 * listener.
	 */
	public DicKindView(Context context, DicContentView contentView, DicLink dicLink)
	{
		super(context);
				
		mContext = context;		
		mDicContentView = contentView;
		mDicLink = dicLink;		
		mType = COMMON.SH_DIC_KK;
		mShownDictionary = false;
		
		RelativeLayout.LayoutParams lparams = new 
			RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDVIEW_H);
		lparams.leftMargin = DataManager.ScreenWidth;
		lparams.topMargin = DataManager.ScreenHeight;
		setLayoutParams(lparams);
		
		mBtnKorean = new ImageView(mContext);
		mBtnKorean.setBackgroundResource(R.drawable.kind_icon_k_k);
		mBtnKorean.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KK_H);
		lparams1.leftMargin = 0;
		lparams1.topMargin = DataManager.DICKINDITEM_KK_Y;
		mBtnKorean.setLayoutParams(lparams1);
		
		mBtnKorEngInfo = new ImageView(mContext);
		mBtnKorEngInfo.setBackgroundResource(R.drawable.kind_icon_info1);
		mBtnKorEngInfo.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_INFO1_H);
		lparams2.leftMargin = 0;
		lparams2.topMargin = DataManager.DICKINDITEM_INFO1_Y;
		mBtnKorEngInfo.setLayoutParams(lparams2);
		
	    mBtnKorEng = new ImageView(mContext);
		mBtnKorEng.setBackgroundResource(R.drawable.kind_icon_k_e);
		mBtnKorEng.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KE_H);
		lparams3.leftMargin = 0;
		lparams3.topMargin = DataManager.DICKINDITEM_KE_Y;
		mBtnKorEng.setLayoutParams(lparams3);
		
		mBtnKorChn = new ImageView(mContext);
		mBtnKorChn.setBackgroundResource(R.drawable.kind_icon_k_c);
		mBtnKorChn.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams4 = new RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KC_H);
		lparams4.leftMargin = 0;
		lparams4.topMargin = DataManager.DICKINDITEM_KC_Y;
		mBtnKorChn.setLayoutParams(lparams4);
		
		mBtnKorRus = new ImageView(mContext);
		mBtnKorRus.setBackgroundResource(R.drawable.kind_icon_k_r);
		mBtnKorRus.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams5 = new RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KR_H);
		lparams5.leftMargin = 0;
		lparams5.topMargin = DataManager.DICKINDITEM_KR_Y;
		mBtnKorRus.setLayoutParams(lparams5);

	    mBtnKorJpn = new ImageView(mContext);
		mBtnKorJpn.setBackgroundResource(R.drawable.kind_icon_k_j);
		mBtnKorJpn.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams6 = new RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KJ_H);
		lparams6.leftMargin = 0;
		lparams6.topMargin = DataManager.DICKINDITEM_KJ_Y;
		mBtnKorJpn.setLayoutParams(lparams6);
		
		mBtnEngKor = new ImageView(mContext);
		mBtnEngKor.setBackgroundResource(R.drawable.kind_icon_e_k);
		mBtnEngKor.setOnTouchListener(this);
		// Foreign item buttons sit at the top of the popup, width DICKINDITEM_FOREIGN_W. The info
		// buttons of the same type sit below them at DICKINDITEM_INFO2_Y.
		RelativeLayout.LayoutParams lparams7 = new RelativeLayout.LayoutParams(DataManager.DICKINDITEM_FOREIGN_W, 37);
		lparams7.leftMargin = 0;
		lparams7.topMargin = 0;
		mBtnEngKor.setLayoutParams(lparams7);
		
		mBtnEngKorInfo = new ImageView(mContext);
		mBtnEngKorInfo.setBackgroundResource(R.drawable.kind_icon_info2);
		mBtnEngKorInfo.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams8 = new RelativeLayout.LayoutParams(DataManager.DICKINDITEM_FOREIGN_W, DataManager.DICKINDITEM_INFO2_H);
		lparams8.leftMargin = 0;
		lparams8.topMargin = DataManager.DICKINDITEM_INFO2_Y;
		mBtnEngKorInfo.setLayoutParams(lparams8);
		
		mBtnChnKor = new ImageView(mContext);
		mBtnChnKor.setBackgroundResource(R.drawable.kind_icon_c_k);
		mBtnChnKor.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams9 = new RelativeLayout.LayoutParams(DataManager.DICKINDITEM_FOREIGN_W, 37);
		lparams9.leftMargin = 0;
		lparams9.topMargin = 0;
		mBtnChnKor.setLayoutParams(lparams9);
		
		mBtnChnKorInfo = new ImageView(mContext);
		mBtnChnKorInfo.setBackgroundResource(R.drawable.kind_icon_info2);
		mBtnChnKorInfo.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams10 = new RelativeLayout.LayoutParams(DataManager.DICKINDITEM_FOREIGN_W, DataManager.DICKINDITEM_INFO2_H);
		lparams10.leftMargin = 0;
		lparams10.topMargin = DataManager.DICKINDITEM_INFO2_Y;
		mBtnChnKorInfo.setLayoutParams(lparams10);
		
		mBtnRusKor = new ImageView(mContext);
		mBtnRusKor.setBackgroundResource(R.drawable.kind_icon_r_k);
		mBtnRusKor.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams11 = new RelativeLayout.LayoutParams(DataManager.DICKINDITEM_FOREIGN_W, DataManager.DICKINDITEM_FOREIGN_H);
		lparams11.leftMargin = 0;
		lparams11.topMargin = 0;
		mBtnRusKor.setLayoutParams(lparams11);
	
		mBtnJpnKor = new ImageView(mContext);
		mBtnJpnKor.setBackgroundResource(R.drawable.kind_icon_j_k);
		mBtnJpnKor.setOnTouchListener(this);
		RelativeLayout.LayoutParams lparams12 = new RelativeLayout.LayoutParams(DataManager.DICKINDITEM_FOREIGN_W, DataManager.DICKINDITEM_FOREIGN_H);
		lparams12.leftMargin = 0;
		lparams12.topMargin = 0;
		mBtnJpnKor.setLayoutParams(lparams12);
	}
	
	public boolean isShownDictionary()
	{
		return mShownDictionary;
	}
	
	public void hideDictionary()
	{
		// Clears only the flag, and only when a content view exists. The content view's visibility
		// is not changed here.
		if(mDicContentView != null)
		{
			mShownDictionary = false;
		}
	}
		
	public void showDictionary(int kind)
	{
		// Without a content view or a non-empty text there is nothing to look up, so no state
		// changes.
		if(mDicContentView == null || mText == null || mText.isEmpty())
			return;
		
		final char wpSeg[] = mText.toCharArray();
		final int nLen = Math.min(wpSeg.length, 127);		// 2 bytes a character and the ending zero in 256
				
		byte pItemData[] = new byte[256];
		char wCode[] = new char[wpSeg.length + 1];
		for (int i = 0; i < wpSeg.length; i++)
		{
			wCode[i] = CommonFunc.CodeConv(wpSeg[i], (byte)0x00, kind);
		}
		
		// Only the first nLen characters are packed, so the key length passed on is nLen * 2
		// bytes. For "apple" that is 5 characters and 10 bytes, and the rest of the 256-byte
		// buffer stays zero. A 200-character text is cut to 127 characters, which is 254 bytes.
		util.CharToByte(wpSeg, 0, nLen, pItemData, 0);		

		// On a null result nothing changes: the content view and the flag keep their previous
		// state.
		DATA searchData = mDicLink.findData(pItemData, nLen * 2, kind);
		if (searchData != null)
		{
			mDicContentView.setData(kind, searchData);
			mDicContentView.setVisibility(View.VISIBLE);
						
			mShownDictionary = true;
		}
	}
	
	public void setType(int type, String str)
	{
	    // Detaches the previous buttons first, because addView throws IllegalStateException for a
	    // child that still has a parent.
	    removeAllViews();
	    
	    RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)getLayoutParams();
	    // The height defaults to one foreign item. Only the Korean, English and Chinese cases
	    // override it, so the Russian and Japanese types keep this value.
	    lparams.height = DataManager.DICKINDITEM_FOREIGN_H;
	    setLayoutParams(lparams);
	    
		// The text is stored lowercased, so showDictionary searches with the lowercase form. A
		// null str throws here.
		mText = str.toLowerCase();
		
		mType = type;
		
		switch(type)
		{
		  // Unknown types also fall into this branch, which uses the full height and all six
		  // Korean-source buttons.
		  case COMMON.SH_DIC_KK:	  
		  default:
			  lparams.height = DataManager.DICKINDVIEW_H;
			  setLayoutParams(lparams);
			  
			  addView(mBtnKorean);
			  addView(mBtnKorEngInfo);
			  addView(mBtnKorEng);
			  addView(mBtnKorChn);
			  addView(mBtnKorRus);
			  addView(mBtnKorJpn);
			  break;
		  case COMMON.SH_DIC_EK:
			  // English and Chinese sources show an item and its info button at a fixed height of
			  // 74.
			  lparams.height = 74;
			  setLayoutParams(lparams);
			  
			  addView(mBtnEngKor);
			  addView(mBtnEngKorInfo);
			  break;
		  case COMMON.SH_DIC_RK:
			  addView(mBtnRusKor);
			  break;
		  case COMMON.SH_DIC_JK:
			  addView(mBtnJpnKor);
			  break;
		  case COMMON.SH_DIC_CK:
			  lparams.height = 74;
			  setLayoutParams(lparams);
			  
			  addView(mBtnChnKor);
			  addView(mBtnChnKorInfo);
			  break;
		}
		
		invalidate();
	}
	
	public int getViewWidth()
	{
		// The width is the same for every type. Foreign buttons use DICKINDITEM_FOREIGN_W inside
		// it.
		return DataManager.DICKINDVIEW_W;
	}
	
	public int getViewHeight()
	{	
		// Reads mType rather than the layout params, so the answer reflects the last setType call.
		switch(mType)
		{
			case COMMON.SH_DIC_KK:
			default:
				return DataManager.DICKINDVIEW_H;
			case COMMON.SH_DIC_EK:
			case COMMON.SH_DIC_CK:
			case COMMON.SH_DIC_EK_INFO:
			case COMMON.SH_DIC_CK_INFO:
				return 74;
			case COMMON.SH_DIC_RK:
			case COMMON.SH_DIC_JK:
				return DataManager.DICKINDITEM_FOREIGN_H;			
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	    // A press shows the pressed image of whichever button was hit. The release restores the
	    // image and acts on it.
	    switch(event.getAction())
	    {
	        case MotionEvent.ACTION_DOWN:
	            if(v.equals(mBtnKorean))
	                mBtnKorean.setBackgroundResource(R.drawable.kind_icon_k_k_down);
	            else if(v.equals(mBtnKorEng))
	                mBtnKorEng.setBackgroundResource(R.drawable.kind_icon_k_e_down);
	            else if(v.equals(mBtnKorChn))
	                mBtnKorChn.setBackgroundResource(R.drawable.kind_icon_k_c_down);
	            else if(v.equals(mBtnKorRus))
	                mBtnKorRus.setBackgroundResource(R.drawable.kind_icon_k_r_down);
	            else if(v.equals(mBtnKorJpn))
	                mBtnKorJpn.setBackgroundResource(R.drawable.kind_icon_k_j_down);
	            else if(v.equals(mBtnEngKor))
	                mBtnEngKor.setBackgroundResource(R.drawable.kind_icon_e_k_down);
	            else if(v.equals(mBtnChnKor))
	                mBtnChnKor.setBackgroundResource(R.drawable.kind_icon_c_k_down);
	            else if(v.equals(mBtnRusKor))
	                mBtnRusKor.setBackgroundResource(R.drawable.kind_icon_r_k_down);
	            else if(v.equals(mBtnJpnKor))
	                mBtnJpnKor.setBackgroundResource(R.drawable.kind_icon_j_k_down);
	            else if(v.equals(mBtnKorEngInfo))
	                mBtnKorEngInfo.setBackgroundResource(
	                		R.drawable.kind_icon_info1_down);
	            else if(v.equals(mBtnEngKorInfo))
	                mBtnEngKorInfo.setBackgroundResource(
	                		R.drawable.kind_icon_info2_down);
	            else if(v.equals(mBtnChnKorInfo))
	                mBtnChnKorInfo.setBackgroundResource(
	                		R.drawable.kind_icon_info2_down);
	            break;
	        case MotionEvent.ACTION_UP:
	        	// Dictionary kind for the pressed button, Korean-Korean by default
	        	int kind = COMMON.SH_DIC_KK;
	        	
	            // Each branch resets the button to its normal image before choosing the kind
	            // passed to showDictionary.
	            if(v.equals(mBtnKorean))
	            {
	                mBtnKorean.setBackgroundResource(R.drawable.kind_icon_k_k);
	                kind = COMMON.SH_DIC_KK;
	            }
	            else if(v.equals(mBtnKorEng))
	            {
	                mBtnKorEng.setBackgroundResource(R.drawable.kind_icon_k_e);
	                kind = COMMON.SH_DIC_KE;
	            }
	            else if(v.equals(mBtnKorChn))
	            {
	                mBtnKorChn.setBackgroundResource(R.drawable.kind_icon_k_c);                
	                kind = COMMON.SH_DIC_KC;
	            }
	            else if(v.equals(mBtnKorRus))
	            {
	                mBtnKorRus.setBackgroundResource(R.drawable.kind_icon_k_r);
	                kind = COMMON.SH_DIC_KR;
	            }
	            else if(v.equals(mBtnKorJpn))
	            {
	                mBtnKorJpn.setBackgroundResource(R.drawable.kind_icon_k_j);
	                kind = COMMON.SH_DIC_KJ;
	            }
	            else if(v.equals(mBtnEngKor))
	            {
	                mBtnEngKor.setBackgroundResource(R.drawable.kind_icon_e_k);
	                kind = COMMON.SH_DIC_EK;
	            }
	            else if(v.equals(mBtnChnKor))
	            {
	                mBtnChnKor.setBackgroundResource(R.drawable.kind_icon_c_k);
	                kind = COMMON.SH_DIC_CK;
	            }
	            else if(v.equals(mBtnRusKor))
	            {
	                mBtnRusKor.setBackgroundResource(R.drawable.kind_icon_r_k);
	                kind = COMMON.SH_DIC_RK;
	            }
	            else if(v.equals(mBtnJpnKor))
	            {
	                mBtnJpnKor.setBackgroundResource(R.drawable.kind_icon_j_k);
	                kind = COMMON.SH_DIC_JK;
	            }
	            else if(v.equals(mBtnKorEngInfo))
	            {
	                mBtnKorEngInfo.setBackgroundResource(R.drawable.kind_icon_info1);	                
	                kind = COMMON.SH_DIC_KE_INFO;
	            }
	            else if(v.equals(mBtnEngKorInfo))
	            {
	                mBtnEngKorInfo.setBackgroundResource(R.drawable.kind_icon_info2);	  
	                kind = COMMON.SH_DIC_EK_INFO;
	            }
	            else if(v.equals(mBtnChnKorInfo))
	            {
	                mBtnChnKorInfo.setBackgroundResource(R.drawable.kind_icon_info2);	                
	                kind = COMMON.SH_DIC_CK_INFO;
	            }
	            
	            // The popup is hidden before the lookup, so it moves away even when nothing is
	            // found. The pressed button's kind, not mType, chooses the dictionary.
	            hide();
	            showDictionary(kind);	            
	            break;
	    }
	    
	    return true;
	}
	
	public void show(int xPos, int yPos)
	{	    
	    RelativeLayout.LayoutParams lparams = 
	    		(RelativeLayout.LayoutParams) getLayoutParams();
	    // The popup is placed by its margins. setLayoutParams makes the parent lay it out again at
	    // the new position.
	    lparams.leftMargin = xPos;
	    lparams.topMargin = yPos;
	    setLayoutParams(lparams);
	}
	
	public void hide()
	{	
	    RelativeLayout.LayoutParams lparams = 
	    		(RelativeLayout.LayoutParams) getLayoutParams();
	    // Only the left margin is reset and the top margin is kept, so a later show must supply
	    // both coordinates.
	    lparams.leftMargin = DataManager.ScreenWidth;
	    setLayoutParams(lparams);
	    invalidate();
	}
}
