/*
 * Web service endpoint that reads and replaces the set of default consumable material vendors for
 * a modality. Reads go straight to the DAO. An update runs on one connection with auto-commit off:
 * it deletes every default row for the modality, inserts one row per vendor with a nonzero ID, and
 * commits, or rolls back on an SQLException. The connection comes from the overridable
 * getConnection and is closed in every case.
 */
package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
		name = "ModalityDefaultConsumableMaterialMgmtService",
		endpointInterface  = "com.ge.med.dragon.rispacs.consumablematerial.ModalityDefaultConsumableMaterialMgmtOperations" ,
		targetNamespace = "http://med.ge.com/rispacs/"
)
public class  ImplModalityDefaultConsumableMaterialMgmt implements ModalityDefaultConsumableMaterialMgmtOperations {

	private static final Logger LOGGER = Logger.getLogger(ImplModalityDefaultConsumableMaterialMgmt.class);
	private transient ModalityDefaultConsumableMaterialDAO dao = new ModalityDefaultConsumableMaterialDAO();

	public ModalityDefaultConsumableMaterial getDefaultConsumableMaterialByModalityID(int id) throws ServException{
		try{
			return this.dao.getDefaultConsumableMaterialByModalityID(id);
		}catch(SQLException sqle){
			LOGGER.error(sqle.getMessage(), sqle);
			throw new ServException(sqle.getMessage());
		}
	}

	public void updateDefaultConsumableMaterial(ModalityDefaultConsumableMaterial modalityDefaultConsumableMaterial)throws ServException{
		// Taken before the try, so the finally block closes it whether the update commits or
		// fails.
		Connection connection = getConnection();
		try{
			// Makes the delete and all inserts one unit. Without it a failed insert would leave
			// the modality with only some of its defaults.
			DatabaseUtil.safeSetAutoCommit(connection, false);
			dao.deleteDefaultConsumableMaterial(modalityDefaultConsumableMaterial.getModalityID(), connection);
			int modalityID = modalityDefaultConsumableMaterial.getModalityID();
			for(ConsumableMaterialVendor vendor : modalityDefaultConsumableMaterial.getVendor()){
				// Vendors with ID 0 are skipped. Example: IDs 3, 0, 7 produce rows for 3 and 7
				// only.
				if(vendor.getConsumableMaterialVendorID() != 0)
				dao.addDefaultConsumableMaterial(modalityID, vendor.getConsumableMaterialVendorID(), connection);
			}
			connection.commit();
		}catch(SQLException sqle){
			// Undoes the delete as well, so the modality keeps its previous defaults.
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(sqle.getMessage(), sqle);
			throw new ServException(sqle.getMessage());
		}finally{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Protected so a subclass can supply a connection other than the pooled one.
	 */
	protected Connection getConnection() {
		return ConnectionPool.getConnection();
	}

	/**
	 * Replaces the DAO used by both the read and the update.
	 */
	public void setMockDao(ModalityDefaultConsumableMaterialDAO dao) {
		this.dao = dao;
	}
}
