/*
 * Runs the upgrade program's main on rule files written here for one new modality. The properties
 * file points at both XML files, and each file names the modality, which the program resolves to
 * its ID. The test then reads one column of each rules table to check the import.
 */
package com.ge.med.dragon.rispacs.qa;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The upgrade program reads the match and merge rules of the old rule files that
 * config/matchconf.properties names and puts them in QAMatchRules and QAUpdateRules, each item
 * under the ID of its modality. The properties file is removed after the test.
 */
public class UpgradeQAConfigurationFileToDBTest {
	/**
	 * A relative path, resolved against the working directory, so main must look in the same
	 * place.
	 */
	private static final File CONF = new File("config/matchconf.properties");

	private final String name = unique("UQ");
	private String modalityID;

	@After
	public void removeRows() throws Exception {
		// The properties file is removed first, so it is gone even if a later delete fails.
		CONF.delete();
		update("delete from QAMatchRules where modalityID=?", modalityID);
		update("delete from QAUpdateRules where modalityID=?", modalityID);
		update("delete from ModalityInfo where ModalityID=?", modalityID);
	}

	@Test
	public void theRuleFilesAreImportedByModality() throws Exception {
		// The rule files name this modality, and the program maps that name to the row's ID.
		update("insert into ModalityInfo (ModalityName, ModalityAbbr, StationName) values (?, ?, ?)", name, name, name);
		modalityID = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
		File match = write("match.xml", "<matchrules><modality name='" + name + "'><item pacstag='0010,0020'"
				+ " ristable='p' ristag='0010,0020' description='Patient ID' datatype='LO'/></modality></matchrules>");
		File merge = write("merge.xml", "<mergerules><modality name='" + name + "'><item pacstag='0010,0010'"
				+ " ristable='p' ristag='0010,0010' description='Patient name' datatype='PN' isToRIS='true'"
				+ " strategy='overwrite'/></modality></mergerules>");
		// Written in ISO-8859-1, the encoding of properties files. Absolute paths keep the XML
		// files findable from any directory.
		Files.write(CONF.toPath(), ("QAMatchPath=" + match.getAbsolutePath() + "\nQAMergePath=" + merge.getAbsolutePath()
				+ "\n").getBytes(StandardCharsets.ISO_8859_1));

		// main takes no arguments and reads CONF itself.
		UpgradeQAConfigurationFileToDB.main(new String[0]);

		assertEquals("Patient ID", queryString("select description from QAMatchRules where modalityID=? and pacstag='0010,0020'",
				modalityID));
		assertEquals("overwrite", queryString("select strategy from QAUpdateRules where modalityID=? and isToRIS='true'",
				modalityID));
	}

	private static File write(String fileName, String xml) throws Exception {
		File file = new File("target", fileName);
		// The XML header declares UTF-8, matching the bytes written.
		Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
