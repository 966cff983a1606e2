/*
 * Writes strings with writeLargeUTF and reads them back with readLargeUTF, for byte lengths beyond
 * the 65535 that a plain writeUTF length allows.
 */
package com.zoho.acs.common.acsdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class ADBDataStreamTest
{
	@Test
	void largeStringRoundTripsThroughPieces() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 70000; i++)
		{
			sb.append((char) ('a' + i % 26));
		}
		// 70000 one-byte chars, followed by é (two bytes) and 中 (three bytes), put multibyte
		// characters at the very end of the text.
		sb.append("\u00e9\u4e2d");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ADBDataOutputStream out = new ADBDataOutputStream(bytes))
		{
			out.writeLargeUTF(sb.toString());
			// The empty string after the large one checks that the reader stops exactly at the end
			// of the first string.
			out.writeLargeUTF("");
		}
		ADBDataInputStream in = new ADBDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(sb.toString(), in.readLargeUTF());
		assertEquals("", in.readLargeUTF());
	}

	@Test
	void threeByteStringRoundTrips() throws Exception
	{
		// 30000 chars of three bytes each give 90000 bytes, so the byte count passes the limit
		// while the char count stays under it.
		String text = "\u4e2d".repeat(30000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ADBDataOutputStream out = new ADBDataOutputStream(bytes))
		{
			out.writeLargeUTF(text);
		}
		ADBDataInputStream in = new ADBDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(text, in.readLargeUTF());
	}
}
