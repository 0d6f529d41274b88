/*
 * Records an EA study in the PACS study table. storeStudy looks up the study's PACS ID by study
 * instance UID and builds a map of UID, AE title and status "CM", keyed by the tag names TagHelper
 * returns. It creates a row when no ID is found (null or empty) and otherwise updates the existing
 * row.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.dragon.rispacs.db.tableviewman.PacsStudyTM;
import com.ge.med.util.TagHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class EAStudyManagement {

	private static EAStudyManagement instance;

	/**
	 * Creates the single instance lazily on the first call; later calls return the same object.
	 */
	public static EAStudyManagement getInstance() {
		if (instance == null)
			instance = new EAStudyManagement();
		return instance;
	}

	private EAStudyManagement() {
		super();
	}

	public void storeStudy(String suid, String aeTitle) throws SQLException {
		PacsStudyTM pacsStudyTM = PacsStudyTM.getInstance();
		String pacsID = pacsStudyTM.getStudyPacsIDByStudyInstanceUID(suid);
		String studyInstanceUIDTag = TagHelper.getTagValue("ps:WAIT,0493");
		String aeTitleTag = TagHelper.getTagValue("ps:WAIT,0656");
		String studyStatusTag = TagHelper.getTagValue("ps:WAIT,0498");
		
		Map<String, String> studyInfo = new HashMap<String, String>();
		studyInfo.put(studyInstanceUIDTag, suid);
		studyInfo.put(aeTitleTag, aeTitle);
		studyInfo.put(studyStatusTag, "CM");

		if (pacsID == null || pacsID.length() == 0)
			pacsStudyTM.createStudy(studyInfo);
		else
			pacsStudyTM.updateStudy(studyInfo, pacsID);
	}

}
