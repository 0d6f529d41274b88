/*
 * Exposes sub-body-part maintenance as a SOAP web service by forwarding each call to the shared
 * SubBodyPartTM singleton and translating its failures into ServException. Database errors
 * (SQLException) are logged and replaced by the generic SERVER_ERROR text, so SQL detail does not
 * reach the caller. CEException messages are passed through unchanged as business-rule feedback.
 * Create works as an upsert: it inserts only when the ID is unknown and otherwise routes to
 * update.
 */
package com.ge.med.catcorb.subbodypart;

import com.ge.med.ServException;
import com.ge.med.catcorb.MultiPageSubBodyPartOBResultSet;
import com.ge.med.catcorb.SubBodyPartOB;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.SubBodyPartTM;
import com.ge.med.message.Messages;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * <pre>
 * The implement class of SubBodyPartMgmt Service.
 * </pre>
 */
@WebService(name = "SubBodyPartMgmtService", targetNamespace = "http://med.ge.com/rispacs/",
    endpointInterface = "com.ge.med.catcorb.subbodypart.SubBodyPartMgmtOperations")
public class ImpSubBodyPartMgmt implements SubBodyPartMgmtOperations {

  /**
   * If there is an exception, return the generic exception information
   */
  private static final String SERVER_ERROR = Messages.getString("ServerError");

  private static final Logger logger = Logger.getLogger(ImpSubBodyPartMgmt.class);

  @Override
  public SubBodyPartOB[] getSubBodyPartByProcedureID(String procedureID) throws ServException {

    try {
      // Only SQLException is caught here; a runtime exception from the lookup propagates without
      // being logged.
      return SubBodyPartTM.instance().selectSubBodyPartByProcedureID(procedureID);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }

  }

  @Override
  public MultiPageSubBodyPartOBResultSet disMultiPageSubBodyPartAllInfo(SubBodyPartOB pio,
      int pageNum, int counterPerPage) throws ServException {
    try {
      // Unlike the other methods, this catches every Exception, so any failure, whether business
      // or runtime, reaches the caller as the generic SERVER_ERROR text.
      return SubBodyPartTM.instance().getMultiPageSubBodyPartRs(pio, pageNum, counterPerPage);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }

  @Override
  public void createSubBodyPart(SubBodyPartOB ob) throws ServException {

    try {
      // An unknown ID takes the insert path, where the name must not already exist for the
      // procedure. A known ID is handed to updateSubBodyPart, which applies its own checks and its
      // own exception mapping.
      if (!SubBodyPartTM.instance().checkExist(ob.subBodyPartID)) {
        SubBodyPartTM.instance().assertNameAndProcesureIdDoesNotExist(ob.subBodyPartName,
            ob.procedureInfo.procedureId);
        SubBodyPartTM.instance().insertSubBodyPart(ob);
      } else {
        updateSubBodyPart(ob);
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    } catch (CEException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    }
    return;
  }

  @Override
  public void updateSubBodyPart(SubBodyPartOB ob) throws ServException {

    try {
      // This duplicate check runs before the write and passes the row's own ID along with name and
      // procedure, unlike the insert-path check. Both ob and ob.procedureInfo must be non-null,
      // because a NullPointerException is not caught by either handler.
      SubBodyPartTM.instance().checkNameRedundance(ob.subBodyPartName, ob.procedureInfo.procedureId,
          ob.subBodyPartID);
      SubBodyPartTM.instance().updateSubBodyPart(ob);
      return;
    } catch (CEException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }


  @Override
  public void deleteSubBodyPart(SubBodyPartOB ob) throws ServException {
    try {
      // The deletion rules live in SubBodyPartTM; when it rejects a delete with a CEException,
      // that exception's message is what the caller sees.
      SubBodyPartTM.instance().deleteSubBodyPart(ob);
      return;
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    } catch (CEException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    }
  }

}
