/*
 * Keeps knowledge-base template parent IDs in step with renamed procedures and procedure steps.
 * For each rename it looks up the modality type name, and for a step also the owning procedure
 * name, by ID. It then builds the old and new node IDs through NodeIDFactory and passes them, with
 * the node level, to KnowbaseTemplateInfoTM.updateParentID. All work runs on the caller's
 * connection, which is never closed or committed here, so the caller controls the transaction.
 * Database errors are logged and rethrown as CEException with a localized message.
 */
package com.ge.med.dragon.rispacs.knowbase;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.KnowbaseTemplateInfoTM;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public final class RelativeChangeHandler {

    /**
     * These messages are looked up once, when the class is loaded.
     */
    private static final String CHANGE_PROCEDURE_NAME_FAILED = Messages
            .getString("RelativeChangeHandler.ChangeProcedureNameFailed"); //$NON-NLS-1$

    private static final String CHANGE_PROCEDURE_STEP_NAME_FAILED = Messages
            .getString("RelativeChangeHandler.ChangeProcedureStepNameFailed"); //$NON-NLS-1$

    private static final String MODALITY_TYPE_NOT_EXIST = Messages
            .getString("RelativeChangeHandler.ModalityTypeNameNotExist"); //$NON-NLS-1$

    private static final String ILLEGAL_ARGUMENT_INVALID_OLD_PROCEDURE_STEP_NAME = Messages
            .getString("RelativeChangeHandler.IllegalArgumentOldProcedureStepNameIsNull"); //$NON-NLS-1$

    private static final String ILLEGAL_ARGUMENT_INVALID_OLD_PROCEDURE_NAME = Messages
            .getString("RelativeChangeHandler.IllegalArgumentOldProcedureNameIsNull"); //$NON-NLS-1$

    private static final Logger LOGGER = Logger
            .getLogger(RelativeChangeHandler.class);

    private RelativeChangeHandler() {

    }

    public static void procedureNameChanged(String procedureID,
            String newProcedureName, String oldProcedureName, Connection con)
            throws CEException {
        // Only the old name is checked, because it is needed to rebuild the old parent ID.
        if (oldProcedureName == null) {
            throw new CEException(ILLEGAL_ARGUMENT_INVALID_OLD_PROCEDURE_NAME);
        }
        try {
            // Both lookups use the same procedure ID, so the two IDs share the modality type
            // prefix and differ only in the name part; for example, "CT" + "Head" versus "CT" +
            // "Brain".
            String newParentID = getParentIDByProcedureID(procedureID,
                    newProcedureName, con);
            String oldParentID = getParentIDByProcedureID(procedureID,
                    oldProcedureName, con);
            KnowbaseTemplateInfoTM.instance().updateParentID(oldParentID,
                    newParentID, KnowbaseConstant.PROCEDURE, con);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(CHANGE_PROCEDURE_NAME_FAILED);
        }
    }

    public static void procedureStepNameChanged(String procedureStepID,
            String newProcedureStepName, String oldProcedureStepName,
            Connection con) throws CEException {
        if (oldProcedureStepName == null) {
            throw new CEException(
                    ILLEGAL_ARGUMENT_INVALID_OLD_PROCEDURE_STEP_NAME);
        }
        try {
            String newParentID = getParentIDByProcedureStepID(procedureStepID,
                    newProcedureStepName, con);
            String oldParentID = getParentIDByProcedureStepID(procedureStepID,
                    oldProcedureStepName, con);
            KnowbaseTemplateInfoTM.instance().updateParentID(oldParentID,
                    newParentID, KnowbaseConstant.PROCEDURE_STEP, con);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(CHANGE_PROCEDURE_STEP_NAME_FAILED);
        }
    }

    private static String getParentIDByProcedureStepID(String procedureStepID,
            String procedureStepName, Connection connection)
            throws CEException, SQLException {
        // Joins the step to its procedure, modality and modality type to get the names that prefix
        // the step node ID. DISTINCT collapses repeated join rows, and only the first row is used.
        String sql = "select distinct ProcedureInfo.ProcedureName,ModalityTypeInfo.ModalityTypeName from ((ModalityTypeInfo inner join `ModalityInfo` on `ModalityTypeInfo`.`ModalityTypeID`=`ModalityInfo`.`ModalityTypeID`) inner join `ProcedureInfo` on `ModalityInfo`.`ModalityID`=`ProcedureInfo`.`ProcedureIDType`) inner join `ProcedureStepInfo` on `ProcedureInfo`.`ProcedureID`=`ProcedureStepInfo`.`ProcedureID` where ProcedureStepInfo.ProcedureStepID=?"; //$NON-NLS-1$
        LOGGER.debug(sql);
        ResultSet re = null;
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.setString(1, procedureStepID);
            re = statement.executeQuery();
            if (re.next()) {
                // Modality type "CT", procedure "Head" and step name "Axial" give "CTHeadAxial".
                // The step name comes from the argument, not from the database, so the same query
                // serves both the old and the new name.
                return NodeIDFactory.getProcedureStepNodeID(
                        re.getString("ModalityTypeName"), //$NON-NLS-1$
                        re.getString("ProcedureName"), procedureStepName); //$NON-NLS-1$
            } else {
                // No row means the step has no procedure, modality or modality type chain. The
                // message is filled with the table name as {0} and the ID as {1}.
                throw new CEException(MessageFormat.format(
                        MODALITY_TYPE_NOT_EXIST, new String[] {
                                "ProcedureStepInfo", procedureStepID })); //$NON-NLS-1$
            }
        } finally {
            // Only the statement and the result set are released; the connection belongs to the
            // caller.
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(statement);
        }
    }

    private static String getParentIDByProcedureID(String procedureID,
            String procedureName, Connection connection) throws CEException,
            SQLException {
        // Same join chain as the step lookup, without the step table; the procedure name comes
        // from the argument.
        String sql = "select distinct ModalityTypeInfo.ModalityTypeName from (ModalityTypeInfo inner join `ModalityInfo` on `ModalityTypeInfo`.`ModalityTypeID`=`ModalityInfo`.`ModalityTypeID`) inner join `ProcedureInfo` on `ModalityInfo`.`ModalityID`=`ProcedureInfo`.`ProcedureIDType` where ProcedureInfo.ProcedureID=?"; //$NON-NLS-1$
        LOGGER.debug(sql);
        ResultSet re = null;
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.setString(1, procedureID);
            re = statement.executeQuery();
            if (re.next()) {
                return NodeIDFactory.getProcedureNodeID(
                        re.getString("ModalityTypeName"), procedureName); //$NON-NLS-1$
            } else {
                throw new CEException(MessageFormat.format(
                        MODALITY_TYPE_NOT_EXIST, new String[] {
                                "ProcedureInfo", procedureID })); //$NON-NLS-1$
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(statement);
        }
    }
}
