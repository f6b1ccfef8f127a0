/*
 * Shows an entry's headword as one line of brown text: setData scans bytes up to a carriage
 * return, skips '!' blocks and decodes the first '#' item as UTF-16LE.
 */
package com.calvonor.samhungdic;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import com.app.dic.samhung.util;

// 사전올림말(본문의 첫 '#'항목)을 현시한다
public class KeyView extends TextView {
	public KeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(Color.rgb(63, 42, 17));
		setTextSize(22);
		setSingleLine(true);
	}

	public void setData(byte[] lpData, int len) {
		String strKey = "";
		for (int i = 0; i < len && lpData[i] != 0x0d; i++) {
			if (lpData[i] == '!') {
				// The byte after '!' holds the payload length; with the loop's i++, length 3 at
				// i=0 resumes at i=5.
				i += (lpData[i + 1] & 0xff) + 1;
				continue;
			}
			if (lpData[i] == '#') {
				// The two-byte length at offset 3 is a byte count for text starting at offset 5,
				// clipped to the bytes left before len.
				int nLen = util.Byte2ToInt(lpData, i + 3);
				strKey = new String(lpData, i + 5, Math.min(nLen, len - i - 5), StandardCharsets.UTF_16LE);
				break;
			}
		}
		// Stays empty when no '#' item comes before the carriage return.
		setText(strKey);
	}
}
