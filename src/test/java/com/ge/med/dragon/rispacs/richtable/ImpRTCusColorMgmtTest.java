/*
 * Empties RTCusColor, adds two colours with id -1 through RichtableCustomColor, and checks they
 * come back in order with indexes 1 and 2. removeRows deletes every row of the table afterwards,
 * not only these two.
 */
package com.ge.med.dragon.rispacs.richtable;

import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * The rich table's custom colours, added through RichtableCustomColor as the clients add them.
 */
public class ImpRTCusColorMgmtTest {

	@After
	public void removeRows() throws Exception {
		update("delete from RTCusColor");
	}

	@Test
	public void coloursAddedToAnEmptyTableAreIndexedFromOne() throws Exception {
		// Clearing the table first means the indexes start from an empty table, whatever rows were
		// there before.
		update("delete from RTCusColor");
		IRTCusColorMgmtOperations colors = (IRTCusColorMgmtOperations) ServiceFactory.getService("RichtableCustomColor");
		colors.updateRTCusColor(new RTCusColor(-1, "Red", "Red", "White", 0, 0, new RTCusColorRule[0]));
		colors.updateRTCusColor(new RTCusColor(-1, "Blue", "Blue", "White", 0, 0, new RTCusColorRule[0]));

		RTCusColor[] stored = colors.getRTCusColors();
		assertEquals(2, stored.length);
		assertEquals("Red", stored[0].cusColorName);
		assertEquals(1, stored[0].cusColorIndex);
		assertEquals(2, stored[1].cusColorIndex);
	}
}
