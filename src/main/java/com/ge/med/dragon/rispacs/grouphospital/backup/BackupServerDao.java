/*
 * Stores backup-server entries in the backup_server table as ServerInfo objects. Each call takes a
 * pooled connection and releases the connection, statement and result set in finally.
 * addBackupServer writes the database-generated key back into the object it was given.
 * getAllBackupServers rebuilds the entries ordered by id, turns null text columns into "" and
 * marks every entry as type "BACKUP", because the table stores no type.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.grouphospital.BackupServer.ServerInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BackupServerDao 
{
    /**
     * The placeholders are name, IP and hospital id, in that order; addBackupServer and
     * updateBackupServer bind them as parameters 1 to 3.
     */
    private static final String ADD_BACKUP_SERVER = "insert into backup_server(backup_server_name,backup_server_ip,hospital_id)values(?,?,?) ";
    private static final String DELETE_BACKUP_SERVER = "delete from backup_server where backup_server_id=?";
    /**
     * The server id is the fourth placeholder, after the three editable columns.
     */
    private static final String UPDATE_BACKUP_SERVER = "update backup_server set backup_server_name = ?, backup_server_ip = ?, hospital_id=? where backup_server_id=?";
    /**
     * The rows are read by column name, so any other columns in the table are ignored. Ordering by
     * id keeps the returned array in a stable order.
     */
    private static final String GET_ALL_BACKUP_SERVER = " select * from backup_server order by backup_server_id";
    
    public ServerInfo addBackupServer(ServerInfo backupServer) throws SQLException    
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet results = null;

        try{
            conn = ConnectionPool.getConnection();
            // RETURN_GENERATED_KEYS asks the driver for the id the database assigns, so the caller
            // does not have to query for it again.
            ps = conn.prepareStatement(ADD_BACKUP_SERVER, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, backupServer.name);
            ps.setString(2, backupServer.serverIP);
            ps.setString(3, backupServer.hospitalId);
            ps.executeUpdate();
            results = ps.getGeneratedKeys();
            // If the driver reports no key, id keeps whatever value the caller set. In either case
            // the same object is returned, now changed.
            if (results.next())
            {
                backupServer.id = results.getInt(1);
            } 
            
            return backupServer;
            
        }finally{
            DatabaseUtil.safeCloseAll(conn, ps, results);
        }
    }
    
    /**
     * If no row has this id, executeUpdate affects zero rows and no error is raised.
     */
    public void deleteBackupServer(int backupServerID) throws SQLException    
    {
        Connection conn = null;
        PreparedStatement ps = null;
        try{
                conn = ConnectionPool.getConnection();
                ps = conn.prepareStatement(DELETE_BACKUP_SERVER);
                ps.setInt(1, backupServerID);
                ps.executeUpdate();
            }
            finally{
                DatabaseUtil.safeCloseAll(conn, ps, null);
            }
    }
    
    public void updateBackupServer(ServerInfo backupServer) throws SQLException
    {

        Connection conn = null;
        PreparedStatement ps = null;
        try{
                conn = ConnectionPool.getConnection();
                ps = conn.prepareStatement(UPDATE_BACKUP_SERVER);
                ps.setString(1, backupServer.name);
                ps.setString(2, backupServer.serverIP);
                ps.setString(3, backupServer.hospitalId);
                // The update is keyed only on id; an unknown id changes nothing and raises no
                // error.
                ps.setInt(4, backupServer.id);
                ps.executeUpdate();
            }
            finally{
                DatabaseUtil.safeCloseAll(conn, ps, null);
            }
    }
    
    public ServerInfo[] getAllBackupServers() throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet results = null;
        try{
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(GET_ALL_BACKUP_SERVER);
            results = ps.executeQuery();
            
            List<ServerInfo> backupServers = new ArrayList<ServerInfo>();
            while (results.next())
            {
                ServerInfo backupServer = new ServerInfo();
                backupServer.id = results.getInt("backup_server_id");
                // defaultString turns NULL columns into "", so the returned ServerInfo fields are
                // never null.
                backupServer.name = StringUtils.defaultString(results.getString("backup_server_name"));
                backupServer.serverIP = StringUtils.defaultString(results.getString("backup_server_ip"));
                backupServer.hospitalId = StringUtils.defaultString(results.getString("hospital_id"));
                // The table has no type column, so every entry read here is labelled as a backup
                // server.
                backupServer.serverType = "BACKUP";
                backupServers.add(backupServer);
            }
            
            // An empty table yields a zero-length array, not null.
            return backupServers.toArray(new ServerInfo[backupServers.size()]);        	
        }
        finally{
            DatabaseUtil.safeCloseAll(conn, ps, results);
        }        
    }
}
