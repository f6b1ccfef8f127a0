package com.app.dic.samhung;

import java.util.Vector;

public class SHLINE_INFO {
	public float				fd;
    public float				mod;
    public boolean			bEnd;		///< line end mark
    public int				nOffset;
    public byte					bySpaceNum; 	///< character num in current DIC line
    public Vector<SHITEM_INFO>	ptrSHItemInfo;	///< each item info
    
	public SHLINE_INFO()
	{
		ptrSHItemInfo = new Vector<SHITEM_INFO>();
	}
}
