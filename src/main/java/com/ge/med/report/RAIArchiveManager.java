/*
 * Stores and reads attaching-information records. Archiving parses the XML list first, so
 * malformed input fails with a ServException before any connection is taken; it then updates every
 * record in one transaction. Reading builds a fresh document and fills it from the database. Both
 * methods log SQL failures, wrap them as ServException and always return the connection to the
 * pool.
 */
package com.ge.med.report;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.RAIFunctionTM;
import com.ge.med.dragon.rispacs.report.rai.AttachingInformationDocument;
import com.ge.med.dragon.rispacs.report.rai.AttachingInformationListDocument;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class RAIArchiveManager
{
    private static final Logger logger = Logger.getLogger(RAIArchiveManager.class);

    public void archiveAttachingInformationList(String raixml) throws ServException
    {
        AttachingInformationListDocument document = null;
        try
        {
            document = AttachingInformationListDocument.Factory.parse(raixml);
        }
        catch (XmlException e)
        {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
        Connection conn = null;
        try
        {
            conn = ConnectionPool.getConnection();
            // Turning auto-commit off makes the whole list one unit, so a failure on any record
            // rolls back the updates already made.
            conn.setAutoCommit(false);

            AttachingInformationDocument.AttachingInformation[] attachingInformationList = document.getAttachingInformationList().getAttachingInformationArray();
            for (int i = 0; i < attachingInformationList.length; ++i)
            {
                RAIFunctionTM.instance().update(attachingInformationList[i], conn);
            }
            conn.commit();
            // Restores auto-commit before the connection is returned to the pool.
            conn.setAutoCommit(true);
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
            // Rollback runs before the exception is rethrown, so no partial update stays.
            DatabaseUtil.safeRollback(conn);
            throw new ServException(e.getMessage());
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public AttachingInformationListDocument getAttachingInformation() throws ServException
    {
        // The document is filled only after a successful query; a failure throws rather than
        // returning it half-filled.
        AttachingInformationListDocument document = AttachingInformationListDocument.Factory.newInstance();
        Connection conn = null;
        try
        {
            conn = ConnectionPool.getConnection();
            document.setAttachingInformationList(RAIFunctionTM.instance().getAttachingInformationList(conn));
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return document;
    }
}
