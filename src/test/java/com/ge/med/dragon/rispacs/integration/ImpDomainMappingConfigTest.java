/*
 * Adds two domain mappings whose IDs share one unique prefix and deletes the first. It then joins
 * every ID from loadAll that starts with the prefix, so only the second may remain. removeRows
 * deletes all rows with that prefix.
 */
package com.ge.med.dragon.rispacs.integration;

import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * A domain mapping is added, then deleted by its domain id; the other one stays.
 */
public class ImpDomainMappingConfigTest {
	private final String domain = unique("dm");

	@After
	public void removeRows() throws Exception {
		update("delete from domain_config where domain_id like ?", domain + "%");
	}

	@Test
	public void deleteRemovesThatDomainOnly() throws Exception {
		DomainMappingConfigOperations config = (DomainMappingConfigOperations) ServiceFactory.getService("DomainMappingConfig");
		config.addConfig(domain + "1", "one");
		config.addConfig(domain + "2", "two");
		config.deleteConfig(domain + "1");
		String ids = "";
		for (String[] row : config.loadAll()) {
			// Column 1 of each row is the domain id. Joining the IDs also catches duplicates,
			// since two matches would not equal the single expected id.
			ids += row[1].startsWith(domain) ? row[1] : "";
		}
		assertEquals(domain + "2", ids);
	}
}
