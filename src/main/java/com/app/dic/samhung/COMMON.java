/*
 * Holds the shared constants of a dictionary program: size limits, character code values, font
 * face ids and names, font sizes and line heights, record marker bytes, search types and
 * dictionary ids. It declares no state and no methods. Any class can read these values through the
 * interface name or by implementing it. In Java every field of an interface is implicitly public,
 * static and final, so none of these values can change at run time.
 */
package com.app.dic.samhung;

public interface COMMON {
	
	/**
	 * Although written without final, this field is still a compile-time constant, because
	 * interface fields are implicitly final and cannot be reassigned.
	 */
	static int nDataMax = 880000; 
    static final int LINE_MAXLEN = 9000; 
    static final int HIST_MAXNUM = 20; 
    static final int TCNT = 28; 
    static final int VCNT = 21; 
    static final int LCNT = 19; 
    static final int KCGFont_Korean_alphabet_sign_au = 0xc5b4; 
    static final int KCGFont_Korean_alphabet_sign_aun = 0xc5b8; 
    static final int KCGFont_reference_sign = (0x203b); 
    static final int KCGFont_ring_digit_sign_1 = (0x2460); 
    static final int KCGFont_ring_digit_sign_90 = (0x2473); 
    static final int KCGFont_ring_alphabet_consonant_sign_ku = (0x3260); 
    static final int KCGFont_ring_alphabet_consonant_sign_hu = (0x327b); 
    static final int KCGFont_Korean_space_sign = (0x3000); 
    static final int KCGFont_minus_sign = (0x002d); 
    
    /**
     * Face ids run from 0 to 9 with no gaps. FACE_FONTMAX is one past the last id, and FACE_NON
     * (255) lies outside that range.
     */
    static final int FACE_NEW = 0;
    static final int FACE_SIM = 1;
    static final int FACE_MSMINJO = 2;
    static final int FACE_CHANG_G = 3;
    static final int FACE_CHANG_M = 4;
    static final int FACE_TIMERU = 5;
    static final int FACE_PRONSH = 6;
    static final int FACE_PRONED = 7;
    static final int FACE_PRONRU = 8;
    static final int FACE_PRONCH = 9;

    static final int FACE_FONTMAX = 10;
    static final int FACE_NON = 0xff;
    
    static final int SPEC_BEGIN = 0;
    static final int SPEC_END = 1;
    static final int SPEC_INCLUDE = 2;
    static final int SPEC_DEFALT = 3;

    /**
     * These are distinct byte values, so a single byte can be compared against each of them
     * without ambiguity.
     */
    static final byte NEWLINE_INFO = 13;
    static final byte SPACE_INFO = 43;
    static final byte DATA_KEY = 33;
    static final byte PICTURE_INFO = 46;
    static final byte FONT_INFO = 35;
    
    /**
     * Every face name up to CHANG_M_FONTFACE is the same string. Only the four PRON names differ,
     * and each of those names a .ttf file.
     */
    static final String SAMHUNG_FONTFACE = "Series 60 Sans TitleSmBd";
    
    static final String EN_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String EN_ITALIC_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String EN_BOLD_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String EN_BOLDITALIC_FONTFACE = "Series 60 Sans TitleSmBd";

    static final String RU_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String RU_ITALIC_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String RU_BOLD_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String RU_BOLDITALIC_FONTFACE = "Series 60 Sans TitleSmBd";

    static final String CH_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String JP_FONTFACE = "Series 60 Sans TitleSmBd";
    static final String CHANG_M_FONTFACE = "Series 60 Sans TitleSmBd";

    static final String PRONSH_FONTFACE = "PronounSH.ttf";
    static final String PRONED_FONTFACE = "PronounTE.ttf";
    static final String PRONRU_FONTFACE = "PronounTR.ttf";
    static final String PRONCH_FONTFACE = "PronounTC.ttf";

    /**
     * The Chinese and Japanese offsets are zero, so those faces get no adjustment from their
     * offset.
     */
    static final int EN_FONTSIZE_OFFSET = 3;
    static final int RU_FONTSIZE_OFFSET = 4;
    static final int CH_FONTSIZE_OFFSET = 0;
    static final int JP_FONTSIZE_OFFSET = 0;
    static final int PRONSH_FONTSIZE_OFFSET = 2;
    static final int PRONED_FONTSIZE_OFFSET = 6;
    static final int PRONRU_FONTSIZE_OFFSET = 3;
    static final int PRONCH_FONTSIZE_OFFSET = 3;
	
	/**
	 * FONT_SIZE and LINE_HEIGHT both have seven entries and rise by 2 at each step. At every index
	 * the line height is the font size plus 14, for example 20 and 34 at index 0.
	 */
	public static final int[] FONT_SIZE ={20, 22, 24, 26, 28, 30, 32};
	public static final int[] LINE_HEIGHT ={34, 36, 38, 40, 42, 44, 46};
	public static final int SH_DRAW_LEFT = 20;
	public static final int SH_DRAW_TOP = 3;
	
    public static final int SEARCH_MAINTYPE = 0;
    public static final int SEARCH_TEXTTYPE = 1;
	public static final int SH_KEY_GRAM = 8;
	public static final int SH_TEXT_GRAM = 5;
	public static final int SH_INDEXBUF_MAX = 256;
	
    /**
     * Dictionary ids run from 0 to 15 with no gaps, and SH_DIC_MAX is one past the last id.
     */
    public static final int SH_DIC_EK = 0;
    public static final int SH_DIC_KE = 1;
    public static final int SH_DIC_RK = 2;
    public static final int SH_DIC_KR = 3;
    public static final int SH_DIC_CK = 4;
    public static final int SH_DIC_KC = 5;
    public static final int SH_DIC_JK = 6;
    public static final int SH_DIC_KJ = 7;
    public static final int SH_DIC_DK = 8;
    public static final int SH_DIC_KD = 9;
    public static final int SH_DIC_FK = 10;
    public static final int SH_DIC_KF = 11;
    public static final int SH_DIC_KK = 12;
    public static final int SH_DIC_KE_INFO = 13;
    public static final int SH_DIC_EK_INFO = 14;
    public static final int SH_DIC_CK_INFO = 15;

    public static final int SH_DIC_MAX = 16;
    
    public static final int SH_DIC_SERIAL = 20090923;
    
	static final int FONTDATA_SIZE = 128;    
}
