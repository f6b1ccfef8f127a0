package com.calvonor.samhungdic;

import android.graphics.Paint;
import android.graphics.Typeface;

// DicView가 읽는 사전본문의 글자크기와 글자너비표
public class Samhung {
	public static int m_FONTSIZE = 20;		// 기본글자크기
	public static int m_nKoWidth = 0;		// 조선글 한글자의 너비
	public static int m_nKoSpaceWidth = 0;	// 조선글본문의 공백너비('+'들여쓰기 한단의 너비)
	public static int m_nRuSpaceWidth = 0;	// 로어본문의 공백너비
	public static int[][] g_ENLetterSize = new int[7][0x80];	// [형태][ASCII] 영문글자너비
	public static int[] g_RULetterSize = new int[0x51];		// 0x0401..0x0451 로어글자너비

	// DicView의 GetLetterWidth, GetCurrentFace와 같은 글자체와 크기로 글자너비표를 만든다
	public static void CreateCharWidthTable()
	{
		Paint paint = new Paint();
		
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		paint.setTextSize(m_FONTSIZE);
		m_nKoWidth = (int)paint.measureText("\uac00");
		m_nKoSpaceWidth = (int)paint.measureText(" ");
		
		paint.setTextSize(m_FONTSIZE + 4);
		m_nRuSpaceWidth = (int)paint.measureText(" ");
		for (char c = 0x0401; c <= 0x0451; c++)
			g_RULetterSize[c - 0x0401] = (int)paint.measureText(String.valueOf(c));
		
		paint.setTextSize(m_FONTSIZE + 3);
		for (int s = 0; s < g_ENLetterSize.length; s++)
		{
			boolean bBold = (s == 1 || s >= 4);
			paint.setTypeface(Typeface.defaultFromStyle(bBold ? Typeface.BOLD : Typeface.NORMAL));
			for (char c = 0; c < 0x80; c++)
				g_ENLetterSize[s][c] = (int)paint.measureText(String.valueOf(c));
		}
	}
}
