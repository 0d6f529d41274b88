/*
 * Reads and writes the Printer table and the PrintSCUPrinterRelation link table through a lazily
 * created singleton that works on whatever Connection the caller passes, closing only the
 * statements and result sets it opens. Printer lists come from getPrinters, which turns each row
 * of a built SQL string into a Printer and, on request, attaches the linked PrintSCU entries from
 * getUsablePrintSCUs, grouped by printer ID in a map. Status filters differ by query:
 * related-printer lists and isPrinterAvailable drop statuses 0 and 3, while the PrintSCU lookup
 * drops only 0. Inserts, deletes and the status update report success as an update count above
 * zero.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * PACS打印机的数据库操作类
 */
public final class PrinterTM extends TVMbase {
    private static final Logger LOGGER = Logger.getLogger(PrinterTM.class);
    
    /**
     * Column order (PrinterID, Name, Status, PrinterAETitle, slotCount) must match the positional
     * reads 1 to 5 in getPrinters; callers append their own WHERE clause.
     */
    private static final String baseSQL = "SELECT DISTINCT Printer.PrinterID,"
            + "Printer.Name,Printer.Status,Printer.PrinterAETitle," + "Printer.slotCount FROM Printer ";
    
    /**
     * Written only inside the synchronized getInstance.
     */
    private static PrinterTM instance;

    private PrinterTM() {
    }

    /**
     * 获取类实例，使用单例模式
     * @return PrinterTM的单例
     */
    public static synchronized PrinterTM getInstance() {
        // Creation and setTableName both happen under the class lock, so no caller can get the
        // instance before its table name is set.
        if (instance == null) {
            instance = new PrinterTM();
            instance.setTableName("Printer");
        }
        return instance;
    }

    /**
     * 数据库新增一个打印机
     * @param printer
     * @param conn
     * @return boolean
     * @throws SQLException
     */
    public boolean addPrinter(Printer printer, Connection conn) throws SQLException {

        // The SQL column list orders AE title before name, so the parameter indices below follow
        // the SQL and not the Printer field order: 2 is the AE title, 3 the name.
        String sql = "INSERT INTO Printer(PrinterID,PrinterAETitle,Name,Status,slotCount) " + " VALUES(?,?,?,?,?)";
        LOGGER.debug("SQL=" + sql);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, printer.printerID);
            ps.setString(2, printer.printerAETitle);
            ps.setString(3, printer.name);
            ps.setInt(4, printer.status);
            ps.setInt(5, printer.slotCount);
            // True when at least one row was inserted; a SQLException propagates after the finally
            // block closes the statement.
            return ps.executeUpdate() != 0;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 创建SQL
     * @param isAllStatusPrinter 在StudyBrowser中，传入true
     *                           在IMR客户端显示的时候，传入false
     * @param printSCUID 不为0的时候，按该PrintSCUID过滤
     * @return String
     */
    private String buildRelatedPrinterSQL(boolean isAllStatusPrinter, int printSCUID) {
        StringBuilder sb = new StringBuilder();
        // Repeats baseSQL's five columns in the same order because getPrinters reads them by
        // position.
        sb.append("SELECT DISTINCT Printer.PrinterID,"
                + "Printer.Name,Printer.Status,Printer.PrinterAETitle,Printer.slotCount FROM Printer ");
        // The inner join keeps only printers with at least one relation row, and DISTINCT folds a
        // printer linked to several PrintSCUs into one row.
        sb.append(" INNER JOIN PrintSCUPrinterRelation ON Printer.PrinterID = PrintSCUPrinterRelation.PrinterID");
        // The always-true condition lets each optional filter below start with AND, whichever of
        // them are added.
        sb.append(" WHERE 1= 1");
        if (!isAllStatusPrinter) {
            sb.append(" AND Printer.Status <> 0");
            sb.append(" AND Printer.Status <> 3");
        }
        // 判断参数是否为0
        if (printSCUID != 0) {
            sb.append(" AND PrintSCUPrinterRelation.PrintSCUID = ");
            sb.append(printSCUID);
        }
        sb.append(" ORDER BY Printer.PrinterID ASC");
        return sb.toString();
    }

    /**
     * 获取全部状态的打印机，用于StudyBrowser
     * @param conn
     * @return Printer[]
     * @throws SQLException
     */
    public Printer[] getAllRelatedPrinters(Connection conn) throws SQLException {
        // Any status and any PrintSCU, with each printer's PrintSCU list filled in.
        return getPrinters(conn, buildRelatedPrinterSQL(true, 0), true);
    }

    /**
     * 通过ID获取单个打印机
     *
     * @param printerID 关键字
     * @param conn
     * @return Printer 可能为NULL
     * @throws SQLException
     */
    public Printer getPrinterByID(int printerID, Connection conn) throws SQLException {
        // 对于此处获取单个打印机的情况--不需要获取Printer字对应的PrintSCUObj的列表
        // 所以此处的第三个参数传入false
        String sql = baseSQL + " WHERE PrinterID = " + printerID;
        // Passing false skips the second query, so the returned printer keeps an empty printSCUs
        // array.
        Printer[] printers = getPrinters(conn, sql, false);
        // getPrinters never returns null, so null here means no row matched the ID.
        return (printers != null && printers.length > 0) ? printers[0] : null;
    }

    /**
     * 通过SQL查询获取打印机
     * @param conn
     * @param sql
     * @return Printer[]
     * @throws SQLException
     */
    private Printer[] getPrinters(Connection conn, String sql, boolean isGetSCU) throws SQLException {

        // Keyed by PrinterID; every printer read gets an empty list here, so the lookup in the
        // final loop always finds one.
        Map<Integer, List<PrintSCUObj>> printerPrintSCUMap = new HashMap<Integer, List<PrintSCUObj>>();

        List<Printer> ls = new ArrayList<Printer>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            LOGGER.debug("SQL=" + sql);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                Printer printer = new Printer();
                printer.printerID = rs.getInt(1);
                printer.name = NotNullFilter.assertNotNull(rs.getString(2));
                printer.status = rs.getInt(3);
                printer.printerAETitle = NotNullFilter.assertNotNull(rs.getString(4));
                // Default empty array keeps printSCUs non-null when isGetSCU is false or no
                // PrintSCU matches.
                printer.printSCUs = new PrintSCUObj[0];
                printer.slotCount = rs.getInt(5);
                ls.add(printer);
                printerPrintSCUMap.put(printer.printerID, new ArrayList<PrintSCUObj>());
            }
            if (isGetSCU) {
                // The query covers every relation of printers with status other than 0, not just
                // the rows read above; containsKey drops the rest. Example: printers 1 and 2 read,
                // SCU rows (1,10,A), (3,11,B), (2,12,C), (1,13,D) give printer 1 [10 A, 13 D],
                // printer 2 [12 C], and the row for printer 3 is ignored.
                Object[][] printSCUs = getUsablePrintSCUs(conn);
                for (Object[] scu : printSCUs) {
                    // Index 1 is the PrintSCU ID and index 2 its name, matching the array layout
                    // built in getPrintSCUsByStatus.
                    PrintSCUObj scuObj = new PrintSCUObj(((Integer) scu[1]).intValue(), (String) scu[2]);
                    // scu[0] is a boxed Integer, so it matches the map's Integer keys.
                    if (printerPrintSCUMap.containsKey(scu[0])) {
                        printerPrintSCUMap.get(scu[0]).add(scuObj);
                    }
                }

                for (Printer pter : ls) {
                    List<PrintSCUObj> printSCUObjs = printerPrintSCUMap.get(pter.printerID);
                    pter.printSCUs = printSCUObjs.toArray(new PrintSCUObj[printSCUObjs.size()]);
                }
            }
        } finally {
            // Result set is closed before its statement, and both close even when the query
            // throws.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
        // Empty array, not null, when no row matched.
        return ls.toArray(new Printer[ls.size()]);
    }

    /**
     * 数据库查询可以使用的PrintSCU，没有状态为0的打印机
     * @param conn
     * @return Object[][]
     * @throws SQLException
     */
    public Object[][] getUsablePrintSCUs(Connection conn) throws SQLException {

        // Rows come back unordered, one per printer and PrintSCU link, for printers whose status
        // is not 0.
        return getPrintSCUsByStatus(conn, false);
    }

    /**
     * 通过打印机状态获取PrintSCUs
     * @param conn
     * @param isAll
     * @return Object[][]
     * @throws SQLException
     */
    private Object[][] getPrintSCUsByStatus(Connection conn, boolean isAll) throws SQLException {

        // Each element is an Object[3] holding printer ID (Integer), PrintSCU ID (Integer) and
        // PrintSCU name (String).
        List<Object> ls = new ArrayList<Object>();
        Statement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("SELECT Printer.PrinterID,PrintSCU.PrintSCUID,PrintSCU.PrintSCU FROM Printer ");
            sb.append(" INNER JOIN PrintSCUPrinterRelation ON Printer.PrinterID = PrintSCUPrinterRelation.PrinterID");
            sb.append(" INNER JOIN PrintSCU ON PrintSCU.PrintSCUID = PrintSCUPrinterRelation.PrintSCUID ");
            // With isAll true no WHERE is added and every linked printer is included.
            if (!isAll) {
                sb.append(" WHERE Printer.Status <> 0");
            }
            LOGGER.debug("SQL=" + sb.toString());
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sb.toString());
            while (rs.next()) {
                Object[] scuObj = { rs.getInt(1), rs.getInt(2), NotNullFilter.assertNotNull(rs.getString(3)) };
                ls.add(scuObj);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }

        // Converts the list to an Object[][] with one row per link, empty when nothing matched.
        return ls.toArray(new Object[0][0]);
    }

    /**
     * 获取printSCUID对应的打印机
     * @param printSCUID 关键字
     * @param conn
     * @return Printer[]
     * @throws SQLException
     */
    public Printer[] getPrintersByPrintSCUID(int printSCUID, Connection conn) throws SQLException {

        // Statuses 0 and 3 are excluded; a printSCUID of 0 removes the PrintSCU filter and returns
        // every related printer.
        return getPrinters(conn, buildRelatedPrinterSQL(false, printSCUID), true);
    }

    /**
     * 添加打印机与PrintSCU的关联记录
     * @param printerID
     * @param printSCUID
     * @param conn
     * @return boolean
     * @throws SQLException
     */
    public boolean addPrintSCUPrinterRelation(int printerID, int printSCUID, Connection conn) throws SQLException {
        String sql = "INSERT INTO PrintSCUPrinterRelation(PrinterID,PrintSCUID) " + " VALUES(?,?)";
        LOGGER.debug("PrinterID=" + printerID + " PrintSCUID=" + printSCUID + "\r\n" + " SQL=" + sql);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, printerID);
            ps.setInt(2, printSCUID);
            // True when the link row was inserted.
            return ps.executeUpdate() != 0;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 数据库查找打印机是否可用
     * 状态不为0，并且状态不为3
     * @param printerID
     * @param conn
     * @return boolean
     * @throws SQLException
     */
    public boolean isPrinterAvailable(int printerID, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // True only if a printer with this ID exists and its status is neither 0 nor 3; an
            // unknown ID also gives false.
            String sql = "SELECT Printer.PrinterID FROM Printer " + " WHERE Printer.Status <> 0" + " AND Printer.Status <> 3"
                    + " AND Printer.PrinterID = ? ";
            LOGGER.debug("SQL=" + "SELECT Printer.PrinterID FROM Printer " + " WHERE Printer.Status <> 0"
                    + " AND Printer.Status <> 3" + " AND Printer.PrinterID = ? ");
            ps = conn.prepareStatement(sql);
            ps.setInt(1, printerID);
            rs = ps.executeQuery();
            return rs.next();
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 数据库从关联表中删除记录
     * @param conn
     * @return boolean
     * @throws SQLException
     */
    public boolean deletePrintSCUPrinterRelation(Connection conn) throws SQLException {
        // No WHERE clause, so every link row is removed; returns false when the table was already
        // empty.
        String sql = "DELETE FROM PrintSCUPrinterRelation ";
        LOGGER.debug("SQL=" + sql);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            return ps.executeUpdate() != 0;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 数据库从打印机表中删除记录
     * @param conn
     * @return boolean
     * @throws SQLException
     */
    public boolean deletePrinters(Connection conn) throws SQLException {
        // Removes every Printer row; false when the table was already empty.
        String sql = "DELETE FROM Printer ";
        LOGGER.debug("SQL=" + sql);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            return ps.executeUpdate() != 0;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 通过打印机ID获取打印机名称，找不到时返回空字符串
     * @param printerID
     * @param conn
     * @return String
     * @throws SQLException
     */
    public String getPrinterNameByPrinterID(int printerID, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT Printer.Name FROM Printer "
                    + " WHERE Printer.PrinterID = ?";
            LOGGER.debug("SQL=" + "SELECT Printer.Name FROM Printer "
                    + " WHERE Printer.PrinterID = ?");
            ps = conn.prepareStatement(sql);
            ps.setInt(1, printerID);
            rs = ps.executeQuery();
            // No matching row gives the empty string, while a matching row whose Name is SQL NULL
            // gives null from getString.
            if (!rs.next()) {
                return "";
            }
            return rs.getString("Name");
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Sets the Status of one printer by ID; returns false when no row has that ID, so nothing was
     * updated.
     */
    public boolean updatePrinterStatus(int printerID, int printerStatus, Connection conn) throws SQLException {
        String sql = "UPDATE Printer SET Printer.Status=? WHERE Printer.PrinterID = ?";
        LOGGER.debug("SQL = " + "UPDATE Printer SET Printer.Status=? WHERE Printer.PrinterID = ?");
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, printerStatus);
            ps.setInt(2, printerID);
            return ps.executeUpdate() != 0;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

}
