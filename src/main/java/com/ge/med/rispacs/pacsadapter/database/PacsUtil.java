package com.ge.med.rispacs.pacsadapter.database;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.exception.ServerException;
import com.ge.med.xds.connection.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for executing cPacs requests.
 */
public class PacsUtil {

    /** The Constant IMS_SAT_CLASS. */
    public static final String IMS_SAT_CLASS = "SAT";

    /** The Constant IMS_SAT_CLASS_PREFIX. */
    public static final String IMS_SAT_CLASS_PREFIX = "$";

    /** The Constant IMS_RIF_CLASS. */
    public static final String IMS_RIF_CLASS = "RIF_COMMON";

    /** The Constant IMS_RIF_CLASS_PREFIX. */
    public static final String IMS_RIF_CLASS_PREFIX = "^";

    /** The Constant IMS_PARIS_CLASS. */
    public static final String IMS_PARIS_CLASS = "PARIS";

    /** The Constant IMS_PARIS_CLASS_PREFIX. */
    public static final String IMS_PARIS_CLASS_PREFIX = "$";

    /** The Constant IMS_MPI_CLASS. */
    public static final String IMS_MPI_CLASS = "MPI";

    /** The Constant IMS_MPI_CLASS_PREFIX. */
    public static final String IMS_MPI_CLASS_PREFIX = "$";

    /** The Constant SINGLE_QUOTATION_CHAR. */
    private static final char SINGLE_QUOTATION_CHAR = '\'';

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(PacsUtil.class);

    /**
     * The static self instance.
     */
    private static PacsUtil pacsUtil = null;

    /**
     * Creates a static instance of a PacsUtil.
     *
     * @return the single instance of a PacsUtil
     */
    public static PacsUtil getInstance() {
        // The instance is created on first use.
        if (pacsUtil == null) {
            pacsUtil = new PacsUtil();
        }
        return pacsUtil;
    }

    /**
     * dbAccess without substitution parameters.
     *
     * @param requestName
     *            the request name
     * @param requestClass
     *            the request class
     * @param tokenPrefix
     *            the token prefix
     * @return the dbAccess result table
     * @throws PacsException
     *             the pacs exception
     */
    public Table dbAccess(String requestName, String requestClass, String tokenPrefix) throws PacsException {
        // With null params no substitution is done, and the stored request text runs as is.
        return dbAccess(requestName, requestClass, tokenPrefix, null);
    }

    /**
     * default implementation of a dbAccess.
     *
     * @param requestName
     *            the request name
     * @param params
     *            the substitution parameters
     * @return the dbAccess result table
     * @throws PacsException
     *             the pacs exception
     */
    public Table dbAccess(String requestName, Map params) throws PacsException {
        // Null class and prefix fall back to RIF_COMMON and "^".
        return dbAccess(requestName, null, null, params);
    }

    /**
     * default implementation of a dbAccess.
     *
     * @param requestName
     *            the request name
     * @param requestClass
     *            the request class
     * @param tokenPrefix
     *            the token prefix
     * @param params
     *            the substitution parameters
     * @return the table
     * @throws PacsException
     *             the pacs exception
     */
    // CHECKSTYLE:OFF 
    @SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.AvoidCatchingNPE", "PMD.AvoidCatchingGenericException" })
    public Table dbAccess(String requestName, String requestClass, String tokenPrefix, Map<String, String> params)
            throws PacsException {
        Dataserver dataServer = null;
        Statement stmt = null;
        String reqClass = IMS_RIF_CLASS;
        String tokPrefix = IMS_RIF_CLASS_PREFIX;
        try {
            if (requestClass != null) {
                reqClass = requestClass;
            }
            if (tokenPrefix != null) {
                tokPrefix = tokenPrefix;
            }
            // Each call takes its own pooled connection. The Dataserver owns it, and it is
            // released in finally.
            Connection conn = ConnectionPool.getCPacsConnection();
            dataServer = new Dataserver(conn);
            stmt = conn.createStatement();
            // This puts the session in unchained mode before the request runs, so statements are
            // not wrapped in an implicit transaction.
            stmt.execute("SET CHAINED OFF");
            String request = ReqClassMgr.getRequest(reqClass, requestName);

            // A request name not found in the class is reported as a privilege error.
            if (request == null) {
                throw new PacsException(PacsException.PRIVILEGEERROR, "Login failed, user not privileged to use this tool");
            }
            if (params != null) {
                request = substituteRequest(request, tokPrefix, params);
            }
            dataServer.doRequest(request);
            return dataServer.getResultTable();
        } catch (ServerException e) {
            LOGGER.error(e.getMessage(), e);
            // The error code is passed through unchanged; the deadlock retry in the callers
            // depends on reading it here.
            throw new PacsException(e.getErrorCode(), e.getMessage());
        } catch (SQLException sqle) {
            LOGGER.error(sqle.getMessage(), sqle);
            throw new PacsException(sqle.getErrorCode(), sqle.getMessage());
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            if (dataServer != null) {
                dataServer.releaseConnection();
            }
        }
    }
    // CHECKSTYLE:ON

    /**
     * execute a dbAccess using the d/b.
     *
     * @param reqName
     *            the request name
     * @param params
     *            the substitution parameters
     * @return the dbAccess result table
     * @throws PacsException
     *             the pacs exception
     */
    public Table doRequest(String reqName, Map<String, String> params) throws PacsException {
        return dbAccess(reqName, params);
    }

    /**
     * substitutes parameter tokens with the data.
     * there are two special characters used in request text:
     * 1) $ - SAT classes
     * 2) ^ - RIF classes
     * either special character followed by identifier needs to be substituted
     * by the coresponding key in the <code> data </code> map.
     *
     * @param request
     *            the request text
     * @param tokenPrefix
     *            the token prefix
     * @param data
     *            the date to substitute with
     * @return the substituted request
     * @throws PacsException
     *             the pacs exception
     */
    public String substituteRequest(String request, String tokenPrefix, Map<String, String> data) throws PacsException {
        String newRequest = request;
        String value;
        try {
            // Keys whose prefixed token does not occur in the text are ignored.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String token = entry.getKey();
                if (entry.getValue() != null) {
                    // Name and text fields are converted first. Then single quotes are doubled so
                    // the value stays inside its SQL string.
                    value = getDbString(get8859String(token, entry.getValue()));
                } else {
                    // A null map value is written as the SQL keyword NULL.
                    value = "NULL";
                }
                String dollarToken = tokenPrefix + token;
                int index = newRequest.indexOf(dollarToken);
                // A token at position 0 is never substituted. Only the first occurrence decides
                // which branch below is taken.
                if (index > 0) {
                    String foundToken;
                    foundToken = newRequest.substring(index, index + dollarToken.length());
                    if (dollarToken.equals(foundToken)) {
                        // If the token ends the request text, charAt throws and the call fails as
                        // a substitution error.
                        if ((newRequest.charAt(index - 1) == SINGLE_QUOTATION_CHAR)
                                && (newRequest.charAt(index + dollarToken.length()) == SINGLE_QUOTATION_CHAR)) {
                            // For a quoted token, NULL replaces the quotes too, e.g. '^X' becomes
                            // NULL, not 'NULL'. A value spelled null in any case is handled the
                            // same way.
                            if (value.equalsIgnoreCase("NULL")) {
                                String paramKey = SINGLE_QUOTATION_CHAR + dollarToken
                                        + SINGLE_QUOTATION_CHAR;
                                newRequest = RequestBuilder.substituteToken(newRequest,
                                        paramKey, value);
                            } else {
                                // Any other value replaces only the token, and the surrounding
                                // quotes stay.
                                String paramKey = dollarToken;
                                newRequest = RequestBuilder.substituteToken(newRequest,
                                        paramKey, value);
                            }
                        } else {
                            // An unquoted token is replaced as is, so numbers and NULL go into the
                            // SQL bare.
                            String paramKey = dollarToken;
                            newRequest = RequestBuilder.substituteToken(newRequest,
                                    paramKey, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // The message includes the whole request text.
            throw new PacsException(
                    "Request Substitution Error: "
                            + e.getMessage()
                            + " -- "
                            + e.getClass().getName()
                            + "<pre>The Request was '"
                            + request
                            + "'</pre>");
        }
        return newRequest;
    }

    /**
     * Doubles every single quotation that appears in a db string.
     *
     * @param input
     *            the input db string
     * @return string after converting
     */
    private String getDbString(String input) {
        // Each quote is doubled, e.g. O'Brien becomes O''Brien.
        String singleQuotationStr = "'";
        if (!input.contains(singleQuotationStr)) {
            return input;
        }
        // The 80 is only an initial capacity; the builder grows as needed.
        StringBuilder result = new StringBuilder(80);
        // With returnDelims set to true, each quote comes back as its own token and is appended
        // twice below.
        StringTokenizer tokenizer = new StringTokenizer(input, singleQuotationStr, true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.append(token);
            if (token.equals(singleQuotationStr)) {
                result.append(token);
            }
        }
        return result.toString();
    }

    /**
     * converts the value of name and text tokens to a 8859 based string value.
     * code: get8859String
     * @param token the token
     * @param value the value
     * @return the 8859 string
     */
    public static String get8859String(String token, String value) {
        // Null or empty values are returned unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // Token names are matched ignoring case; only these name and text fields are converted.
        if (token.equalsIgnoreCase("I_PAT_NAME")
                || token.equalsIgnoreCase("P_PAT_NAME")
                || token.equalsIgnoreCase("RQST_PHYN_I_NAME")
                || token.equalsIgnoreCase("RQST_PHYN_P_NAME")
                || token.equalsIgnoreCase("RQST_PHYN_NAME")
                || token.equalsIgnoreCase("CLINICAL_CMNT_TEXT")
                || token.equalsIgnoreCase("CLINICAL_IMPR_TEXT")
                || token.equalsIgnoreCase("RESIDENCY_DESC")) {
            return StringTools.convertUnicode8859(value);
        } 
        return value;
        
    }

}
