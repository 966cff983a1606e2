/*
 * Checks the size limits UnsPush applies to its payload. A long message is cut and ends in "...",
 * oversized additional info is refused with -28 and nothing stored, and accepted info returns 1.
 * The cut is made on characters, so multi-byte text keeps whole characters.
 */
package com.zoho.pns.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The limits a push payload is held to before it is sent.
 */
class UnsPushTest {

	@Test
	void longMessageIsCutAndOversizedInfoRefused() {
		String longMsg = "x".repeat(200);
		String sent = (String) new UnsPush(longMsg).getHash().get("msg");
		// 200 characters come back shorter and end in "...".
		assertTrue(sent.endsWith("...") && sent.length() < longMsg.length(), sent);

		UnsPush push = new UnsPush("hi");
		// 3100 characters of info are refused with -28 and leave the info unset.
		assertEquals(-28, push.setAdditionalInfo("y".repeat(3100)));
		assertNull(push.getAdditionalInfo());

		Hashtable info = new Hashtable();
		info.put("taskId", "42");
		assertEquals(1, push.setAdditionalInfo(info));
		assertEquals(info, push.getAdditionalInfo());
	}

	@Test
	void alertOfAFewMultiByteCharactersKeepsItsTextWhenCut() {
		String msg = "\u00e9".repeat(13) + "x".repeat(127);
		String sent = (String) new UnsPush(msg).getHash().get("msg");
		// 13 two-byte characters plus 127 ASCII characters make 140 characters, or 153 UTF-8
		// bytes. The first 139 characters are kept, so no character is split.
		assertEquals(msg.substring(0, 139) + "...", sent);
	}
}
