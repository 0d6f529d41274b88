/*
 * Declares RIS lookups keyed by an int id or a study string. Rows come back as two-dimensional
 * String arrays or lists of strings. Only getImagePath and getFilmImageDir declare ServException,
 * and no method declares SQLException.
 */
package com.ge.med.xds.dao;

import com.ge.med.ServException;

import java.util.List;

public interface IPJobSharingJobRisDAO {
	/**
	 * xdsFields names the values to fetch, and the result holds rows of those values.
	 */
	String[][] searchRISValuesByExamID(int examID, String[] xdsFields);

	String[][] searchRISValuesWithDistinctFolderAndUnderSameOrder(int repID, String[] xdsFields);

	String[][] getImagePath(int reportID) throws ServException;

	String[][] getImagePath(String study) throws ServException;
	
	String getFilmImageDir() throws ServException;
	
	List<String> loadStudyInstanceIDs(int repID);
	
	List<String> getExamsWithDistinctFolderAndUnderSameOrder(int repID);
}
