/*
 * Lays out and paints a marked-up byte buffer of styled text runs and pictures inside a vertically
 * scrolling parent. SetData or SetPosData stores the buffer, and MakeDrawData parses it into
 * paragraphs of wrapped lines of text items. MakeMarkLine and SetViewState then decide which
 * indented sub-paragraphs are visible, and ResetScroll sizes the view to the visible line count.
 * Wrapping and justification rely on GetLetterWidth, which mixes per-face width tables with Paint
 * measurement. The draw override walks the same structures and paints only the rows inside the
 * scroll window, starting at the shared static m_nScrollPos.
 */
package com.calvonor.samhungdic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.app.dic.samhung.COMMON;
import com.app.dic.samhung.CommonFunc;
import com.app.dic.samhung.DicLink;
import com.app.dic.samhung.SHDATA_INFO;
import com.app.dic.samhung.SHITEM_INFO;
import com.app.dic.samhung.SHLINE_INFO;
import com.app.dic.samhung.util;

import java.util.Arrays;
import java.util.Vector;

public class DicView extends TextView{
	/**
	 * Static, so every DicView shares it; draw takes the first painted row from it, and SetData
	 * and SetPosData reset it to 0.
	 */
	public static int m_nScrollPos = 0;
	/**
	 * Capacity of the per-paragraph flag arrays; a paragraph's index in m_shDataInfo indexes them
	 * directly, so that index must stay below this value.
	 */
	public final int SH_LINEINDEX = 0xffff;
	private int m_nLineMax = 0;
	private byte[] m_pbyBuf;
	/**
	 * Zero means not recorded yet; draw stores here the y of the first row a picture was painted
	 * at, and grows the array when a picture index is past its end.
	 */
	private int[] m_nImagePos = new int[400] ;		     // y position of each picture, by picture index
	
	/**
	 * Per-paragraph state flag, set true for each paragraph parsed with bInit and rewritten for
	 * marked paragraphs and their followers by MakeMarkLine and SetViewState.
	 */
	private boolean[] m_pbyLineState = new boolean[SH_LINEINDEX];
	/**
	 * Per-paragraph visibility: GetScrollInfo counts the rows of, and draw paints, only paragraphs
	 * whose flag is true.
	 */
	private boolean[] m_pbyLineShow = new boolean[SH_LINEINDEX];
	/**
	 * Parsed layout: one SHDATA_INFO per paragraph, each holding SHLINE_INFO rows, each holding
	 * SHITEM_INFO runs that refer into m_pbyBuf by byte position and length.
	 */
	private Vector<SHDATA_INFO> m_shDataInfo = new Vector<SHDATA_INFO>();

	
	public Context con;
	private Bitmap m_image;
	
	private int m_nBufLen = 0;

	 
	/**
	 * Layout size in pixels; setWidthHeight replaces these defaults and has to run before SetData
	 * so that wrapping uses the real width.
	 */
	int VIEW_HEIGHT = 230;
    int VIEW_WIDTH = 258;
    
	private final Paint m_Paint;
	
	/**
	 * Number of rows that fit in VIEW_HEIGHT, set by ResetScroll; draw paints rows m_nScrollPos
	 * through m_nScrollPos plus this value, inclusive.
	 */
	private int m_nScrollSize = 0;
    int m_nScrollMax = 0;
	
    final int m_byFontNormal = 0;
    final int m_byFontBold = 1;
    final int m_byFontItalic = 2;
    final int m_byFontBoldItalic = 3;
    
    /**
     * Only the normal and bold style slots are filled, and GetCurrentFace only ever picks one of
     * those two.
     */
    private Typeface[][] m_font = new Typeface[COMMON.FACE_FONTMAX][4];		// [font face][style]
    
	/**
	 * Right margin: text wraps once a line would pass VIEW_WIDTH minus this, e.g. 250 pixels for
	 * the default width 258.
	 */
	final int RIGHT_OFFSET = 8;

	Rect rtSegment = new Rect(0, 0, 0, 0);
	
	public DicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Paint = new Paint();
		
		String strFontfile = "";
		
		// Faces with a case load their typeface from the named asset and derive normal and bold
		// variants from it; the default branch sets the platform default normal and bold
		// typefaces.
		for (int i = 0; i < COMMON.FACE_FONTMAX; i++)
		{
			switch (i)
			{
			case COMMON.FACE_PRONSH:
				strFontfile = COMMON.PRONSH_FONTFACE;
				break;
			case COMMON.FACE_PRONED:
				strFontfile = COMMON.PRONED_FONTFACE;
				break;
			case COMMON.FACE_PRONRU:
				strFontfile = COMMON.PRONRU_FONTFACE;
				break;
			case COMMON.FACE_PRONCH:
				strFontfile = COMMON.PRONCH_FONTFACE;
				break;
			default:
				m_font[i][m_byFontNormal] = Typeface.defaultFromStyle(Typeface.NORMAL);
				m_font[i][m_byFontBold] = Typeface.defaultFromStyle(Typeface.BOLD);
				break;
			}
			if (strFontfile.length() > 0)
			{
				Typeface temp = Typeface.createFromAsset(getContext().getAssets(), strFontfile);
				m_font[i][m_byFontNormal] = Typeface.create(temp, Typeface.NORMAL);
				m_font[i][m_byFontBold] = Typeface.create(temp, Typeface.BOLD);
			}
		}
	}
	
	/**
	 * Replaces the content and rebuilds all state. Flags and picture positions are cleared first
	 * because MakeDrawData with bInit true only sets flags for the paragraphs it finds. Layout is
	 * skipped while VIEW_WIDTH is 0, and bDetailShow decides through SetViewState whether grouped
	 * paragraphs start visible. The parent must be a CustomScroll, since it is cast to one to
	 * reset its scroll.
	 */
	public void SetData(byte[] lpData, int len, boolean bDetailShow)
	{
		m_pbyBuf = lpData;
		m_nBufLen = len;
		
		for (int i = 0; i < SH_LINEINDEX; i++)
		{
			m_pbyLineState[i] = false;
			m_pbyLineShow[i] = false;
		}
		for (int i = 0; i < m_nImagePos.length; i++)
		{
			m_nImagePos[i] = 0;
		}
				
		if (VIEW_WIDTH != 0)
		{
			MakeDrawData(true);
			MakeMarkLine();
			SetViewState(bDetailShow);
			ResetScroll();
		}

		((CustomScroll)getParent()).scrollTo(0, 0);
		DicView.m_nScrollPos = 0;
	}
	
	/**
	 * Lays out the buffer exactly as SetData does, including resetting the parent's scroll and
	 * m_nScrollPos.
	 */
	public void SetPosData(byte[] lpData, int len, byte[] lpPosData, int nStartPos, boolean bDetailShow)
	{
		m_pbyBuf = lpData;
		m_nBufLen = len;
		
		for (int i = 0; i < SH_LINEINDEX; i++)
		{
			m_pbyLineState[i] = false;
			m_pbyLineShow[i] = false;
		}
		for (int i = 0; i < m_nImagePos.length; i++)
		{
			m_nImagePos[i] = 0;
		}
				
		if (VIEW_WIDTH != 0)
		{
			MakeDrawData(true);
			MakeMarkLine();
			SetViewState(bDetailShow);
			ResetScroll();
		}
		
		((CustomScroll)getParent()).scrollTo(0, 0);
		m_nScrollPos = 0;
	}

	/**
	 * Empties the layout from the innermost vectors outward; MakeDrawData calls it before every
	 * rebuild, and it is called again when the view is detached.
	 */
	public void DeleteSHArrayBuffer()
	{
		for (int i = m_shDataInfo.size() - 1; i >= 0; i--)
		{
			SHDATA_INFO pDataInfo = m_shDataInfo.get(i);
			for (int j = pDataInfo.ptrSHLineInfo.size() - 1; j >= 0; j--)
			{
				SHLINE_INFO pLineInfo = pDataInfo.ptrSHLineInfo.get(j);
				if (pLineInfo.ptrSHItemInfo.size() > 0)
				{
					pLineInfo.ptrSHItemInfo.clear();
				}
			}
			if (pDataInfo.ptrSHLineInfo.size() > 0)
			{
				pDataInfo.ptrSHLineInfo.clear();
			}
		}
		if (m_shDataInfo.size() > 0)
		{
			m_shDataInfo.clear();
		}
	}
	
	// Splits the buffer into paragraphs, lines and items.
	// '!' skips a length-prefixed block, '.' is a picture, '#' a text item,
	// 0x0d ends a paragraph and '+' sets the indent.
	public boolean MakeDrawData(boolean bInit)
	{
		// Bytes before the first 0x0d form a header: its '#' items are skipped, and that 0x0d only
		// moves nDataNum from -1 to 0. From then on nDataNum equals the index the next stored
		// paragraph gets in m_shDataInfo, which is why it can index the flag arrays. An unknown
		// byte stops parsing, and a paragraph not closed by 0x0d is not stored.
		int i, j, nLineNum = 0, nItemNum = 0;
		int nCutLen;
		int nStartPos = 0;
		boolean bFindSpec = false;
		
		DeleteSHArrayBuffer();
		
		if (m_pbyBuf == null)
		{
			m_nLineMax = 0;
			return false;
		}
	
		// The running line width is passed by reference to GetDrawWidth as a one-element array;
		// every line starts at a 20-pixel left margin plus its indent.
		int[] nDrawWid = new int[1];
		byte[] pbyBuf = m_pbyBuf;
		
		nDrawWid[0] = 20;
		// Full line width used for justification; GetOffsetWidth receives it minus any hanging
		// offset of the line.
		int nDrawWidth = VIEW_WIDTH - 20;
		int nDataNum = -1, nDataLen, nLen;

		SHDATA_INFO pDataInfo = new SHDATA_INFO();
		pDataInfo.bySpaceNum = 0;
		pDataInfo.bPicture = false;
		pDataInfo.nPictureID = -1;
		SHLINE_INFO pLineInfo = new SHLINE_INFO();
		pLineInfo.bySpaceNum = 0;
		pLineInfo.bEnd = false;
		pLineInfo.nOffset = 0;
		pLineInfo.fd = 0;
		pLineInfo.mod = 0;
		SHITEM_INFO  pItemInfo; 
		
		for (i = 0; i < m_nBufLen;)
		{
			if (pbyBuf[i] == '!')
			{
				i++;
				// The length byte is read unsigned, so a block can skip up to 255 bytes after it;
				// e.g. '!' followed by 3 consumes 5 bytes in all.
				nDataLen = pbyBuf[i] & 0x000000ff;
				i += nDataLen + 1;
				continue;
			}
			else if (pbyBuf[i] == '.')
			{
				i++;
				nLen = util.Byte2ToInt(pbyBuf, i);
				i += 2;
				pLineInfo.bySpaceNum = pDataInfo.bySpaceNum;
				pLineInfo.bEnd = false;
				pLineInfo.nOffset = 0;
				pLineInfo.fd = 0;
				pLineInfo.mod = 0;
				GetPictureItem(pDataInfo, pbyBuf, i, nLen);
				i += nLen;
				// A picture reserves whole rows: with a height of 50 and a row height of 20 it
				// takes 50/20+1 = 3 rows. The first row carries the current indent and the others
				// are blank, so text after the picture lands below the reserved rows.
				int nPictureLine = pDataInfo.nPictureHeight/ COMMON.LINE_HEIGHT[0] + 1;
				for (j = 0; j < nPictureLine; j++)
				{
					pDataInfo.ptrSHLineInfo.addElement(pLineInfo);
					pLineInfo = new SHLINE_INFO();
					pLineInfo.bySpaceNum = 0;
					pLineInfo.bEnd = false;
					pLineInfo.nOffset = 0;
					pLineInfo.fd = 0;
					pLineInfo.mod = 0;
				}
		
				continue;
			}
			else if (pbyBuf[i] == '#' && nDataNum == -1)
			{
				// A header item has a face byte, a style byte and then a two-byte length at i+3,
				// so its 5 header bytes and its text are skipped.
				nDataLen = util.Byte2ToInt(pbyBuf, i+3);
				i += 5;
				i += nDataLen;
				continue;

			}	
			else if (pbyBuf[i] == '#')
			{
				pItemInfo = new SHITEM_INFO();
				// Face and style are kept in locals so that every piece the run is split into gets
				// the same font.
				byte  byFace = pItemInfo.byFaceInfo = pbyBuf[++i];
				byte  byStyle = pItemInfo.byStyleInfo = pbyBuf[++i];
				nDataLen = util.Byte2ToInt(pbyBuf, ++i);
				i += 2;
				// A run with a zero length adds no item; i is already past its header.
				if (nDataLen <= 0)
				{
					continue;
				}
				while (nDataLen > 0)
				{
					// GetDrawWidth returns 0 when nothing more fits on this line, a positive byte
					// count where the run must be cut, and -1 when all of the remaining run fits.
					// The loop repeats until the whole run is placed.
					nCutLen = GetDrawWidth(pItemInfo, pbyBuf, i, nDataLen, nDrawWid, pLineInfo.bySpaceNum, i);
					if (nCutLen == 0)
					{
						// Nothing fits: the current line is closed as it is, and the same text is
						// retried on a fresh line.
						pLineInfo.fd = 0;
						pLineInfo.mod = 0;
						
						pDataInfo.ptrSHLineInfo.addElement(pLineInfo);
						nLineNum++;
						// After the first line of a paragraph closes, a leading mark in its first
						// item sets a hanging offset of nStartPos pixels for all later lines of
						// that paragraph.
						if (nLineNum == 1 && nItemNum > 0)
						{
							nStartPos = GetSpecWidth(pLineInfo.ptrSHItemInfo.get(0));
							if (nStartPos != 0)
							{
								bFindSpec = true;
							}
						}
						nItemNum = 0;

						pLineInfo = new SHLINE_INFO();
						pLineInfo.bySpaceNum = pDataInfo.bySpaceNum;
						pLineInfo.bEnd = false;
						pLineInfo.nOffset = 0;
						pLineInfo.fd = 0;
						pLineInfo.mod = 0;
						if (bFindSpec)
						{
							// New line width: 20-pixel margin, plus indent times
							// Samhung.m_nKoSpaceWidth, plus the hanging offset; nOffset keeps that
							// offset for justification and drawing.
							nDrawWid[0] = 20 + pLineInfo.bySpaceNum * Samhung.m_nKoSpaceWidth + nStartPos;
							pLineInfo.nOffset = nStartPos;
						}
						else
						{
							nDrawWid[0] = 20 + pLineInfo.bySpaceNum * Samhung.m_nKoSpaceWidth;
							pLineInfo.nOffset = 0;
						}
						
						continue;
					}
					else if (nCutLen > 0)
					{
							// The cut piece becomes an item, and bEnd marks the line as ended by
							// wrapping, which is what lets GetOffsetWidth justify it.
							pItemInfo.nDataLen = nCutLen;
							pItemInfo.nDataPos = i;
							pLineInfo.ptrSHItemInfo.addElement(pItemInfo);
							nItemNum++;
							
							pLineInfo.bEnd = true;
							
							float[] tmpMod = new float[1];
							tmpMod[0] = pLineInfo.mod;
							// mod goes through a one-element array so that GetOffsetWidth can
							// return the remainder of the slack together with the per-character
							// gap.
							pLineInfo.fd = GetOffsetWidth(pLineInfo, nDrawWidth - pLineInfo.nOffset, pLineInfo.bySpaceNum,tmpMod);
							pLineInfo.mod = tmpMod[0];
							
							pDataInfo.ptrSHLineInfo.addElement(pLineInfo);
							i += nCutLen;
							
							
							nLineNum++;
							if (nLineNum == 1 && nItemNum > 0)
							{
								nStartPos = GetSpecWidth(pLineInfo.ptrSHItemInfo.get(0));
								if (nStartPos != 0)
								{
									bFindSpec = true;
								}
							}
							nItemNum = 0;

							// The rest of the run continues as a new item with the same face and
							// style, on a new line.
							pItemInfo = new SHITEM_INFO();
							pItemInfo.byFaceInfo = byFace;
							pItemInfo.byStyleInfo = byStyle;
							nDataLen -= nCutLen;
							pLineInfo = new SHLINE_INFO();
							pLineInfo.bySpaceNum = pDataInfo.bySpaceNum;
							pLineInfo.bEnd = false;
							pLineInfo.nOffset = 0;
							pLineInfo.fd = 0;
							pLineInfo.mod = 0;
							if (bFindSpec)
							{
								nDrawWid[0] = 20 + pLineInfo.bySpaceNum * Samhung.m_nKoSpaceWidth + nStartPos;
								pLineInfo.nOffset = nStartPos;
							}
							else
							{
								nDrawWid[0] = 20 + pLineInfo.bySpaceNum * Samhung.m_nKoSpaceWidth;
								pLineInfo.nOffset = 0;
							}
							continue;
					}
					else
						break;
				}
				// The remainder fits on the current line, so it is added without closing the line;
				// nDrawWid already includes its width.
				if (nDataLen > 0)
				{
					pItemInfo.byFaceInfo = byFace;
					pItemInfo.byStyleInfo = byStyle;
					pItemInfo.nDataLen = nDataLen;
					pItemInfo.nDataPos = i;
					pLineInfo.ptrSHItemInfo.addElement(pItemInfo);
					nItemNum++;
					i += nDataLen;
				}
				continue;
			}
			else if (pbyBuf[i] == 0x0d && nDataNum == -1)
			{
				i++;
				nDataNum++;
				continue;
			}
			else if (pbyBuf[i] == 0x0d)
			{
				// Closing a paragraph always adds its current line, even an empty one, so every
				// stored paragraph has at least one row.
				pDataInfo.ptrSHLineInfo.addElement(pLineInfo);
				pDataInfo.bMark = false;
				nLineNum++;
				if (bInit)
				{
					// Only a first layout (bInit true) sets both flags; a rebuild with false keeps
					// the flags as they are.
					m_pbyLineState[nDataNum] = true;
					m_pbyLineShow[nDataNum] = true;
				}
				m_shDataInfo.addElement(pDataInfo);
				nDataNum++;
				pDataInfo = new SHDATA_INFO();
				pDataInfo.bySpaceNum = 0;
				pDataInfo.bPicture = false;
				pDataInfo.nPictureID = -1;
				pLineInfo = new SHLINE_INFO();
				pLineInfo.bySpaceNum = 0;
				pLineInfo.bEnd = false;
				pLineInfo.nOffset = 0;
				pLineInfo.fd = 0;
				pLineInfo.mod = 0;
				i++;
				nDrawWid[0] = 20;
				nLineNum = 0;
				nItemNum = 0;
				bFindSpec = false;
				nStartPos = 0;
				continue;
			}
			else if (pbyBuf[i] == '+')
			{
				// The indent byte is applied to the paragraph and to the current line, and it
				// widens the line by that many m_nKoSpaceWidth units.
				pDataInfo.bySpaceNum = pbyBuf[i + 1];
				pLineInfo.bySpaceNum = pbyBuf[i+1];
				nDrawWid[0] += pbyBuf[i+1] * Samhung.m_nKoSpaceWidth;
				i += 2;
				continue;
			}
			else
			{
				break;
			}
		}

		return true;
	}
	
	/**
	 * Looks the picture key up in DicLink.g_shImgSearch. On a hit, the stored data begins with a
	 * 4-byte width and a 4-byte height, which fill the paragraph's picture fields, and the key
	 * index becomes nPictureID. On a miss, or when the search object is null, the paragraph keeps
	 * bPicture false. The key buffer holds 256 bytes, so a longer key makes arraycopy throw.
	 */
	void GetPictureItem(SHDATA_INFO pDataInfo, byte[] pbyBuf, int nPos, int nLen)
	{
		int nIndex;
		int nDicSize;
		
		byte[] lpKey = new byte[256];
		
		System.arraycopy(pbyBuf,nPos,lpKey,0,nLen);
		
		if (DicLink.g_shImgSearch != null)
		{
			byte[] lpDicKey = new byte[256];
			int nRet = DicLink.g_shImgSearch.Search(lpKey,nLen,lpDicKey,null,0);
			if (nRet >= 0 && util.wcslen(lpDicKey) != 0)
			{
				nIndex = DicLink.g_shImgSearch.GetCurrentKeyIndex();
				nDicSize = DicLink.g_shImgSearch.GetKeyFromDataLen(nIndex);
				byte[] lpData = new byte[nDicSize + 1];
				
				nDicSize = DicLink.g_shImgSearch.GetKeyFromData(nIndex, lpData, nDicSize);
				if (lpData != null && nDicSize != 0)
				{
					int nImageWidth = util.Byte4ToInt(lpData, 0);
					int nImageHeight = util.Byte4ToInt(lpData, 4);
					
					pDataInfo.bPicture = true;
					pDataInfo.nPictureID = nIndex;
					pDataInfo.nPictureWidth = nImageWidth;
					pDataInfo.nPictureHeight = nImageHeight;
					
				}
			}
		}
	}
	
	/**
	 * Marks each paragraph whose next paragraph is indented deeper, making it the head of a group.
	 * The first pass also copies a head's state flag onto the same-level paragraphs that follow
	 * it, until the indent drops back. Paragraph 0 and the last paragraph are never marked by this
	 * pass.
	 */
	void MakeMarkLine()
	{
		int i = 0, n;
		int size = m_shDataInfo.size();

		if (size > 0)
		{
			SHDATA_INFO pCurArray, pNextArray;
			boolean bShow = true;
			for (i = 1; i < size - 1; i++)
			{
				pCurArray = m_shDataInfo.get(i);
				pNextArray = m_shDataInfo.get(i + 1);

				if (pCurArray.bySpaceNum < pNextArray.bySpaceNum)
				{
					pCurArray.bMark = true;
					bShow = m_pbyLineState[i];
				}
				else if (pCurArray.bySpaceNum > pNextArray.bySpaceNum)
				{
					m_pbyLineState[i] = bShow;
					bShow = true ;
				}
				else
				{
					m_pbyLineState[i] = bShow;
				}
			}

			// The loop leaves i at size - 1, or at 1 when there is a single paragraph, so the last
			// paragraph gets the running value.
			m_pbyLineState[i] = bShow;

			// For each head, the deeper paragraphs that follow it are walked. The head is unmarked
			// when one of them is also a head and its own indent is not 1, or when it is one line
			// holding one item of at most 2 bytes, i.e. one character. Either way its state flag
			// becomes true.
			for (i = 0; i < size - 1; i++)
			{
				pCurArray = m_shDataInfo.get(i);
				if (pCurArray.bMark)
				{
					n = 1;
					if (i + n >= size)
					{
						break;
					}
					pNextArray = m_shDataInfo.get(i + n);
					while (pCurArray.bySpaceNum < pNextArray.bySpaceNum)
					{
						if (pNextArray.bMark && pCurArray.bySpaceNum != 1)
						{
							pCurArray.bMark = false;
							m_pbyLineState[i] = true;
							break;
						}
						else if (pCurArray.bMark && pCurArray.ptrSHLineInfo.size() == 1
								&& pCurArray.ptrSHLineInfo.get(0).ptrSHItemInfo.size() == 1)
						{
							SHITEM_INFO pItemInfo = pCurArray.ptrSHLineInfo.get(0).ptrSHItemInfo.get(0);
							if (pItemInfo.nDataLen <= 2)
							{
								pCurArray.bMark = false;
								m_pbyLineState[i] = true;
							}
							break;
						}
						n++;
						if (n >= size - i)
						{
							break;
						}
						pNextArray = m_shDataInfo.get(i + n);
					}
				}
			}
		}
	}

	/**
	 * Returns the pixel width of a leading mark in the item, or 0 when it starts with none. A mark
	 * is one of the listed signs as first character, or KCGFont_Korean_alphabet_sign_au,
	 * optionally followed by KCGFont_Korean_alphabet_sign_aun. The width is overwritten at each
	 * accepted character, so for that pair only the second character's width is returned.
	 */
	int GetSpecWidth(SHITEM_INFO pItemInfo)
	{
		int i;
		byte byFace, bySize, byStyle;
		int nLetterWidth = 0;
		char wLetter;
		boolean bFindBasse = false;


		// Packed font fields: the face is the high nibble of byFaceInfo, the size flag is the low
		// nibble of byStyleInfo, and the style is its high nibble; e.g. byStyleInfo 0x11 gives
		// style 1 and size flag 1.
		byFace = (byte) ((pItemInfo.byFaceInfo >> 4) & 0x0f);
		bySize = (byte) (pItemInfo.byStyleInfo & 0x0f);
		byStyle = (byte) ((pItemInfo.byStyleInfo >> 4) & 0x0f);

		for (i = 0; i < pItemInfo.nDataLen; i += 2)
		{
			wLetter = CommonFunc.MAKEWORD(m_pbyBuf[pItemInfo.nDataPos + i], m_pbyBuf[pItemInfo.nDataPos + i + 1]);
			if (i == 0)
			{
				// circled numbers, circled Hangul, reference mark or hyphen
				if ((wLetter >= COMMON.KCGFont_ring_digit_sign_1 && wLetter <= COMMON.KCGFont_ring_digit_sign_90)
					|| (wLetter >= COMMON.KCGFont_ring_alphabet_consonant_sign_ku && wLetter <= COMMON.KCGFont_ring_alphabet_consonant_sign_hu)
					|| wLetter == COMMON.KCGFont_reference_sign || wLetter == COMMON.KCGFont_minus_sign)
				{
				}
				else if (wLetter == COMMON.KCGFont_Korean_alphabet_sign_au)
				{
					bFindBasse = true;
				}
				else
				{
					break;
				}
			}
			else if (i == 2 && bFindBasse && wLetter == COMMON.KCGFont_Korean_alphabet_sign_aun)
			{
			}
			else
			{
				break;
			}

			nLetterWidth = GetLetterWidth(wLetter, byFace, bySize, byStyle);
		}

		return nLetterWidth;
	}
	
	/**
	 * Measures len bytes of two-byte characters from nOff, adding to the width already in
	 * nDrawWid[0] one character at a time, and decides where to break. It returns -1 when
	 * everything fits. Otherwise it returns a cut length ending at the last space, ';', ']', ')'
	 * or ',', or 0 when the caller should move the whole text to a new line.
	 */
	int GetDrawWidth(SHITEM_INFO pItemInfo, byte[] pbyData, int nOff, int len, int[] nDrawWid, int nOffset, int nCurOffset)
	{
		int i, nCharWid, nCutLen = -1;
		byte byFace, bySize, byStyle;
		char wCode;
		boolean bOverflow = false;
		int nEnd = 0;
		
		byFace = (byte) ((pItemInfo.byFaceInfo >> 4) & 0x0f);
		bySize = (byte) (pItemInfo.byStyleInfo & 0x0f);
		byStyle = (byte) ((pItemInfo.byStyleInfo >> 4) & 0x0f);

		for (i = nOff; i < len + nOff; )
		{
			wCode = CommonFunc.MAKEWORD(pbyData[i], pbyData[i + 1]);
			switch (wCode)
			{
			case ' ':
			case ';':
			case ']':
			case ')':
			case ',':
				// nEnd is the byte length up to and including the latest break character, e.g. 6
				// when the third character is a space.
				nEnd = i - nOff + 2;
				break;
			default:
				break;
			}
			nCharWid = GetLetterWidth(wCode, byFace, bySize, byStyle);
			if (nDrawWid[0] + nCharWid <= VIEW_WIDTH - RIGHT_OFFSET)
			{
				nDrawWid[0] += nCharWid;
				i += 2;
			}
			else if (nEnd != len && (byFace == COMMON.FACE_CHANG_G || byFace == COMMON.FACE_CHANG_M || byFace == COMMON.FACE_SIM || byFace == COMMON.FACE_MSMINJO))
			{
				// For these faces text may break between any two characters, so the cut falls just
				// before the character that overflowed.
				nCutLen = i - nOff;
				bOverflow = true;
				break;
			}
			else
			{
				// Other faces break at the last break character. With none seen, IsOverflowLen
				// checks whether the whole text would overflow even a fresh line starting at the
				// indent; if so it is cut at the overflowing character, otherwise 0 sends it to a
				// new line. If the overflowing character is a break at the very end, nEnd equals
				// len, and -1 keeps it on the line.
				if (nEnd != len)
				{
					nCutLen = nEnd;
				}
				if (nEnd == 0)
				{
					if (IsOverflowLen(pItemInfo, pbyData, nOff, len, Samhung.m_nKoSpaceWidth * nOffset + 20))
					{
						nCutLen = i - nOff;
					}
				}
				bOverflow = true;
				break;
			}
		}

		boolean bNextOver = false;
		// For FACE_TIMERU and FACE_PRONRU, a text that fits is still cut at its last break when
		// IsRussiaEnd finds that the text right after it overflows before its own break. The last
		// word then moves to the next line with its continuation. With no break in this text, nEnd
		// is 0, and the returned 0 moves all of it.
		if ((byFace == COMMON.FACE_TIMERU || byFace == COMMON.FACE_PRONRU))
		{
			if (!bOverflow && IsRussiaEnd(nCurOffset + len,nDrawWid[0],bNextOver) && nEnd != len)
			{
				nCutLen = nEnd;
				if (nEnd == 0 && bNextOver)
				{
					nCutLen = 0;
				}
			}
		}

		return nCutLen;
	}

	/**
	 * Scans the items after nStart, carrying the line width on from nLineWid. It returns true when
	 * an item in FACE_PRONRU or FACE_TIMERU overflows the line before any break character of its
	 * own. '+' bytes are stepped over, while any other byte or an item in another face ends the
	 * scan with false.
	 */
	boolean IsRussiaEnd(int nStart, int nLineWid, boolean bNextOver)
	{
		int i, j, nEnd = 0;
		int nLetterWidth = 0;
		char wLetter;
		boolean bRet = false;

		SHITEM_INFO pItemInfo;
		int nDataLen;
		byte[] pbyBuf = m_pbyBuf;
		byte byFace, bySize, byStyle;

		for (i = nStart; i < m_nBufLen; )
		{
			if (pbyBuf[i] == '#')
			{
				pItemInfo = new SHITEM_INFO();
				pItemInfo.byFaceInfo = pbyBuf[i + 1];
				pItemInfo.byStyleInfo = pbyBuf[i + 2];
				nDataLen = util.Byte2ToInt(pbyBuf, i+3);
				i += 5;
				if (nDataLen <= 0)
				{
					continue;
				}
				byFace = (byte) ((pItemInfo.byFaceInfo >> 4) & 0x0f);
				bySize = (byte) (pItemInfo.byStyleInfo & 0x0f);
				byStyle = (byte) ((pItemInfo.byStyleInfo >> 4) & 0x0f);
				if (byFace == COMMON.FACE_PRONRU || byFace == COMMON.FACE_TIMERU)
				{
					nEnd = 0;
					// nEnd restarts for each item, so only a break inside the overflowing item
					// counts.
					for (j = 0; j < nDataLen; j += 2)
					{
						wLetter = CommonFunc.MAKEWORD(pbyBuf[i + j], pbyBuf[i + j + 1]);

						switch (wLetter)
						{
						case ' ':
						case ';':
						case ']':
						case ')':
						case ',':
							nEnd = j + 2;
							break;
						default:
							break;
						}

						nLetterWidth = GetLetterWidth(wLetter, byFace, bySize, byStyle);
						if (nLineWid + nLetterWidth <= VIEW_WIDTH - RIGHT_OFFSET)
						{
							nLineWid += nLetterWidth;
						}
						else
						{
							if (nEnd > 0)
							{
							}
							else
							{
								bRet = true;
							}
							break;
						}
					}

					if (bRet)
					{
						break;
					}
					else if (byFace == COMMON.FACE_PRONRU)
					{
						i += nDataLen;
					}
				}
				else
				{
					break;
				}
			}
			else if (pbyBuf[i] == '+')
			{
				i += 2;
				bRet = false;
			}
			else
			{
				bRet = false;
				break;
			}
		}	
		return bRet;
	}
	
	/**
	 * Returns true when the item's text, measured from a starting width nWidth, would pass
	 * VIEW_WIDTH - RIGHT_OFFSET; GetDrawWidth passes 20 plus the indent, e.g. 20 + 2 ×
	 * m_nKoSpaceWidth for an indent of 2.
	 */
	boolean IsOverflowLen(SHITEM_INFO pItemInfo, byte[] pbyData, int nSta, int len, int nWidth)
	{
		int i, nCharWid;
		int nDrawWid = nWidth;
		char wCode;
		byte byFace, bySize, byStyle;
		boolean bRet = false;

		byFace = (byte) ((pItemInfo.byFaceInfo >> 4) & 0x0f);
		bySize = (byte) (pItemInfo.byStyleInfo & 0x0f);
		byStyle = (byte) ((pItemInfo.byStyleInfo >> 4) & 0x0f);

		for (i = nSta; i < nSta + len; )
		{
			wCode = CommonFunc.MAKEWORD(pbyData[i], pbyData[i + 1]);
			switch (wCode)
			{
			case ' ':
			case ';':
			case ']':
			case ')':
			case ',':
				bRet = false;
				break;
			default:
				break;
			}

			nCharWid = GetLetterWidth(wCode, byFace, bySize, byStyle);
			if (nDrawWid + nCharWid <= VIEW_WIDTH - RIGHT_OFFSET)
			{
				nDrawWid += nCharWid;
				i += 2;
			}
			else
			{
				bRet = true;
				break;
			}
		}

		return bRet;
	}
	
	/**
	 * Decodes an item's packed fields into the one-element outputs: the color comes from the low
	 * nibble of byFaceInfo, the face from its high nibble (values above 9 become FACE_NEW), and
	 * the size flag and style from byStyleInfo. On return, bySize[0] holds the point size, cast to
	 * a byte. The result is a vertical text offset: -1 for FACE_PRONRU and 0 otherwise.
	 */
	int GetLogFont(SHITEM_INFO pItemInfo, Typeface[] lpLogFont, byte[] byColor, byte[] byFace, byte[] bySize, byte[] byStyle)
	{
		int nOffset = 0;
		byColor[0] = (byte) (pItemInfo.byFaceInfo & 0x0f);
		byFace[0] = (byte) ((pItemInfo.byFaceInfo >> 4) & 0x0f);
		bySize[0] = (byte) (pItemInfo.byStyleInfo & 0x0f);
		byStyle[0] = (byte) ((pItemInfo.byStyleInfo >> 4) & 0x0f);

		if (byFace[0] > 9)
		{
			byFace[0] = COMMON.FACE_NEW;
		}

		// Size flag 0 gives Samhung.m_FONTSIZE and any other value two points more; each face then
		// adds its own offset, except FACE_CHANG_G and FACE_CHANG_M.
		int nFontSize = Samhung.m_FONTSIZE;
		if(bySize[0]==0)
			nFontSize = Samhung.m_FONTSIZE;
		else
			nFontSize = Samhung.m_FONTSIZE + 2;
			
		switch (byFace[0])
		{
		case COMMON.FACE_NEW:
			nFontSize += COMMON.EN_FONTSIZE_OFFSET;
			nOffset = 0;
			break;
		case COMMON.FACE_SIM:
			nFontSize += COMMON.CH_FONTSIZE_OFFSET;
			nOffset = 0;
			break;
		case COMMON.FACE_MSMINJO:
			nFontSize += COMMON.JP_FONTSIZE_OFFSET;
			nOffset = 0;
			break;
		case COMMON.FACE_CHANG_G:
		case COMMON.FACE_CHANG_M:
			nOffset = 0;
			break;
		case COMMON.FACE_TIMERU:
			nFontSize += COMMON.RU_FONTSIZE_OFFSET;
			nOffset = 0;
			break;
		case COMMON.FACE_PRONSH:
			nFontSize += COMMON.PRONSH_FONTSIZE_OFFSET;
			nOffset = 0;
			break;
		case COMMON.FACE_PRONED:
			nFontSize += COMMON.PRONED_FONTSIZE_OFFSET;
			nOffset = 0;
			break;
		case COMMON.FACE_PRONRU:
			nFontSize += COMMON.PRONRU_FONTSIZE_OFFSET;
			nOffset = -1;
			break;
		case COMMON.FACE_PRONCH:
			nFontSize += COMMON.PRONCH_FONTSIZE_OFFSET;
			nOffset = 0;
			break;
		default:
			break;
		}
		
		bySize[0] = (byte) nFontSize;

		return nOffset;
	}

	/**
	 * Adds the byte length of every item in the paragraph to n[0]; draw uses it to carry its
	 * running text position past hidden paragraphs.
	 */
	void GetRealPos(SHDATA_INFO pDataInfo, int[] n)
	{
		int i;

		for (i = 0; i < pDataInfo.ptrSHLineInfo.size(); i++)
		{
			SHLINE_INFO pLineInfo = pDataInfo.ptrSHLineInfo.get(i);
			for (int j = 0; j < pLineInfo.ptrSHItemInfo.size(); j++)
			{
				SHITEM_INFO pItemInfo = pLineInfo.ptrSHItemInfo.get(j);
				n[0] += pItemInfo.nDataLen;
			}
		}
	}

	/**
	 * For each marked paragraph, sets its state flag to bAllShow. It then applies bAllShow to the
	 * visibility of each following paragraph that is indented deeper, and to the state of marked
	 * ones among them, stopping at the first paragraph indented no deeper than the head.
	 * Paragraphs outside any group keep their flags, and ResetScroll resizes the view afterwards.
	 */
	public void SetViewState(boolean bAllShow)
	{
		SHDATA_INFO pDataInfo;
		byte bySpaceNum = 0;
		int i;

		int size = m_shDataInfo.size();
		for (i = 0; i < size; i++)
		{
			pDataInfo = m_shDataInfo.get(i);
			if (pDataInfo.bMark)
			{
				m_pbyLineState[i] = bAllShow;
				bySpaceNum = pDataInfo.bySpaceNum;
				i++;
				for (; i < m_shDataInfo.size(); i++)
				{
					SHDATA_INFO pDataInfo1 = m_shDataInfo.get(i);

					if(pDataInfo1.bySpaceNum<=bySpaceNum){
						// Step back, so that the outer loop's i++ lands on this paragraph and can
						// treat it as a head.
						i--;
						break;
					}

					if(pDataInfo1.bMark)
						m_pbyLineState[i] = bAllShow;

					m_pbyLineShow[i] = bAllShow;

				}
			}
		}
		ResetScroll();
	}
	
	//현재폰트정보에 따른 글자폭을 얻는다.
	int GetLetterWidth(char wCode, byte byFace, byte bySize, byte byStyle)
	{
		// Font size follows the same rule as GetLogFont. Some cases return early from tables or
		// fixed widths instead of measuring; e.g. in a face with no case here, a code from 0xAC00
		// to 0xD7A3 at size flag 0 returns Samhung.m_nKoWidth.
		float nFontSize = 0;
		
		if(bySize==0)
			nFontSize = Samhung.m_FONTSIZE;
		else
			nFontSize = Samhung.m_FONTSIZE + 2;
		
		if (byFace == COMMON.FACE_PRONSH)
		{
			nFontSize += COMMON.PRONSH_FONTSIZE_OFFSET;
		}
		else if (byFace == COMMON.FACE_PRONED)
		{
			nFontSize += COMMON.PRONED_FONTSIZE_OFFSET;
		}
		else if (byFace == COMMON.FACE_PRONRU)
		{
			nFontSize += COMMON.PRONRU_FONTSIZE_OFFSET;
		}
		else if (byFace== COMMON.FACE_PRONCH)
		{
			nFontSize += COMMON.PRONCH_FONTSIZE_OFFSET;
		}
		else if (byFace == COMMON.FACE_SIM)
		{
			nFontSize += COMMON.CH_FONTSIZE_OFFSET;
		}
		else if (byFace == COMMON.FACE_MSMINJO)
		{
			nFontSize += COMMON.JP_FONTSIZE_OFFSET;
		}
		else if (byFace == COMMON.FACE_NEW)
		{
			// For FACE_NEW, style 2 shares the style-0 row, and at size flag 0 an ASCII code is
			// looked up in Samhung.g_ENLetterSize by style and code.
			if (byStyle == 2)
				byStyle = 0;
			if (bySize == 0 && wCode < 0x80)
			{
				return Samhung.g_ENLetterSize[byStyle][wCode];
			}
			nFontSize += COMMON.EN_FONTSIZE_OFFSET;
		}
		else if (byFace == COMMON.FACE_TIMERU)
		{
			// For FACE_TIMERU, a space has the fixed width Samhung.m_nRuSpaceWidth. At size flag
			// 0, in any style but 1, codes 0x0401 to 0x0451 come from Samhung.g_RULetterSize
			// indexed from 0x0401, e.g. 0x0410 uses entry 15.
			if(wCode==0x0020)
				return Samhung.m_nRuSpaceWidth;
			if (byStyle == 1)
			{
				nFontSize += COMMON.RU_FONTSIZE_OFFSET;
			}
			else if (wCode >= 0x0401 && wCode <= 0x0451 && bySize==0)
			{
				return Samhung.g_RULetterSize[wCode - 0x0401];
			}
			else
				nFontSize += COMMON.RU_FONTSIZE_OFFSET;
		}
		else
		{
			if (wCode>= 0xac00 && wCode <= 0xd7a3 && bySize==0)
			{
				return Samhung.m_nKoWidth;
			}
			else if (wCode == 0x0020)
			{
				return Samhung.m_nKoSpaceWidth;
			}
		}

		// Faces past the typeface table fall back to FACE_CHANG_M so that the m_font lookup stays
		// in range.
		if (byFace >= COMMON.FACE_FONTMAX)
			byFace = COMMON.FACE_CHANG_M;
		
		m_Paint.setTypeface(GetCurrentFace(byFace, byStyle));
		m_Paint.setTextSize(nFontSize);

		float[] widths = new float[1];
		char[] strBuf = new char[1];
		strBuf[0] = wCode;
	 
		String str = new String(strBuf, 0, 1);
		m_Paint.getTextWidths(str, widths);
		// The measured width is truncated to whole pixels, and a zero or negative result falls
		// back to the font size.
		int i = (int) widths[0];

		if (i <= 0)
			i = (int) nFontSize;

		return i;
	}
	
	/**
	 * Maps the style nibble to an m_font slot: 1, 4, 5 and 6 use bold, and every other value uses
	 * normal.
	 */
	Typeface GetCurrentFace(byte byFace, byte byStyle)
	{
		int nStyle;
		
		switch (byStyle)
		{
		case 1:
			nStyle = m_byFontBold;
			break;
		case 2:
			nStyle = m_byFontNormal;
			break;
		case 3:
			nStyle = m_byFontNormal;
			break;
		case 4:
			nStyle = m_byFontBold;
			break;
		case 5:
		case 6:
			nStyle = m_byFontBold;
			break;
		default:
				nStyle = m_byFontNormal;
				break;
		}
		
		return m_font[byFace][nStyle];
	}
	
	/**
	 * Computes the extra spacing that justifies a wrapped line to nWidth. It sums the widths of
	 * all characters, skipping a leading space of the first item and taking back the width of a
	 * trailing space of the last item. Lines with no items, or with bEnd false, get 0.
	 */
	float GetOffsetWidth(SHLINE_INFO pLineInfo, int nWidth, int nSpace, float[] mod)
	{
		int k, l, nItemNum, nCharWid, nCharCnt = 0, nLineInfoWidth = 0;
		byte byFace, bySize, byStyle;
		float fd;
		char wCode = 0;
		SHITEM_INFO pItemInfo;
		
		mod[0] = 0;

		nItemNum = pLineInfo.ptrSHItemInfo.size();
		if (nItemNum < 1)
			return 0;
		
		if (!pLineInfo.bEnd)
		{
			return 0;
		}

		for (k = 0; k < nItemNum; k++)
		{
			pItemInfo = pLineInfo.ptrSHItemInfo.get(k);
			byFace = (byte) ((pItemInfo.byFaceInfo >> 4) & 0x0f);
			bySize = (byte) (pItemInfo.byStyleInfo & 0x0f);
			byStyle = (byte) ((pItemInfo.byStyleInfo >> 4) & 0x0f);
			nCharWid = 0;
			for (l = 0; l < pItemInfo.nDataLen; l += 2)
			{
				wCode = CommonFunc.MAKEWORD(m_pbyBuf[pItemInfo.nDataPos + l], m_pbyBuf[pItemInfo.nDataPos + l + 1]);
				if (k != 0 || l != 0 || wCode != ' ')
				{
					nCharWid = GetLetterWidth(wCode, byFace, bySize, byStyle);
					nLineInfoWidth += nCharWid;
					nCharCnt++;
				}
			}
			if (k == pLineInfo.ptrSHItemInfo.size() - 1 && l == pItemInfo.nDataLen && wCode == ' ')
			{
				nLineInfoWidth -= nCharWid;
			}
		}

		if (nCharCnt == 0)
		{
			return 0;
		}

		// The slack is split evenly with integer arithmetic, and the remainder goes to mod. With
		// nWidth 238, a text width of 200, no indent and 8 characters, the slack is 238-200-8 =
		// 30, so fd = 3, mod = 6, and draw gives the first 6 characters one extra pixel. The gap
		// is capped at 10.
		fd = (nWidth - nLineInfoWidth - Samhung.m_nKoSpaceWidth * nSpace - RIGHT_OFFSET) / nCharCnt;
		mod[0] = (nWidth - nLineInfoWidth - Samhung.m_nKoSpaceWidth * nSpace - RIGHT_OFFSET) % nCharCnt;

		return (fd > 10) ? 10 : fd;
	}

	/**
	 * Recounts visible rows and sets the height to rows × LINE_HEIGHT[0] + 6, never below
	 * VIEW_HEIGHT, so the view is as tall as its content. m_nScrollSize is the number of rows in
	 * VIEW_HEIGHT, e.g. (230 - 3) / 20 = 11 for a row height of 20. m_nScrollMax goes negative
	 * when the content is shorter than the view.
	 */
	void ResetScroll()
	{
		GetScrollInfo();
	   
		int nHeight = m_nLineMax * COMMON.LINE_HEIGHT[0] + 6;

		m_nScrollSize = (VIEW_HEIGHT - 3) / COMMON.LINE_HEIGHT[0];
		
		if (nHeight < VIEW_HEIGHT)
		{
			nHeight = VIEW_HEIGHT;
		}
		
		setHeight(nHeight);
		m_nScrollMax = m_nLineMax - m_nScrollSize;
	}
		
	/**
	 * Sums the row counts of visible paragraphs into m_nLineMax; with no paragraphs it leaves
	 * m_nLineMax unchanged.
	 */
	void GetScrollInfo()
	{
		int nDataLine = m_shDataInfo.size();
		int i = 0;
		SHDATA_INFO pDataInfo;
		int nLineNum = 0;
		if (nDataLine > 0)
		{
			for (i = 0; i < nDataLine; i++)
			{
				 pDataInfo = m_shDataInfo.get(i);
				 if (m_pbyLineShow[i])
				 {
					 nLineNum = nLineNum + pDataInfo.ptrSHLineInfo.size();
				 }
			}
			m_nLineMax = nLineNum;
		}
	}

	/**
	 * Only stores the size; the new width is used at the next SetData.
	 */
	public void setWidthHeight(int nWidth,int nHeight)
	{
		VIEW_WIDTH = nWidth;
		VIEW_HEIGHT = nHeight;
	}
	
	/**
	 * Drops the parsed layout when the view leaves its window; m_pbyBuf stays referenced.
	 */
	@Override
	protected void onDetachedFromWindow() {
		DeleteSHArrayBuffer();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Paints on white, shifted 20 pixels down. Rows are counted over visible paragraphs only: rows
	 * before m_nScrollPos are skipped, and painting stops at the first row after m_nScrollPos +
	 * m_nScrollSize. y starts at that first row's own position inside the full-height view. It
	 * ends with invalidate(), which requests another draw pass.
	 */
	@Override
    public void draw(Canvas canvas) {
      canvas.drawColor(Color.WHITE);
	  
		m_Paint.setAntiAlias(true);	
		canvas.translate(0, 20);
			
		int nDataNum = m_shDataInfo.size();
		if (nDataNum > 0)
		{
			SHITEM_INFO pItemInfo;
			char wCode;
			SHDATA_INFO pDataInfo;
			SHLINE_INFO pLineInfo;
			byte[] byColor = new byte[1];
			byte[] byFace = new byte[1];
			byte[] bySize = new byte[1];
			byte[] byStyle = new byte[1];
			int nDrawLineNum = 0;
			boolean bDrawEnd = false, bPicture;
			int nCharCount, nCharWid, i, j, k,l;
			
			Typeface[] lpLogFont = new Typeface[1];
			
			int y = m_nScrollPos * COMMON.LINE_HEIGHT[0]+3;
			int x = 0, nLineOffset, nOffsetY, textColor;
			float fx = 20, fd, mod, fe;
			int[] nRealPos = new int[1];
			
			char[] wp;
			int wLen = 0;
						
			for (i = 0; i < nDataNum ; i++)
			{
				pDataInfo = m_shDataInfo.get(i);
				if (m_pbyLineShow[i])
				{
					bPicture = pDataInfo.bPicture;
					for (j = 0; j < pDataInfo.ptrSHLineInfo.size(); j++)
					{
						if (nDrawLineNum> m_nScrollPos + m_nScrollSize)
						{
							bDrawEnd = true;
							break;
						}
						pLineInfo = pDataInfo.ptrSHLineInfo.get(j);
						if (nDrawLineNum >= m_nScrollPos && nDrawLineNum <= m_nScrollPos + m_nScrollSize)
						{
							byte bySpace = pLineInfo.bySpaceNum;
							nLineOffset = pLineInfo.nOffset;
	
							// A row starts at x 20 plus its indent, and the hanging offset applies
							// from a paragraph's second row on, matching the widths used while
							// wrapping.
							if (bySpace > 0)
							{
								fx += Samhung.m_nKoSpaceWidth * bySpace;
							}
							if (nLineOffset > 0 && j > 0)
							{
								fx += nLineOffset;
							}
							if (bPicture)
							{
								// The picture's bytes are fetched from the search object and
								// decoded with BitmapFactory on every draw of its row.
								int nIndex = pDataInfo.nPictureID;
								int nDicSize = DicLink.g_shImgSearch.GetKeyFromDataLen(nIndex);
								byte[] lpImageData = new byte[nDicSize+1];
								nDicSize = DicLink.g_shImgSearch.GetKeyFromData(nIndex, lpImageData, nDicSize);

								// skip the 8-byte width/height header
								System.arraycopy(lpImageData, 8, lpImageData, 0, nDicSize- 8);
		
								if (nDicSize > 0)
								{
									m_image = BitmapFactory.decodeByteArray(lpImageData,0,nDicSize-8);
								}
								else
								{
									m_image = null;
								}
								
								if (nIndex >= m_nImagePos.length)
									m_nImagePos = Arrays.copyOf(m_nImagePos, nIndex + 1);
								// A picture keeps the y of the first row it was painted at, so
								// later draws place it at the same spot; SetData clears these
								// positions.
								if (m_nImagePos[nIndex] == 0)
									m_nImagePos[nIndex] = y ;
								
								canvas.translate(0, -20);
								Rect imageRect,rcImage;
								imageRect = new Rect(0,0,pDataInfo.nPictureWidth,pDataInfo.nPictureHeight);
								rcImage = new Rect((int)fx + 20, m_nImagePos[nIndex], (int)fx + pDataInfo.nPictureWidth + 20,m_nImagePos[nIndex] + pDataInfo.nPictureHeight);
								
								canvas.drawBitmap(m_image,imageRect,rcImage,m_Paint);
								fx += pDataInfo.nPictureWidth;
								bPicture = false;
							}
	
							fd = pLineInfo.fd;
							mod = pLineInfo.mod;
	
							nCharCount = 0;
	
							for (k = 0; k < pLineInfo.ptrSHItemInfo.size(); k++)
							{
								pItemInfo = pLineInfo.ptrSHItemInfo.get(k);
		
								nOffsetY = GetLogFont(pItemInfo, lpLogFont, byColor, byFace, bySize, byStyle);
								
								// The color nibble picks a fixed color for values 1 to 5, and any
								// other value draws black.
								if (byColor[0] == 5)
								{
									textColor = Color.RED;
								}
								else if (byColor[0] == 4)
								{
									textColor = Color.BLUE;
								}
								else if (byColor[0] == 3)
								{
									textColor = 0xFF008000;
								}
								else if (byColor[0] == 2)
								{
									textColor = 0xFF000080;
								}
								else if (byColor[0] == 1)
								{
									textColor = 0xFF800000;
								}
								else
								{
									textColor = Color.BLACK;
								}
								
								m_Paint.setColor(textColor);

								// Faces above 10 fall back to FACE_CHANG_M.
								if (byFace[0] > 10)
									byFace[0] = COMMON.FACE_CHANG_M;

								m_Paint.setTypeface(GetCurrentFace(byFace[0], byStyle[0]));
								m_Paint.setTextSize(bySize[0]);

								wp = new char[pItemInfo.nDataLen];
								wLen = 0;
								
								// Characters are drawn one at a time at x = (int)fx. fx then
								// advances by the measured width plus the line's gap fd, plus one
								// pixel while nCharCount is below mod. A leading space of the
								// first item is not drawn but still counts in nCharCount.
								for (l = 0; l < pItemInfo.nDataLen; l+=2)
								{
									x = (int)fx;
									wCode = CommonFunc.MAKEWORD(m_pbyBuf[pItemInfo.nDataPos + l], m_pbyBuf[pItemInfo.nDataPos + l + 1]);
									fe = (mod > nCharCount) ? 1 : 0;
									nCharCount++;
									if (k == 0 && l == 0 && wCode == ' ')
									{
										continue;
									}
									wp[wLen++] = wCode;

									{
										String string = new String(wp,0,wLen);
										canvas.drawText(string,x,y+nOffsetY+3,m_Paint);
										
										float[] widths = new float[wLen];
										m_Paint.getTextWidths(string, widths);
										nCharWid = 0;
										for (int nL = 0;nL<wLen;nL++){
											nCharWid += (int)widths[nL];
										}										
									}
							
									fx += (nCharWid + fd + fe);
	
									for (int m=0;m<wLen;m++)
										wp[m]='\0';
									wLen=0;
								}
								nRealPos[0] += pItemInfo.nDataLen;
							}
							
							// Rows of the first paragraph advance y by 2 extra pixels.
							if(i==0)
								y += (COMMON.LINE_HEIGHT[0] + 2);
							
							else
								y += COMMON.LINE_HEIGHT[0]; 
							fx=20;
						}
						else
						{
							// Rows outside the window are not drawn, but their byte lengths still
							// advance nRealPos.
							for (int k2 = 0; k2 < pLineInfo.ptrSHItemInfo.size(); k2++)
							{
								pItemInfo = pLineInfo.ptrSHItemInfo.get(k2);
								nRealPos[0] += pItemInfo.nDataLen;
							}
						}
	
						nDrawLineNum++;
					}
					if (bDrawEnd)
					{
						break;
					}
				}
				else
				{
					GetRealPos(pDataInfo, nRealPos);
				}
			}
			invalidate();
		}
	}
	
	
}
