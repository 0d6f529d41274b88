/*
 * Exposes keyword category management as a web service. Each operation forwards to one
 * KnowbaseKeywordCategoryDAO, and any SQLException is logged and rethrown as a ServException
 * carrying the SQL message. No connection or transaction handling happens here: the DAO opens and
 * closes its own connection for each call.
 */
package com.ge.med.dragon.rispacs.knowbase;

import com.ge.med.ServException;

import java.sql.SQLException;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * The class for manage domain object keyword category.
 * 
 * 
 */
@WebService(name = "KnowbaseKeywordCategoryMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.knowbase.KnowbaseKeywordCategoryMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpKnowbaseKeywordCategoryManager implements
		KnowbaseKeywordCategoryMgmtOperations {

	private static final Logger LOGGER = Logger
			.getLogger(ImpKnowbaseKeywordCategoryManager.class);

	/**
	 * The DAO keeps no per-call fields, only SQL constants, so this single instance serves every
	 * request on this endpoint.
	 */
	private KnowbaseKeywordCategoryDAO categoryDAO;

	/**
	 * the constructor of the category management
	 */
	public ImpKnowbaseKeywordCategoryManager() {
		categoryDAO = new KnowbaseKeywordCategoryDAO();
	}

	/**
	 * Returns the categories stored for the template, or a zero-length array when there are none,
	 * as built by the DAO.
	 */
	public KnowbaseKeywordCategoryInfo[] getKeywordCategoryArray(
			@WebParam(partName = "templateId", name = "TemplateId", targetNamespace = "http://med.ge.com/rispacs/") int templateId)
			throws ServException {
		try {
			return categoryDAO
					.getKeywordCategoryByKnowbaseTemplateID(templateId);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Returns the id that the database generated for the new category row.
	 */
	public int addKeywordCategory(
			@WebParam(partName = "keywordCategoryInfo", name = "KnowbaseKeywordCategoryInfo", targetNamespace = "http://med.ge.com/rispacs/") KnowbaseKeywordCategoryInfo keywordCategoryInfo)
			throws ServException {
		try {
			return categoryDAO.addKeywordCategory(keywordCategoryInfo);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Rewrites the name and template id of the row whose id matches the info object; an id with no
	 * row updates nothing and raises no error.
	 */
	public void updateKeywordCategory(
			@WebParam(partName = "keywordCategoryInfo", name = "KnowbaseKeywordCategoryInfo", targetNamespace = "http://med.ge.com/rispacs/") KnowbaseKeywordCategoryInfo keywordCategoryInfo)
			throws ServException {
		try {
			categoryDAO.updateKeywordCategory(keywordCategoryInfo);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * The DAO deletes the category's keyword items before the category itself, so both go in one
	 * call.
	 */
	public void deleteKeywordCategory(
			@WebParam(partName = "keywordCategoryid", name = "KeywordCategoryid", targetNamespace = "http://med.ge.com/rispacs/") int keywordCategoryid)
			throws ServException {
		try {
			categoryDAO.deleteKeywordCategory(keywordCategoryid);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}
}
