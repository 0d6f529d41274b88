package com.ge.med.catcorb;

import com.ge.med.ServException;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class is used to accomplish the generation work for all possible code 
 * value in CatMgmt servant.
 * <p>
 * What code this class can generate now is following:
 * <li/>Default procedure code: <strong>{ModalityTypeName}_{timestamp}{SeqNumber}</strong>, and we use 
 * incremental sequence number instead of GUID to implement this.
 * <li/>Default procedure step code: <strong>{ModalityTypeName}_{timestamp}{SeqNumber}</strong>, and we use
 * incremental sequence number instead of GUID to implement this.
 * <li/>Default organization code: <strong>{timestamp}{SeqNumber}</strong>.
 * <li/>Default person code: <strong>{timestamp}{SeqNumber}</strong>.
 * <li/>EMPI sequence number.
 * <p>
 * 
 * If you want to extend it, make sure you have introduce the tables including dependencies to the proper 
 * value for code generation.
 * 
 * 
 */
public final class CodeGenerator {
    /**
     * The logger used in log4j.
     * */
    private static final Logger LOGGER = Logger.getLogger(CodeGenerator.class);

    /**
     * The format string used to indicate that how the timestamp information in the code will
     * be displayed. Now it is composed by date (Year, month and day) and hours, so the format
     * now is yyyyMMddHH.
     * <p>
     * If extension is needed, just be sure the value is defined according to the format pattern of
     * JDK standard.
     * */
    private static final String DATE_FORMAT = "yyyyMMddHH";
    /**
     * If any exception happend during generation, this string will be returned.
     * */
    private static final String DEFAULT_CODE = "Unspecified_Code";
    
    /**
     * This seq is used in the table "seq_table", as a seq id, to ensure the result is unique across the system
     *  for the "Procedure" table. 
     * */
    private static final String SEQ_PROCEDURE = "PROCEDURE";
    
    /**
     * This seq is used in the table "seq_table", as a seq id, to ensure the result is unique across the system
     *  for the "ProcedureStep" table. 
     * */
    private static final String SEQ_PROCEDURE_STEP = "PROCEDURE_STEP";
    
    /**
     * This seq is used in the table "seq_table", as a seq id, to ensure the result is unique across the system
     *  for the "Organization" table. 
     * */
    private static final String SEQ_ORGANIZATION = "ORGANIZATION";
    
    /**
     * This seq is used in the table "seq_table", as a seq id, to ensure the result is unique across the system
     *  for the "Person" table. 
     * */
    private static final String SEQ_PERSON = "PERSON";
    
    /**
     * Sequence row for the EMPI number. Unlike the others, it is incremented without wrapping.
     */
    private static final String SEQ_EMPI = "EMPI";
    
    /**
     * The amount added to a sequence on each request.
     */
    private static final int STEPPING = 1;
    
    private CodeGenerator() {
        
    }
    
    /**
     * Generate a procedure code which is the default value when no code is specified.
     * <p>
     * Code generated with form as <strong>ModalityTypeName_timestampSequenceNumber</strong>, the timestamp
     * is specified by format in this class, and we use the SequenceNumber instead of GUID to make this unique
     * .
     * <p>
     * If the modality cannot be found or read, return the default Code as "Unspecified_Code".
     * 
     * @param modalityID the ID of the modality the procedure belongs to
     * @return the code string as excepted, unique across the whole system.
     * */
    public static String generateProcedureCode(final String modalityID) {
        return generateCodebyModality(modalityID, SEQ_PROCEDURE);
    }
    
    /**
     * Generate a procedure step code which is the default value when no code is specified.
     * <p>
     * Code generated with form as <strong>ModalityTypeName_timestampSequenceNumber</strong>, the timestamp
     * is specified by format in this class, and we use the SequenceNumber instead of GUID to make this unique
     * .
     * <p>
     * If the modality cannot be found or read, return the default Code as "Unspecified_Code".
     * 
     * @param modalityID the ID of the modality the procedure step belongs to
     * @return the code string as excepted, unique across the whole system.
     * */
    public static String generateProcedureStepCode(final String modalityID) {
        return generateCodebyModality(modalityID, SEQ_PROCEDURE_STEP);
    }
    
    /**
     * Looks up the modality with the given ID and builds a code from its modality
     * type name, the current timestamp and the next number of the given sequence.
     * 
     * @param modalityID the ID of modality selected by user
     * @param seqName the name of the sequence in "seq_table"
     * @return The procedure code which is generated with modality must belongs with it,
     *         or the default code if the modality is not found.
     */
    private static String generateCodebyModality(final String modalityID, final String seqName) {
    	String code;
    	// The service is looked up by name on every call. The result is cast without a check, so a
    	// service of the wrong type throws ClassCastException, which is not caught here.
    	ModalityMgmtOperations modalityMgmt = (ModalityMgmtOperations) ServiceFactory.getService("ModalityMgmt");
    	try {
			// Fetches the modalities using an empty filter object and scans them in Java. The ID
			// is compared as a string, after trimming the argument.
			ModalityInfoOB[] modalityInfos = modalityMgmt.disModalityInfo(new ModalityInfoOB());
			for (ModalityInfoOB modality : modalityInfos) {
				// A null modalityID throws NullPointerException on trim, and that is not caught.
				if (String.valueOf(modality.modalityId).equals(modalityID.trim())) {
					// Example: type name "CT", hour stamp "2024011509" and sequence "0042" give
					// "CT_20240115090042".
					code = modality.w_12modalityTypeName + "_" + getTimeString()
	    			       + getSequenceNumber(seqName, STEPPING);
					LOGGER.debug("Generated a default code for Procedure or Procedure Step which belong to device ["
							+ modality.modalityName + "], the value is [" + code + "]");
					return code;
				}
			}
	    	// No modality matched, so no sequence number is taken.
	    	return DEFAULT_CODE;
		} catch (ServException e) {
			LOGGER.error("Cannot get modality info when generate Procedure or Procedure Step code, use default code [Unspecified_Code]");
			return DEFAULT_CODE;
		}
    }
    
    /**
     * Generate a default organization code which is based on date, hours and sequence number.
     * <p>
     * Code generated with form as <strong>timestampSequenceNumber</strong>, the timestamp
     * is specified by format in this class, and we use the SequenceNumber instead of GUID to make this unique
     * .
     * 
     * @return the code string as excepted, unique across the whole system.
     * */
    public static String generateOrgCode() {
        // Example: stamp "2024011509" and sequence "007" give "2024011509007". If the database
        // fails, the result is the stamp followed by "Unspecified_Code".
        return getTimeString()
        + getSequenceNumber(SEQ_ORGANIZATION, STEPPING);
    }
    
    /**
     * Generate a default person code which is based on date, hours and sequence number.
     * <p>
     * Code generated with form as <strong>timestampSequenceNumber</strong>, the timestamp
     * is specified by format in this class, and we use the SequenceNumber instead of GUID to make this unique
     * .
     * 
     * @return the code string as excepted, unique across the whole system.
     * */
    public static String generatePersonCode() {
        return getTimeString()
               + getSequenceNumber(SEQ_PERSON, STEPPING);
    }
    
    /**
     * This method will get a sequence number via SQL:
     * <li/>Enlarge the current seq number with increment, starting again from 0 once
     * it reaches 10 to the power of the padding length
     * <li/>Query the newly updated seq number with proper padding 
     * <li/>Return the result seq number to caller finally.
     * <p>
     * The table "seq_table" provides such a dynamic seq number for certain table.
     * <p>
     * Actually, SequenceNumber is generated from seq_table with PadLeft operation,
     * the length is defined by column "padding" in table "seq_table", so by modifying it
     * we can enlarge max sequence number to bigger value.
     * <p>
     * If any database exception occurs, the default code will be returned. 
     * 
     * 
     * @param seqName the value that must be found in the table "seq_table"
     * @param stepping this value will be added to a seq number by each query.
     * @return the new sequence number with certain padding length
     *         , or the default code if any exception
     */
    private static String getSequenceNumber(
            final String seqName, final int stepping) {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            
            // LAST_INSERT_ID(expr) saves the new value for this connection. This lets the select
            // read the exact number this call produced even if other callers update the row at the
            // same time. The row is reset to 0 before adding, once it reaches 10^padding. For
            // example, with padding 3, 1000 wraps to 0 + 1 = 1.
            st = conn.prepareStatement(
                "update seq_table set seq_number = LAST_INSERT_ID( "
                + "if(seq_number >= pow(10,padding), 0, seq_number) + ? ) "
                + "where seq_name = ?");
            // The update statement is closed here so that the variable can be reused for the
            // select. The finally block below closes only the select.
            try {
                st.setInt(1, stepping);
                st.setString(2, seqName);
                st.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(st);
            }
            // The select must run on the same connection as the update, because LAST_INSERT_ID is
            // kept per connection. LPAD pads with zeros to the padding width, so 5 with padding 3
            // gives "005".
            st = conn.prepareStatement(
                    "select LPAD(CAST(LAST_INSERT_ID() AS CHAR), padding, '0') as next_code "
                    + "from seq_table "
                    + "where seq_name = ?");
            st.setString(1, seqName);
            
            rs = st.executeQuery();
            // The return value of next() is ignored. If no row matches seqName, getString throws
            // SQLException and the method returns DEFAULT_CODE. An unknown seqName in the update
            // also changes no row.
            rs.next();
            return rs.getString(1);
        } catch (SQLException e) {
            LOGGER.error("Some database exception happened, "
                    + "cannot obtain correct seq number for ["
                    + seqName + "], return default value '0'.", e);
            // The returned value is "Unspecified_Code", not the '0' that the log message says.
            return DEFAULT_CODE;
            
        } finally {
            DatabaseUtil.safeCloseAll(conn, st, rs);
        }
    }

 
    /**
     * Return a timestamp string according to the preset format.
     * <p>
     * The format is defined by the {@link #DATE_FORMAT}. 
     * 
     * @return the current timestamp string value.
     */
    private static String getTimeString() {
        java.util.Date d = new java.util.Date();
        // A new SimpleDateFormat is created on every call because that class is not thread-safe.
        // The pattern keeps only the hour, so every code made in the same hour shares the same
        // stamp.
        return new SimpleDateFormat(DATE_FORMAT).format(
                Long.valueOf(d.getTime())
                );
        
        
    }
    
    /**
     * Increments the EMPI sequence in "seq_table" and returns it left-padded
     * with zeros, or the default code if a database exception occurs.
     */
    public static String getEMPISequenceNumber() {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            
            // Here there is no wrap. LAST_INSERT_ID(expr) saves the new value for this connection,
            // so the select below reads the exact number this call produced.
            st = conn.prepareStatement(
                "update seq_table set seq_number = LAST_INSERT_ID(seq_number + ?) where seq_name = ?");
            try {
                st.setInt(1, STEPPING);
                st.setString(2, SEQ_EMPI);
                st.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(st);
            }
            // The pad width is at least the length of the number, so longer values are kept whole.
            // For example, 1234 with padding 3 gives "1234".
            st = conn.prepareStatement(
                    "select LPAD(CAST(LAST_INSERT_ID() AS CHAR), "
                    + "GREATEST(padding, CHAR_LENGTH(CAST(LAST_INSERT_ID() AS CHAR))), '0') as next_code "
                    + "from seq_table "
                    + "where seq_name = ?");
            st.setString(1, SEQ_EMPI);
            
            rs = st.executeQuery();
            rs.next();
            return rs.getString(1);
        } catch (SQLException e) {
            LOGGER.error("Some database exception happened, "
                    + "cannot obtain correct seq number for ["
                    + SEQ_EMPI + "], return default value '0'.", e);
            return DEFAULT_CODE;
        } finally {
            DatabaseUtil.safeCloseAll(conn, st, rs);
        }
    }
    
    
    
}
