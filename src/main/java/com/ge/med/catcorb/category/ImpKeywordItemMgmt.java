/*
 * Exposes keyword items as a SOAP web service whose four operations each forward to one
 * KeywordItemDAO held for the life of the instance. Every DAO call takes and closes its own
 * connection, so each operation commits on its own. A SQLException is logged with its stack trace
 * and rethrown as a ServException that carries only the message. Items are listed per category id,
 * and unlike category deletion, deleting one item needs no transaction spanning several calls.
 */
package com.ge.med.catcorb.category;

import com.ge.med.ServException;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "KeywordItemMgmtService", 
endpointInterface = "com.ge.med.catcorb.category.KeywordItemMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpKeywordItemMgmt implements KeywordItemMgmtOperations {

    private static final Logger LOGGER = Logger.getLogger(ImpKeywordItemMgmt.class);

    /**
     * Shared by every call on this instance; the DAO holds only static SQL text and no instance
     * state.
     */
    private KeywordItemDAO keywordItemDAO;
    
    public ImpKeywordItemMgmt() {
        keywordItemDAO = new KeywordItemDAO();
    }

    @WebResult(name = "GetKeywordItemArrayResponse", targetNamespace = "http://med.ge.com/rispacs/", partName = "body")
    @WebMethod(operationName = "getKeywordItemArray", action = "http://med.ge.com/rispacs/KeywordItemMgmtService/GetKeywordItemArray")
    public KeywordItemInfo[] getKeywordItemArray(@WebParam(partName = "keywordCategoryId", name = "KeywordCategoryId", targetNamespace = "http://med.ge.com/rispacs/") int keywordCategoryId) throws ServException {
        try {
	        List<KeywordItemInfo> result = keywordItemDAO.getKeywordItemList(keywordCategoryId);
	        // A category id with no items, or one that does not exist, gives an empty array, not
	        // an error.
	        return result.toArray(new KeywordItemInfo[result.size()]);
        }
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(ex.getMessage());
        }
    }

    @WebResult(name = "AddKeywordItemResponse", targetNamespace = "http://med.ge.com/rispacs/", partName = "body")
    @WebMethod(operationName = "addKeywordItem", action = "http://med.ge.com/rispacs/KeywordItemMgmtService/AddKeywordItem")
    public int addKeywordItem(@WebParam(partName = "keywordItemInfo", name = "KeywordItemInfo", targetNamespace = "http://med.ge.com/rispacs/") KeywordItemInfo keywordItemInfo) throws ServException {
        try {
        	// The returned int is the generated key of the new row; the item's own id field is not
        	// used on insert.
        	return keywordItemDAO.addKeywordItem(keywordItemInfo);
        }
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(ex.getMessage());
        }
    }
    
   @WebMethod(operationName = "updateKeywordItem", action = "http://med.ge.com/rispacs/KeywordItemMgmtService/UpdateKeywordItem")
   public void updateKeywordItem(@WebParam(partName = "keywordItemInfo", name = "KeywordItemInfo", targetNamespace = "http://med.ge.com/rispacs/") KeywordItemInfo keywordItemInfo) throws ServException {
    	try {
        	// Name and category id are both written, so the caller must send the full item; an id
        	// that matches no row updates nothing and raises no error.
        	keywordItemDAO.updateKeywordItem(keywordItemInfo);
        }
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(ex.getMessage());
        }
    }

  @WebMethod(operationName = "deleteKeywordItem", action = "http://med.ge.com/rispacs/KeywordItemMgmtService/DeleteKeywordItem")
  public void deleteKeywordItem(@WebParam(partName = "keywordItemid", name = "KeywordItemid", targetNamespace = "http://med.ge.com/rispacs/") int keywordItemid) throws ServException {
    	try {
        	// Removes a single row by item id on its own connection; an unknown id changes nothing
        	// and is not reported.
        	keywordItemDAO.deleteKeywordItem(keywordItemid);
        }
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(ex.getMessage());
        }
    }
}
