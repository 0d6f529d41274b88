/*
 * Reads and writes the PrintJobCache table, where one print job UID can own several rows, one for
 * each PJobPRecordID. Every method works on the caller's Connection and closes only its own
 * statement and result set, so the caller owns the transaction and the connection's lifetime. An
 * insert writes one record ID per call, while reads fold all rows that share a PJobUID into a
 * single PrintJobCachePO whose record ID set collects them.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCachePO;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class PrintJobCacheTM extends TVMbase
{

	private static final Logger LOGGER = Logger.getLogger(PrintJobCacheTM.class);

	private static PrintJobCacheTM instance;

	private PrintJobCacheTM()
	{
	}

	public static synchronized PrintJobCacheTM getInstance()
	{
		if (instance == null) 
		{

			instance = new PrintJobCacheTM();

			instance.setTableName("PrintJobCache");
		}
		return instance;
	}

	/**
	 * 添加打印工作
	 * 
	 * @param printJobCachePO
	 * @return
	 * @throws SQLException
	 */
	public boolean addPrintJobCache(PrintJobCachePO printJobCachePO,
	        Connection conn) throws SQLException
	{
		PreparedStatement stmt = null;

		try 
		{
			String sql = "INSERT INTO PrintJobCache(PJobPRecordID,PJobUID,PrintStatus,PrinterID)  VALUES(?,?,?,?)";

			LOGGER.debug("SQL=" + sql);

			stmt = conn.prepareStatement(sql);

			// Only one record ID is written per call: the first one the set's iterator returns. An
			// empty set makes next() throw NoSuchElementException before the insert runs.
			stmt.setObject(1, printJobCachePO.getPJobPRecordIDSet().iterator().next());

			stmt.setString(2, printJobCachePO.getPJobUID());

			stmt.setObject(3, printJobCachePO.getPrintStatus());

			stmt.setObject(4, printJobCachePO.getPrinterID());

			return stmt.execute();

		} finally 
		{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * 更新打印工作状态
	 * 
	 * @param pJobUID
	 * @param printStatus
	 * @return
	 * @throws SQLException
	 */
	public boolean updatePrintStatusByPJobUID(String pJobUID, int printStatus, Connection conn) 
	        throws SQLException
	{
		String sql = "UPDATE PrintJobCache SET PrintStatus = ? WHERE PJobUID = ?";
		LOGGER.debug("PrintStatus=" + printStatus + " PJobUID=" + pJobUID + "\r\n sql=" + sql);

		PreparedStatement ps = null;
		try 
		{
			ps =conn.prepareStatement(sql);

			ps.setInt(1, printStatus);
			
			ps.setString(2, pJobUID);
			
			// True when at least one row with this PJobUID was updated; an unknown UID gives
			// false.
			return ps.executeUpdate() != 0;
			
		} finally 
		{
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * 删除打印工作
	 * 
	 * @param pJobUIDs
	 * @return
	 * @throws SQLException
	 */
	public boolean deletePrintJobCache(String[] pJobUIDs, Connection conn) 
	        throws SQLException
	{
		// An array that StringTools.isEmptyStringArray reports as empty returns false without any
		// SQL, which also keeps the IN list below from being empty.
		if (StringTools.isEmptyStringArray(pJobUIDs)) 
		{
			return false;
		}
		PreparedStatement stmt = null;
		try 
		{
			StringBuilder sb = new StringBuilder();

			sb.append("DELETE FROM PrintJobCache WHERE PJobUID IN(");

			// 每个PJobUID一个参数占位符
			for (int i = 0; i < pJobUIDs.length; i++)
			{
				// For three UIDs this builds IN(?,?,?), and the loop below binds them to
				// parameters 1 to 3.
				sb.append(i == 0 ? "?" : ",?");
			}

			sb.append(")");
			
			LOGGER.debug("SQL=" + sb.toString());

			stmt = conn.prepareStatement(sb.toString());

			for (int i = 0; i < pJobUIDs.length; i++)
			{
				stmt.setString(i + 1, pJobUIDs[i]);
			}
			
			// True if any row was removed. Because several rows can share one PJobUID, a single
			// UID can remove more than one row.
			return stmt.executeUpdate() != 0;
			
		} finally 
		{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * 获取打印缓存列表
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public PrintJobCachePO[] getPrintJobCaches(Connection conn) throws SQLException
	{
		return getPrintJobCachesByIDs(conn, null);
	}

	/**
	 * 筛选打印缓存
	 * 
	 * @param conn数据库连接
	 * @param pJobUIDs要筛选的打印缓存的PJobUID
	 * @return 打印缓存列表
	 * @throws SQLException
	 */
	public PrintJobCachePO[] getPrintJobCachesByIDs(Connection conn, String[] pJobUIDs) 
	        throws SQLException
	{
		// 因为一个PrintJobUID对应多个PJobPRecordID
		Map<String, PrintJobCachePO> pjobCacheMap = new HashMap<String, PrintJobCachePO>();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		try 
		{
			// When this is false the query gets no WHERE clause and returns every row of the
			// table.
			boolean filterByIDs = !StringTools.isEmptyStringArray(pJobUIDs);

			StringBuilder sb = new StringBuilder();
			
			sb.append("SELECT * FROM PrintJobCache ");
			
			if (filterByIDs) 
			{
				sb.append(" WHERE PJobUID");
				
				sb.append(" IN (");
				
				// 每个PJobUID一个参数占位符
				for (int i = 0; i < pJobUIDs.length; i++)
				{
					sb.append(i == 0 ? "?" : ",?");
				}
				
				sb.append(")");
			}
			
			String sql = sb.toString();
			
			LOGGER.debug("SQL=" + sql);

			stmt = conn.prepareStatement(sql);

			if (filterByIDs)
			{
				for (int i = 0; i < pJobUIDs.length; i++)
				{
					stmt.setString(i + 1, pJobUIDs[i]);
				}
			}

			rs = stmt.executeQuery();

			while (rs.next()) 
			{
				// 相同的PJobUID，保存为同一个PrintJobCache对象，仅把PJobPRecordID放入内部Set
				if (pjobCacheMap.containsKey(rs.getString("PJobUID"))) 
				{
					// A later row for a known PJobUID only adds its record ID; its PrintStatus and
					// PrinterID are ignored, so the object keeps the values from the first row
					// read.
					pjobCacheMap.get(rs.getString("PJobUID")).getPJobPRecordIDSet().add(rs.getInt("PJobPRecordID"));
				} 
				else 
				{
					PrintJobCachePO po = new PrintJobCachePO();

					Set<Integer> pJobPRecordIDSet = new HashSet<Integer>();

					// PrintJobUID对应的PJobPRecordID集合
					pJobPRecordIDSet.add(rs.getInt("PJobPRecordID"));

					po.setPJobPRecordIDSet(pJobPRecordIDSet);

					po.setPJobUID(rs.getString("PJobUID"));

					po.setPrintStatus(rs.getInt("PrintStatus"));

					po.setPrinterID(rs.getInt("PrinterID"));

					pjobCacheMap.put(rs.getString("PJobUID"), po);
				}
			}

			// The array holds one entry per distinct PJobUID, in HashMap iteration order rather
			// than the order the rows were read.
			return pjobCacheMap.values().toArray(new PrintJobCachePO[pjobCacheMap.values().size()]);

		} finally 
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
}
