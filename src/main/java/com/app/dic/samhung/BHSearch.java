/*
 * Looks up keys in a read-only dictionary stored as two files: a position file of 4-byte record
 * offsets indexed by key number, and a data file holding a signed header, a two-level bit-sampling
 * hash index and a run of key/data records. OpenDB must run first; it checks the signature,
 * decodes the tagged header and fills the layout fields every later read depends on. Search hashes
 * a key through QSearchDisk into a candidate list, and QSearch then compares those candidates byte
 * by byte. Lookups move the shared cursor iKeyPoint, which GetKeyData and GetCurrentKeyIndex later
 * read from.
 */
package com.app.dic.samhung;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BHSearch {
	
	private RandomAccessFile DfrFile;
	private RandomAccessFile PosFile;
	/**
	 * Number of valid entries in bpPVectorQ and bpPVectorR, read from the header; at most 16 fit.
	 */
	private byte byPVectorLen;
    /**
     * Count of valid entries in dwpKeyList after the latest QSearchDisk.
     */
    private int dwSameKeys;

	private int iKeyNumber = 0;
	private int iMaxDataSize = 0;

	/**
	 * Absolute data-file offset of the current record, set by lookups.
	 */
	private int iKeyPoint = 0;

	/**
	 * One of the BH_*_SEARCH values; it also decides whether records start with an extra
	 * length-prefixed search key.
	 */
	private byte byDfrFileType = 1;
	private byte bySW = 0;
	/**
	 * Byte positions (Q) and bit numbers (R) sampled for the first-level hash; pair i contributes
	 * weight nw[i].
	 */
	private byte[] bpPVectorQ = new byte [16];
	private byte[] bpPVectorR = new byte [16];

	private int iHeaderLen = 0;

	/**
	 * Index and data regions, as absolute start offsets and lengths.
	 */
	private int iIndexStart = 0;
	private long iIndexLen = 0;
	private int iDataStart = 0;
	private long iDataLen = 0;

	/**
	 * Candidate record offsets, relative to iDataStart, found by QSearchDisk.
	 */
	private int[] dwpKeyList = new int[BH_2TH_KEYSMAX];
    
    /**
     * When true, OnDBSecurity XORs the header before it is parsed.
     */
    public boolean m_bSecurityType;
    
    /**
     * Cap on candidates collected per lookup, and the size of dwpKeyList.
     */
    static final int BH_2TH_KEYSMAX = 1000;
	
	// Header Infomation
	static final String BH_HEAD_INFO = "(C)PMI (2005-2011) Mobile Search Ver 4.0";

	/**
	 * Header tags: 44 precedes the 2-byte header length, 56 ends the tagged list, and each of the
	 * others precedes a fixed-size value parsed in OpenDB.
	 */
	static final byte BH_HEADERLEN = 44;
	static final byte BH_DICTIONTYPE = 45;
	static final byte BH_ENCODECHAR = 46;
	static final byte BH_KEYNUMBER = 47;
	static final byte BH_DATAMAXSIZE = 48;
	static final byte BH_BHASHINFO = 49;
	static final byte BH_INDEXSTART = 50;
	static final byte BH_INDEXLEN = 51;
	static final byte BH_DATASTART = 52;
	static final byte BH_DATALEN = 53;
	static final byte BH_KEYPOSSTART = 54;
	static final byte BH_KEYPOSLEN = 55;
	static final byte BH_HEADEND = 56;
	
	/**
	 * Search handles only the equal and dictionary types and returns 0 for the trie type.
	 */
	static final byte BH_TRIE_SEARCH = 0;
	static final byte BH_EQUAL_SEARCH = 1;
	static final byte BH_DIC_SEARCH = 2;	

	public BHSearch()
	{
		m_bSecurityType = true;
	}
	
	/**
	 * cs maps bit number 0..7 to a mask running from the most to the least significant bit; nw[i]
	 * is 1 shifted left by i.
	 */
	byte[] cs = {(byte)0x80,(byte)0x40,(byte)0x20,0x10,0x08,0x04,0x02,0x01 }; 
	short[] nw = {0x0001,0x0002,0x0004,0x0008,0x0010,0x0020,0x0040,0x0080,0x0100,0x0200,0x0400,0x0800,0x1000,0x2000,0x4000};
    
	/**
	 * XORs the first nLen bytes of lpInput in place with the four bytes util.IntToByte4 writes for
	 * nValue, repeating every four bytes, then passes the buffer to util.wmemcpyUni to fill lpOut.
	 * For nLen 6, bytes 0-3 take key bytes 1-4 and bytes 4-5 take key bytes 1-2.
	 */
	private void OnDBSecurity(byte[] lpInput, byte[] lpOut, int nValue, int nLen)
	{ 
		int i;
		byte[] ValBuf = new byte[5];
		
		ValBuf[0] = 0; 
		util.IntToByte4(nValue, ValBuf, 1);		
		
		if(m_bSecurityType) {
			for (i=0;i<nLen;i++){
				lpInput[i]^=ValBuf[1];
				i++;
				if (i>=nLen) break;
				lpInput[i]^=ValBuf[2];
				i++;
				if (i>=nLen) break;
				lpInput[i]^=ValBuf[3];
				i++;
				if (i>=nLen) break;
				lpInput[i]^=ValBuf[4];
			}
		}
		util.wmemcpyUni(lpInput, nLen, lpOut);
	}
	
	public boolean exist(String strDBFile1, String strDBFile2)
	{
		File file1 = new File(strDBFile1);
		File file2 = new File(strDBFile2);
		
		if (file1.exists() && file2.exists()) 
			return true;
		else
			return false;
	}
	
	/**
	 * Returns false, and closes both files, on a failed open, a signature or tag mismatch, or a
	 * read error.
	 */
	public boolean OpenDB(String strDBFile1, String strDBFile2)
	{
		int i;
		byte KeyTag;
		byte[] Header = new byte [300];
		byte[] DataBuf= new byte [300];
		boolean result = false;

		// Open Position file
		try {
			PosFile = new RandomAccessFile(strDBFile1, "r");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Open Dfr file
		try {
			DfrFile = new RandomAccessFile(strDBFile2, "r");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// A failed open above leaves its field null, which this check turns into a false result.
		if ((PosFile != null) && (DfrFile != null)) {

			try {

				DfrFile.read(DataBuf, 0, 40);

				if (util.memcmp(DataBuf, BH_HEAD_INFO, 40) != 0) {
					CloseDB();
					return false;
				} 

				// Tag 44 and a two-byte header length follow; that length also counts the
				// signature and these three bytes.
				DfrFile.read(DataBuf, 0, 3);
				i = 0;
				if (DataBuf[i++] != BH_HEADERLEN) {
					CloseDB();
					return false;
				}
				iHeaderLen = util.Byte2ToInt(DataBuf,i);

				// The header buffers are 300 bytes, so longer headers are refused.
				if (iHeaderLen > 300) {
					CloseDB();
					return false;
				}

				DfrFile.read(DataBuf, 0, iHeaderLen);
				// Only the bytes after the signature and the length field are decoded; with
				// iHeaderLen 100 that is 57 bytes.
				OnDBSecurity(DataBuf, Header, COMMON.SH_DIC_SERIAL, iHeaderLen-3-40);

				i = 0;
				KeyTag = Header[i++];

				// Each tag advances i by its value's size; any unlisted tag, including the
				// key-position tags, rejects the file.
				while (KeyTag != BH_HEADEND) {
					switch (KeyTag) {
						case BH_DICTIONTYPE:
							byDfrFileType = Header[i++];
							break;

						case BH_ENCODECHAR:
							bySW = Header[i++];
							break;

						case BH_KEYNUMBER:
							iKeyNumber = util.Byte4ToInt(Header, i);
							i += 4;
							break;

						case BH_DATAMAXSIZE:
							iMaxDataSize = util.Byte4ToInt(Header, i);
							i += 4;
							break;

						case BH_BHASHINFO:
							byPVectorLen = Header[i++];
							for (int j = 0; j < byPVectorLen; j++) {
								bpPVectorQ[j] = Header[i + j * 2];
								bpPVectorR[j] = Header[i + j * 2 + 1];
							}
							// The hash block always takes 16 byte/bit pairs, however many of them
							// are valid.
							i += 32;
							break;

							case BH_INDEXSTART:
								iIndexStart = util.Byte4ToInt(Header, i);
								i += 4;
								break;

							case BH_INDEXLEN:
								iIndexLen = util.Byte4ToInt(Header, i);
								i += 4;
								break;

							case BH_DATASTART:
								iDataStart = util.Byte4ToInt(Header, i);
								i += 4;
								break;

							case BH_DATALEN:
								iDataLen = util.Byte4ToInt(Header, i);
								i += 4;
								break;

							default:
								CloseDB();
								return false;
						}
					
					KeyTag = Header[i++];
				}

				iKeyPoint = iDataStart;

			} catch (IOException e) {
				e.printStackTrace();
				CloseDB();
				return false;
			}
			
			result = true;
		}
		else {
			CloseDB();
		}
		
		return result;
	}

	public void CloseDB()
	{
		if (DfrFile != null) {
			try {
				DfrFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (PosFile != null) {
			try {
				PosFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int GetKeywordNum()
	{
		return iKeyNumber;
	}

	public int GetDataMaxLen()
	{
		return iMaxDataSize;
	}

	public int GetCurrentDBPos()
	{
		return iKeyPoint;
	}

	private void SetCurrentDBPos(int nDBPos)
	{
        iKeyPoint = nDBPos;
	}

	/**
	 * Finds record nIndex through the position file and copies into lpRealKey a string stored
	 * after the data-length field, whose length is the second of the two bytes read there. Returns
	 * the bytes copied, or -1 for a bad index or a failed seek.
	 */
	public int GetSHKeyFromIndex(int nIndex, byte[] lpRealKey)
	{
	    int n = 0, i, iPos;
	    byte[] buf = new byte [300];

	    if ((nIndex < 0) || (nIndex >= iKeyNumber)) {
	        return -1;
	    }
        
        i = nIndex * 4;
        
        try {
			StreamSkip(PosFile, i);
			PosFile.read(buf, 0, 4);
			iKeyPoint = util.Byte4ToInt(buf, 0);
			if (StreamSkip(DfrFile, iKeyPoint)==false) {
	        	return -1;
			}
			
	        iPos = 0;
	        // Non-equal dictionaries store a length-prefixed search key before the real key.
	        if (byDfrFileType != BH_EQUAL_SEARCH) {
	            n = DfrFile.readByte()&0xff;
	            iPos++;
	            i = DfrFile.read(buf, 0, n);
	            iPos+=(1+i);
	        }

	        n = DfrFile.readByte()&0xff;
	        iPos+=(1+n);
	        i = DfrFile.read(buf, 0, n);
	        iPos+=i;

	        n = DfrFile.readInt();
	        iPos+=4;

	        n = DfrFile.readByte()&0xff;
	        iPos+=1;
	        n = DfrFile.readByte()&0xff;
	        iPos+=1;
	        
	        n = DfrFile.read(lpRealKey, 0, n);

	        lpRealKey[n] = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return n;
	}

	/**
	 * lpRealKey receives the stored key, and lpData receives up to nDataMaxLen data bytes.
	 */
	public int Search(byte[] lpKey, int nKeyLen, byte[] lpRealKey, byte[] lpData, int nDataMaxLen)
	{
	    int nLen = 0;
	    switch(byDfrFileType)
	    {
	    case BH_EQUAL_SEARCH: nLen = QSearch(lpKey, nKeyLen, lpRealKey, lpData, nDataMaxLen); break;		// Equal search
	    case BH_DIC_SEARCH: nLen = QTrieDic(lpKey, nKeyLen, lpRealKey, lpData, nDataMaxLen); break;		// Dictionary search
	    default: break;
	    }
	    return nLen;
	}

	/**
	 * Exact-match lookup that returns the data bytes copied (capped at maxlen), 0 on a hit when
	 * maxlen is 0, or -1 on no match; a hit leaves iKeyPoint at the record.
	 */
	private int QSearch(byte[] keyword, int length, byte[] realkey, byte[] attribute, int maxlen)
	{
		int i;
		int k;
		int n;
		int num;
		byte[] ss = new byte [300];

		QSearchDisk(keyword, length);

		for (k=0;k<dwSameKeys;k++) {
			if (dwpKeyList[k]<iDataLen) {
				i = dwpKeyList[k] + iDataStart;

		        try {
					if (StreamSkip(DfrFile, i)==false) {
						return -1;
					}
			        
					n = DfrFile.readByte()&0xff;
			        
			        // The length byte is compared first, so only keys of the same length are read.
			        if (length==n) {
						DfrFile.read(ss, 0, n);

			        	if (util.memcmp(keyword, ss, length)==0) {
			        		iKeyPoint = i;

			        		if (byDfrFileType != BH_EQUAL_SEARCH) {
			        			n = DfrFile.readByte()&0xff;
			        			DfrFile.read(realkey, 0, n);
			        		}
			        		else {
			        			util.wmemcpyUni(keyword, n, realkey);
			        		}
			        		
			        		// Two zero bytes terminate the key, so realkey needs the key length
			        		// plus 2 bytes.
			        		realkey[n] = 0;
			        		realkey[n+1] = 0;
			        		
			                if (maxlen > 0) {
			        			DfrFile.read(ss, 0, 4);
			        			num = util.Byte4ToInt(ss, 0);
			                    if (num > maxlen) {
			                        num = maxlen;
			                    }
			                    if (attribute != null) {
			        				DfrFile.read(attribute, 0, num);
			                    }
			                    return num;
			                }

			                return 0;
			        	}
			        }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return -1;
	}

	/**
	 * Longest-prefix lookup over two-byte characters: it queries prefixes of 2, 4, 6... bytes and
	 * stops at the first that is missing. For a 6-byte key whose 4-byte prefix exists but whose
	 * full key does not, iKeyPoint stays on the 4-byte entry.
	 */
	private int QTrieDic(byte[] lpKey, int nKeyLen, byte[] lpRealKey, byte[] lpData, int nDataMaxLen)
	{
	    int i;
	    int nLen = -1;
	    int nFound;
        
	    for(i=1; i<=nKeyLen; i++) {
	        // keys are matched one two-byte character at a time
	        i++;
	        // With maxlen 0, QSearch returns 0 on a hit, so nLen only records success and the data
	        // is fetched once, at the end.
	        if((nFound=QSearch(lpKey, i, lpRealKey, lpData, 0)) < 0)
	            break;
	        nLen = nFound;
	        if(util.memcmp(lpKey, 0,  lpRealKey, 0, nKeyLen)==0)
	            break;
	    }

	    // -1 remains when even the first two bytes had no entry.
	    if(nLen >= 0 && lpData != null && nDataMaxLen > 0)
	        nLen = GetKeyData(null, lpData, nDataMaxLen);

	    return nLen;
	}

	/**
	 * Fills dwpKeyList and dwSameKeys using two hashes: the first picks a 4-byte index slot, and
	 * the second, whose samples are stored in the bucket, selects entries with an equal sub-hash.
	 */
	protected void QSearchDisk(byte[] key, int length)
	{
		int m, k, i;
		byte j;
		byte n = 0;
		int num;
		byte[] ss = new byte [300];
		byte[] mp = new byte [300] ;
		byte[] buf = new byte [4];

		
		int dwPoint;
		short hash;


		if (DfrFile==null) return ;
	    
		m = 0;
		num = 0;
 
		// The hashes see the key as a length byte plus its bytes, zero-padded, so sampled
		// positions past the key read as 0.
		ss[0] = (byte) length;
		for (i=0;i<length;i++) {
		       ss[i+1] = key[i]; 
		}
		for (i=length+1;i<300;i++) {
		       ss[i] = 0; 
		}

		// Example: with samples (0,7) and (1,0), a 3-byte key has bit 0x01 set in its length byte,
		// adding nw[0]=1; if key[0] lacks 0x80, the hash is 1 and the slot is read at
		// iIndexStart+4.
		hash = 0;
		for (i=0;i<byPVectorLen;i++) {
		   if ((ss[bpPVectorQ[i]&0xff] & cs[bpPVectorR[i]&0xff]) != 0x00) {
			   hash = (short) (nw[i]+hash);
		   }
		}
	 
		dwPoint = hash * 4;
		dwPoint += iIndexStart;
	         
		try {
			if (StreamSkip(DfrFile, dwPoint)==false) {
				return ;
			}
			DfrFile.read(buf, 0, 4);
			dwPoint = util.Byte4ToInt(buf, 0);
		} catch (IOException e) {
			e.printStackTrace();
			return ;
		}
	         
		// A slot with its top bit set holds a single record offset; adding 0x80000000 clears that
		// bit.
		if (dwPoint<0) {
			dwPoint += 0x80000000;
			dwSameKeys = 1;
			dwpKeyList[0] = dwPoint;
			return ;
		}
		
		if (dwPoint>iIndexLen) 
			return ;

		dwSameKeys = 0;
		
		dwPoint += iIndexStart;

		try {
			if (StreamSkip(DfrFile, dwPoint)==false) {
				return ;
			}

			// Bucket layout: sample count n, n (byte, bit) pairs, a 4-byte entry count, then
			// entries of a 2-byte sub-hash and a 4-byte record offset.
			n = (byte)(DfrFile.readByte()&0xff);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// nw has only 15 weights.
		if (n>15) {
			return ;
		}
 
		try {
			DfrFile.read(mp, 0, n*2);
			DfrFile.read(buf, 0, 4);
			num = util.Byte4ToInt(buf, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
         
		if (num>iKeyNumber) 
			return ;
 
		hash = 0;
		for (i=0;i<n;i++) {
			j = mp[m++];
			k = mp[m++];
			if (((ss[j]&0xff) & (cs[k]&0xff))!=0) {
				hash = (short) (nw[i]+hash);
			}
		}
 
		// Entries below the target sub-hash are skipped, the run of equal ones is collected, and
		// the scan ends at the first entry not below it, so matches are found only when entries
		// are ordered by sub-hash.
		for (i=0;i<num;i++) {
			try {
				short wd;
				DfrFile.read(buf, 0, 2);
				wd = (short)util.Byte2ToInt(buf, 0);
				DfrFile.read(buf, 0, 4);
				dwPoint = util.Byte4ToInt(buf, 0);
	            if (dwPoint>iDataLen) { 
	            	dwSameKeys = 0; 
	            	return ;
	            }
				if (wd<hash)
					continue;

				while (i<num) {
					if (wd!=hash) 
						break;
					dwpKeyList[dwSameKeys] = dwPoint;
					dwSameKeys++;
					// Collection stops at BH_2TH_KEYSMAX candidates.
					if (dwSameKeys>=BH_2TH_KEYSMAX) 
						return ;
					
					i++;
				
					DfrFile.read(buf, 0, 2);
					wd = (short)util.Byte2ToInt(buf, 0);
					DfrFile.read(buf, 0, 4);
					dwPoint = util.Byte4ToInt(buf, 0);
				}
				break;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ;
	}

	/**
	 * Walks past the current record's optional search key, its key, its length field and its data,
	 * then returns the 4-byte value stored just after the data, or -1 when that position is at or
	 * past the end of the data region.
	 */
	public int GetCurrentKeyIndex()
	{
		int n;
		int wd;
		int nIndex = -1;
		int len;
		byte[] buf = new byte [300];
	    
		try {
			StreamSkip(DfrFile, iKeyPoint);
			
			wd = iKeyPoint;
			
			if (byDfrFileType != BH_EQUAL_SEARCH) {
				n = DfrFile.readByte() & 0xff;
				DfrFile.read(buf, 0, n);
				wd += n + 1;
			}
	        
			n = DfrFile.readByte() & 0xff;
			DfrFile.read(buf, 0, n);
			wd += n + 1;
						
			DfrFile.read(buf, 0, 4);
			len = util.Byte4ToInt(buf, 0);
			wd += len+4;
			
			if (wd >= iDataStart + iDataLen) {
				nIndex = -1;
			}
			else {
				StreamSkip(DfrFile, wd);
				DfrFile.read(buf, 0, 4);
				nIndex = util.Byte4ToInt(buf, 0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return nIndex;
	}

	/**
	 * Moves the cursor to record nIndex and copies its real key, with one zero terminator; it
	 * returns the key length, or -1.
	 */
	public int GetKeyFromIndex(int nIndex, byte[] lpRealKey)
	{
		int i;
		byte[] buf;

		if ((nIndex < 0) || (nIndex >= iKeyNumber))
			return -1;

		try {
			StreamSkip(PosFile, nIndex * 4);
			buf = new byte [4];
			PosFile.read(buf, 0, 4);
			iKeyPoint = util.Byte4ToInt(buf, 0);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		i = GetKeyData(lpRealKey, null, 0);

		return i;
	}
	
	/**
	 * Reads the record at iKeyPoint without changing it. Returns the key length when maxlen is 0
	 * or less; otherwise the data length, capped at maxlen, with data copied into attribute if
	 * given. Returns -1 on a failed seek and 0 with no data file.
	 */
	public int GetKeyData(byte[] realkey, byte[] attribute, int maxlen)
	{
		int num = 0;
		int n;
		byte[] buf= new byte [300];

		if (DfrFile != null) {
			try {
				if (StreamSkip(DfrFile, iKeyPoint)==false) {
					return -1;
				}
		        
		        if (byDfrFileType != BH_EQUAL_SEARCH) {
					n = DfrFile.readByte()&0xff;
					DfrFile.read(buf, 0, n);
		        }
		        
				n = DfrFile.readByte()&0xff;
		        
		        if (realkey != null) {
					DfrFile.read(realkey, 0, n);
					realkey[n] = 0;
		        }
		        else {
		        	DfrFile.read(buf, 0, n);
		        }
		        
		        num = n;
		        
		        if (maxlen > 0) {
					DfrFile.read(buf, 0, 4);
					num = util.Byte4ToInt(buf, 0);
		            if (num > maxlen) {
		                num = maxlen;
		            }
		            
		            if (attribute != null) {
						DfrFile.read(attribute, 0, num);
		            }
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return num;
	}

	/**
	 * Returns the data length of record nIndex, capped at the header maximum, without reading the
	 * data.
	 */
	public int GetKeyFromDataLen(int nIndex)
	{
		int i;
		byte[] buf;

		if ((nIndex < 0) || (nIndex >= iKeyNumber))
			return -1;

		try {
			StreamSkip(PosFile, nIndex * 4);
			buf = new byte [4];
			PosFile.read(buf, 0, 4);
			iKeyPoint = util.Byte4ToInt(buf, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		i = GetKeyData(null, null, iMaxDataSize);

		return i;
	}

	/**
	 * Copies up to nDataMaxLen data bytes of record nIndex into lpData and returns the count.
	 */
	public int GetKeyFromData(int nIndex, byte[] lpData, int nDataMaxLen)
	{
		int i;
		byte[] buf;

		if ((nIndex < 0) || (nIndex >= iKeyNumber))
			return -1;

		try {
			StreamSkip(PosFile, nIndex * 4);
			buf = new byte [4];
			PosFile.read(buf, 0, 4);
			iKeyPoint = util.Byte4ToInt(buf, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		i = GetKeyData(null, lpData, nDataMaxLen);

		return i;
	}

	/**
	 * Seeks to an absolute offset; it returns true without seeking when file is null, and false
	 * only when the seek throws.
	 */
	private boolean StreamSkip(RandomAccessFile file, int nFilePoint)
	{
		if (file != null) {
			try {
				file.seek(nFilePoint);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}	
}
