/*
 * Each test gets a new group that holds one feature, RISCAT/Catalog/Procedure, plus a new user in
 * that group, and asks PermissionGain about that user. After every change to the group's rows, the
 * test calls PermissionControll.refreshInstance for the user before asking again, and removeRows
 * ends with clearAll. A data range is a pdatacategory row linked to the group through pdatagroup,
 * and its id is kept in categoryValueIds for removal.
 */
package com.ge.med.catcorb.privilege;

import static com.ge.med.catcorb.CatalogTestSupport.addGroupWithFeatures;
import static com.ge.med.catcorb.CatalogTestSupport.addUser;
import static com.ge.med.catcorb.CatalogTestSupport.featureId;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.removeGroup;
import static com.ge.med.catcorb.CatalogTestSupport.removeUser;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.Pair;
import com.ge.med.catcorb.privilege.data.DataCategoryOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A group is given a feature through GroupMgmt; PermissionGain answers for a user of that group.
 */
public class ImpPermissionGainTest {
	/**
	 * A data category key has the form table;field. It is both the Pair key and the stored
	 * dbfieldname.
	 */
	private static final String MODALITY_CATEGORY = "ModalityInfo;ModalityName";

	private PermissionControllerOperations permission;
	private String groupId;
	private String loginName;
	/**
	 * Holds colon-separated ids of pdatacategory rows to delete, and stays empty unless a test
	 * adds a data range.
	 */
	private String categoryValueIds = "";

	@Before
	public void createGroupAndUser() throws Exception {
		permission = (PermissionControllerOperations) ServiceFactory.getService("PermissionGain");
		groupId = addGroupWithFeatures(unique("pg"), featureId("RISCAT", "Catalog", "Procedure"));
		loginName = unique("pu");
		addUser(loginName, "Secret#1", groupId);
		PermissionControll.refreshInstance(loginName);
	}

	@After
	public void removeRows() throws Exception {
		// The user is removed before its group.
		removeUser(loginName);
		removeGroup(groupId);
		// The length check is needed because "".split(":") yields one empty string, which would
		// run a delete with an empty id.
		if (categoryValueIds.length() > 0) {
			for (String id : categoryValueIds.split(":")) {
				update("delete from pdatacategory where datacategoryid=?", id);
			}
		}
		PermissionControll.clearAll();
	}

	@Test
	public void aUserHasTheFeaturesOfItsGroupOnly() {
		assertTrue(permission.hasFeature(loginName, "RISCAT", "Catalog", "Procedure"));
		// The same feature name under another module, or under another application, is not
		// granted.
		assertFalse(permission.hasFeature(loginName, "RISCAT", "Catalog", "Modality"));
		assertFalse(permission.hasFeature(loginName, "RISCAT", "Privilege", "Procedure"));

		RawApplication[] applications = permission.getPermission(loginName);
		// The permission tree holds only the granted path: one application, its one module and its
		// feature.
		assertEquals(1, applications.length);
		assertEquals("RISCAT", applications[0].name);
		assertEquals("Catalog", applications[0].RawModules[0].name);
		assertEquals("Procedure", applications[0].RawModules[0].RawMetaFeatures[0].features[0]);
	}

	@Test
	public void aDataRangeOfTheGroupLimitsThePermission() throws Exception {
		// without a data range every value is allowed
		Pair[] ct = { new Pair(MODALITY_CATEGORY, "CT-1") };
		assertTrue(permission.hasPermission(loginName, "RISCAT", "Catalog", "Procedure", ct));
		assertEquals(0, permission.getConditionInPermission(loginName, "RISCAT", "Catalog", "Procedure").length);

		// the group may see modality CT-1 only
		update("insert into pdatacategory(dbfieldname, categoryname, dataname, flag) values(?, 'Modality', 'CT-1', 'active')",
				MODALITY_CATEGORY);
		categoryValueIds = queryString("select max(datacategoryid) from pdatacategory where dbfieldname=? and dataname='CT-1'",
				MODALITY_CATEGORY);
		// Links the new category value to the group. This single id is what removeRows later
		// splits and deletes.
		update("insert into pdatagroup(groupid, datacategoryid) values(?, ?)", groupId, categoryValueIds);
		PermissionControll.refreshInstance(loginName);

		assertTrue(permission.hasPermission(loginName, "RISCAT", "Catalog", "Procedure", ct));
		Pair[] mr = { new Pair(MODALITY_CATEGORY, "MR-1") };
		// Once the category is limited, only the listed value passes, so MR-1 is refused.
		assertFalse(permission.hasPermission(loginName, "RISCAT", "Catalog", "Procedure", mr));
		// a category the group does not limit stays open
		Pair[] other = { new Pair("ProcedureInfo;ProcedureName", "Head") };
		assertTrue(permission.hasPermission(loginName, "RISCAT", "Catalog", "Procedure", other));
		// no feature, no permission, whatever the data
		assertFalse(permission.hasPermission(loginName, "RISCAT", "Catalog", "Modality", ct));
	}

	@Test
	public void onlyAConfiguredDataCategoryListsItsValues() throws Exception {
		DataCategoryOperations categories = (DataCategoryOperations) ServiceFactory.getService("DataCategory");
		assertTrue(Arrays.asList(categories.disSingleCategoryData("grouphospital;grouphospital_id")).contains("1"));
		// grouphospital_id lists its values, hospital 1 among them, while grouphospital_name gives
		// an empty array.
		assertEquals(0, categories.disSingleCategoryData("grouphospital;grouphospital_name").length);
	}

	@Test
	public void aUserOfAGroupWithoutFeaturesHasNone() throws Exception {
		String bareGroup = addGroupWithFeatures(unique("pg"));
		String bareUser = unique("pu");
		// The extra group and user are removed here, because removeRows knows only the fields set
		// in createGroupAndUser.
		try {
			addUser(bareUser, "Secret#1", bareGroup);
			assertEquals(0, permission.getPermission(bareUser).length);
			assertFalse(permission.hasFeature(bareUser, "RISCAT", "Catalog", "Procedure"));
		} finally {
			removeUser(bareUser);
			removeGroup(bareGroup);
		}
	}
}
