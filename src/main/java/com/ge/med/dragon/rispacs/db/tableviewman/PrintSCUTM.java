/*
 * Stores print SCUs, each an integer id with a name, in the PrintSCU table, and reads SCU ids from
 * the separate partial_match_supported_scu table. All methods run on the caller's Connection and
 * close only their own statements and result sets. deletePrintSCUs clears the whole table, while
 * addPrintSCU writes one row using an id supplied by the caller.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class PrintSCUTM extends TVMbase
{

	private static final Logger logger = Logger.getLogger(PrintSCUTM.class);

	private static PrintSCUTM instance;

	private PrintSCUTM()
	{
	}

	public static synchronized PrintSCUTM getInstance()
	{
		if (instance == null) 
		{

			instance = new PrintSCUTM();

			instance.setTableName("PrintSCU");
		}
		return instance;
	}

	/**
	 * 添加一条打印SCU记录
	 * 
	 * @param printSCUObj
	 * @return
	 * @throws SQLException
	 */
	public boolean addPrintSCU(PrintSCUObj printSCUObj, Connection conn) throws SQLException
	{
		String sql = "INSERT INTO PrintSCU(printSCUID,printSCU)  VALUES(?,?)";
		logger.debug("SQL=" + sql);

		PreparedStatement stmt = null;
		try 
		{
			stmt = conn.prepareStatement(sql);

			// The id comes from the caller, not from the database.
			stmt.setInt(1, printSCUObj.printSCUID);

			stmt.setString(2, printSCUObj.printSCU);

			return stmt.executeUpdate() != 0;
		} finally 
		{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * 获取所有PrintSCU
	 * 
	 * @return
	 * @throws SQLException
	 */
	public PrintSCUObj[] getPrintSCUs(Connection conn) throws SQLException
	{
		List<PrintSCUObj> ls = new ArrayList<PrintSCUObj>();
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			String sql = "SELECT PrintSCUID,PrintSCU FROM PrintSCU ";
			logger.debug("SQL=" + sql);

			stmt = conn.createStatement();
			
			rs = stmt.executeQuery(sql);

			PrintSCUObj scu = null;

			while (rs.next()) 
			{
				scu = new PrintSCUObj();

				// Columns are read by position, so the SELECT must keep PrintSCUID first and
				// PrintSCU second.
				scu.printSCUID = rs.getInt(1);

				scu.printSCU = NotNullFilter.assertNotNull(rs.getString(2));

				ls.add(scu);
			}

			return ls.toArray(new PrintSCUObj[ls.size()]);
		} finally 
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * 删除打印SCU记录
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public boolean deletePrintSCUs(Connection conn) throws SQLException
	{
		// With no WHERE clause, every PrintSCU row is removed.
		String sql = "DELETE FROM PrintSCU";
		logger.debug("SQL=" + sql);

		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement(sql);

			// Returns false when the table was already empty, even though the statement succeeded.
			return stmt.executeUpdate() != 0;
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * 获取支持部分匹配的打印SCU_ID
	 *
	 * @throws SQLException
	 */
	public List<Integer> getPartialMatchSupportedSCUIds(Connection conn) throws SQLException
	{
		List<Integer> ls = new ArrayList<Integer>();

		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			String sql = "SELECT print_scu_id FROM partial_match_supported_scu";
			logger.debug("SQL=" + sql);

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) 
			{
				// Every row is added, duplicates included; with no rows the method returns an
				// empty list, not null.
				ls.add(rs.getInt(1));
			}
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}

		return ls;
	}
}
