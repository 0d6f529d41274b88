/*
 * Maintains RAIEnableStatus rows, each pairing an integer Name value with a FunctionID, and
 * converts them to and from EnableStatus document elements. A synchronized, lazily created
 * singleton is the shared instance. Every method uses the caller's connection, closes its own
 * statement in finally, and passes SQLException up unchanged. Callers can replace a function's
 * whole set by calling deleteByFunctionID and then insert for each status.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.report.rai.EnableStatusDocument;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manager class for table RAIEnableStatus
 */
public final class RAIEnableStatus extends TVMbase
{
    private static final Logger LOGGER = Logger.getLogger(RAIEnableStatus.class);
    
    /**
     * Created on the first call to instance() and reused afterwards.
     */
    private static RAIEnableStatus inst;
    
    private RAIEnableStatus()
    {
        // defend against other class created new instance
        
    }
    
    public static synchronized RAIEnableStatus instance()
    {
        if (inst == null)
        {
            inst = new RAIEnableStatus();
            inst.setTableName("RAIEnableStatus");
        }
        return inst;
    }
    
    /**
     * Removes every row for the function; a function with no rows is not an error.
     */
    public void deleteByFunctionID(int functionID, Connection connection) throws SQLException
    {
        String sql = "delete from RAIEnableStatus where FunctionID=?";
        LOGGER.debug("delete from RAIEnableStatus where FunctionID=?; FunctionID = " + functionID);
        PreparedStatement ps = null;
        try
        {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, functionID);
            ps.executeUpdate();
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Writes only FunctionID and Name. The status's EnableStatusID is neither written nor read
     * back, so the element keeps whatever ID it had before.
     */
    public void insert(EnableStatusDocument.EnableStatus status, int functionID, Connection connection)
        throws SQLException
    {
        String sql = "insert into RAIEnableStatus(FunctionID,Name) value(?, ?)";
        
        LOGGER.debug("insert into RAIEnableStatus(FunctionID,Name) value(?, ?); Name = " + status.getName()
            + "; FunctionID = " + functionID);
        
        PreparedStatement ps = null;
        try
        {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, functionID);
            ps.setInt(2, status.getName());
            ps.executeUpdate();
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Finds the row by the status's own EnableStatusID and also rewrites its FunctionID, so an
     * update can move a row to another function.
     */
    public void update(EnableStatusDocument.EnableStatus enableStatus, int functionID, Connection connection)
        throws SQLException
    {
        String sql =
            " update RAIEnableStatus set " + "     Name = ?" + "     ,FunctionID = ?" + "  where EnableStatusID = ?";
        
        LOGGER.debug(" update RAIEnableStatus set " + "     Name = ?" + "     ,FunctionID = ?"
            + "  where EnableStatusID = ?; Name = " + enableStatus.getName() + "; FunctionID = " + functionID
            + "; EnableStatusID = " + enableStatus.getEnableStatusID());
        
        PreparedStatement ps = null;
        try
        {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, enableStatus.getName());
            ps.setInt(2, functionID);
            ps.setInt(3, enableStatus.getEnableStatusID());
            ps.executeUpdate();
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Columns are read by name, and with no ORDER BY the row order is whatever the database
     * returns. A function with no rows gives an empty array.
     */
    public EnableStatusDocument.EnableStatus[] getEnableStatusList(int functionID, Connection connection)
        throws SQLException
    {
        String sql = "select * from RAIEnableStatus where FunctionID= ? ";
        List<EnableStatusDocument.EnableStatus> enableStatusList = new ArrayList<EnableStatusDocument.EnableStatus>();
        
        PreparedStatement ps = null;
        ResultSet re = null;
        try
        {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, functionID);
            re = ps.executeQuery();
            
            while (re.next())
            {
                // Each status is created inside a new document of its own rather than under one
                // shared parent.
                EnableStatusDocument.EnableStatus enableStatus =
                    EnableStatusDocument.Factory.newInstance().addNewEnableStatus();
                enableStatus.setEnableStatusID(re.getInt("EnableStatusID"));
                enableStatus.setName(re.getInt("Name"));
                enableStatusList.add(enableStatus);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return enableStatusList.toArray(new EnableStatusDocument.EnableStatus[enableStatusList.size()]);
    }
    
}
