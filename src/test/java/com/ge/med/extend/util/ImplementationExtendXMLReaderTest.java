/*
 * Checks the extend configuration readers: ImplementationExtendXMLReader maps an interface name to
 * the class configured for it, and the listener readers return what the shipped files configure.
 */
package com.ge.med.extend.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ImplementationExtendXMLReaderTest {

	@Test
	public void readsTheConfiguredClassOfAnInterface() throws Exception {
		// A temporary file holds one mapping; it is removed when the JVM exits.
		File file = File.createTempFile("ImplementationExtend", ".xml");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("<ImplementationExtend><Implementation interface=\"a.I\" class=\"a.C\"/></ImplementationExtend>");
		writer.close();
		ImplementationExtendXMLReader reader = ImplementationExtendXMLReader.newInstanceFromFile(file.getPath());
		assertEquals("a.C", reader.getImplementationClassOf("a.I"));
		assertNull(reader.getImplementationClassOf("a.Other"));
	}

	@Test
	public void missingFileConfiguresNothing() {
		ImplementationExtendXMLReader reader = ImplementationExtendXMLReader.newInstanceFromFile("no/such/file.xml");
		// A missing file yields a reader that answers null rather than an exception.
		assertNull(reader.getImplementationClassOf("a.I"));
	}

	@Test
	public void shippedExtendFilesConfigureOnlyTheQcDataCheck() {
		// The paths are relative to the working directory, so this test depends on the directory
		// it runs from.
		assertEquals(0, PatientChangeExtendXMLReader.getExtendListeners("config/extends/PatientChangeExtend.xml").size());
		assertEquals(java.util.Arrays.asList("com.ge.med.dragon.rispacs.qc.ExamDataChecker"),
				ExamStatusChangeExtendXMLReader.getExtendListenerConfig("config/extends/ExamStautsChangeExtend.xml"));
	}
}
