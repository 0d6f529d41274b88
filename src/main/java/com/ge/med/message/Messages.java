package com.ge.med.message;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Message texts of the server, kept in the bundle com/ge/med/message/messages*.properties on the
 * classpath. The bundle is looked up for the default locale on every call, so a text read after
 * Locale.setDefault comes in the new language; a text already kept in a constant does not change.
 */
public final class Messages {
	private static final String BUNDLE_NAME = "com.ge.med.message.messages"; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(Messages.class);

	private Messages() {
	}

	/**
	 * Returns the text kept under key, or null when the bundle has no such key (the miss is
	 * logged). Callers that use the text as a map key must have the key in the bundle.
	 */
	public static String getString(String key) {
		try {
			// ResourceBundle caches loaded bundles, so the per-call lookup follows the default
			// locale without rereading the files.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			LOGGER.warn("No message text for key " + key + ": " + e.getMessage());
			// Callers that concatenate the result get "null". A null key throws
			// NullPointerException instead of reaching this branch.
			return null;
		}
	}
}
