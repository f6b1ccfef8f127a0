/*
 * Records one item's style byte, face byte, data position and length.
 */
package com.app.dic.samhung;

public class SHITEM_INFO {

	public byte					byStyleInfo;
	public byte					byFaceInfo;
	public int					nDataPos;
	public int					nDataLen;
	
	public SHITEM_INFO()
	{
	}
}
