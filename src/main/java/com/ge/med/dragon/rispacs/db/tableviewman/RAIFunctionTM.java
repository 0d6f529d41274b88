/*
 * Persists RAI function definitions, each with a name, default and invalid state IDs, an active
 * flag, an ordering index and two validation flags. It also assembles the functions, with their
 * states and enable statuses, into one list document. Saving goes through update, which rewrites
 * the function row, saves each state through RAIStateTM, then replaces the function's enable
 * statuses through RAIEnableStatus. New states arrive with negative temporary IDs. After each one
 * is inserted, its real ID replaces any default or invalid state reference still holding the
 * temporary value. Reading loads every function by FunctionIndex and queries its states and enable
 * statuses on the same connection.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.report.rai.AttachingInformationDocument;
import com.ge.med.dragon.rispacs.report.rai.AttachingInformationListDocument;
import com.ge.med.dragon.rispacs.report.rai.EnableStatusDocument;
import com.ge.med.dragon.rispacs.report.rai.StatesDocument;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Manager class for table RAIFunction
 */
public final class RAIFunctionTM extends TVMbase
{
    private static final Logger logger = Logger.getLogger(RAIFunctionTM.class);
    
    private static RAIFunctionTM inst;
    
    private RAIFunctionTM()
    {
        // defend against other class created new instance
        
    }
    
    public static synchronized RAIFunctionTM instance()
    {
        if (inst == null)
        {
            inst = new RAIFunctionTM();
            inst.setTableName("RAIFunction");
        }
        return inst;
    }
    
    public void update(AttachingInformationDocument.AttachingInformation information, Connection connection)
        throws SQLException, ServException
    {
        String sql = "update RAIFunction set " + "FunctionName=?, " + "DefaultState=?, " + "InvalidState=?, "
            + "IsActive=?, " + "FunctionIndex=?, " + "validate_approve=?, " + "validate_submitreport=? "
            + "where FunctionID=?";
        logger.debug(sql + "; FunctionName = " + information.getFunctionName() + "; FunctionID = "
            + information.getFunctionID());
        PreparedStatement ps = null;
        try
        {
            ps = connection.prepareStatement(sql);
            ps.setString(1, information.getFunctionName());
            ps.setInt(2, information.getDefault());
            ps.setInt(3, information.getInvalidState());
            ps.setBoolean(4, information.getIsActive());
            ps.setInt(5, information.getIndex());
            ps.setBoolean(6, information.getIsValidateWhenApprove());
            ps.setBoolean(7, information.getIsValidateWhenSubmitReport());
            ps.setInt(8, information.getFunctionID());
            ps.executeUpdate();
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
        // The function row must be written first: the temporary-ID replacement during state saving
        // depends on the DefaultState and InvalidState values stored here. Example: DefaultState
        // -1 is written, the new state is inserted as 42, and DefaultState becomes 42.
        updateStates(information, connection);
        updateEnableStatus(information, connection);
    }
    
    private void updateStates(AttachingInformationDocument.AttachingInformation information, Connection connection)
        throws SQLException, ServException
    {
        StatesDocument.States[] states = information.getStatesArray();
        for (StatesDocument.States state : states)
        {
            // An inactive function forces each of its states inactive before saving; an active
            // function leaves each state's own flag unchanged.
            if (!information.getIsActive())
            {
                state.setIsActive(false);
            }
            // A negative ID marks a state not yet in the database; RAIStateTM.insert's return
            // value is taken as its real ID.
            if (state.getStateID() < 0)
            {
                int tempStateID = state.getStateID();
                int stateID = RAIStateTM.instance().insert(state, information.getFunctionID(), connection);
                update(tempStateID, stateID, information.getFunctionID(), connection);
            }
            else
            {
                RAIStateTM.instance().update(state, information.getFunctionID(), connection);
            }
        }
    }
    
    /**
     * Runs two separate statements, each changing its column only if it still equals the temporary
     * ID, so a reference to a different state is left alone. The IDs are placed into the SQL text
     * as quoted literals and run through doUpdate.
     */
    private void update(int tempStateID, int stateID, int functionID, Connection connection) throws SQLException
    {
        String sql =
            "update RAIFunction set DefaultState='" + stateID + "' " + "where FunctionID='" + functionID + "' "
                + "and DefaultState='" + tempStateID + "'";
        logger.debug(sql);
        doUpdate(connection, sql);
        sql =
            "update RAIFunction set InvalidState='" + stateID + "' " + "where FunctionID='" + functionID + "' "
                + "and InvalidState='" + tempStateID + "'";
        logger.debug(sql);
        doUpdate(connection, sql);
    }
    
    private void updateEnableStatus(AttachingInformationDocument.AttachingInformation information,
        Connection connection) throws SQLException
    {
        // Every existing status row for the function is deleted before the document's statuses are
        // inserted, so the stored set ends up matching the document. Stored EnableStatusID values
        // are not carried over by this replacement.
        RAIEnableStatus.instance().deleteByFunctionID(information.getFunctionID(), connection);
        EnableStatusDocument.EnableStatus[] enableStatus = information.getEnableStatusArray();
        for (EnableStatusDocument.EnableStatus enableStatu : enableStatus)
        {
            RAIEnableStatus.instance().insert(enableStatu, information.getFunctionID(), connection);
        }
    }
    
    public AttachingInformationListDocument.AttachingInformationList getAttachingInformationList(Connection connection)
        throws SQLException
    {
        // select * is read by column name below, so the table must contain every column named
        // there.
        String sql = "select * from RAIFunction order by FunctionIndex";
        
        AttachingInformationListDocument document = AttachingInformationListDocument.Factory.newInstance();
        AttachingInformationListDocument.AttachingInformationList attachingInformationList =
            document.addNewAttachingInformationList();
        
        ResultSet re = null;
        Statement statement = null;
        try
        {
            statement = connection.createStatement();
            re = statement.executeQuery(sql);
            
            while (re.next())
            {
                AttachingInformationDocument.AttachingInformation attachingInformation =
                    attachingInformationList.addNewAttachingInformation();
                attachingInformation.setFunctionID(re.getInt("FunctionID"));
                attachingInformation.setFunctionName(re.getString("FunctionName"));
                attachingInformation.setTagValue(re.getString("TagValue"));
                attachingInformation.setDefault(re.getInt("DefaultState"));
                attachingInformation.setInvalidState(re.getInt("InvalidState"));
                attachingInformation.setIsValidateWhenApprove(re.getBoolean("validate_approve"));
                attachingInformation.setIsValidateWhenSubmitReport(re.getBoolean("validate_submitreport"));
                attachingInformation.setIsActive(re.getBoolean("IsActive"));
                attachingInformation.setIndex(re.getInt("FunctionIndex"));
                attachingInformation.setStateManager(re.getString("StateManager"));
                
                // Two extra queries run per function row while this result set is still open on
                // the same connection.
                attachingInformation.setStatesArray(RAIStateTM.instance().getStatesList(
                    attachingInformation.getFunctionID(), connection));
                attachingInformation.setEnableStatusArray(RAIEnableStatus.instance().getEnableStatusList(
                    attachingInformation.getFunctionID(), connection));
            }
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(statement);
        }
        // Returns the list element of a new document; with no function rows, that list is empty.
        return attachingInformationList;
    }
}
