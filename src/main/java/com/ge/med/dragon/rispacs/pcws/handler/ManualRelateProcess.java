/*
 * Runs the relate handler for a manual relate in one transaction, the same way as the automatic
 * process but with the BO marked as not auto-relate.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * ManualRelateProcess process, extends abstract Process class.
 * 
 */
public class ManualRelateProcess extends PJobProcess {

    public ManualRelateProcess(PJobBO pJobBO) {
        super(pJobBO);
    }

    @Override
    public void beginRelateProcess() throws PCException {
        Connection conn = ConnectionPool.getConnection();
        try {
            DatabaseUtil.safeSetAutoCommit(conn, false);

            pJobBO.setAutoRelate(false);
            relateHandler.setPJobBO(pJobBO);

            relateHandler.setConn(conn);            
            relateHandler.dealHandler();

            conn.commit();
            
        } catch (SQLException e) {
            // Here the rollback comes before the cache removal, and a SQLException is wrapped with
            // its cause rather than with an error code.
            DatabaseUtil.safeRollback(conn);     
            
            PrintJobCache.getInstance().removePJob(pJobBO.getPJobUIDs());
            
            throw new PCException(e.getMessage(), e);
        } catch (PCException e) {
            DatabaseUtil.safeRollback(conn);
            
            PrintJobCache.getInstance().removePJob(pJobBO.getPJobUIDs());            

            throw e;
        } finally {
            // Runs after commit or rollback alike, so auto-commit is set back on before the
            // connection is closed.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }

    }

}
