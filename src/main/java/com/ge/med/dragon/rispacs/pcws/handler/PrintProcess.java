/*
 * Print process that records a print job and then prints it inside one database transaction. It
 * starts the handler chain at the record handler, which hands on to the print handler.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class PrintProcess extends PJobProcess {

    public PrintProcess(PJobBO pJobBO)
    {
        super(pJobBO);
    }

    public void beginRecordProcess() throws PCException{
        Connection conn=ConnectionPool.getConnection();
        try{
            DatabaseUtil.safeSetAutoCommit(conn,false);
            recordHandler.setPJobBO(pJobBO);
            recordHandler.setConn(conn);
            recordHandler.dealHandler();
            // The commit happens only after the whole chain returns, so the history records and
            // the printer updates land together.
            conn.commit();
        }catch(SQLException e){
            // Rolling back the database does not undo the in-memory cache entries added while
            // recording, so the job UIDs are removed from PrintJobCache before the rollback.
            PrintJobCache.getInstance().removePJob(pJobBO.getPJobUIDs());
            DatabaseUtil.safeRollback(conn);
            throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        }catch(PCException e){
            PrintJobCache.getInstance().removePJob(pJobBO.getPJobUIDs());
            DatabaseUtil.safeRollback(conn);
            throw e;
        }finally{
            // Auto-commit is restored before the connection goes back through safeCloseConnection.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }




}
