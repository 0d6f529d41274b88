/*
 * Reads and changes onDutyTime through the ConfigurationManager service with a fixed context,
 * checking a refused value, the category listing and an unknown key.
 */
package com.ge.med.dragon.rispacs.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The working hours (PROPERTIES_TYPE, SERVER_CATEGORY, rule TIME) are read and changed through
 * ConfigurationManager as the administration client does.
 */
public class ImpConfigurationManagerTest {
	private static final String TYPE = "PROPERTIES_TYPE";
	private ConfigurationManagerOperations manager;
	private ContextParameter context;

	@Before
	public void setUp() throws Exception {
		manager = (ConfigurationManagerOperations) ServiceFactory.getService("ConfigurationManager");
		context = new ContextParameter("1", "junit-terminal");
	}

	/**
	 * Puts 08:00 back after each test, the value the first assertion expects to find.
	 */
	@After
	public void restore() throws Exception {
		manager.setValue("onDutyTime", "08:00", context, TYPE);
	}

	@Test
	public void aSettingIsReadAndChangedAndARefusedValueChangesNothing() throws Exception {
		assertEquals("08:00", manager.getValue("onDutyTime", context, TYPE));
		manager.setValue("onDutyTime", "07:30", context, TYPE);
		assertEquals("07:30", manager.getValue("onDutyTime", context, TYPE));

		try {
			// The service reports the TIME refusal as a ServException.
			manager.setValue("onDutyTime", "25:00", context, TYPE);
			fail("a time of 25:00 was stored");
		} catch (ServException expected) {
			// refused by the TIME rule of the item
		}
		assertEquals("07:30", manager.getValue("onDutyTime", context, TYPE));
		// getValues lists the pairs of SERVER_CATEGORY, and valueOf picks onDutyTime out of them.
		assertEquals("07:30", valueOf(manager.getValues("SERVER_CATEGORY", context, TYPE), "onDutyTime"));
		// Here an unknown key reads as an empty string, not null.
		assertEquals("", manager.getValue("NoSuchSetting", context, TYPE));
	}

	/**
	 * Returns the value of the first pair with the key, or null when no pair has it.
	 */
	private static String valueOf(Pair[] pairs, String key) {
		for (Pair pair : pairs) {
			if (key.equals(pair.key)) {
				return pair.value;
			}
		}
		return null;
	}
}
