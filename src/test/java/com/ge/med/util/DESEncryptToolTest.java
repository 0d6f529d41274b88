package com.ge.med.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.junit.Test;

/**
 * The password column: with the key of config/encryptconf.properties.
 */
public class DESEncryptToolTest {

	@Test
	public void passwordRoundTripIsStable() throws Exception {
		DESEncryptTool tool = new DESEncryptTool();
		String encrypted = tool.encrypt("abc123");
		assertFalse("abc123".equals(encrypted));
		// The encrypted text uses only the Base64 alphabet, with padding at the end.
		assertTrue(encrypted, encrypted.matches("[A-Za-z0-9+/]+=*"));
		assertEquals("abc123", tool.decrypt(encrypted));
		// the log-in compares the encrypted input with the column, so the same password must give
		// the same text every time
		assertEquals(encrypted, new DESEncryptTool().encrypt("abc123"));
		// Non-ASCII text must round-trip as well.
		assertEquals("\u5f20\u4e09pw", tool.decrypt(tool.encrypt("\u5f20\u4e09pw")));
		// an empty password stays empty both ways
		assertEquals("", tool.encrypt(""));
		assertEquals("", tool.decrypt(""));
		// A null input gives null rather than throwing.
		assertNull(tool.decrypt(null));
	}

	@Test
	public void textThatWasNotEncryptedIsRejected() {
		DESEncryptTool tool = new DESEncryptTool();
		// Plain text, non-Base64 characters and short Base64 text that is not ciphertext must all
		// throw GeneralSecurityException.
		for (String text : new String[] { "abc123", "not base64!", "YWJj" }) {
			try {
				tool.decrypt(text);
				fail("decrypted " + text);
			} catch (GeneralSecurityException expected) {
				// the sync jobs log it and go on with the next user
			}
		}
	}
}
