/*
 * Web service endpoint that adds, lists, updates and deletes full-text search field definitions.
 * Each operation hands its argument to the instance's FullTextSearchDAO. A SQLException is logged
 * with its stack trace and replaced by a ServException carrying only the localized ServerError
 * text. Other exceptions from the DAO are not caught here.
 */
package com.ge.med.dragon.rispacs.fulltext;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.fulltextsearch.FullTextSearchFieldInfo;
import com.ge.med.dragon.rispacs.fulltextsearch.FullTextSearchMgmtOperations;
import com.ge.med.message.Messages;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "FullTextSearchMgmtService", targetNamespace = "http://med.ge.com/rispacs/", endpointInterface = "com.ge.med.dragon.rispacs.fulltextsearch.FullTextSearchMgmtOperations")
public class ImpFullTextSearchMgmt implements FullTextSearchMgmtOperations {
	private static final Logger logger = Logger.getLogger(ImpFullTextSearchMgmt.class);
	/**
	 * Looked up once when the class is initialized, so each failure reports the same text.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	/**
	 * Each service object gets its own DAO.
	 */
	private FullTextSearchDAO fullTextSearchDAO = new FullTextSearchDAO();

	public ImpFullTextSearchMgmt() {

	}

	
	public void addFullTextSearchField(
			FullTextSearchFieldInfo fullTextSearchField) throws ServException {
		try {
			fullTextSearchDAO.addFullTextSearchField(fullTextSearchField);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	
	public void deleteFullTextSearchField(int fullTextSearchFieldID)
			throws ServException {
		try {
			fullTextSearchDAO.deleteFullTextSearchField(fullTextSearchFieldID);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	
	/**
	 * The argument goes to the DAO unchanged, and the returned list is copied into an array; an
	 * empty list gives an empty array.
	 */
	public FullTextSearchFieldInfo[] disFullTextSearchFields(
			FullTextSearchFieldInfo fullTextSearchField) throws ServException {
		try {
			List<FullTextSearchFieldInfo> list = fullTextSearchDAO
					.disFullTextSearchFields(fullTextSearchField);
			return list.toArray(new FullTextSearchFieldInfo[list.size()]);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	
	public void updateFullTextSearchField(
			FullTextSearchFieldInfo fullTextSearchField) throws ServException {
		try {
			fullTextSearchDAO.updateFullTextSearchField(fullTextSearchField);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}
}
