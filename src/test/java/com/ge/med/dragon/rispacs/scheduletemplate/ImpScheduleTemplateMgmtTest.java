/*
 * Stores two schedule templates through the template service and reads the second back by the id
 * its add call returned; the read takes a ScheduleTemplateInfo in which only the id is set.
 */
package com.ge.med.dragon.rispacs.scheduletemplate;

import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * A schedule template is read back by its id.
 */
public class ImpScheduleTemplateMgmtTest {
	private final String name = unique("st");

	@After
	public void removeRows() throws Exception {
		update("delete from schedule_template where schedule_template_name like ?", name + "%");
	}

	@Test
	public void templateIsReadByItsID() throws Exception {
		ScheduleTemplateMgmtOperations templates = (ScheduleTemplateMgmtOperations) ServiceFactory.getService("ScheduleTemplateMgmt");
		templates.addScheduleTemplateInfo(new ScheduleTemplateInfo(0, name + "a", "a.xml", "1", 1, 1));
		// A second template is added so that a lookup ignoring the id and returning the first row
		// would fail; its last constructor argument, 2, comes back as displayOrder.
		int id = templates.addScheduleTemplateInfo(new ScheduleTemplateInfo(0, name + "b", "b.xml", "1", 1, 2));
		ScheduleTemplateInfo found = templates.getScheduleTemplateInfo(new ScheduleTemplateInfo(id, "", "", "", 0, 0));
		assertEquals(name + "b", found.scheduleTemplateName);
		assertEquals(2, found.displayOrder);
	}
}
