package com.ge.med.dragon.rispacs.report.myworklist.message;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts of the report worklist, kept in the bundle
 * com/ge/med/dragon/rispacs/report/myworklist/message/messages*.properties on the classpath and
 * looked up for the default locale.
 */
public final class Messages {
	private static final String BUNDLE_NAME = "com.ge.med.dragon.rispacs.report.myworklist.message.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * Returns the text kept under key, or the key between exclamation marks ("!key!") when the
	 * bundle has no such key.
	 */
	public static String getString(String key) {
		try {
			// A missing bundle also throws MissingResourceException, so it too yields "!key!". A
			// null key is not caught and throws NullPointerException.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
