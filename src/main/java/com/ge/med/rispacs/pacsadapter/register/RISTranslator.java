/*
 * Exposes a static tag lookup that delegates directly to RXTranslator.getRISTag with the same
 * argument.
 */
package com.ge.med.rispacs.pacsadapter.register;

import com.ge.med.dragon.rispacs.common.util.RXTranslator;

/**
 * @see com.ge.med.dragon.rispacs.common.util.RXTranslator
 */
public class RISTranslator {
	public static String getRISTag(String pacsParam) {
		return RXTranslator.getRISTag(pacsParam);
	}
}
