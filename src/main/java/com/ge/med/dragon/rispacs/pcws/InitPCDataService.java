/*
 * Rebuilds the local Printer, PrintSCU and relation tables from the remote PC provider service,
 * and keeps an in-memory slot counter for each printer. Each public reload deletes the relation
 * rows first, then the chosen tables. It inserts fresh rows from the provider and finally
 * recreates the relations by asking the provider, for each local SCU, which printers belong to it.
 * All steps share one connection with auto-commit off, so any SQL or provider failure rolls the
 * whole reload back. Loading printers resets their entries in printerMap, which
 * getPrinterSlotSequence then advances on each call.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintSCUTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrinterTM;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public final class InitPCDataService {
    private static final Logger logger = Logger.getLogger(InitPCDataService.class);
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static InitPCDataService service = null;
    /**
     * initPrinterInfo replaces a printer's entry, which resets that printer's sequence to 0.
     */
    private static Hashtable<Integer,int[]> printerMap = new Hashtable<Integer,int[]>();//printerID -> {slotCount, current slot sequence}

    private InitPCDataService() {

    }

    public static InitPCDataService getInstance() {
        if (service == null) {
            service = new InitPCDataService();
        }
        return service;
    }

    /**
     * 1、delete database : PrinterRelation、Printer、PrintSCU
     * 2、Get Printer Info from the PC provider service and Insert into database.
     * 3、Get PrinterSCU Info from the PC provider service Insert into database.
     * 4、Get PrinterSCU Relation Printer from the PC provider service and Insert into database.
     * 5、rollback IF exceptions.
     */
    public void initPrinterAndPrintSCU() throws PCException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn, false);
            // Both flags are true, so relations, printers and SCUs are all cleared before
            // reinsertion.
            deletePrintSCUPrinterWithRelations(true, true, conn);
            initPrinterInfo(conn);
            initPrintSCUInfo(conn);
            // Must run after both inserts, because it walks the SCU rows just written on this
            // connection.
            initPrintSCUAndPrinterWithRelations(conn);
            conn.commit();
        }catch (SQLException e) {
            logger.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(conn);
            // SQL errors are wrapped as SQL_EXCEPTION so callers handle a single PCException type.
            // Provider PCExceptions are rethrown unchanged after the same rollback.
            throw new PCException(e.toString(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        }catch (PCException e) {
            logger.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(conn);
            throw e;
        }finally{	
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * 1、delete table : PrintSCUPrinterRelation
     * 2、delete table : Printer
     * 3、insert printer
     * 4、reinsert printer and printSCU relations
     */
    public void reloadPrinter() throws PCException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn,false);
            // Drops printers but keeps SCUs. Relations for every SCU are still rebuilt afterwards.
            deletePrintSCUPrinterWithRelations(false, true, conn);
            initPrinterInfo(conn);
            initPrintSCUAndPrinterWithRelations(conn);
            conn.commit();
        }catch (SQLException e) {
            logger.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(conn);
            throw new PCException(e.toString(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        }catch (PCException e) {
            logger.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(conn);
            throw e;
        }finally{
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * 1、delete table : PrintSCUPrinterRelation
     * 2、delete table : PrintSCU
     * 3、insert printSCU
     * 4、reinsert printer and printSCU relations
     */
    public void reloadPrintSCU() throws PCException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn, false);
            // Drops SCUs but keeps printers. The relations are rebuilt against the existing
            // printer rows.
            deletePrintSCUPrinterWithRelations(true, false, conn);
            initPrintSCUInfo(conn);
            initPrintSCUAndPrinterWithRelations(conn);
            conn.commit();
        }catch (SQLException e) {
            logger.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(conn);
            throw new PCException(e.toString(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        }catch (PCException e) {
            logger.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(conn);
            throw e;
        }finally{
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * delete the relations, then printers and printSCUs by condition
     */
    private void deletePrintSCUPrinterWithRelations(boolean isDeleteSCU, boolean isDeletePrinter, Connection conn) throws SQLException {
        // The relation rows are cleared whatever the flags say, since every reload recreates them.
        PrinterTM.getInstance().deletePrintSCUPrinterRelation(conn);
        logger.info("delete PrintSCU and Printer Relations successfully");
        if (isDeletePrinter) {
            PrinterTM.getInstance().deletePrinters(conn);
            logger.info("delete Printer Info successfully");
        }
        if (isDeleteSCU) {
            PrintSCUTM.getInstance().deletePrintSCUs(conn);
            logger.info("delete PrintSCU Info successfully");
        }
    }

    /**
     * The provider is queried after the deletes have run, so a provider failure rolls those
     * deletes back. Each printer gets slot state {slotCount, 0}.
     */
    private void initPrinterInfo(Connection conn)
            throws SQLException, PCException {
        // get printers from providerService
        List<Printer> printerLs = PCProviderServiceProxy.getServiceProxy().getPrinterInfos();
        for (Printer printer : printerLs) {
            PrinterTM.getInstance().addPrinter(printer, conn);
            printerMap.put(printer.printerID, new int[]{printer.slotCount,0});
        }

        logger.info("Init PrinterInfo successfully!");
    }

    private void initPrintSCUInfo(Connection conn)
            throws SQLException, PCException {
        // get printSCU from providerService
        List<PrintSCUObj> scuLs = PCProviderServiceProxy.getServiceProxy().getPrintSCUInfos();

        for (PrintSCUObj scu : scuLs) {
            PrintSCUTM.getInstance().addPrintSCU(scu, conn);
        }

        logger.info("Init PrintSCU successfully!");
    }

    /**
     * A null answer for an SCU is logged and skipped. That SCU ends up with no relations, but the
     * transaction still commits.
     */
    private void initPrintSCUAndPrinterWithRelations(Connection conn)
            throws SQLException, PCException {
        PrintSCUObj[] localPrintSCUObjs = null;
        Integer[]   printerIDs          = null;

        // Reading through the same connection lets this query see the uncommitted SCU rows
        // inserted earlier in the transaction.
        localPrintSCUObjs = PrintSCUTM.getInstance().getPrintSCUs(conn);
        for (PrintSCUObj printSCUObj : localPrintSCUObjs) {
            printerIDs = PCProviderServiceProxy.getServiceProxy().getPrinterIDsByPrintSCUID(printSCUObj.printSCUID);
            if (null == printerIDs) {
                logger.error("Failed to get remote printerIDs by printSCUID["+printSCUObj.printSCUID+"]");
                continue;
            }

            for (Integer next : printerIDs) {
                PrinterTM.getInstance().addPrintSCUPrinterRelation(next, printSCUObj.printSCUID, conn);
            }
        }
        logger.info("Init PrintSCU and Printer Relations successfully!");
    }

    //printerSlotSequence: cycles 1..slotCount, 0 if the printer is unknown or has no slots
    public static int getPrinterSlotSequence(int printerID){
        int seq = 0;
        int[] value = printerMap.get(printerID);
        if(value!=null&&value.length==2&&value[0]>0){
            value[1]++;
            seq = value[1];
            if(value[1]==value[0]){
                value[1]=0;
            }
        }
        return seq;
    }
}
