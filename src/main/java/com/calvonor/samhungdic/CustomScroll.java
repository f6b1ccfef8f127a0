/*
 * Turns each vertical scroll offset into a row index in DicView.m_nScrollPos and redraws the first
 * child so it paints from that row.
 */
package com.calvonor.samhungdic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.app.dic.samhung.COMMON;

// DicView를 담는 ScrollView: 흘림위치를 DicView.m_nScrollPos(행단위)에 넘긴다
public class CustomScroll extends ScrollView {
	public CustomScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Integer division: t=95 with a row height of 20 gives row 4.
		DicView.m_nScrollPos = t / COMMON.LINE_HEIGHT[0];
		if (getChildCount() > 0)
			getChildAt(0).invalidate();
	}
}
