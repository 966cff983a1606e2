package com.zoho.accounts.internal.util;

import java.math.BigInteger;
import java.security.SignatureException;

/** ES256 (ECDSA P-256 with SHA-256) signatures between the DER form of Java and the raw r||s form of JWTs. */
public class ES256SignatureUtil {

	private static final int PART_LENGTH = 32;

	/** DER SEQUENCE { INTEGER r, INTEGER s } to the 64 bytes r||s, each left-padded to 32 bytes. */
	public static byte[] derDecode(byte[] der) throws SignatureException {
		// The shortest ECDSA SEQUENCE is 8 bytes: 30 len 02 01 r 02 01 s.
		if (der.length < 8 || der[0] != 0x30) {
			throw new SignatureException("Not a DER encoded ECDSA signature");
		}
		// When the high bit of the length byte is set, one more length byte is taken to follow, so
		// the first INTEGER starts at 3.
		int offset = (der[1] & 0x80) != 0 ? 3 : 2;
		byte[] out = new byte[2 * PART_LENGTH];
		for (int part = 0; part < 2; part++) {
			if (der[offset] != 0x02) {
				throw new SignatureException("Not a DER encoded ECDSA signature");
			}
			int len = der[offset + 1];
			// The unsigned BigInteger drops leading zero bytes. toByteArray may put one back as a
			// sign byte, and start then skips it.
			byte[] value = new BigInteger(1, java.util.Arrays.copyOfRange(der, offset + 2, offset + 2 + len)).toByteArray();
			int start = value.length > PART_LENGTH ? value.length - PART_LENGTH : 0;
			int n = value.length - start;
			// The value is right-aligned in its 32-byte half. A 31-byte r lands in out[1..31] and
			// leaves out[0] zero; a 33-byte value with a sign byte has start 1 and n 32.
			System.arraycopy(value, start, out, part * PART_LENGTH + PART_LENGTH - n, n);
			offset += 2 + len;
		}
		return out;
	}
}
