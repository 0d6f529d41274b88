/*
 * Exposes keyword item management as a web service. Each operation forwards to a single
 * KnowbaseKeywordItemDAO created in the constructor. Any SQLException is logged with its stack
 * trace and rethrown as a ServException carrying the same message. The endpoint itself adds no
 * validation, connection handling or transaction control.
 */
package com.ge.med.dragon.rispacs.knowbase;

import com.ge.med.ServException;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * The class for manage domain object keyword item.
 * 
 * 
 */
@WebService(name = "KnowbaseKeywordItemMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.knowbase.KnowbaseKeywordItemMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpKnowbaseKeywordItemManager implements
		KnowbaseKeywordItemMgmtOperations {

	private static final Logger LOGGER = Logger
			.getLogger(ImpKnowbaseKeywordItemManager.class);

	/**
	 * The one DAO instance is reused for every request handled by this endpoint object.
	 */
	private KnowbaseKeywordItemDAO keywordItemDAO;

	/**
	 * the constructor for item management
	 */
	public ImpKnowbaseKeywordItemManager() {
		keywordItemDAO = new KnowbaseKeywordItemDAO();
	}

	/**
	 * The DAO returns a List, and the web service contract returns an array. Sizing the array to
	 * result.size() lets toArray fill it in place; for example, 4 items give an array of length 4
	 * in the list's order.
	 */
	public KnowbaseKeywordItemInfo[] getKeywordItemArray(
			@WebParam(partName = "keywordCategoryId", name = "KeywordCategoryId", targetNamespace = "http://med.ge.com/rispacs/") int keywordCategoryId)
			throws ServException {
		try {
			List<KnowbaseKeywordItemInfo> result = keywordItemDAO
					.getKeywordItemList(keywordCategoryId);
			return result
					.toArray(new KnowbaseKeywordItemInfo[result.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Returns the int produced by the DAO's add call unchanged.
	 */
	public int addKeywordItem(
			@WebParam(partName = "keywordItemInfo", name = "KnowbaseKeywordItemInfo", targetNamespace = "http://med.ge.com/rispacs/") KnowbaseKeywordItemInfo keywordItemInfo)
			throws ServException {
		try {
			return keywordItemDAO.addKeywordItem(keywordItemInfo);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Forwards the whole info object; which fields are written is decided by the DAO.
	 */
	public void updateKeywordItem(
			@WebParam(partName = "keywordItemInfo", name = "KnowbaseKeywordItemInfo", targetNamespace = "http://med.ge.com/rispacs/") KnowbaseKeywordItemInfo keywordItemInfo)
			throws ServException {
		try {
			keywordItemDAO.updateKeywordItem(keywordItemInfo);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Removes the item with the given id through the DAO; failures surface as ServException.
	 */
	public void deleteKeywordItem(
			@WebParam(partName = "keywordItemid", name = "KeywordItemid", targetNamespace = "http://med.ge.com/rispacs/") int keywordItemid)
			throws ServException {
		try {
			keywordItemDAO.deleteKeywordItem(keywordItemid);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Both items go to the DAO in the order received, source first and destination second; this
	 * method changes neither of them.
	 */
	public void changeIndex(
			@WebParam(partName = "sourceItem", name = "KnowbaseKeywordItemInfo", targetNamespace = "http://med.ge.com/rispacs/") KnowbaseKeywordItemInfo sourceItem,
			@WebParam(partName = "destItem", name = "KnowbaseKeywordItemInfo", targetNamespace = "http://med.ge.com/rispacs/") KnowbaseKeywordItemInfo destItem)
			throws ServException {
		try {
			keywordItemDAO.changeIndex(sourceItem, destItem);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}
}
