/*
 * Exercises the group and relation services against the database: groups are added by name, users
 * are linked to groups, and deleting one group's relations and then the group leaves the other
 * group's users in place. Both services come from ServiceFactory by name. Every row the test
 * writes shares the unique prefix that the cleanup deletes.
 */
package com.ge.med.dragon.rispacs.schedulerole;

import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Schedule groups are kept by name with their users; a deleted group and its users are gone, a
 * name is added once.
 */
public class ScheduleGroupTest {
	private final String name = unique("sg");

	/**
	 * Runs after each test; the like pattern on the prefix reaches both the A and B groups and
	 * their user rows.
	 */
	@After
	public void removeRows() throws Exception {
		update("delete from schedulerole_group where group_name like ?", name + "%");
		update("delete from schedulerole_user where group_name like ?", name + "%");
	}

	@Test
	public void groupsKeepTheirUsers() throws Exception {
		ScheduleGroupMgmtOperations groups = (ScheduleGroupMgmtOperations) ServiceFactory.getService("ScheduleGroupManagement");
		ScheduleRelationsMgmtOperations relations = (ScheduleRelationsMgmtOperations) ServiceFactory
				.getService("ScheduleRelationManagement");
		assertEquals(1, groups.addGroup(name + "A"));
		assertEquals(1, groups.addGroup(name + "B"));
		// A name already present is reported by 0 instead of 1, so a duplicate adds nothing.
		assertEquals(0, groups.addGroup(name + "A"));
		relations.addRelation(name + "A", "ann");
		relations.addRelation(name + "A", "al");
		relations.addRelation(name + "B", "bob");
		relations.addRelation(name + "B", "ben");
		// Users come back in name order, not in the order they were linked.
		assertArrayEquals(new String[] { "al", "ann" }, relations.getUserbyGroupName(name + "A"));

		relations.deleteRelationByGroup(name + "A");
		groups.deleteGroupByName(name + "A");
		assertFalse(Arrays.asList(groups.getAllGroups()).contains(name + "A"));
		assertEquals(0, relations.getUserbyGroupName(name + "A").length);
		assertArrayEquals(new String[] { "ben", "bob" }, relations.getUserbyGroupName(name + "B"));
	}
}
