/*
 * Helpers for C-style buffers: zero-terminated byte and char arrays, two-byte code units stored
 * low byte first, and little-endian integers. Lengths are found by scanning for a zero, so each
 * buffer needs a terminator before its end or the scan throws ArrayIndexOutOfBoundsException.
 */
package com.app.dic.samhung;

public class util {
	/**
	 * Counts bytes from offset up to, not including, the first zero; {65,66,0} from 0 gives 2.
	 */
	public static int strlen(byte[] key, int offset)
	{
		int i;
		for (i=offset; key[i] != 0; i++)
		{
		}
		return i-offset;
	}

	public static int wcslen(char[] key, int offset)
	{
		int i;
		for (i=offset; key[i] != 0; i++)
		{
		}
		return i;
	}
	
	/**
	 * Returns the byte length up to the first zero code unit, checked only at even indexes;
	 * {65,0,66,0,0,0} gives 4.
	 */
	public static int wcslen(byte[] key)
	{
		int i;
		for (i=0; true; i+=2)
		{
			if (key[i] == 0 && key[i+1] == 0)
			{
				break;
			}
		}
		return i;
	}

	/**
	 * Copies len bytes two at a time into uni and returns the count copied; an odd len also copies
	 * the byte after it.
	 */
	public static int wmemcpyUni(byte[] key, int len, byte[] uni)
	{
		int destpos;
		destpos = 0;
		
		for (int i = 0; i < len; i+=2 )
		{
			uni[destpos++] = key[i];
			uni[destpos++] = key[i+1];
		}
		
		return destpos;
	}
	
	/**
	 * buf1 must have room for both strings plus a terminator; the copy starts over buf1's old
	 * zero.
	 */
	public static void strcat(byte[] buf1, byte[] buf2)
	{
		int n1, n2;
		
		n1 = strlen(buf1, 0);
		n2 = strlen(buf2, 0);
		
		System.arraycopy(buf2, 0, buf1, n1, n2);
		
		buf1[n1+n2] = 0;
	}

	public static void wcscat(char[] buf1, char[] buf2)
	{
		int n1, n2;
		
		n1 = wcslen(buf1, 0);
		n2 = wcslen(buf2, 0);
		
		System.arraycopy(buf2, 0, buf1, n1, n2);
		
		buf1[n1+n2] = 0;
	}

	public static int memcmp(char[] buf1, char[] buf2, int nLen)
	{
		int n1, n2;

		int ret;
		
		if (nLen <= 0)
		{
			ret = 0;
		}
		else 
		{
			n1 = 0;
			n2 = 0;
			for (nLen--; nLen > 0 && buf1[n1]==buf2[n2]; n1++, n2++, nLen--)
			{
			}
			
			ret = buf1[n1] - buf2[n2];
		}
		
		return ret;
	}
	
	/**
	 * Bytes compare as unsigned. The pre-decrement lets the loop check at most nLen-1 pairs,
	 * leaving n1 on the first mismatch or the last position; nLen 3 with {1,2,5} and {1,2,9}
	 * returns -4.
	 */
	public static int memcmp(byte[] buf1, byte[] buf2, int nLen)
	{
		int n1, n2;

		int ret;
		
		if (nLen <= 0)
		{
			ret = 0;
		}
		else 
		{
			n1 = 0;
			n2 = 0;
			for (nLen--; nLen > 0 
				&& (buf1[n1]&0xff)==(buf2[n2]&0xff); n1++, n2++, nLen--)
			{
			}
			
			ret = (buf1[n1]&0xff) - (buf2[n2]&0xff);
		}
		
		return ret;
	}

	public static int memcmp(byte[] buf1, String bhHeadInfo, int nLen)
	{
		int n1, n2;

		int ret;
		
		if (nLen <= 0)
		{
			ret = 0;
		}
		else 
		{
			n1 = 0;
			n2 = 0;
			for (nLen--; nLen > 0 
				&& ((buf1[n1]&0xff)==(bhHeadInfo.charAt(n2)&0xff)); n1++, n2++, nLen--)
			{
			}
			
			ret = (buf1[n1]&0xff) - (bhHeadInfo.charAt(n2)&0xff);
		}
		
		return ret;
	}
	
	public static int memcmp(byte[] buf1, int n1, byte[] buf2, int n2, int nLen)
	{
		int i;

		int ret;
		
		if (nLen <= 0)
		{
			ret = 0;
		}
		else 
		{
			for (i = 0, nLen--; nLen > 0 
				&& (buf1[n1+i]&0xff)==(buf2[n2+i]&0xff); i++, nLen--)
			{
			}
			
			ret = (buf1[n1+i]&0xff) - (buf2[n2+i]&0xff);
		}
		
		return ret;
	}
	
	/**
	 * Each char is built low byte first, so 0x41 0x00 gives 'A'; dst needs len/2 + 1 slots because
	 * a zero follows, and the return is that zero's index.
	 */
	public static int ByteToChar(byte[] src, int srcOffset, int len, char[] dst, int dstOffset)
	{
		int i, j;
		char ch;
		
		
		for (i=0,j=dstOffset; i<len; i+=2, j++)
		{			
			ch = (char) (((src[srcOffset+i+1]&0xff)<<8) | (src[srcOffset+i]&0xff));
			
			dst[j] = ch;
		}
		
		dst[j] = 0;
		
		return j;
	}

	public static int CharToByte(char[] src, int start, int end, byte[] dst, int dstOffset)
	{
		int i, j;
		char ch;
		
		for (i=start,j=dstOffset; i<end; i++, j+=2)
		{			
			ch = src[i];
			dst[j] = (byte)ch;
			dst[j+1] = (byte)(ch>>8);
		}
		dst[j] = 0;
		
		return j;
	}

	/**
	 * Little-endian: bytes 01 02 03 04 give 0x04030201; IntToByte4 is the inverse.
	 */
	public static int Byte4ToInt(byte[] buf, int offset)
	{		
		return (((buf[offset+3]&0xff)<<24) | ((buf[offset+2]&0xff)<<16)
			| ((buf[offset+1]&0xff)<<8) | (buf[offset]&0xff)); 
	}
	
	public static int Byte4ToInt(byte b0, byte b1, byte b2, byte b3)
	{		
		return (((b3&0xff)<<24) | ((b2&0xff)<<16)
			| ((b1&0xff)<<8) | (b0&0xff)); 
	}
	
	public static void IntToByte4(int nValue, byte[] buf, int offset)
	{
		buf[offset] = (byte)nValue;
		buf[offset+1] = (byte)(nValue>>8);
		buf[offset+2] = (byte)(nValue>>16);
		buf[offset+3] = (byte)(nValue>>24);
	}
	
	public static void IntToByte2(int nValue, byte[] buf, int offset)
	{
		buf[offset] = (byte)nValue;
		buf[offset+1] = (byte)(nValue>>8);
	}
	
	public static int Byte2ToInt(byte b0, byte b1)
	{		
		return (((b1&0xff)<<8) | (b0&0xff)); 
	}
	
	public static int Byte2ToInt(byte[] buf, int idx)
	{
		return (((buf[idx+1]&0xff)<<8) | (buf[idx]&0xff));
	}
	
	public static char Byte2ToChar(byte[] buf, int idx)
	{
		return (char) (((buf[idx+1]&0xff)<<8) | (buf[idx]&0xff));
	}
}
