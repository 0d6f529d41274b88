/*
 * Publishes sub-procedure-step maintenance as a SOAP web service, delegating storage and
 * validation to the SubProcedureStepTM singleton. Each public operation wraps one or two
 * table-manager calls, logs any failure and rethrows it as ServException. It uses the CEException
 * text for business-rule errors and the generic SERVER_ERROR text for SQL or other unexpected
 * errors. Creation works as an upsert: it checks whether the step ID exists, then takes either the
 * private insert path or the public update path, each with its own name check.
 */
package com.ge.med.catcorb.subprocedurestep;

import com.ge.med.ServException;
import com.ge.med.catcorb.MultiPageSubProcedureStepInfoOBResultSet;
import com.ge.med.catcorb.SubProcedureStepOB;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.SubProcedureStepTM;
import com.ge.med.message.Messages;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * <pre>
 * The implement class of SubProcedureStepMgmt Service 
 * </pre>
 */
@WebService(name = "SubProcedureStepMgmtService", targetNamespace = "http://med.ge.com/rispacs/",
    endpointInterface = "com.ge.med.catcorb.subprocedurestep.SubProcedureStepMgmtOperations")
public class ImpSubProcedureStepMgmt implements SubProcedureStepMgmtOperations {

  /**
   * If there is an exception, return the generic exception information
   */
  private static final String SERVER_ERROR = Messages.getString("ServerError");

  private static final Logger logger = Logger.getLogger(ImpSubProcedureStepMgmt.class);

  @Override
  public SubProcedureStepOB[] getSubProcStep() throws ServException {

    try {
      // Takes no filter, so the result is whatever selectSubProcdureStep returns; only
      // SQLException is remapped.
      return SubProcedureStepTM.instance().selectSubProcdureStep();
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }

  @Override
  public void createSubProcStep(SubProcedureStepOB ob) throws ServException {

    // The existence check sits outside any try block, so whatever it throws leaves this method
    // without being logged or converted here.
    if (!SubProcedureStepTM.instance().isIdExist(ob.subProcStepID)) {

      insertSubProcStep(ob);
    } else {
      updateSubProcStep(ob);
    }

  }

  private void insertSubProcStep(SubProcedureStepOB ob) throws ServException {
    try {
      // On insert, the name is checked alone with no ID. The check must precede the insert so that
      // a CEException stops the row from being written.
      SubProcedureStepTM.instance().assertNameDoesNotExist(ob.subProcStepName);
      SubProcedureStepTM.instance().insertSubProcdureStep(ob);
    } catch (CEException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }

  @Override
  public void updateSubProcStep(SubProcedureStepOB ob) throws ServException {

    try {
      // The update-side check passes the step ID as well as the name, whereas the insert-side
      // check passes the name alone.
      SubProcedureStepTM.instance().checkNameRedundance(ob.subProcStepName, ob.subProcStepID);
      SubProcedureStepTM.instance().updateSubProcdureStep(ob);
    } catch (CEException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }

  @Override
  public void deleteSubProcStep(SubProcedureStepOB ob) throws ServException {

    try {
      SubProcedureStepTM.instance().deleteSubProcdureStep(ob);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    } catch (CEException e) {
      logger.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    }
  }

  @Override
  public MultiPageSubProcedureStepInfoOBResultSet disMultiPageSubProcedureStepAllInfo(
      SubProcedureStepOB pio) throws ServException {
    try {
      // Unlike its sub-body-part counterpart, this query takes only the filter object, with no
      // page number or page size; every exception collapses to SERVER_ERROR.
      return SubProcedureStepTM.instance().getMultiPageSubProcedureStepRs(pio);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }

  @Override
  public void saveSubProcStepMoveResult(String[] ob, String[] indexs) throws ServException {
    try {
      // Both arrays are passed through unchanged with no length or null check here, and any
      // failure, including a CEException, is reported as SERVER_ERROR.
      SubProcedureStepTM.instance().saveSubProcStepMoveResult(ob, indexs);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }

  }

}
