/*
 * Opens a fixed set of dictionary databases plus an image database, and turns typed key text into
 * search keys for them. LoadDic must run first: it creates one BHSearch per dictionary number and
 * opens the index and data files named at that position in the two parallel name arrays. findData
 * normalizes a key stored as two bytes per character, searches for it, then reloads the key from
 * the found index and reads its data into a DATA. findDatabyIndex does the same read from a known
 * index. The static m_nDictionary, set by findData, picks the language rules the normalizer
 * applies.
 */
package com.app.dic.samhung;

public class DicLink {
	/**
	 * Entry i of this array and of DATA_FILE serves g_shSearch[i], so COMMON.SH_DIC_MAX must not
	 * exceed these 16 names, and reordering one array needs the same change in the other.
	 */
	private static final String[] IDX_FILE = { 
		"EKDic.idx", "KEDic.idx", "RKDic.idx", "KRDic.idx", "CKDic.idx", "KCDic.idx", 
		"JKDic.idx", "KJDic.idx", "DKDic.idx", "KDDic.idx", "FKDic.idx", "KFDic.idx", 
		"KKDic.idx", "KEInfo.idx", "EKInfo.idx", "CKInfo.idx"
	};

	private static final String[] DATA_FILE = { 
		"EKDic.sha", "KEDic.sha", "RKDic.sha", "KRDic.sha", "CKDic.sha", "KCDic.sha", 
		"JKDic.sha", "KJDic.sha", "DKDic.sha", "KDDic.sha", "FKDic.sha", "KFDic.sha",
		"KKDic.sha", "KEInfo.sha", "EKInfo.sha", "CKInfo.sha"
	};

	/**
	 * Static, so one image database is shared by every DicLink instance; LoadDic replaces it and
	 * releaseDB closes it.
	 */
	public static BHSearch g_shImgSearch = new BHSearch();
	/**
	 * Slots stay null until LoadDic fills them.
	 */
	public BHSearch[] g_shSearch = new BHSearch[COMMON.SH_DIC_MAX];

	/**
	 * Static and shared by all instances: findData stores the current dictionary here and
	 * ChangeEditTextToSearchText reads it, so the latest findData call on any instance decides the
	 * rules used.
	 */
	private static int m_nDictionary = 0;
	private static boolean m_bKorCharSet = false;

	/**
	 * strDir is joined to each file name with no separator added, so it must end with one. Returns
	 * false at the first database that fails to open; those opened before it are not closed here.
	 * The image database is opened only after every dictionary has opened.
	 */
	public boolean LoadDic(String strDir)
	{
		for (int i = 0; i < COMMON.SH_DIC_MAX; i++) {
			g_shSearch[i] = new BHSearch();
			// Dictionaries numbered SH_DIC_KE_INFO and above get m_bSecurityType false and all
			// lower ones get true, set before OpenDB is called.
			g_shSearch[i].m_bSecurityType = true;
			if(i >= COMMON.SH_DIC_KE_INFO) g_shSearch[i].m_bSecurityType = false;
		}
		
		for (int i = 0; i < COMMON.SH_DIC_MAX; i++)
		{
			if (!(g_shSearch[i].OpenDB(strDir + IDX_FILE[i], strDir + DATA_FILE[i])))
			{
				return false;
			}
		}

		g_shImgSearch = new BHSearch();
		g_shImgSearch.m_bSecurityType = false;

		if(!(g_shImgSearch.OpenDB(strDir+"ImageInfo.idx", strDir+"ImageInfo.sha")))
		{
			return false;
		}

    	return true;
	}

	/**
	 * Fetches the key stored at nIndex into a 256-byte buffer, then uses that key to read the
	 * entry's data into a COMMON.nDataMax buffer. nIndex reaches BHSearch with no range check
	 * here, and LoadDic must have succeeded.
	 */
	public DATA findDatabyIndex(int nIndex, int nDic )
	{
		byte[] lpRealKey = new byte[256];
		byte[] lpData = new byte[COMMON.nDataMax];

		int nDataLen;
		int nMaxLen = g_shSearch[nDic].GetKeywordNum();

		g_shSearch[nDic].GetKeyFromIndex(nIndex, lpRealKey);
		nDataLen = g_shSearch[nDic].GetKeyData(lpRealKey, lpData, COMMON.nDataMax);

		DATA pData = new DATA(lpData, nDataLen, nIndex, nMaxLen);

		return pData;
	}

	/**
	 * Returns null if the normalized key is empty, the search result is negative, the matched key
	 * is empty, or no current index exists. Otherwise it returns the found entry's data with its
	 * index and the keyword count.
	 */
	public DATA findData(byte[] lpKey, int nLen, int nDic)
	{
		byte[] lpTempKey = new byte[256];
		// Must be set before normalizing, because ChangeEditTextToSearchText chooses its German,
		// French and Russian rules from this field.
		m_nDictionary = nDic;
		// bHeader is false, so normalizing starts at the first character and the three-character
		// replacement is tried only at offset 0.
		int nKeyLen = ChangeEditTextToSearchText(lpKey, nLen, lpTempKey, false);
		DATA data;

		if(nKeyLen <= 0)
		{
			data = null;
		} else{
			byte[] lpRealKey = new byte[256];
			int nRet;

			nRet = g_shSearch[nDic].Search(lpTempKey,nKeyLen,lpRealKey,null,0);

			// Search writes the matched key into lpRealKey; an empty matched key counts as no
			// match even when nRet is non-negative.
			if (nRet >= 0 && util.wcslen(lpRealKey) != 0) {
				int nIndex;
				nIndex = g_shSearch[nDic].GetCurrentKeyIndex();

				if (nIndex < 0) {
					data = null;
				} else {
					byte[] lpData = new byte[COMMON.nDataMax];
					int nDataLen;
					int nMaxLen;

					// lpRealKey is overwritten with the key stored at the current index, and that
					// stored key, not the typed one, is used to read the data.
					g_shSearch[nDic].GetKeyFromIndex(nIndex, lpRealKey);
					nDataLen = g_shSearch[nDic].GetKeyData(lpRealKey, lpData, COMMON.nDataMax);

					nMaxLen = g_shSearch[nDic].GetKeywordNum();

					data = new DATA(lpData, nDataLen, nIndex, nMaxLen);
				}
			}
			else data = null;
		}

		return data;
	}

	/**
	 * Null slots are skipped. Because the array is dropped at the end, this instance's dictionary
	 * searches cannot be used after the call.
	 */
	public void releaseDB()
	{
		for (int i = 0; i < COMMON.SH_DIC_MAX; i++)
		{
			if (g_shSearch[i] != null)
			{
				g_shSearch[i].CloseDB();
			}
		}
		g_shImgSearch.CloseDB();
		g_shSearch = null;
	}

	/**
	 * Writes a search key into lpTempKey from nLen bytes of lpKey, two bytes per character with
	 * the low byte first, and returns the byte count. Reading stops at the first ',' or ';', ASCII
	 * capitals are lowered, and most punctuation and spaces are dropped; for example "Ab c,d"
	 * yields "abc" and returns 6. The German, French and Russian rules write the lowercase form
	 * back into lpKey, so the caller's buffer changes.
	 */
	private int ChangeEditTextToSearchText(byte[] lpKey, int nLen, byte[] lpTempKey, boolean bHeader)
	{
		char cTemp, cTemp1, cTemp2, cTemp3;
		int n1 = 0;
		int i;

		i = 0;
		// With a header, the first character is skipped.
		if(bHeader) i+=2;
		for(;i<nLen;i+=2)// 2 bytes per character
		{
			cTemp = util.Byte2ToChar(lpKey, i);

			if ((cTemp >= 'a' && cTemp <= 'z') ||
					(cTemp >= '0' && cTemp <= '9') )
			{
				// a-z, 0-9
				lpTempKey[n1] = lpKey[i];
				lpTempKey[n1+1] = lpKey[i+1];
				n1+=2;
			}
			else if(cTemp >= 'A' && cTemp <= 'Z')
			{
				// Only the low byte is rewritten and the high byte is copied, so 'A' (0x41, 0x00)
				// becomes 'a' (0x61, 0x00).
				lpTempKey[n1] = (byte)(cTemp - 'A' + 'a');
				lpTempKey[n1+1] = lpKey[i+1];
				n1+=2;
			}
			else if (cTemp == ',' || cTemp == ';')
			{
				// Characters after the first comma or semicolon are never read.
				break;
			}
			else if ((cTemp >= 0x20 && cTemp <= 0x2f) || // !"#$%&'()*+,-./
					(cTemp >= 0x3a && cTemp <= 0x40) || // :;<=>?@
					(cTemp >= 0x5b && cTemp <= 0x60) || // [ ] ^ _ `
					(cTemp >= 0x7b && cTemp <= 0x7e) || //{}|~
					(cTemp >= 0xff01 && cTemp <= 0xff0f) || // fullwidth !"#$%&'()*+,-./
					(cTemp >= 0xff1a && cTemp <= 0xff20) || // fullwidth :;<=>?@
					(cTemp >= 0xff3b && cTemp <= 0xff40) || // fullwidth [ ] ^ _ `
					(cTemp >= 0xff5b && cTemp <= 0xff5e))   // fullwidth {|}~
			{
				// In these punctuation ranges only '?', apostrophe, '@' and fullwidth '$' and '@'
				// are kept; every other character here, space included, adds nothing.
				if(cTemp == 0x20)//space
				{
					// spaces are dropped
				}
				else if(cTemp == 0x3f)//?
				{
					lpTempKey[n1] = lpKey[i];
					lpTempKey[n1+1] = lpKey[i+1];
					n1+=2;
				}
				else if(cTemp == 0x27 || cTemp == 0x40)//'@ 0x27,0x40
				{
					lpTempKey[n1] = lpKey[i];
					lpTempKey[n1+1] = lpKey[i+1];
					n1+=2;
				}
				else if(cTemp == 0xff04 || cTemp == 0xff20)// fullwidth $@
				{
					lpTempKey[n1] = lpKey[i];
					lpTempKey[n1+1] = lpKey[i+1];
					n1+=2;
				}
			}
			else if (cTemp == 0x3008 || cTemp == 0x3009 ||
					cTemp == 0x300a || cTemp == 0x300b ||
					cTemp == 0x2019 || cTemp == 0x201d ||
					cTemp == 0x3000)
			{
				// brackets, closing quotes and ideographic space are dropped
				;
			}
			else
			{
				// German: capital umlaut letters are lowered by changing the low byte in lpKey
				// itself, e.g. 0x00C4 becomes 0x00E4; every other character reaching this branch
				// is copied as it is.
				if (m_nDictionary == COMMON.SH_DIC_DK)//Ger
				{
					if (cTemp == 0xc4)
						lpKey[i] = (byte)0xe4;
					else if (cTemp == 0xd6)
						lpKey[i] = (byte)0xf6;
					else if (cTemp == 0xdc)
						lpKey[i] = (byte)0xfc;

					lpTempKey[n1] = lpKey[i];
					lpTempKey[n1+1] = lpKey[i+1];
					n1+=2;
				}
				else if (m_nDictionary == COMMON.SH_DIC_FK)//Frn
				{
					// French: each listed accented capital gets its lowercase code written into
					// lpKey before copying, e.g. 0x00C9 becomes 0x00E9.
					if (cTemp == 0xc0)
						lpKey[i] = (byte)0xe0;
					else if (cTemp == 0xc2)
						lpKey[i] = (byte)0xe2;
					else if (cTemp == 0xc7)
						lpKey[i] = (byte)0xe7;
					else if (cTemp == 0xc8)
						lpKey[i] = (byte)0xe8;
					else if (cTemp == 0xc9)
						lpKey[i] = (byte)0xe9;
					else if (cTemp == 0xca)
						lpKey[i] = (byte)0xea;
					else if (cTemp == 0xcb)
						lpKey[i] = (byte)0xeb;
					else if (cTemp == 0xce)
						lpKey[i] = (byte)0xee;
					else if (cTemp == 0xcf)
						lpKey[i] = (byte)0xef;
					else if (cTemp == 0xd4)
						lpKey[i] = (byte)0xf4;
					else if (cTemp == 0xd9)
						lpKey[i] = (byte)0xf9;
					else if (cTemp == 0xdc)
						lpKey[i] = (byte)0xfc;

					lpTempKey[n1] = lpKey[i];
					lpTempKey[n1+1] = lpKey[i+1];
					n1+=2;
				}
				else if (m_nDictionary == COMMON.SH_DIC_RK)// Russian: capital to small Cyrillic
				{
					// Russian: each capital from 0x0410 to 0x042F gets the code 0x20 higher, e.g.
					// 0x0416 becomes 0x0436 (bytes 0x36, 0x04), and 0x0401 becomes 0x0451.
					if(cTemp == 0x0410)
					{
						lpKey[i] = 0x30;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0411)
					{
						lpKey[i] = 0x31;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0412)
					{
						lpKey[i] = 0x32;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0413)
					{
						lpKey[i] = 0x33;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0414)
					{
						lpKey[i] = 0x34;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0415)
					{
						lpKey[i] = 0x35;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0416)
					{
						lpKey[i] = 0x36;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0417)
					{
						lpKey[i] = 0x37;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0418)
					{
						lpKey[i] = 0x38;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0419)
					{
						lpKey[i] = 0x39;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x041a)
					{
						lpKey[i] = 0x3a;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x041b)
					{
						lpKey[i] = 0x3b;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x041c)
					{
						lpKey[i] = 0x3c;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x041d)
					{
						lpKey[i] = 0x3d;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x041e)
					{
						lpKey[i] = 0x3e;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x041f)
					{
						lpKey[i] = 0x3f;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0420)
					{
						lpKey[i] = 0x40;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0421)
					{
						lpKey[i] = 0x41;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0422)
					{
						lpKey[i] = 0x42;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0423)
					{
						lpKey[i] = 0x43;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0424)
					{
						lpKey[i] = 0x44;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0425)
					{
						lpKey[i] = 0x45;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0426)
					{
						lpKey[i] = 0x46;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0427)
					{
						lpKey[i] = 0x47;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0428)
					{
						lpKey[i] = 0x48;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0429)
					{
						lpKey[i] = 0x49;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x042a)
					{
						lpKey[i] = 0x4a;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x042b)
					{
						lpKey[i] = 0x4b;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x042c)
					{
						lpKey[i] = 0x4c;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x042d)
					{
						lpKey[i] = 0x4d;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x042e)
					{
						lpKey[i] = 0x4e;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x042f)
					{
						lpKey[i] = 0x4f;
						lpKey[i+1] = 0x04;
					}
					else if(cTemp == 0x0401)//yo
					{
						lpKey[i] = 0x51;
						lpKey[i+1] = 0x04;
					}

					lpTempKey[n1] = lpKey[i];
					lpTempKey[n1+1] = lpKey[i+1];
					n1+=2;
				}
				else
				{
					// Only the character at byte offset 2 is tested, and only for dictionaries
					// outside IsKoreaDictionary. A match in the Hangul jamo or syllable ranges, or
					// in 0xF113 to 0xF118, sets the static m_bKorCharSet, which this class only
					// ever sets to true.
					if(i == 2 && !IsKoreaDictionary(m_nDictionary))
					{
						// Korean character in the key of a non-Korean dictionary
						if ((cTemp >= 0xf113 && cTemp <= 0xf118) || (cTemp >= 0xf115 && cTemp <= 0xf116))
							m_bKorCharSet = true;
						else if((cTemp>=0x3131)&&(cTemp<=0x314e))
							m_bKorCharSet = true;
						else if((cTemp>=0x314f)&&(cTemp<=0x3163))
							m_bKorCharSet = true;
						else if((cTemp>=0xac00)&&(cTemp<=0xd7a3))
							m_bKorCharSet = true;
					}
					// Reached only for dictionaries other than German, French and Russian, since
					// those branches take every remaining character. With a header the first real
					// character is at offset 2, and nLen >= 8 ensures offsets 2, 4 and 6 exist.
					// Without a header, the next branch checks offsets 0, 2 and 4 with nLen >= 6.
					if(bHeader && nLen >= 8 && i==2)
					{
						cTemp1 = util.Byte2ToChar(lpKey, i);
						cTemp2 = util.Byte2ToChar(lpKey, i+2);
						cTemp3 = util.Byte2ToChar(lpKey, i+4);
						// Each of the three fixed three-character sequences becomes three
						// private-use codes written low byte first, e.g. U+F116 U+F117 U+F118
						// becomes U+F113 U+F117 U+F114. Then i += 4 plus the loop's own += 2 steps
						// past all three input characters.
						if (cTemp1 == 0xae40 && cTemp2 == 0xc77c && cTemp3 == 0xc131)
						{
							lpTempKey[n1] = 0x13;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x14;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x15;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							i+=4;
						}
						else if (cTemp1 == 0xae40 && cTemp2 == 0xc815 && cTemp3 == 0xc77c)
						{
							lpTempKey[n1] = 0x13;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x17;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x14;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							i+=4;
						}
						else if (cTemp1 == 0xf116 && cTemp2 == 0xf117 && cTemp3 == 0xf118)
						{
							lpTempKey[n1] = 0x13;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x17;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x14;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							i+=4;
						}
						else
						{
							lpTempKey[n1] = lpKey[i];
							lpTempKey[n1+1] = lpKey[i+1];
							n1+=2;
						}
					}
					else if(nLen >= 6 && i==0)
					{
						// Same replacement as the header branch, applied when the key begins at
						// offset 0.
						cTemp1 = util.Byte2ToChar(lpKey, i);
						cTemp2 = util.Byte2ToChar(lpKey, i+2);
						cTemp3 = util.Byte2ToChar(lpKey, i+4);
						if (cTemp1 == 0xae40 && cTemp2 == 0xc77c && cTemp3 == 0xc131)
						{
							lpTempKey[n1] = 0x13;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x14;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x15;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							i+=4;
						}
						else if (cTemp1 == 0xae40 && cTemp2 == 0xc815 && cTemp3 == 0xc77c)
						{
							lpTempKey[n1] = 0x13;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x17;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x14;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							i+=4;
						}
						else if (cTemp1 == 0xf116 && cTemp2 == 0xf117 && cTemp3 == 0xf118)
						{
							lpTempKey[n1] = 0x13;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x17;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							lpTempKey[n1] = 0x14;     n1++;
							lpTempKey[n1] = (byte)0xf1;   n1++;
							i+=4;
						}
						else
						{
							lpTempKey[n1] = lpKey[i];
							lpTempKey[n1+1] = lpKey[i+1];
							n1+=2;
						}
					}
					else
					{
						lpTempKey[n1] = lpKey[i];
						lpTempKey[n1+1] = lpKey[i+1];
						n1+=2;
					}
				}
			}
		}

		// A byte count, not a character count; it is 0 when the input has only dropped characters
		// or starts with ',' or ';'.
		return n1;
	}

	/**
	 * True for exactly the six constants listed; every other dictionary number gives false.
	 */
	private boolean IsKoreaDictionary(int nDic)
	{
		boolean bRet = false;
		switch (nDic)
		{
			case COMMON.SH_DIC_KE:
			case COMMON.SH_DIC_KR:
			case COMMON.SH_DIC_KC:
			case COMMON.SH_DIC_KJ:
			case COMMON.SH_DIC_KD:
			case COMMON.SH_DIC_KF:
				bRet = true;
				break;
			default:
				break;
		}
		return bRet;
	}
}
