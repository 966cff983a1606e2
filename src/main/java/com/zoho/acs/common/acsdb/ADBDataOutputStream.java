package com.zoho.acs.common.acsdb;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ADBDataOutputStream extends DataOutputStream
{
	private static final int PIECE_LENGTH = 65535 / 3;
	
	public ADBDataOutputStream(OutputStream out)
	{
		super(out);
	}
	
	public final void writeLargeUTF(String str) throws IOException
	{
		int len = str.length();
		// Strings are split into 21845-char pieces so each chunk fits under writeUTF's 65535-byte
		// limit even when every character takes three bytes. Example: 70000 chars gives 3 full pieces
		// plus a remainder, so 4.
		int pieces = len / PIECE_LENGTH;
		if(len % PIECE_LENGTH != 0)
		{
			pieces++;
		}
		writeInt(pieces);
		int begin = 0;
		int i = 0;
		while(i<pieces)
		{
			begin = i * PIECE_LENGTH;
			// The last piece ends at len. With len 70000, piece 3 starts at 65535, which is above
			// 48155, so it ends at 70000.
			int end = begin > len - PIECE_LENGTH ? len : begin + PIECE_LENGTH;
			writeUTF(str.substring(begin, end));
			i++;
		}
	}
}
