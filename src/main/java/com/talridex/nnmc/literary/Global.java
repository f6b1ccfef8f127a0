/*
 * Static helpers that pack two bytes into a char and parse decimal digits.
 */
package com.talridex.nnmc.literary;

public class Global {
	public static char MAKEWORD(char a, char b)
	{
		// a gives the low byte, b the high byte: a=0x34, b=0x12 yields 0x1234.
		return (char)((char)(b & 255) << 8 | (char)(a & 255));
	}
	
	public static int atoi(char[] sz)
	{
		String str = new String(sz);
		
		int len = str.trim().length();
		int temp = 0;
		for (int i=0; i<len; i++)
		{
			temp = temp*10 + (sz[i]-'0');
		}
		
		return temp;
	}
	
}
