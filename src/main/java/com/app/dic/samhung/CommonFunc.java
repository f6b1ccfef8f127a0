/*
 * Static helpers for packing bytes into chars and for reducing a character to a plain search form.
 * CodeConv first turns superscript digits into ASCII digits. It then uses byFace to map accented
 * Latin letters, or code points listed for that face, to one lowercase base letter. A character
 * that no rule matches comes back unchanged. nDic matters only on the FACE_NEW path, where it lets
 * the French and German dictionaries keep some accented lowercase letters.
 */
package com.app.dic.samhung;

public class CommonFunc {
    public static byte LOBYTE(byte w)
    {
        return w;
    }
    /**
     * The byte is sign-extended when cast to char, so the shift leaves 0 for w in 0..127 and 0xFF,
     * returned as (byte)-1, for negative w; for example 0x12 gives 0 and (byte)0x80 gives
     * (byte)0xFF.
     */
    public static byte HIBYTE(byte w)
    {
        return (byte)(((char)(w) >> 8) & 0xFF);
    }
    /**
     * Packs a as the low byte and b as the high byte, and the 0xFF masks stop a negative byte from
     * sign-extending into the other half: MAKEWORD((byte)0x34, (byte)0x12) gives 0x1234, and
     * MAKEWORD((byte)0xFF, 0) gives 0x00FF rather than 0xFFFF.
     */
    public static char MAKEWORD(byte a, byte b)
    {
        return (char)(((b & 0xFF) << 8) | (a & 0xFF));
    }
    public static char CodeConv(char wCode, byte byFace, int nDic)
    {
        if( wCode == '\u00B9')
            wCode = '1';
        else if( wCode == '\u00B2')
            wCode = '2';
        else  if( wCode == '\u00B3')
            wCode = '3';
        else if( wCode >= '\u2074' && wCode <= '\u2079') // superscript 4-9 to digits
            wCode = (char)(wCode - '\u2074' + '4');
        else
        {
            // Starts as the input, so a character matched by no rule, or a face other than the
            // three handled, passes through unchanged.
            char wResult = wCode;

            if( byFace == COMMON.FACE_NEW )
            {
                if (nDic == COMMON.SH_DIC_FK || nDic == COMMON.SH_DIC_DK)
                {
                    if (nDic == COMMON.SH_DIC_FK &&
                            (wCode == '\u00E0' || wCode == '\u00E2' || wCode == '\u00E8' || wCode == '\u00E9' || wCode == '\u00EA' ||
                                    wCode == '\u00EB' || wCode == '\u00EE' || wCode == '\u00EF' || wCode == '\u00F4' || wCode == '\u00F9' ||
                                    wCode == '\u00FC'))
                    {
                        return wCode;
                    }

                    if (nDic == COMMON.SH_DIC_DK && (wCode == '\u00E4' || wCode == '\u00F6' || wCode == '\u00FC'))
                    {
                        return wCode;
                    }
                }

                if( wCode == '\u00C0' || wCode == '\u00C1' || wCode == '\u00C2' || wCode == '\u00C4' || wCode == '\u00C3' || wCode == '\u00E1' ||
                        wCode == '\u00E0' || wCode == '\u00E2' || wCode == '\u00E3' || wCode == '\u00E4' || wCode == '\u00E5')
                    wResult = 'a';
                else if( wCode == '\u00C8' || wCode == '\u00C9' || wCode == '\u00CA' || wCode == '\u00CB' || wCode == '\u00E8' ||
                        wCode == '\u00E9' || wCode == '\u00EA' || wCode == '\u00EB')
                    wResult = 'e';
                else if( wCode == '\u00CC' || wCode == '\u00CD' || wCode == '\u00CE' || wCode == '\u00CF' || wCode == '\u00EC' ||
                        wCode == '\u00ED' || wCode == '\u00EE' || wCode == '\u00EF')
                    wResult = 'i';
                else if( wCode == '\u00D1' || wCode == '\u00F1')
                    wResult = 'n';
                else if( wCode == '\u00D2' || wCode == '\u00D3' || wCode == '\u00D4' || wCode == '\u00D5' || wCode == '\u00D6' ||
                        wCode == '\u00F2' || wCode == '\u00F3' || wCode == '\u00F4' || wCode == '\u00F5' || wCode == '\u00F6')
                    wResult = 'o';
                else if( wCode == '\u00D9' || wCode == '\u00DA' || wCode == '\u00DB' || wCode == '\u00DC' || wCode == '\u00F9' ||
                        wCode == '\u00FA' || wCode == '\u00FB' || wCode == '\u00FC')
                    wResult = 'u';
                else if( wCode == '\u00FD' || wCode == '\u00FF')
                    wResult = 'y';
            }
            else if( byFace == COMMON.FACE_PRONED)
            {
                // Listed ASCII code points are mapped, mostly in pairs, to a base letter; for
                // example 'K' gives 'i' and 'L' gives 'j', while an unlisted character such as 'a'
                // stays 'a'.
                if( wCode == '>' || wCode == '?' || wCode == 'A' || wCode == 'B')
                    wResult = 'a';
                else if( wCode == 'E' || wCode == 'F')
                    wResult = 'e';
                else if( wCode == 'I' || wCode == 'K')
                    wResult = 'i';
                else if( wCode == 'J' || wCode == 'L')
                    wResult = 'j';
                else if( wCode == 'O' || wCode == 'P')
                    wResult = 'o';
                else if( wCode == 'U' || wCode == 'V')
                    wResult = 'u';
                else if( wCode == 'W' || wCode == 'X')
                    wResult = 'w';
            }
            else if( byFace == COMMON.FACE_PRONSH)
            {
                // Maps listed punctuation, letters and symbols to base letters; 'v' through 'y'
                // all give 'i', and hex values such as 0xFB02 or 0x2211 are compared as numbers
                // against the char.
                if( wCode == '#' || wCode == '$')
                    wResult = 'a';
                else if( wCode == 'N' || wCode == 'O')
                    wResult = 'b';
                else if( wCode == 'P' || wCode == 'Q')
                    wResult = 'c';
                else if( wCode == 'S' || wCode == 'T')
                    wResult = 'e';
                else if( wCode == 'o')
                    wResult = 'f';
                else if( wCode == 'r' || wCode == 's')
                    wResult = 'h';
                else if( wCode >= 'v' && wCode <= 'y')
                    wResult = 'i';
                else if( wCode == '\u00C7' || wCode == '\u00C9')
                    wResult = 'j';
                else if( wCode == '\u00D1' || wCode == '\u00D6')
                    wResult = 'm';
                else if( wCode == '\u00E1' || wCode == '\u00E0')
                    wResult = 'n';
                else if( wCode == '\u00E8' || wCode == '\u00EA' || wCode == '\u00EB' || wCode == 0xFB02)
                    wResult = 'o';
                else if( wCode == '\u00ED')
                    wResult = 'p';
                else if( wCode == '\u00EC')
                    wResult = 'r';
                else if( wCode == '\u00EE' || wCode == '\u00EF')
                    wResult = 's';
                else if( wCode == '\u00A2' || wCode == '\u00A3')
                    wResult = 'u';
                else if( wCode == 0x2122 || wCode == '\u00B4')
                    wResult = 'w';
                else if( wCode == '\u00A8')
                    wResult = 'x';
                else if( wCode == 0x221E || wCode == '\u00B1' || wCode == 0x2264 || wCode == 0x2265 || wCode == '\u00A5')
                    wResult = 'y';
                else if( wCode == 0x2211)
                    wResult = 'z';
            }
            wCode = wResult;
        }

        return wCode;
    }
}
