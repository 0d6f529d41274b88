/*
 * Web service endpoint that lists, adds, updates and deletes consumable material vendor records,
 * passing each call to a DAO and turning any SQLException into a logged ServException with the
 * same message. Add and update first load every stored vendor and reject the request when one
 * already has the same type and vendor name. Update skips the record that carries the request's
 * own ID. The DAO is created with the instance and can be swapped through the setter.
 */
package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.ServException;
import com.ge.med.message.Messages;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
   name = "ConsumableMaterialVendorMgmtService",
   endpointInterface  = "com.ge.med.dragon.rispacs.consumablematerial.ConsumableMaterialVendorMgmtOperations" ,
   targetNamespace = "http://med.ge.com/rispacs/"
)
public class ImplConsumableMaterialVendorMgmt implements ConsumableMaterialVendorMgmtOperations {

	private static final Logger LOGGER = Logger.getLogger(ImplConsumableMaterialVendorMgmt.class);
	/**
	 * Resolved once when the class loads, so every duplicate rejection carries the same text.
	 */
	private static final String DUPLICATE_CONSUMABLE_MATERIAL = Messages.getString("ConsumableMaterial.DuplicateConsumableMaterial");
	/**
	 * Default DAO used by every operation until setConsumableMaterialVendorDAO replaces it.
	 */
	private transient ConsumableMaterialVendorDAO dao = new ConsumableMaterialVendorDAO();

	public ConsumableMaterialVendor[] getAllConsumableMaterialVendors() throws ServException {
		try{
			return dao.getAllConsumableMaterialVendors();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public void addConsumableMaterialVendor(ConsumableMaterialVendor consumableMaterialVendor) throws ServException {
		try{
			// cannot register the same vendor twice for the same type of consumable material
			ConsumableMaterialVendor[] consumableMaterialVendorList = dao.getAllConsumableMaterialVendors();
			// A linear scan over the whole vendor list, so each add costs one full read of the
			// table before the insert.
			for(ConsumableMaterialVendor vendor : consumableMaterialVendorList){
				if(vendor.consumableMaterialType.equals(consumableMaterialVendor.consumableMaterialType) &&
						vendor.consumableMaterialVendor.equals(consumableMaterialVendor.consumableMaterialVendor)){
					// Thrown inside the try but not an SQLException, so it passes the catch below
					// and reaches the caller unchanged, without being logged.
					throw new ServException(DUPLICATE_CONSUMABLE_MATERIAL);
				}
			}
			dao.addConsumableMaterialVendor(consumableMaterialVendor);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public void updateConsumableMaterialVendor(ConsumableMaterialVendor consumableMaterialVendor) throws ServException {
		try{
			// cannot register the same vendor twice for the same type of consumable material
			ConsumableMaterialVendor[] consumableMaterialVendorList = dao.getAllConsumableMaterialVendors();
			for(ConsumableMaterialVendor vendor : consumableMaterialVendorList){
				// Same duplicate rule as add, plus an ID check so that a record may keep its own
				// type and vendor name.
				if(vendor.consumableMaterialType.equals(consumableMaterialVendor.consumableMaterialType) &&
						vendor.consumableMaterialVendor.equals(consumableMaterialVendor.consumableMaterialVendor) &&
						vendor.consumableMaterialVendorID != consumableMaterialVendor.getConsumableMaterialVendorID()){
					throw new ServException(DUPLICATE_CONSUMABLE_MATERIAL);
				}
			}
			dao.updateConsumableMaterialVendor(consumableMaterialVendor);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public void deleteConsumableMaterialVendor(int consumableMaterialVendorID) throws ServException {
		try{
			dao.deleteConsumableMaterialVendor(consumableMaterialVendorID);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public void setConsumableMaterialVendorDAO(ConsumableMaterialVendorDAO consumableMaterialVendorDAO){
		// Replaces the DAO for all later calls on this instance.
		dao = consumableMaterialVendorDAO;
	}
}
