/*
 * Carries one lookup result: data bytes, their filled length, the entry index and the keyword
 * total.
 */
package com.app.dic.samhung;

public class DATA {
    public byte[] lpData;
    public int nDatalen;
    public int nCurIndex;
    public int nKeywordNum;

    public DATA(byte[] lp, int nLen, int iIndex, int nMax)
    {
        lpData = lp;
        nDatalen   = nLen;
        nCurIndex = iIndex;
        nKeywordNum = nMax;
    }
}
