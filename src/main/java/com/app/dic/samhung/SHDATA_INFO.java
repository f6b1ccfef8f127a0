package com.app.dic.samhung;

import android.graphics.Rect;

import java.util.Vector;

public class SHDATA_INFO {
	public Vector<SHLINE_INFO>	ptrSHLineInfo;	///< each line info
	public int					nPictureLine;
	public int					nPictureID;	///< image ID
	public int					nPictureWidth;///< image width
	public int					nPictureHeight;///< image height
	public Rect 					rcMark;		
	public byte					bySpaceNum;		///< character num in current DIC line
	public boolean				bPicture;
	public boolean				bMark;
	
	
	public SHDATA_INFO()
	{		
		ptrSHLineInfo = new Vector<SHLINE_INFO>();
	}
}
