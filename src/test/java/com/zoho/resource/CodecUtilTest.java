/*
 * Checks CodecUtil's bcrypt hashing and matching and its Base64 URL, Base32 and NT hash encodings
 * against fixed expected values.
 */
package com.zoho.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CodecUtilTest {

	@Test
	void passwordsAreCheckedAgainstTheirBcryptHash() {
		// 4 log rounds means 2^4 bcrypt iterations, which keeps the test fast.
		CodecUtil.setBCryptLogRounds(4);
		String hash = CodecUtil.bCrypt("s3cret!");
		assertTrue(CodecUtil.bCrypt("s3cret!", hash));
		assertFalse(CodecUtil.bCrypt("s3cret?", hash));
		// a stored value that is not a bcrypt hash never matches
		assertFalse(CodecUtil.bCrypt("s3cret!", CodecUtil.sha512Hex("s3cret!")));
		assertFalse(CodecUtil.bCrypt("s3cret!", null));
	}

	@Test
	void encodingsRoundTrip() {
		byte[] bytes = { 0, -1, 62, 63, 127 };
		// Five bytes give seven characters with no "=" padding, and "-" appears from the URL-safe
		// alphabet.
		assertEquals("AP8-P38", CodecUtil.BASE64_URL_ENCODE(bytes));
		// ISO-8859-1 maps each byte to one character, so comparing strings compares the exact
		// bytes.
		assertEquals(new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1),
				new String(CodecUtil.BASE64_URL_DECODE(CodecUtil.BASE64_URL_ENCODE(bytes)), java.nio.charset.StandardCharsets.ISO_8859_1));
		assertEquals("JBSWY3DP", CodecUtil.BASE32_ENCODE("Hello".getBytes()));
		// Expected as upper-case hex.
		assertEquals("88710D362516B0F75D6E48043025A8D9", CodecUtil.nthash("password"));
	}
}
