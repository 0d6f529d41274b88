/*
 * Runs procedure queries that ValueObjParser builds from a filled-in ProcedureInfoOB, and turns
 * the rows into ProcedureInfoOB objects, using AttriToValProcedure to map attributes to columns.
 * getMultiPageProcedureRs either falls back to the unpaged getProcedureArray or wraps the same
 * query in paging SQL and reports a separate total count. Each query uses its own pooled
 * connection, closed in finally. Any failure is logged and rethrown as a CEException with the
 * original message.
 */
package com.ge.med.catcorb.procedure;

import com.ge.med.catcorb.MultiPageProcedureInfoOBResultSet;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class ProcedureAgent
{
	private static final Logger logger=Logger.getLogger(ProcedureAgent.class);
	
	public ProcedureInfoOB[] getProcedureArray(ProcedureInfoOB pio) throws CEException {

		ValueObjParser vop = new ValueObjParser("sel");
		String disSql = vop.parse(pio);

		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		ProcedureInfoOB[] proOb = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValProcedure atv = new AttriToValProcedure();
			// TypeConvert returns Object[], so each element is cast into a new ProcedureInfoOB
			// array of the same length.
			Object[] proObjTem = TypeConvert.resultToOBArr(rs, pio, atv);

			int len = proObjTem.length;
			proOb = new ProcedureInfoOB[len];
			for (int i = 0; i < len; i++) {
				proOb[i] = (ProcedureInfoOB) proObjTem[i];
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CEException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return proOb;
	}
	
	public MultiPageProcedureInfoOBResultSet getMultiPageProcedureRs(ProcedureInfoOB pio, int pageNum,
			int counterPerPage) throws CEException {
		MultiPageProcedureInfoOBResultSet mpRs = new MultiPageProcedureInfoOBResultSet();
		int totalCount = 0;

		// Either argument at -1 turns paging off: all rows are returned and the count is their
		// number, so 7 rows give a countOfRecord of 7.
		if (pageNum == -1 || counterPerPage == -1) {
			mpRs.resultSet = getProcedureArray(pio);
			mpRs.countOfRecord = mpRs.resultSet.length;
			return mpRs;
		}

		String disSql_multiPage = getMultiPageSQL(pio, pageNum, counterPerPage);
		Connection con = ConnectionPool.getConnection();
		ResultSet rs = null;
		ProcedureInfoOB[] proOb = null;
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql_multiPage);
			Object[] proObjTem = TypeConvert.resultToOBArr(rs, pio, new AttriToValProcedure());
			// The total comes from SqlUtil.getResultCount on the same statement, read after the
			// page rows are converted. It is reported separately from the rows actually returned.
			totalCount = SqlUtil.getResultCount(stmt);
			int len = proObjTem.length;
			proOb = new ProcedureInfoOB[len];
			for (int i = 0; i < len; i++) {
				proOb[i] = (ProcedureInfoOB) proObjTem[i];
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CEException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		mpRs.resultSet = proOb;
		mpRs.countOfRecord = totalCount;
		return mpRs;
	}
	
	/**
	 * The paged SQL wraps the same selection that getProcedureArray runs, passed to SqlUtil with
	 * the page number and page size.
	 */
	private String getMultiPageSQL(ProcedureInfoOB pio, int pageNum, int counterPerPage) {
		ValueObjParser vop = new ValueObjParser("sel");
		String disSql = vop.parse(pio);
		return SqlUtil.toMultiPageSQL(pageNum, counterPerPage, disSql);
	}
}
