/*
 * Sends KnowbaseManager an XML folder node with one leaf template and reads the stored tree back
 * by owner. It checks that inserting the same folder again throws ServException. It attaches a
 * keyword category and an item to the leaf through their own services, then removes the folder.
 * After removal the owner has no nodes, the leaf's categories and items are gone, and a second
 * remove returns false.
 */
package com.ge.med.dragon.rispacs.knowbase;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import noNamespace.KnowbaseNodeDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A user's knowbase folder with one template is inserted as the client sends it (XML), read back as
 * that user's data, given a keyword category with an item, and removed with its subtree.
 */
public class KnowbaseManagerTest {
	private KnowbaseManagerOperations manager;
	private KnowbaseKeywordCategoryMgmtOperations categories;
	private KnowbaseKeywordItemMgmtOperations items;
	private String name;
	private int ownerId;

	@Before
	public void setUp() {
		manager = (KnowbaseManagerOperations) ServiceFactory.getService("KnowbaseManager");
		categories = (KnowbaseKeywordCategoryMgmtOperations) ServiceFactory.getService("KnowbaseKeywordCategoryMgmt");
		items = (KnowbaseKeywordItemMgmtOperations) ServiceFactory.getService("KnowbaseKeywordItemMgmt");
		name = unique("KB");
		// A generated owner id in the 900000000 range; every template created here carries it, and
		// cleanup deletes by it.
		ownerId = 900000000 + (int) (System.nanoTime() % 1000000);
	}

	@After
	public void removeRows() throws Exception {
		// Items go first, then categories, then templates. Each is found through the owner's
		// template IDs, so the subqueries still find rows when they run.
		update("delete from dic_knowbase_keyword_item where keyword_category_id in (select keyword_category_id from"
				+ " dic_knowbase_keyword_category where knowbase_template_id in (select KTID from KnowbaseTemplateInfo"
				+ " where OwnerID=?))", ownerId);
		update("delete from dic_knowbase_keyword_category where knowbase_template_id in (select KTID from"
				+ " KnowbaseTemplateInfo where OwnerID=?)", ownerId);
		update("delete from KnowbaseTemplateInfo where OwnerID=?", ownerId);
	}

	@Test
	public void aUsersTemplateIsInsertedReadKeywordedAndRemoved() throws Exception {
		// The leaf gives no parentID and no ownerID; insertNodeInto is expected to set both from
		// the enclosing folder.
		String xml = "<KnowbaseNode templateName='" + name + "' parentID='0' parentType='ProcedureInfo' isFolder='true'"
				+ " ownerID='" + ownerId + "' ownerType='UserManagement'>"
				+ "<KnowbaseNode templateName='" + name + "-leaf' parentType='KnowbaseTemplateInfo' isFolder='false'"
				+ " isInteractive='true' mnemonicKey='KB1' radiologyDiagnose='normal' radiologyResult='no finding'/>"
				+ "</KnowbaseNode>";
		// insertNodeInto returns the stored tree as XML, now carrying the ID given to each node.
		KnowbaseNodeDocument.KnowbaseNode folder = KnowbaseNodeDocument.Factory.parse(manager.insertNodeInto(xml))
				.getKnowbaseNode();
		KnowbaseNodeDocument.KnowbaseNode leaf = folder.getKnowbaseNodeArray(0);
		assertEquals(folder.getID(), leaf.getParentID());

		// The owner type is in lower case here while the XML says UserManagement, and both nodes
		// must still be found.
		KnowbaseNodeInfo[] nodes = manager.getKnowbaseData(ownerId, "usermanagement", 0, 10);
		assertEquals(2, nodes.length);
		assertEquals(2, manager.getRecordCount(ownerId, "usermanagement"));
		// The two nodes come in no fixed order, so the leaf is picked as the one that is not a
		// folder.
		KnowbaseNodeInfo leafInfo = nodes[0].isFolder ? nodes[1] : nodes[0];
		assertEquals(Integer.parseInt(leaf.getID()), leafInfo.nodeId);
		assertEquals("normal", leafInfo.diagnose);
		assertEquals("no finding", leafInfo.result);
		assertEquals(ownerId, leafInfo.ownerID);

		// a second folder of the same name under the same parent is refused
		try {
			manager.insertNodeInto(xml);
			fail("a folder of the same name was inserted twice");
		} catch (ServException expected) {
		}

		// The leaf node's ID is the template ID the keyword category hangs on.
		int templateId = Integer.parseInt(leaf.getID());
		// Zero is passed as the ID of each new object; addKeywordCategory returns the ID it got,
		// and the item refers to that ID.
		int categoryId = categories.addKeywordCategory(new KnowbaseKeywordCategoryInfo(0, name, templateId));
		items.addKeywordItem(new KnowbaseKeywordItemInfo(0, "effusion", categoryId, 1));
		assertEquals(name, categories.getKeywordCategoryArray(templateId)[0].name);
		assertEquals("effusion", items.getKeywordItemArray(categoryId)[0].name);

		// removing the folder removes its template and the template's keyword categories
		assertTrue(manager.remove(folder.getID()));
		assertEquals(0, manager.getKnowbaseData(ownerId, "usermanagement", 0, 10).length);
		assertEquals(0, categories.getKeywordCategoryArray(templateId).length);
		assertEquals("0", queryString("select count(*) from dic_knowbase_keyword_item where keyword_category_id=?",
				categoryId));
		// A second remove of the same ID finds nothing and returns false rather than throwing.
		assertFalse(manager.remove(folder.getID()));
	}
}
