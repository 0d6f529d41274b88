/*
 * Reads, adds, changes and removes patient follow-up records in the FollowUp table through one
 * shared instance. Each method takes its own pooled connection and returns it in a finally block,
 * so no transaction spans two calls. Reads turn each joined row into a FollowUpInfo with nested
 * recovery-status and death-cause objects and times as minute-precision text. Writes do the
 * reverse: they parse ID strings to integers and store blank death fields as SQL NULL.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.dsa.followup.DeathCauseInfo;
import com.ge.med.dragon.rispacs.dsa.followup.FollowUpInfo;
import com.ge.med.dragon.rispacs.dsa.followup.RecoveryStatusInfo;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class FollowUpTM extends TVMbase
{
    private static final Logger LOGGER=Logger.getLogger(FollowUpTM.class);

    private FollowUpTM() {

    }

    private static FollowUpTM inst;

    /**
     * Lazily builds the single instance and sets its table name before handing it out. The method
     * lock makes the null check and the creation atomic, so concurrent first calls still share one
     * object.
     */
    public synchronized static FollowUpTM instance() {
        if (inst == null) {
            inst = new FollowUpTM();
            inst.setTableName("FollowUp");
        }
        return inst;
    }

    /**
     * Returns every follow-up for one patient, in the order the database yields them, or an empty
     * array when none match. The left joins keep a follow-up even when its death cause or recovery
     * status has no matching row, and the joined names then come back as SQL NULL.
     */
    public FollowUpInfo[] selFollowUpInfoByPatientIntraID(String patientIntraID) throws SQLException
    {
        StringBuilder sqlBuffer = new StringBuilder("select FollowUp.*, DeathCause.DeathCauseName, recovery_status.recovery_status_desc");
        sqlBuffer.append(" from FollowUp left join DeathCause");
        sqlBuffer.append(" on FollowUp.DeathCauseID=DeathCause.DeathCauseID");
        sqlBuffer.append(" left join recovery_status on recovery_status.recovery_status_id=FollowUp.recovery_status_id");
        sqlBuffer.append(" where PatientIntraID=?");
        LOGGER.debug("PatientIntraID= "+ patientIntraID+"\r\n sql = "+sqlBuffer.toString());

        List<FollowUpInfo> followUpList=new ArrayList<FollowUpInfo>();
        Connection conn=null;
        PreparedStatement pStat=null;
        ResultSet rs=null;
        try
        {
            conn=ConnectionPool.getConnection();
            pStat=conn.prepareStatement(sqlBuffer.toString());
            pStat.setString(1, patientIntraID);
            rs=pStat.executeQuery();
            while(rs.next())
            {
                FollowUpInfo followUp=new FollowUpInfo();
                // Copied from the argument rather than read from the row, because the where clause
                // already fixes it.
                followUp.patientIntraID=patientIntraID;
                followUp.followUpID=NotNullFilter.assertNotNull(rs.getString("FollowUpID"));
                String followUpTime = "";
                // The format keeps minutes and drops seconds. If the column is NULL, format
                // throws, the error is logged and the field stays empty, so one missing time does
                // not abort the whole query.
                try {
                	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                	Timestamp time = rs.getTimestamp("FollowUpTime");
                	followUpTime = sdf.format(time);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}
                followUp.followUpTime = followUpTime;
                RecoveryStatusInfo recoveryStatus = new RecoveryStatusInfo();
                recoveryStatus.recoveryStatusID= NotNullFilter.assertNotNull(rs.getString("recovery_status_id"));
                recoveryStatus.recoveryStatusDesc=NotNullFilter.assertNotNull(rs.getString("recovery_status_desc"));
                followUp.recoveryStatus = recoveryStatus;
                
                followUp.deathCause=new DeathCauseInfo();
                followUp.deathCause.deathCauseID=NotNullFilter.assertNotNull(rs.getString("DeathCauseID"));
                followUp.deathCause.deathCauseName=NotNullFilter.assertNotNull(rs.getString("DeathCauseName"));
                // Handled the same way as the follow-up time, so a follow-up with no recorded
                // death gets an empty death time.
                String deathTime="";
                try {
                	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                	Timestamp time = rs.getTimestamp("DeathTime");
                	deathTime = sdf.format(time);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}
                followUp.deathTime=deathTime;
                followUp.followUpNote=NotNullFilter.assertNotNull(rs.getString("FollowUpNote"));
                followUpList.add(followUp);
            }
        }
        finally
        {
            // Run in finally so that a failed query still returns the connection to the pool.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return followUpList.toArray(new FollowUpInfo[followUpList.size()]);
    }

    /**
     * Adds one follow-up and returns its generated ID. patientIntraID and recoveryStatusID must be
     * numeric strings, or parseInt throws NumberFormatException before anything is written. Times
     * are sent as text in a form the database must accept.
     */
    public int insertFollowUpInfo(FollowUpInfo followUp) throws SQLException
    {
        String sqlStr="insert into FollowUp(PatientIntraID,FollowUpTime,recovery_status_id,DeathCauseID,DeathTime,FollowUpNote)values(?,?,?,?,?,?)";
        LOGGER.debug("insert into FollowUp(PatientIntraID,FollowUpTime,recovery_status_id,DeathCauseID,DeathTime,FollowUpNote)values(?,?,?,?,?,?)");
        Connection conn=null;
        PreparedStatement pStat=null;
        ResultSet re=null;
        try
        {
            conn=ConnectionPool.getConnection();
            pStat=conn.prepareStatement(sqlStr);
            pStat.setInt(1, Integer.parseInt(followUp.patientIntraID));
            pStat.setString(2, followUp.followUpTime);
            pStat.setInt(3, Integer.parseInt(followUp.recoveryStatus.recoveryStatusID));
            String deathCauseID = followUp.deathCause.deathCauseID;
    		// A cause ID that is empty or only spaces becomes NULL. Any other value must parse
    		// cleanly: "3" binds 3, but " 3" passes this check and then makes parseInt throw.
    		if (deathCauseID.trim().length() == 0) 
    			pStat.setNull(4, Types.INTEGER);
    		else
    			pStat.setInt(4, Integer.parseInt(deathCauseID));
            
            String deathTime = followUp.deathTime;
            // Unlike the cause ID, the death time is not trimmed. Only null or exactly empty
            // becomes NULL, and a string of spaces is sent as text.
            if(deathTime == null || "".equals(deathTime))
            	pStat.setNull(5, Types.TIMESTAMP);
            else
            	pStat.setString(5, followUp.deathTime);
            pStat.setString(6, followUp.followUpNote);
            pStat.executeUpdate();
            // Last_insert_ID() reports the key generated on this same connection, so it must run
            // before the connection goes back to the pool.
            re=pStat.executeQuery("select Last_insert_ID()");

            if(re.next())
            {
                return re.getInt(1);
            }
            throw new SQLException("Get last insert FollowUp ID error");
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * The ID must be a numeric string. An ID with no matching row deletes nothing and raises no
     * error.
     */
    public void deleteFollowUpInfo(String followUpID) throws SQLException
    {
        String sqlStr="delete from FollowUp where followUpID=?";
        LOGGER.debug( "followUpID=" + followUpID +"\r\n sql= "+"delete from FollowUp where followUpID=?");
        PreparedStatement pStat=null;
        Connection conn=null;
        try
        {
            conn=ConnectionPool.getConnection();
            pStat=conn.prepareStatement(sqlStr);
            pStat.setInt(1, Integer.parseInt(followUpID));
            pStat.executeUpdate();
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Overwrites all six data columns of the row named by followUp.followUpID, so fields the
     * caller left unset are written rather than kept. The numeric-string and blank-to-NULL rules
     * of insertFollowUpInfo apply here as well.
     */
    public void updateFollowUpInfo(FollowUpInfo followUp) throws SQLException
    {
        String sqlStr = "update FollowUp set PatientIntraID=?,FollowUpTime=?,recovery_status_id=?,DeathCauseID=?,DeathTime=?,FollowUpNote=? where followUpID=?";
        LOGGER.debug("update FollowUp set PatientIntraID=?,FollowUpTime=?,recovery_status_id=?,DeathCauseID=?,DeathTime=?,FollowUpNote=? where followUpID=?");
        PreparedStatement pStat=null;
        Connection conn=null;
        try
        {
            conn=ConnectionPool.getConnection();
            pStat=conn.prepareStatement(sqlStr);
            pStat.setInt(1, Integer.parseInt(followUp.patientIntraID));
            pStat.setString(2, followUp.followUpTime);
            pStat.setInt(3, Integer.parseInt(followUp.recoveryStatus.recoveryStatusID));
    		String deathCauseID = followUp.deathCause.deathCauseID;
    		if (deathCauseID.trim().length() == 0) 
    			pStat.setNull(4, Types.INTEGER);
    		else
    			pStat.setInt(4, Integer.parseInt(deathCauseID));
            String deathTime = followUp.deathTime;
            if(deathTime == null || "".equals(deathTime))
            	pStat.setNull(5, Types.TIMESTAMP);
            else
            	pStat.setString(5, followUp.deathTime);
            pStat.setString(6, followUp.followUpNote);
            // The key goes last because it fills the where clause's placeholder, which is the
            // seventh in the statement.
            pStat.setInt(7, Integer.parseInt(followUp.followUpID));
            pStat.executeUpdate();
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
