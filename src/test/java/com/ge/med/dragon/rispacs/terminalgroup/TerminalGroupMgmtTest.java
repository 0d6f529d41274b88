/*
 * Runs one terminal group through add, lookup by name and id, update, listing and delete against
 * the database. It uses a unique name that the cleanup matches as a prefix, so the renamed group
 * is removed too.
 */
package com.ge.med.dragon.rispacs.terminalgroup;

import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * A terminal group is added (always as active), found by name and id, changed and deleted.
 */
public class TerminalGroupMgmtTest {
	/**
	 * JUnit builds a new instance per test, so each test gets its own service reference and name.
	 */
	private final TerminalGroupMgmtOperations mgmt = (TerminalGroupMgmtOperations) ServiceFactory
			.getService("TerminalGroupMgmt");
	private final String name = unique("TG");

	@After
	public void removeRows() throws Exception {
		update("delete from terminal_group where terminal_group_name like ?", name + "%");
	}

	@Test
	public void aTerminalGroupIsAddedFoundChangedAndDeleted() throws Exception {
		mgmt.addTerminalGroup(new TerminalGroupInfo(0, name, "reading room", "inactive"));
		TerminalGroupInfo group = mgmt.getTerminalGroupByName(name);
		assertTrue(group.terminalGroupID > 0);
		assertEquals("reading room", group.terminalGroupDescription);
		// The add ignores the status passed in: inactive goes in, active comes back.
		assertEquals("active", group.terminalGroupStatus);

		mgmt.updateTerminalGroup(new TerminalGroupInfo(group.terminalGroupID, name + "b", "", "inactive"));
		TerminalGroupInfo changed = mgmt.getTerminalGroupByID(group.terminalGroupID);
		assertEquals(name + "b", changed.terminalGroupName);
		// An update does keep the status it is given.
		assertEquals("inactive", changed.terminalGroupStatus);
		assertTrue(contains(group.terminalGroupID));

		mgmt.deleteTerminalGroup(group.terminalGroupID);
		assertFalse(contains(group.terminalGroupID));
		// an unknown id or name gives an empty group, not null
		assertEquals(0, mgmt.getTerminalGroupByID(group.terminalGroupID).terminalGroupID);
		assertEquals("", mgmt.getTerminalGroupByName(name).terminalGroupName);
	}

	private boolean contains(int id) throws Exception {
		// Walks every group the service lists and compares ids.
		for (TerminalGroupInfo group : mgmt.getAllTerminalGroups()) {
			if (group.terminalGroupID == id) {
				return true;
			}
		}
		return false;
	}
}
