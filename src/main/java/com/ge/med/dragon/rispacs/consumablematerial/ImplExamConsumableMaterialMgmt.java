/*
 * Web service endpoint that reads and replaces the list of consumable materials recorded for one
 * exam, through a DAO created on first use. Any SQLException is logged and rethrown as a
 * ServException with the same message.
 */
package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.ServException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
   name = "ExamConsumableMaterialMgmtService",
   endpointInterface  = "com.ge.med.dragon.rispacs.consumablematerial.ExamConsumableMaterialMgmtOperations" ,
   targetNamespace = "http://med.ge.com/rispacs/"
)
public class ImplExamConsumableMaterialMgmt implements ExamConsumableMaterialMgmtOperations {

	private static final Logger LOGGER = Logger.getLogger(ImplExamConsumableMaterialMgmt.class);

	private transient ExamConsumableMaterialDAO examConsumableMaterialDAO;

	public ExamConsumableMaterial[] getExamConsumableMaterialList(int examID) throws ServException {
		List<ExamConsumableMaterial> examConsumableMaterials;

		try{
			examConsumableMaterials = getExamConsumableMaterialDAO().getExamConsumableMaterials(examID);
		}catch(SQLException e){

			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		// Converted after the try, so it runs only on success. An exam with no materials gives a
		// zero-length array.
		return examConsumableMaterials.toArray(new ExamConsumableMaterial[examConsumableMaterials.size()]);
	}

	public void updateExamConsumableMaterialList(int examID, ExamConsumableMaterial[] examConsumableMaterialList) throws ServException {
		try{
			// Arrays.asList wraps the caller's array as a fixed-size list rather than copying it.
			// A null array throws NullPointerException before the DAO is called.
			getExamConsumableMaterialDAO().updateExamConsumableMaterials(examID, Arrays.asList(examConsumableMaterialList));
		}catch(SQLException e){

			LOGGER.error(e.getMessage(), e);
			throw new ServException( e.getMessage() );
		}
	}

	/**
	 * Lazily creates the DAO on the first call and reuses it for later calls on this instance.
	 */
	private ExamConsumableMaterialDAO getExamConsumableMaterialDAO() {
		if(examConsumableMaterialDAO == null){
			examConsumableMaterialDAO = new ExamConsumableMaterialDAO();
		}
		return examConsumableMaterialDAO;
	}
}
