/*
 * Stores and reads report paths per exam, EIO paths per report and image paths per order in the
 * database, and builds FTP connection settings from a properties file. Each database method takes
 * a pooled connection and hands the query or update to the ExamInfoTM, ReportTM or OrderInfoTM
 * singleton. It logs any checked failure, rethrows it as a ServException carrying only the
 * message, and closes the connection in a finally block. getFtpInfo rereads
 * config/ftpconf.properties under the working directory on every call, through getFileInputStream
 * and getPropertiesName, and getProperty turns missing keys into empty strings. setImagePath also
 * sends a JMS message for the order's exams once its connection is closed.
 */
package com.ge.med.scan;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.exception.CEInvalidParameterException;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.OrderInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportTM;
import com.ge.med.report.JMSHelper;
import com.ge.med.report.ReportIDChecker;
import com.ge.med.util.DatabaseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Published as a JAX-WS endpoint whose operations are defined by ScanProcessOperations; the
 * service name and namespace here are what clients bind to.
 */
@WebService(name = "ScanProcessService", endpointInterface = "com.ge.med.scan.ScanProcessOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpScanProcess implements ScanProcessOperations {
    /**
     * MessageFormat pattern in which {0} is replaced by the rejected kind in getFtpInfo.
     */
    private static final String INVALID_PARAMETER_MESSAGE="Invalid parameter;the ftp type is {0}.";
    private static final Logger LOGGER = Logger.getLogger(ImpScanProcess.class);

    /**
     * Maps the exam to its report ID, validates that ID, then writes the path to the report row.
     * Catching Exception means failures from the lookup, the checker and the update all reach the
     * caller as ServException.
     */
    public void setReportPath(String examID, String reportPath) throws ServException {
        Connection connection = ConnectionPool.getConnection();
        String reportID = null;
        try {

            reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, connection);
            ReportIDChecker.checkValidReportID(reportID);
            ReportTM.instance().updateReportPath(reportID, reportPath, connection);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        } finally {
            // Runs on both success and failure, so the pooled connection is given back even when
            // the ServException is thrown.
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /*
      * 1)	从rispacs的config目录中读取ftp配置文件
2)	生成FtpInfo对象
3)	返回该对象
      * 
      * @see com.ge.med.scan.ScanProcessOperations#getFtpInfo(java.lang.String)
      */
    public FtpInfo getFtpInfo(String kind) throws ServException {
        FtpInfo ftpInfo = new FtpInfo();
        // A fresh Properties object is loaded on every call, so edits to the file apply to the
        // next request.
        Properties property = new Properties();
        InputStream ins = null;
        try {
            // FileNotFoundException is a subclass of IOException and is caught first; both paths
            // log and become ServException before any field is filled.
            ins = this.getFileInputStream();
            property.load(ins);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        } finally {
            // ins is still null if opening the file failed, so close is skipped; a failure to
            // close is only logged, so it cannot replace the result or an earlier exception.
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(),e);
                }
            }
        }
        // The shared address, port, password and user are filled for every kind; the branches
        // below normally choose only the path.
        ftpInfo.address = getProperty(property, "ftp.address");
        ftpInfo.port = getProperty(property, "ftp.port");
        ftpInfo.password = getProperty(property, "ftp.password");
        ftpInfo.user = getProperty(property, "ftp.user");
        // Matching is exact and case-sensitive, and a null or unlisted kind falls to the final
        // else. For example, kind "report" sets path to the value of ftp.report.path, or to "" if
        // that key is absent.
        if ("scan".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.scan.path");
        } else if ("report".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.report.path");
        }else if ("eio".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.eio.path");
        }else if ("followup".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.followup.path");
        }else if ("signature".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.signature.path");
        }else if ("illustration".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.illustration.image");
        }else if ("reporttemplate".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.reporttemplate.path");
        }else if ("nm".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.report.image.nm");
        }else if ("filmImage".equals(kind)) {
            // Only filmImage replaces all five connection fields with the pcwserver values.
            ftpInfo.address = getProperty(property, "ftp.pcwserver.address");
            ftpInfo.port = getProperty(property, "ftp.pcwserver.port");
            ftpInfo.password = getProperty(property, "ftp.pcwserver.password");
            ftpInfo.user = getProperty(property, "ftp.pcwserver.user");
            ftpInfo.path = getProperty(property, "ftp.pcwserver.image.path");
        }else if ("xds".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.xds.path");
        }else if ("scheduletemplate".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.scheduletemplate.path");
        }else if ("scheduletemplate".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.scheduletemplate.path");
        }else if ("qcrecord".equals(kind)) {
            ftpInfo.path = getProperty(property, "ftp.qcrecord.path");
        } else {
            // The kind is wrapped in a String array so it is passed as the argument array. For
            // example, kind "pdf" produces "Invalid parameter;the ftp type is pdf.".
            String errorMessage = MessageFormat.format(INVALID_PARAMETER_MESSAGE, new String[]{kind});
            LOGGER.error(errorMessage);
            throw new ServException(errorMessage);
        }
        return ftpInfo;
    }

    /**
     * Returns the file's value for the key. When the key is missing it logs the file path and
     * returns "", so getFtpInfo never stores null in FtpInfo.
     */
    private String getProperty(Properties properties, String key) {
        if (properties.getProperty(key) != null)
            return properties.getProperty(key);
        LOGGER.error("Can't find " + key + " in the " + this.getPropertiesName());
        return "";
    }

    /**
     * Resolves the exam to its report ID, then reads that report's stored path on the same
     * connection.
     */
    public String getReportPath(String examID) throws ServException {
        Connection connection = ConnectionPool.getConnection();
        try {
            String reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, connection);
            return ReportTM.instance().queryReportPath(reportID, connection);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        } catch (CEException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * 根据ReportID获取EIO的ftp地址
     * @param reportID
     * @return
     * @throws ServException
     */

    public String getEIOPath(String reportID) throws ServException {
        // Reads by report ID directly, with no exam lookup.
        Connection connection = ConnectionPool.getConnection();
        try {
            return ReportTM.instance().queryEIOPath(reportID, connection);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }finally{
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * 根据ReportID设置EIO的ftp地址
     * @param reportID
     * @param eioPath
     * @throws ServException
     */

    public void setEIOPath(String reportID, String eioPath) throws ServException {
        Connection connection = ConnectionPool.getConnection();
        try {
            // If the checker throws, updateEIOPath is never reached and nothing is written.
            ReportIDChecker.checkValidReportID(reportID);
            ReportTM.instance().updateEIOPath(reportID, eioPath, connection);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }catch (CEInvalidParameterException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }finally{
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    public String getImagePath(String orderID) throws ServException {
        // The connection is obtained inside the try, so a failure while getting it still passes
        // through the finally with connection still null.
        Connection connection=null;
        try {
        	connection = ConnectionPool.getConnection();
        	return OrderInfoTM.instance().queryImagePath(orderID,connection);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }finally{
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    public void setImagePath(String orderID, String imagePath) throws ServException {
        Connection connection=null;
        // Declared outside the try so the JMS step can use it after the connection has been
        // closed.
        List examList=null;
        try {
        	connection = ConnectionPool.getConnection();
        	// The image path is written first, then the exam IDs of that order are read on the
        	// same connection.
        	OrderInfoTM.instance().updateImagePath(orderID,imagePath,connection);
            examList = ExamInfoTM.instance().getExamIDListByOrderID(orderID, connection);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }finally{
            DatabaseUtil.safeCloseConnection(connection);
        }
    
        // Reached only if the database step succeeded, because any SQLException above is rethrown.
        // An SQLException from the JMS send is only logged, so the caller sees success once the
        // path is saved.
        try {
            JMSHelper.sentJMSMessage(examList, false);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(),e);
        }

    }

    private InputStream getFileInputStream() throws FileNotFoundException {
        File file = new File(getPropertiesName());
        LOGGER.info("Load the ftp config from " + this.getPropertiesName());
        return new FileInputStream(file);
    }

    /**
     * Resolves against the JVM working directory; for example, a user.dir of /srv gives
     * /srv/config/ftpconf.properties.
     */
    private String getPropertiesName() {
        String usrDir = System.getProperty("user.dir");
        return usrDir + "/config/ftpconf.properties";
    }

}
