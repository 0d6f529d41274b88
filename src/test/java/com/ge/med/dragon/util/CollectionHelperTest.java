/*
 * Checks that CollectionHelper parses a separated id list, skipping spaces and empty pieces, and
 * joins ints with no trailing separator; null parses to an empty array.
 */
package com.ge.med.dragon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollectionHelperTest {

	@Test
	public void idListsRoundTrip() {
		assertArrayEquals(new int[] { 3, 7, 12 }, CollectionHelper.parseIntArray(" 3;7;;12;", ";"));
		assertArrayEquals(new int[0], CollectionHelper.parseIntArray(null, ";"));
		assertEquals("3;7;12", CollectionHelper.joinIntArray(new int[] { 3, 7, 12 }, ";"));
	}
}
