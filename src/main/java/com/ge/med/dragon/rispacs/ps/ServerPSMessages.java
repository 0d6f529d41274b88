package com.ge.med.dragon.rispacs.ps;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the film print (PS) part: the audit descriptions of the film print operations and
 * the print server error, kept in the bundle com/ge/med/dragon/rispacs/ps/messages*.properties on
 * the classpath and looked up for the default locale.
 */
public final class ServerPSMessages {
	private static final String BUNDLE_NAME = "com.ge.med.dragon.rispacs.ps.messages"; //$NON-NLS-1$

	private ServerPSMessages() {
	}

	/**
	 * Returns the text kept under key, or the key between exclamation marks ("!key!") when the
	 * bundle has no such key, so a missing text shows up without failing the caller.
	 */
	public static String getString(String key) {
		try {
			// The bundle is fetched on each call. ResourceBundle caches loaded bundles, so this is
			// a lookup and not a reload.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			// For example, a missing key "x" comes back as "!x!".
			return '!' + key + '!';
		}
	}
}
