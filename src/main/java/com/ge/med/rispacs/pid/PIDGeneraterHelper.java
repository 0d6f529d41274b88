package com.ge.med.rispacs.pid;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.domain.pid.PIDConfiguration;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Methods to generate patient domain IDs. A domain ID is the configured domain name followed by a number
 * that starts at the configured begin value or after the current max ID.
 */
public class PIDGeneraterHelper {

    private static final Logger logger = Logger.getLogger(PIDGeneraterHelper.class);
    /**
     * -1 means no ID handed out yet; the first call seeds the counter from the database and the
     * configured begin value.
     */
    private static int currentDomainId = -1;
    /**
     * Get the PID with specified patient intra ID
     * @param patientIntraID patient intra ID
     * @return PID preferd PID
     */
    public static String getDomainID(String patientIntraID) {		
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // The caller passes the intra ID as text; it is parsed to an int for the query, so a
        // non-numeric value returns "" through the NumberFormatException branch.
        final String sql = " SELECT OtherID FROM PatientInfo WHERE PatientIntraID = ?";
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, Integer.valueOf(patientIntraID));
            rs = ps.executeQuery();
            
            if(rs.next()) {
                return rs.getString("OtherID");
            }
        }catch(SQLException ex) {
            logger.error(ex.getMessage(), ex);
            return "";
        }catch(final NumberFormatException e){
            logger.error(e.getMessage(), e);	
            return "";
        }finally {
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
	    
        // An unknown patient, a database error and a non-numeric ID all give "", so callers cannot
        // tell them apart.
        return "";
    }
    
    /**
     * Generates an unique domain ID
     * @return Unique domain ID
     */
    public static String generateDomainID() {
        // For example, domain name "D" and next number 17 give "D17".
        return PIDConfiguration.getDomainName() + getNextDomainID();
    }

    /**
     * Generat unique ID of domain
     * 
     * @return new domain ID
     */
    private static int getNextDomainID() {
        // The seed is taken once per process; IDs written later by other processes are not seen,
        // and the unsynchronized check-and-increment can hand the same number to two threads.
        if(currentDomainId == -1) {
            // The larger of the stored max and the begin value is used, so if the stored max is
            // 120 and begin is 100, the first ID is 120. Because the post-increment returns the
            // old value, a number equal to the stored max is issued again.
            currentDomainId = Math.max(getMaxDomainID(), PIDConfiguration.getBeginDomainID());
        }
	    
        return currentDomainId++;
    }

    /**
     * Get current max domain ID of the configured domain name.
     * @return max domain id or 0 while having error.
     */
    private static int getMaxDomainID() {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        final String domainName = PIDConfiguration.getDomainName(); //The part of OtherId Name
        // Stays 0 when no OtherID matches or a SQLException occurs, which lets the begin value win
        // in getNextDomainID.
        int domainID = 0;
        // MAX here runs over the string suffix, so it compares text, not numbers: "9" sorts above
        // "10".
        final String sql = 
                " SELECT MAX(substring(OtherID, LENGTH(?) + 1)) DomainID FROM PatientInfo WHERE OtherID LIKE ?";
        try {           		
            conn = ConnectionPool.getConnection();
    		
            logger.debug(sql);
            ps = conn.prepareStatement(sql);
            ps.setString(1, domainName);
            ps.setString(2, domainName + "%");
            rs = ps.executeQuery();
            if(rs.next()) {
                String maxDomainID = rs.getString("DomainID");
                
                if((maxDomainID != null) && (!"".equals(maxDomainID))) {
                    // The query's substring is already applied, and this strips the domain-name
                    // length a second time, so the parsed value depends on both cuts. A
                    // non-numeric remainder throws NumberFormatException, which is not caught
                    // here.
                    maxDomainID = maxDomainID.substring(domainName.length());
                    domainID =  Integer.parseInt(maxDomainID);
                } 
            }
        }catch(final SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }finally {
    	    DatabaseUtil.safeCloseAll(conn, ps, rs);
        }

        logger.debug("domainID = " + domainID);
        return domainID;
    }
}
