/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.framework.security.service.ejb;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible coding of the passwords the PACS keeps in UserVO. The stand-in codes them as
 * Base64 of the UTF-8 bytes.
 */
public final class PrEncryption {

	private PrEncryption() {
	}

	public static String encryptor(String password) {
		if (password == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	/** Decodes a coded password; text that is not coded comes back as it is. */
	public static String decryptor(String coded) {
		if (coded == null) {
			return null;
		}
		try {
			return new String(Base64.getDecoder().decode(coded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return coded;
		}
	}
}
