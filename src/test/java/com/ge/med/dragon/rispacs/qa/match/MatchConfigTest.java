package com.ge.med.dragon.rispacs.qa.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The auto-match settings of a station are written to config/autoMatch.xml and read back from it
 * (an XMLBeans AutoMatch document). The file is restored after each test.
 */
public class MatchConfigTest {

	/**
	 * A relative path, so the test changes the real config file in the working directory.
	 */
	private static final File CONFIG = new File("config/autoMatch.xml");

	private byte[] original;

	@Before
	public void keepConfig() throws Exception {
		// The file must already exist, or this throws and the test errors before it starts.
		original = Files.readAllBytes(CONFIG.toPath());
	}

	@After
	public void restoreConfig() throws Exception {
		// Writes back the exact bytes, even when an assertion has failed.
		Files.write(CONFIG.toPath(), original);
	}

	@Test
	public void stationSettingsAreSavedAndReadBack() throws Exception {
		// a station that is not listed is matched at once
		assertTrue(MatchConfig.isAutoMatchEnabled("CT01"));
		assertEquals(0, MatchConfig.getDelay("CT01"));

		// CT01 gets a delay and MR02 is switched off.
		MatchConfig.setDelay("CT01", 15);
		MatchConfig.setAutoMatchEnabled("MR02", false);
		// names are trimmed and compared ignoring case
		assertEquals(15, MatchConfig.getDelay(" ct01 "));
		assertTrue(MatchConfig.isAutoMatchEnabled("ct01"));
		assertFalse(MatchConfig.isAutoMatchEnabled("MR02"));
		assertEquals(0, MatchConfig.getDelay("MR02"));

		// turning a station off keeps its delay; a negative delay counts as none
		MatchConfig.setAutoMatchEnabled("CT01", false);
		assertFalse(MatchConfig.isAutoMatchEnabled("CT01"));
		assertEquals(15, MatchConfig.getDelay("CT01"));
		// MR02 was switched off, and setting its delay switches it back on, as the next assertion
		// shows.
		MatchConfig.setDelay("MR02", -3);
		assertEquals(0, MatchConfig.getDelay("MR02"));
		assertTrue(MatchConfig.isAutoMatchEnabled("MR02"));
	}
}
