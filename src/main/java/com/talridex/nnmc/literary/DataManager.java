/*
 * Holds application-wide state as static fields: screen margins and size, data file paths and
 * flags for which data sets exist, font choices, layout rectangles for the section screens and
 * dictionary views, and database table and column names. GetFontMetricsInfo measures the printable
 * ASCII widths of the two typefaces and passes each table to setfontmetricsinfo under indices 0
 * and 1.
 */
package com.talridex.nnmc.literary;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.BaseColumns;

public class DataManager {
	// 전반적인 설정관련
	public static short TextHMargin = 130;
	public static short TextVMargin = 25;
	/**
	 * Start at 0; nothing in this class assigns them, so readers get 0 until the screen size is
	 * stored.
	 */
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;

	// 자료있는지 표식
	public static String szHelpIndex = "/Literary/LHelp.ldx";
	public static String szHelpData = "/Literary/LHelp.lat";
	public static String szSamhungData = "/samhung/dicdata/";
	/**
	 * All existence flags start false and nothing in this class sets them.
	 */
	public static boolean bNovelDataExist = false;
	public static boolean bHelpDataExist = false;
	public static boolean bSearchDataExist = false;
	public static boolean bTTS_DBExist = false;
	public static boolean bSamhungExist = false;
	
	// 글자설정 관련
	public static int CurrentFont = 1;
	/**
	 * CurrentFont indexes these sizes, so its start value 1 selects 29; a value outside 0 to 4
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] FontSize = { 26, 29, 32, 35, 38 };

		// DB Manager
	public static String szDataPath = "/Literary/Data/";
	/**
	 * Null until a database is assigned; this class never opens one.
	 */
	public static SQLiteDatabase m_database = null;
	
	// Font Manager
	public static Typeface faceChongbong = null;
	/**
	 * Both typefaces are read by GetFontMetricsInfo and stay null until set; Paint treats a null
	 * typeface as the default one.
	 */
	public static Typeface faceGothic = null;
	
	
	// Literary Secton Data
	public static int sorttitleH = 124;
	
	public static int shelfH = 365;
	
	/**
	 * Each X, Y, W, H group places one section rectangle; the three in a row share Y and H while X
	 * grows left to right, here 100, 412 and 669.
	 */
	public static int chongryokX = 100;
	public static int chongryokY = 28;
	public static int chongryokW = 303;
	public static int chongryokH = 222;
	
	public static int chonghyangX = 412;
	public static int chonghyangY = 28;
	public static int chonghyangW = 261;
	public static int chonghyangH = 222;

	public static int chongchungX = 669;
	public static int chongchungY = 28;
	public static int chongchungW = 293;
	public static int chongchungH = 222;
	
	public static int koreangoX = 100;
	public static int koreangoY = 31;
	public static int koreangoW = 303;
	public static int koreangoH = 222;
	
	
	public static int koreanhyonX = 412;
	public static int koreanhyonY = 31;
	public static int koreanhyonW = 261;
	public static int koreanhyonH = 222;
	
	public static int koreandanX = 669;
	public static int koreandanY = 31;
	public static int koreandanW = 303;
	public static int koreandanH = 222;
	
	public static int worldX = 100;
	public static int worldY = 29;
	public static int worldW = 293;
	public static int worldH = 222;
	
	public static int koreanX = 381;
	public static int koreanY = 29;
	public static int koreanW = 293;
	public static int koreanH = 222;
	
	public static int foreignX = 664;
	public static int foreignY = 29;
	public static int foreignW = 293;
	public static int foreignH = 222;
	
	public static int childrenX = 132;
	public static int childrenY = 32;
	public static int childrenW = 293;
	public static int childrenH = 222;
	
	public static int impressionX = 500;
	public static int impressionY = 32;
	public static int impressionW = 187;
	public static int impressionH = 222;
	
	public static int aboutW = 64;
	public static int aboutH = 50;
	
	public static int searchW = 64;
	public static int searchH = 50;
	
	
	/////SampleData/////
	public static final int ID_KEYVIEW = 0x8000;
	
	// General Size Option
	public static final int DICBTN_Y = 25;
	public static final int DICBTN_H = 43;
	public static final int DICBTN_PREV_X = 22;
	public static final int DICBTN_W = 86;
	/**
	 * With DICBTN_W 86 the next button spans x 436 to 522, inside the 546-wide view.
	 */
	public static final int DICBTN_NEXT_X = 436;
	
	public static final int DICVIEW_W = 546;
	public static final int DICVIEW_H = 433;
	
	public static final int DICKEY_X = 24;	
	public static final int DICKEY_Y = 72;
	public static final int DICKEY_H = 40;
	
	/**
	 * 498 equals DICVIEW_W less 24 on each side, the same inset as DICKEY_X.
	 */
	public static final int DICCONTENT_W = 498;
	public static final int DICCONTENT_H = 338;

	public static final int DICKIND_W = 331;
	public static final int DICKIND_H = 43;
	public static final int DICKIND_X = 24;	
	public static final int DICKIND_Y = 26;
		
	public static final int DICKINDVIEW_W = 195;
	public static final int DICKINDVIEW_H = 252;
	
	public static final int DICKINDITEM_FOREIGN_W = 170;
	public static final int DICKINDITEM_FOREIGN_H = 49;
	
	/**
	 * The kind-list item offsets step by about 40 with height 42; the last, at 201, ends at 243,
	 * inside DICKINDVIEW_H of 252.
	 */
	public static final int DICKINDITEM_KK_Y = 0;
	public static final int DICKINDITEM_KK_H = 42;
	public static final int DICKINDITEM_KE_Y = 80;
	public static final int DICKINDITEM_KE_H = 42;
	public static final int DICKINDITEM_KC_Y = 120;
	public static final int DICKINDITEM_KC_H = 42;
	
	public static final int DICKINDITEM_KR_Y = 160;
	public static final int DICKINDITEM_KR_H = 42;
	
	public static final int DICKINDITEM_KJ_Y = 201;
	public static final int DICKINDITEM_KJ_H = 42;
	
	public static final int DICKINDITEM_INFO1_Y = 40;
	public static final int DICKINDITEM_INFO1_H = 42;

	public static final int DICKINDITEM_INFO2_Y = 37;
	public static final int DICKINDITEM_INFO2_H = 37;
	
	static final int ID_FONTMINUSBTN = 0x9002;
	
	static final int ID_SOUNDBTN = 0x8001;
	
	static final String FontChongbong = "Cb.ttf";
	static final String FontGothic = "Gth.ttf";
	
	static final int JCFONTTYPE_CH_USUAL		= 0 ;
	static final int JCFONTTYPE_CH_TITLE		= 1 ;
	static final int JCFONTTYPE_CH_SUBTITLE	= 2 ;
	static final int JCFONTTYPE_CH_SMALLTITLE 	= 3 ;
	static final int JCFONTTYPE_CH_MAINTITLE	= 4 ;
	static final int JCFONTTYPE_CH_WORD		= 5 ;

		
	///////DB Data/////////
	public static final String DATABASE_NAME = "Literary.db";
	public static final String DATA_TABLE_NAME = "Literary";
	
	
	/**
	 * Column names for the DATA_TABLE_NAME table; BaseColumns adds _ID and _COUNT.
	 */
	public static final class DataColumns implements BaseColumns {
		// This class cannot be instantiated
		private DataColumns() {
		}

		public static final String AGE = "age";
		public static final String CODE = "code";
		public static final String TITLE = "title";
		public static final String POS = "pos";

		public static final String LEVEL = "level";
		public static final String MAINKIND = "mainkind";
		public static final String SUBKIND = "subkind";
		public static final String TYPE = "type";
		public static final String PUBLISH = "publish";
	}
	
	//////// Font Metric ///////
	public static void GetFontMetricsInfo() 
	{
		// The loops fill indices 0 to 94, one per code 0x20 to 0x7E, so a code maps to index code
		// - 0x20.
		short[] nFontWidth = new short[96];
		Paint m_Paint = new Paint();

		// A one-char array lets measureText measure a single char without building a String.
		char[] wCode = new char[1];
		
		// Measuring at size 256 gives widths in the same units as the 256 height passed to
		// setfontmetricsinfo.
		m_Paint.setTextSize(256);
		m_Paint.setColor(Color.BLACK);
			
		m_Paint.setTypeface(faceChongbong);		
		for (wCode[0] = 0x20; wCode[0] < 0x7F; wCode[0]++) 
		{
			// Math.ceil rounds up, so a measured 12.3 is stored as 13.
			nFontWidth[wCode[0] - 0x20] = (short) Math.ceil(m_Paint.measureText(wCode, 0, 1));
			
			// The space width is replaced by 128, half the 256 size, whatever the typeface
			// measures.
			if (wCode[0] == 0x20)
				nFontWidth[0] = 128;
		}
		
		setfontmetricsinfo(0, nFontWidth, (short)256);
		
		
		// The same array is reused; the second loop overwrites each of indices 0 to 94 before the
		// array is passed again.
		m_Paint.setTypeface(faceGothic);		
		for (wCode[0] = 0x20; wCode[0] < 0x7F; wCode[0]++) 
		{
			nFontWidth[wCode[0] - 0x20] = (short) Math.ceil(m_Paint.measureText(wCode, 0, 1));
			
			if (wCode[0] == 0x20)
				nFontWidth[0] = 128;
		}
		
		// Index 1 carries the Gothic widths, index 0 the Chongbong ones.
		setfontmetricsinfo(1, nFontWidth, (short)256);
	}
	
	/**
	 * Native declarations: their bodies live in a native library, and a call made before that
	 * library is loaded throws UnsatisfiedLinkError.
	 */
	public static native int loadmytext(String szName, int nEnd);
	public static native int getrealcharnums(int a, int b);
	public static native byte[] loadjpg(short pos, String szFile, String suffix, int[] nSize);
	public static native char[] getvoicetext(int nAbsolutePos, int[] length);
	public static native int loadhelp(String szIndex, String szHelp);
	public static native short getpagefrompos(int nPos);
	public static native int calcrowjustify(int para, short pagewidth, short[] adjustedWidth, short[] rowstart, boolean bLastDisplay);
	public static native int getrowfrompage(short pagenum, int[] postabs, boolean[] justflag);
	public static native int getnextpagecodepos(short pagenum, byte[] bAdjustedWidth);
	public static native void setfontmetricsinfo(int index, short[] parfontw, short fontheight);
	public static native char[] exportrowbypt(short pagenum, short rowindex, int[] rowpos);
	public static native char[] exportrow(short[] adjWidth, byte[] cursorhFlag, byte[] maxrowadj, int lan, boolean bLastDisplay);
	public static native int getrowfrompos(int trowpos);
	public static native void freehelp();
	public static native void freememory();
	public static native int ordertext(short type, short pagetype, int funcidx, boolean bKindBrief, short[] brief);
	public static native void savemypos(String username, int funcidx, int pos);
	public static native int getposfrompage(short pagenum);
}
