/*
 * Shared byte constants: four marker values tagging kinds of data info, and fourteen face codes
 * numbered consecutively from 0 through 13, all declared as byte so they fit byte-typed fields.
 */
package com.app.dic.samhung;

public interface ENGINE {
	static final byte SH_DATAKEY_INFO = 0x21;
	static final byte SH_DATASPACE_INFO = 0x2B;
	static final byte SH_DATANEWLINE_INFO = 0x0D;
	static final byte SH_DATAFONT_INFO = 0x23;
	
	static final byte FACE_CHONG = 0;
	static final byte FACE_NEW = 1;
	static final byte FACE_SIM = 2;
	static final byte FACE_MSMINJO = 3;
	static final byte FACE_DIC_EXTRA = 4;
	static final byte FACE_CHANG_G = 5;
	static final byte FACE_CHANG_M = 6;
	static final byte FACE_PRONSH = 7;
	static final byte FACE_PRONED = 8;
	static final byte FACE_PRONCH = 9;
	static final byte FACE_PRONRD = 10;
	static final byte FACE_TIMERU = 11;
	static final byte FACE_CHONG_EXTRA = 12;
	static final byte FACE_PRONEX = 13;
}
