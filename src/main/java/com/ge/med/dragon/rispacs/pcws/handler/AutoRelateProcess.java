/*
 * Runs the relate handler for an automatic relate inside one transaction. Auto-commit is turned
 * off, the BO is marked auto-relate and passed with the connection to the handler, and the work is
 * committed only if dealHandler returns normally.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 *AutoRelate process, extends abstract Process class.
 * 
 */
public class AutoRelateProcess extends PJobProcess {

    public AutoRelateProcess(PJobBO pJobBO) {
        super(pJobBO);
    }

    @Override
    @SuppressWarnings("PMD.NonThreadSafeSingleton")
    public void beginRelateProcess() throws PCException {
        Connection conn = ConnectionPool.getConnection();
        try {
            DatabaseUtil.safeSetAutoCommit(conn, false);
            
            pJobBO.setAutoRelate(true);
            relateHandler.setPJobBO(pJobBO);
            relateHandler.setConn(conn);
            relateHandler.dealHandler();

            conn.commit();

        } catch (PCException e) {
            // On either failure the job UIDs are removed from the print job cache before rolling
            // back; SQL errors are rethrown as PCException with the SQL_EXCEPTION code.
            PrintJobCache.getInstance().removePJob(pJobBO.getPJobUIDs());
            DatabaseUtil.safeRollback(conn);

            throw e;
        } catch (SQLException e) {
            PrintJobCache.getInstance().removePJob(pJobBO.getPJobUIDs());
            DatabaseUtil.safeRollback(conn);
            throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        } finally {
            // Runs after both commit and rollback, restoring auto-commit before the connection is
            // closed.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }

    }
}
