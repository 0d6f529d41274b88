/*
 * Exposes management of patient attached information as a SOAP web service: category values,
 * categories, each patient's attached values and their edit history. Each operation creates a new
 * PatientAttachedInfoDAO, makes one call to it, and turns any SQLException into a ServException
 * with a localized message. Calls share no state besides the two message constants. Query results
 * arrive from the DAO as lists and are copied into arrays for the SOAP response. Saving a
 * patient's attached values also publishes a JMS notification once the DAO call returns.
 */
package com.ge.med.dragon.rispacs.patientattached;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.message.Messages;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * endpointInterface points the published contract at PatientAttachedInfoMgmtOperations, while name
 * and targetNamespace set the port type name and namespace of the service.
 */
@WebService(name="PatientAttachedInfoMgmtService",
targetNamespace="http://services.example/rispacs/",
endpointInterface="com.ge.med.dragon.rispacs.patientattached.PatientAttachedInfoMgmtOperations")
public class ImplPatientAttachedInfoMgmt implements PatientAttachedInfoMgmtOperations {
	/**
	 * Both texts are read from Messages once, when the class is initialized, and stay fixed after
	 * that.
	 */
	private static final String DB_UPDATE_ERROR = Messages.getString("DBUpdateFailed");
	private static final String DB_QUERY_ERROR = Messages.getString("DB_QUERY_ERROR");

	/**
	 * Returns the values that belong to categoryId. If the DAO returns an empty list, the caller
	 * gets a zero-length array rather than null.
	 */
	public AttachedCategoryValue[] getCategoryValues(@WebParam(partName="categoryId", name="CategoryId", targetNamespace="http://services.example/rispacs/") int categoryId) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			List<AttachedCategoryValue> items = dao.getCategoryValueItems(categoryId);
			
			return items.toArray(new AttachedCategoryValue[items.size()]);	
		} catch (SQLException e) {
			// The caller receives only the localized DB_QUERY_ERROR text, without the SQL error
			// details.
			throw new ServException(DB_QUERY_ERROR);
		}
	}

	/**
	 * auditCom is part of the operation signature, but this method does not pass it to the DAO.
	 */
	public void saveAttachedCategoryValue(@WebParam(partName="value", name="AttachedCategoryValue", targetNamespace="http://services.example/rispacs/") AttachedCategoryValue value,
			@WebParam(partName="auditCom", name="AuditCommon", targetNamespace="http://services.example/rispacs/") AuditCommon auditCom) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			dao.saveAttachedCategoryValue(value);
		} catch (SQLException e) {
			throw new ServException(DB_UPDATE_ERROR);			
		}
	}

	public void deleteAttachedCategoryValue(@WebParam(partName="valueId", name="ValueId", targetNamespace="http://services.example/rispacs/") int valueId,
			@WebParam(partName="auditCom", name="AuditCommon", targetNamespace="http://services.example/rispacs/") AuditCommon auditCom) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			dao.deleteAttachedCategoryValue(valueId);
		} catch (SQLException e) {
			throw new ServException(DB_UPDATE_ERROR);			
		}
	}

	/**
	 * The DAO decides whether valueId is still referenced. A caller can check this before calling
	 * deleteAttachedCategoryValue.
	 */
	public boolean valueIsUsed(@WebParam(partName="valueId", name="ValueId", targetNamespace="http://services.example/rispacs/") int valueId) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			return dao.valueIsUsed(valueId);
		} catch (SQLException e) {
			throw new ServException(DB_UPDATE_ERROR);			
		}		
	}
	
	// patient attached category
	public AttachedCategory[] getAllAttachedCategories() throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();		
		try {
			List<AttachedCategory> items = dao.getAllAttachedCategoryItems();
			
			return items.toArray(new AttachedCategory[items.size()]);
		} catch (SQLException e) {
			throw new ServException(DB_QUERY_ERROR);
		}
	}

	public void saveAttachedCategory(@WebParam(partName="attachedItem", name="AttachedCategory", targetNamespace="http://services.example/rispacs/") AttachedCategory attachedItem,
			@WebParam(partName="auditCom", name="AuditCommon", targetNamespace="http://services.example/rispacs/") AuditCommon auditCom) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			dao.saveAttachedCategory(attachedItem);
		} catch (SQLException e) {
			throw new ServException(DB_UPDATE_ERROR);			
		}
	}

	public void deleteAttachedCategory(@WebParam(partName="categoryId", name="CategoryId", targetNamespace="http://services.example/rispacs/") int categoryId,
			@WebParam(partName="auditCom", name="AuditCommon", targetNamespace="http://services.example/rispacs/") AuditCommon auditCom) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			dao.deleteAttachedCategory(categoryId);
		} catch (SQLException e) {
			throw new ServException(DB_UPDATE_ERROR);			
		}
	}

	/**
	 * The DAO decides whether categoryId is still referenced, which a caller can check before
	 * deleteAttachedCategory.
	 */
	public boolean categoryIsUsed(@WebParam(partName="categoryId", name="CategoryId", targetNamespace="http://services.example/rispacs/") int categoryId) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			return dao.categoryIsUsed(categoryId);
		} catch (SQLException e) {
			throw new ServException(DB_UPDATE_ERROR);			
		}
	}


	/**
	 * Fetches the attached values recorded for one patient, keyed by the internal patient id.
	 */
	public PatientAttachedValue[] getPatientAttacheInfo(@WebParam(partName="patientIntraId", name="PatientIntraId", targetNamespace="http://services.example/rispacs/") int patientIntraId) throws ServException {
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			List<PatientAttachedValue> items = dao.getPatientAttachedInfo(patientIntraId);
			
			return items.toArray(new PatientAttachedValue[items.size()]);
		} catch (SQLException e) {
			throw new ServException(DB_QUERY_ERROR);
		}
	}
	/**
	 * Returns true when the DAO finds a caution item among the patient's attached values. A
	 * database failure raises ServException instead of returning false.
	 */
	public boolean patientAttachedValueHasCautionItem(@WebParam(partName="patientIntraId", name="PatientIntraId", targetNamespace="http://services.example/rispacs/") int patientIntraId) throws ServException{
		PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
		try {
			return dao.patientAttachedValueHasCautionItem(patientIntraId);
		} catch (SQLException e) {
			throw new ServException(DB_QUERY_ERROR);
		}
	}

	
	/**
	 * Of the save operations in this class, only this one forwards auditCom to the DAO. The whole
	 * array for the patient goes to the DAO in a single call.
	 */
	public void savePatientAttacheInfo(@WebParam(partName="patientIntraId", name="PatientIntraId", targetNamespace="http://services.example/rispacs/") int patientIntraId, @WebParam(partName="patientAttachedValue", name="PatientAttachedValue", targetNamespace="http://services.example/rispacs/") PatientAttachedValue[] patientAttachedValue,
			@WebParam(partName="auditCom", name="AuditCommon", targetNamespace="http://services.example/rispacs/") AuditCommon auditCom) throws ServException {
		try {
			PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
			dao.savePatientAttachedInfo(patientIntraId, patientAttachedValue, auditCom);
		} catch (SQLException e) {
			throw new ServException(DB_QUERY_ERROR);
		}
		// Runs only after the DAO save returns normally, because a SQLException leaves through the
		// throw above, so no notification is sent for a failed save. The message body is the
		// patient id as decimal text; for example, 42 is sent as "42".
		JMSHelper.sendMessage("rispatientattachedupdate", String.valueOf(patientIntraId));
	}
	
	/**
	 * Returns the patient's edit history in the order the DAO supplies it, copied into an array.
	 */
	public PatientAttachedEditHistory[] getPatientAttachedInfoEditHistory(@WebParam(partName="patientIntraId", name="PatientIntraId", targetNamespace="http://services.example/rispacs/") int patientIntraId) throws ServException{
		try {
			PatientAttachedInfoDAO dao = new PatientAttachedInfoDAO();
			List<PatientAttachedEditHistory> items = dao.getPatientAttachedEditHistory(patientIntraId);
			
			return items.toArray(new PatientAttachedEditHistory[items.size()]);
		} catch (SQLException e) {
			throw new ServException(DB_QUERY_ERROR);
		}
	}

}
