package com.ge.med.rispacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

import org.junit.Test;

/**
 * The global properties that Server.main reads at start-up, served by ClientInitiateInfo from the
 * configuration tables (schema/40-registration.sql) against the CI database.
 */
public class ClientInitiateInfoGlobalPropertyTest {

	/**
	 * Services are looked up by name; the cast fails with ClassCastException if that name serves
	 * another interface.
	 */
	private ClientInitiateInfoOperations service() {
		return (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
	}

	@Test
	public void serverStartupPropertiesAreServed() {
		ClientInitiateInfoOperations info = service();
		// These values come from the seeded configuration tables, so changing the seed data breaks
		// these assertions.
		assertEquals("zh", info.getGlobalProperty("language"));
		assertEquals("CN", info.getGlobalProperty("country"));
		assertNotNull(info.getGlobalProperty("backendPACS"));
		// optional integrations stay off
		assertFalse("true".equals(info.getGlobalProperty("IntegratedWithPS")));
		// "true".equals(...) also handles null, so an absent property counts as off, like any
		// value other than "true".
		assertFalse("true".equals(info.getGlobalProperty("IntegratedWithEMPI")));
		// XDSSource is compared ignoring case, so "TRUE" in the table would also fail the test.
		assertFalse("true".equalsIgnoreCase(info.getGlobalProperty("XDSSource")));
	}
}
