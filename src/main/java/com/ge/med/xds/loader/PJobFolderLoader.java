/*
 * Supplies the folder lookup for a RIS exam: it overrides the RIS value search so rows come from
 * the exam's order, with one row per distinct folder.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.dao.PJobSharingJobRisDAOImpl;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PJobFolderLoader extends AbstractRISFolderLoader{

	private static final Logger LOGGER = Logger.getLogger(PJobFolderLoader.class);

	private int examID;
	

	public PJobFolderLoader(int examID) {
		this.examID = examID;
	}
	
	@Override
	protected String[][] searchAllRISValues(String[] tags) {
		// The DAO returns one row per distinct folder under the exam's order, and each row's
		// columns follow the order of tags. Every row is logged with its tags before the whole
		// array is returned.
		String[][] datas = new PJobSharingJobRisDAOImpl().searchRISValuesWithDistinctFolderAndUnderSameOrder(examID,tags);
		for(String[] data:datas){
			LOGGER.debug("Search data with examID["+examID+"] under same order. " + StringUtils.join(tags, "|") + ":"
					+ StringUtils.join(data, "|"));
		}
		return datas;
	}
	
}
