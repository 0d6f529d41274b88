package com.ge.med.catcorb.privilege.group;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static org.junit.Assert.assertEquals;

import com.ge.med.catcorb.privilege.FeatureInfoOB;
import com.ge.med.catcorb.privilege.UserGroupInfoOB;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.Test;

/**
 * GroupMgmt lists the features that a group can be given: the seeded ones, as FeatureMgmt does.
 * A group ID that no group has reads back as a group with no features.
 */
public class ImpGroupMgmtTest {
	@Test
	public void listsTheSeededFeatures() throws Exception {
		FeatureInfoOB[] features = ((GroupMgmtOperations) ServiceFactory.getService("GroupMgmt")).disFeatureInfo();
		// Every seeded feature is listed, with none left out or added.
		assertEquals(queryString("select count(*) from pfeature"), String.valueOf(features.length));
		// featureNameAll joins application, module and feature name with underscores. The first
		// one listed must be Catalog's Modality feature.
		assertEquals("RISCAT_Catalog_Modality", features[0].featureNameAll);
	}

	@Test
	public void aGroupIdWithoutAGroupReadsBackWithNoFeatures() throws Exception {
		UserGroupInfoOB asked = new UserGroupInfoOB();
		// No group has ID 0; the answer is an empty group, not null.
		asked.groupID = "0";
		UserGroupInfoOB group = ((GroupMgmtOperations) ServiceFactory.getService("GroupMgmt")).disGroupInfoByID(asked);
		assertEquals("", group.groupName);
		assertEquals(0, group.featureInfo.length);
	}
}
