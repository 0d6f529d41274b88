/*
 * Reads texts from the Messages bundle; an unknown key comes back wrapped in exclamation marks
 * instead of failing.
 */
package com.ge.med.dragon.rispacs.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void knownKeyGivesItsTextAndMissingKeyIsMarked() {
		assertEquals("Male", Messages.getString("GenderConverter.gender.male"));
		assertEquals("Other", Messages.getString("GenderConverter.gender.unknow1"));
		assertEquals("!No.Such.Key!", Messages.getString("No.Such.Key"));
	}
}
