/*
 * Builds an accession ID from a two-letter exam source, a six-character date slice, the modality
 * abbreviation and a zero-padded daily counter per modality. generate reads the exam's modality
 * and source, and updateModalityCount advances the counter on its own pooled connection under a
 * class-wide lock. generate repeats with the next counter until checkAccessionIDUnique finds no
 * exam already using the ID. Any failure rolls back the caller's connection and yields null.
 */
package com.ge.med.util;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AccessionNumberGeneratorImpl implements AccessionNumberGenerator {
	/**
	 * Static, so counter updates from every instance in this JVM run one at a time.
	 */
	private static Lock lock = new ReentrantLock();
	private static final Logger LOGGER = Logger.getLogger(AccessionIDHelper.class);
	@Override
	public String generate(String examID, Connection connection) {
		// Stays empty and is returned as "" when no row matches examID, including an exam whose
		// modality has no ModalityInfo row, because of the inner join.
		String accessionID = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String dateStr = RuntimeUtil.getSystemDate();
            String sql = " select ExamInfo.ModalityID,PinYin,ModalityAbbr  from ExamInfo inner join ModalityInfo on ExamInfo.ModalityID=ModalityInfo.ModalityID " +
                         "               left join  GUI on GUI.Item=ExamInfo.PreExamFrom and GUI.Property='e:WAIT,0046' where ExamID=?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, examID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Each pass takes a new counter value, so a collision moves on to the next number;
                // for example, if the ID ending 005 is taken, the next pass builds the one ending
                // 006.
                do {
                    int count = updateModalityCount(rs.getInt("ExamInfo.ModalityID"),dateStr);
                    String examFrom = getExamFrom(rs.getString("PinYin"));
                    // Takes characters 2-3, 5-6 and 8-9 of the system date string, so that string
                    // must be at least ten characters long.
                    String registdate = dateStr.substring(2, 4) + dateStr.substring(5, 7) + dateStr.substring(8, 10);//date
                    String modalityabbr = rs.getString("ModalityAbbr");
                    String modalitycount = getModalityCount(count);
                    accessionID = examFrom + registdate + modalityabbr + modalitycount;
                    LOGGER.debug("accessionid:" + accessionID + "; count:" + count + ";ExamId:" + examID);
                } while (!checkAccessionIDUnique(accessionID,connection));
            }
            return accessionID;
        } catch (Exception ex) {
        	LOGGER.error(ex.getMessage(), ex);
            DatabaseUtil.safeRollback(connection);
            return null;
        }finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
	}
	
	 /**
	  * Returns true only when no ExamInfo row already has this ExamAccessionID. Errors roll back
	  * the caller's connection and are rethrown to generate.
	  */
	 private boolean checkAccessionIDUnique(String accessionID,Connection con) throws Exception {
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try {
	            String sql = "select ExamAccessionID from ExamInfo where ExamAccessionID=?";
	            stmt = con.prepareStatement(sql);
	            stmt.setString(1, accessionID);
	            rs = stmt.executeQuery();
	            if (!rs.next()) {
	                return true;
	            } else {
	                return false;
	            }
	        }catch(Exception ex){
	            LOGGER.error(ex.getMessage(), ex);
	            DatabaseUtil.safeRollback(con);
	            throw ex;
	        }finally{
	            DatabaseUtil.safeCloseResultSet(rs);
	            DatabaseUtil.safeCloseStatement(stmt);
	        }
	    }
	    
	    /**
	     * Removes spaces and keeps the first two characters in upper case; for example, "ab cd"
	     * gives "AB". Blank or one-character input gives "XX".
	     */
	    private String getExamFrom(String examFromPinYin) {
	        if (StringUtils.isNotBlank(examFromPinYin)) {
	            String examFrom = examFromPinYin.replaceAll(" ", "");
	            if (examFrom.length() < 2) {
	                examFrom = "XX";
	            } else {
	                examFrom = examFrom.substring(0, 2).toUpperCase();
	            }
	            return examFrom;
	        } else {
	            return "XX";
	        }
	    }
	    
	    /**
	     * Uses its own pooled connection, not the caller's. The count restarts at 1 when the
	     * stored ModalityCountDate differs from dateStr and is incremented otherwise; for example,
	     * a stored 7 with the same date returns 8 and stores 8.
	     */
	    private int updateModalityCount(int modalityID,String dateStr) throws ServException {

	        Connection con = null;
	        Statement stmt = null;
	        ResultSet rs = null;
	        int count = 0;

	        String sql = "select ModalityCountDate,ModalityCount from ModalityInfo where ModalityID =" + modalityID;
	        try {
	        	// Taken before the select so that reading and writing the counter form one
	        	// critical section; it is released in finally.
	        	lock.lock();
	            con = ConnectionPool.getConnection();
	            stmt = con.createStatement();
	            rs = stmt.executeQuery(sql);
	            if (rs.next()) {
	                if (!dateStr.equals(rs.getString("ModalityCountDate"))) {
	                    count = 1;
	                } else {
	                    count = rs.getInt("ModalityCount") + 1;
	                }
	            } else {
	            	LOGGER.error("No such Modality, Modality ID:" + modalityID);
	                // An unknown modality ID stops generation; generate turns the resulting
	                // exception into null.
	                throw new ServException("No such Modality, Modality ID:" + modalityID);
	            }
	            String updateSql = new StringBuilder().append("update ModalityInfo set ModalityCount='").append(count).append(
				            "', ModalityCountDate='").append(dateStr).append("'").append(
				            " where ModalityID =").append(modalityID).toString();
	            
	            stmt.executeUpdate(updateSql);
	            return count;
	        } catch (SQLException e) {
	            LOGGER.error(e.getMessage(), e);
	            throw new ServException(e.getMessage());
	        } finally {
	        	lock.unlock();
	            DatabaseUtil.safeCloseResultSet(rs);
	            DatabaseUtil.safeCloseStatement(stmt);
	            DatabaseUtil.safeCloseConnection(con);
	        }
	    }

	    /**
	     * Pads to three digits, so 7 gives "007" and 42 gives "042". Counts of 1000 and above keep
	     * all their digits, which makes the ID longer.
	     */
	    private String getModalityCount(int count) {
	        if (count < 10) {
	            return "00" + count;
	        } else if (count < 100) {
	            return "0" + count;
	        } else {
	            return "" + count;
	        }
	    }

}
