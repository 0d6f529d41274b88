/*
 * Checks L10NBean's escaping for SQL literals, SQL LIKE patterns and XML, and for text used as a
 * regex replacement.
 */
package com.ge.med.dragon.rispacs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class L10NBeanTest {

	@Test
	public void sqlLiteralsAndLikePatterns() {
		// Each quote and each backslash is doubled; null is returned as null.
		assertEquals("O''Neil\\\\", L10NBean.escapeForSql("O'Neil\\"));
		assertNull(L10NBean.escapeForSql(null));
		// The user wildcard becomes %, while % and _ typed by the user match literally.
		assertEquals("Wang%", L10NBean.escapeForSqlLikeField("Wang*"));
		assertEquals("50\\%\\_a''b", L10NBean.escapeForSqlLikeField("50%_a'b"));
		assertTrue(L10NBean.isContainsAsterrisk("Li*"));
		assertFalse(L10NBean.isContainsAsterrisk("Li"));
		assertFalse(L10NBean.isContainsAsterrisk(null));
	}

	@Test
	public void xmlAndReplacementText() {
		String raw = "a&b<c>'d\"";
		assertEquals("a&amp;b&lt;c&gt;&apos;d&quot;", L10NBean.escapeForXml(raw));
		assertEquals(raw, L10NBean.unEscapeForXml(L10NBean.escapeForXml(raw)));
		// Unescaping makes one pass, so an escaped entity comes back as the entity, not as the
		// character.
		assertEquals("&lt;", L10NBean.unEscapeForXml("&amp;lt;"));
		String path = "C:\\img\\$1";
		// The $ regex matches the end of input, so the path is appended; escaping keeps its
		// backslashes and $1 from being read as group references.
		assertEquals("+1.2" + path, "+1.2".replaceAll("$", L10NBean.escapeString(path)));
	}
}
