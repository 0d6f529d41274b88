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
    private static synchronized int getNextDomainID() {
        // The seed is taken once per process; IDs written later by other processes are not seen.
        if(currentDomainId == -1) {
            // The larger of the number after the stored max and the begin value is used, so if
            // the stored max is 120 and begin is 100, the first ID is 121.
            currentDomainId = Math.max(getMaxDomainID() + 1, PIDConfiguration.getBeginDomainID());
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
        // The suffixes are compared as numbers below, so "10" is taken above "9".
        final String sql = 
                " SELECT substring(OtherID, LENGTH(?) + 1) DomainID FROM PatientInfo WHERE OtherID LIKE ?";
        try {           		
            conn = ConnectionPool.getConnection();
    		
            logger.debug(sql);
            ps = conn.prepareStatement(sql);
            ps.setString(1, domainName);
            ps.setString(2, domainName + "%");
            rs = ps.executeQuery();
            while(rs.next()) {
                String maxDomainID = rs.getString("DomainID");
                
                if((maxDomainID != null) && (!"".equals(maxDomainID))) {
                    // The query's substring has already removed the domain name. A non-numeric
                    // remainder is skipped.
                    try {
                        domainID = Math.max(domainID, Integer.parseInt(maxDomainID));
                    } catch(final NumberFormatException e) {
                        logger.debug("Skipping non-numeric domain ID suffix: " + maxDomainID);
                    }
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
