/*
 * Exposes keyword categories as a SOAP web service, and each operation delegates to one
 * KeywordCategoryDAO held for the life of the instance. Any SQLException is logged and rethrown as
 * a ServException that carries only its message. Reads, adds and renames each run on a connection
 * the DAO obtains itself. Deleting a category instead borrows one connection here and runs the
 * category delete and the delete of its keyword items in a single transaction, so both are
 * committed together or the failure path rolls them back.
 */
package com.ge.med.catcorb.category;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "KeywordCategoryMgmtService", 
			endpointInterface = "com.ge.med.catcorb.category.KeywordCategoryMgmtOperations", 
			targetNamespace = "http://med.ge.com/rispacs/")
public class ImpKeywordCategoryMgmt implements KeywordCategoryMgmtOperations {

    private static final Logger LOGGER = Logger.getLogger(ImpKeywordCategoryMgmt.class);

    /**
     * Created once in the constructor and shared by every call on this instance; the DAO has no
     * instance state of its own, since each of its methods acquires or receives its own
     * connection.
     */
    private KeywordCategoryDAO keywordCategoryDAO;

    public ImpKeywordCategoryMgmt() {
        keywordCategoryDAO = new KeywordCategoryDAO();
    }
    

    @WebResult(name = "GetKeywordCategoryArrayResponse", targetNamespace = "http://med.ge.com/rispacs/", partName = "body")
    @WebMethod(operationName = "getKeywordCategoryArray", action = "http://med.ge.com/rispacs/KeywordCategoryMgmtService/GetKeywordCategoryArray")
    public KeywordCategoryInfo[] getKeywordCategoryArray() throws ServException {
        try {
	        List<KeywordCategoryInfo> result = keywordCategoryDAO.getKeywordCategoryList();
	        // The DAO always returns a list, so an empty table yields an empty array rather than
	        // null.
	        return result.toArray(new KeywordCategoryInfo[result.size()]);
        }
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(ex.getMessage());
        }
    }

    @WebResult(name = "AddKeywordCategoryResponse", targetNamespace = "http://med.ge.com/rispacs/", partName = "body")
    @WebMethod(operationName = "addKeywordCategory", action = "http://med.ge.com/rispacs/KeywordCategoryMgmtService/AddKeywordCategory")
    public int addKeywordCategory(@WebParam(partName = "keywordCategoryInfo", name = "KeywordCategoryInfo", targetNamespace = "http://med.ge.com/rispacs/") KeywordCategoryInfo keywordCategoryInfo) throws ServException {
        try {
        	// Returns the key the database generated for the new row; the info object's own id is
        	// not used on insert.
        	return keywordCategoryDAO.addKeywordCategory(keywordCategoryInfo);
        }
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(ex.getMessage());
        }
    }
    
    @WebMethod(operationName = "updateKeywordCategory", action = "http://med.ge.com/rispacs/KeywordCategoryMgmtService/UpdateKeywordCategory")
    public void updateKeywordCategory(@WebParam(partName = "keywordCategoryInfo", name = "KeywordCategoryInfo", targetNamespace = "http://med.ge.com/rispacs/") KeywordCategoryInfo keywordCategoryInfo) throws ServException {
    	try {
        	keywordCategoryDAO.updateKeywordCategory(keywordCategoryInfo);
        }
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(ex.getMessage());
        }
    }

    @WebMethod(operationName = "deleteKeywordCategory", action = "http://med.ge.com/rispacs/KeywordCategoryMgmtService/DeleteKeywordCategory")
    public void deleteKeywordCategory(@WebParam(partName = "keywordCategoryid", name = "KeywordCategoryid", targetNamespace = "http://med.ge.com/rispacs/") int keywordCategoryid) throws ServException {
 
    	// One connection is taken here and passed to both DAO calls, because the two deletes must
    	// share it to belong to the same transaction.
    	Connection connection =  ConnectionPool.getConnection();
    	try {
	    	// Auto-commit is switched off so neither delete takes effect until the commit below;
	    	// the category row goes first, then every item whose keyword_category_id matches.
	    	DatabaseUtil.safeSetAutoCommit(connection, false);
	    	keywordCategoryDAO.deleteKeywordCategory(keywordCategoryid, connection);
	
	    	// delete keyword items under the category
	    	KeywordItemDAO keywordItemDAO = new KeywordItemDAO();
	    	keywordItemDAO.deleteKeywordsByCategory(keywordCategoryid, connection);	
	    	connection.commit();    
    	}
        catch(SQLException ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	// A failure in either delete rolls back both, so the category and its items are not
        	// left half removed; the caller still sees the original exception message.
        	DatabaseUtil.safeRollback(connection);
        	throw new ServException(ex.getMessage());
        } 
    	finally {
    		// Auto-commit is restored on success and failure alike, so the connection is not
    		// closed while still in manual-commit mode.
    		DatabaseUtil.safeSetAutoCommit(connection, true);
	    	DatabaseUtil.safeCloseAll(connection, null, null);   
    	}
    }
}
