/*
 * Keeps a database queue of pending match tasks, one per study UID, each with a station, a retry
 * count and a TaskTime when it becomes due. insertMatchTask schedules a task after the station's
 * configured delay, and queryOneTask hands out the earliest task already due. updateMatchTask
 * reschedules a task after a failed try, and deleteMatchTask removes it. Every method borrows and
 * closes its own pooled connection and reports failure as false or null rather than throwing.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class MatchTaskDAO {
    private static final Logger LOGGER = Logger.getLogger(MatchTaskDAO.class);

    /**
     * MySQL error code for a duplicate key, used to detect that a task for the SUID is already
     * queued.
     */
    private static final int MYSQL_INSERT_DUPLICATE_ERROR = 1062;
    /**
     * Number of immediate retries before a task is pushed back by DELAY_RETRY_TIME minutes.
     */
    private static final int RETRYCOUNT_LIMIT = 3;
    private static final int DELAY_RETRY_TIME = 30;
    
    public MatchTaskDAO() {
    }
    
    public boolean insertMatchTask(String suid, String stationName) {
        String sqlInsert = "insert MatchTask(SUID, StationName, RetryCount,TaskTime) values(?, ?, ?, ?)";
        // The configured delay is in seconds. A station delay of 15 gives 15000 ms, so the task
        // becomes due 15 seconds from now.
        long delay = MatchConfig.getDelay(stationName) * 1000;       
        Timestamp timestamp = new Timestamp(System.currentTimeMillis() + delay);
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setString(1, suid);
            stmt.setString(2, stationName);
            stmt.setInt(3,0);//default value
            stmt.setTimestamp(4, timestamp);
            stmt.executeUpdate();
            return true;
        } catch(SQLException e) {
            // An existing task is kept, and only its due time moves to the new timestamp. Its
            // RetryCount and StationName stay as they were. Other SQL errors return false without
            // being logged.
            if(e.getErrorCode()==MYSQL_INSERT_DUPLICATE_ERROR) {
                String sqlUpdate = "update MatchTask set TaskTime=? where SUID=?";
                PreparedStatement updateStatement = null;
                try {
                    // Reuses the still-open connection from the failed insert, which the outer
                    // finally closes after this inner block.
                    updateStatement = conn.prepareStatement(sqlUpdate);
                    updateStatement.setTimestamp(1,timestamp);
                    updateStatement.setString(2, suid);
                    updateStatement.executeUpdate();
                    return true;
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage(), ex);
                    return false;
                } finally {
                    DatabaseUtil.safeCloseStatement(updateStatement);  
                }    
            } else {
                return false;
            }    
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        finally {
            DatabaseUtil.safeCloseStatement(stmt);  
            DatabaseUtil.safeCloseConnection(conn);
        }            
    }
    
    /**
     * Succeeds even when no row has that SUID, and only an exception gives false.
     */
    public boolean deleteMatchTask(String suid) {
        String sqlDel = "delete from MatchTask where SUID=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {           
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlDel);
            stmt.setString(1, suid);
            stmt.executeUpdate();
            return true;
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        finally {
            DatabaseUtil.safeCloseStatement(stmt);  
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
    
    //once the retry count reaches the limit, it is reset to 0 and the task is delayed
    public boolean updateMatchTask(String suid) {
        Connection conn = null;
        PreparedStatement stmt = null;   
        
        try {      
            conn = ConnectionPool.getConnection();
            
            //Get the retry count
            String sqlQuery = "select * from MatchTask where SUID=?";
            ResultSet rs = null;
            int retryCount = 0;            
            try {
                stmt = conn.prepareStatement(sqlQuery);
                stmt.setString(1, suid);
                rs = stmt.executeQuery();     
                // A missing row leaves retryCount at 0, so the update below changes nothing and
                // the method still returns true.
                if(rs.next()) {
                    retryCount = rs.getInt("RetryCount");
                }
            } finally { 
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(stmt); 
            }  
            
            //Update task time and retry count
            Timestamp timestamp;         
            // Trace with the limit of 3: counts 0, 1 and 2 become 1, 2 and 3, and the task is due
            // again at once. At 3 the count resets to 0 and the task waits 30 minutes. Starting
            // from an inserted count of 0, each cycle is four tries and then one pause.
            if(retryCount >= RETRYCOUNT_LIMIT) {
                retryCount = 0;
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, DELAY_RETRY_TIME);
                timestamp = new Timestamp(cal.getTimeInMillis());
            } else {
                retryCount+=1;                
                timestamp = new Timestamp(System.currentTimeMillis());
            }
            
            String sqlUpdate = "update MatchTask set RetryCount=?, TaskTime=? where SUID=?";
            try {
                // stmt is reused for the second statement, because the query's statement was
                // already closed in its own finally.
                stmt = conn.prepareStatement(sqlUpdate);
                stmt.setInt(1, retryCount);
                stmt.setTimestamp(2, timestamp);
                stmt.setString(3, suid);
                stmt.executeUpdate();                
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);     
            }          
                  
            return true;                       
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        finally {           
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
    
    public MatchTask queryOneTask() {
        MatchTask ret = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {  
            conn = ConnectionPool.getConnection();
            // Only tasks strictly past their TaskTime qualify, and ordering by TaskTime with
            // MySQL's limit 0,1 returns the oldest one. The task stays in the table, so the caller
            // must delete or update it, or it is returned again.
            String sqlQuery = "select * from MatchTask where TaskTime<? order by TaskTime limit 0,1";        
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if(rs.next()) {
                String suid = rs.getString("SUID");
                String stationName = rs.getString("StationName");
                ret = new MatchTask(suid, stationName,rs.getInt("RetryCount"));    
                LOGGER.debug("query matchTask {SUID="+ret.getSUID()+",station="+ret.getStationName()+"}");
            }
            // Null means no task is due, and errors also yield null.
            return ret;
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
    }
}
