/*
 * Lists, adds, updates and deletes drug price records through a web service. Each method has
 * ValueObjParser turn the DrugInfoOB into SQL for its operation, runs that SQL on a pooled
 * connection and closes everything in finally. Before writing, add and update ask checkVerbrosity
 * whether the register number or identify code already exists in PriceInfo, and return its code if
 * so. Write failures are logged and return -1, while a failed query throws ServException.
 */
package com.ge.med.catcorb.druginfo;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.DrugInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jws.WebService;

import org.apache.log4j.Logger;

//this class is used to operate the drug information
@WebService(name = "DrugMgmtService", endpointInterface = "com.ge.med.catcorb.druginfo.DrugMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpDrugMgmt implements DrugMgmtOperations {
	/**
	 * Generic text for callers when the query fails; the real cause goes only to the log.
	 */
	final static private String SERVER_ERROR = Messages.getString("ServerError");	
	final static private Logger LOGGER = Logger.getLogger(ImpDrugMgmt.class);

	// query drug informations
	public DrugInfoOB[] DisDrug(DrugInfoOB drugob) throws ServException {

		ValueObjParser vop = new ValueObjParser("sel");
		String disSql = vop.parse(drugob);
		Connection con = ConnectionPool.getConnection();

		ResultSet rs = null;
		Statement stmt = null;
		DrugInfoOB[] drugOb = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValDrug atv = new AttriToValDrug();
			// AttriToValDrug supplies the column for each field, so quantity is read from
			// DefaultQuantity.
			Object[] obTem = TypeConvert.resultToOBArr(rs, drugob, atv);
			int len = obTem.length;
			drugOb = new DrugInfoOB[len];
			// Copies each element with a cast, turning the generic array into the declared return
			// type.
			for (int i = 0; i < len; i++) {
				drugOb[i] = (DrugInfoOB) obTem[i];
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return drugOb;
	}

	// add a Drug information
	public int addDrug(DrugInfoOB drugob, AuditCommon auditCom) {
		// A new record has no key yet, so the empty id makes any row with the same register number
		// a clash, whatever its status; a result of 1 or 2 returns before writing.
		int verb = checkVerbrosity(drugob.hISPriceID, "", drugob.pyAbbr);
		if (verb > 0) {
			return verb;
		}
		ValueObjParser vop = new ValueObjParser("add");
		String disSql = vop.parse(drugob);
		// A statement with no opening parenthesis is not run; chk is then -1, which becomes the
		// return value.
		int chk = disSql.indexOf("(");
		if (chk == -1) {
			return chk;
		}
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try {
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			LOGGER.info("user " + auditCom.username + " add a piece of drug info");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		// One changed row counts as success and maps to 0, apart from the duplicate codes 1 and 2;
		// a failure leaves -1, and other counts pass through unchanged.
		if (num == 1) {
			num = 0;
		}
		return num;
	}

	// update Drug informations
	public int upDrug(DrugInfoOB drugob, AuditCommon auditCom) {
		// Passing the record's own key keeps the record from counting as its own duplicate.
		int verb = checkVerbrosity(drugob.hISPriceID, drugob.priceInfoID, drugob.pyAbbr);
		if (verb > 0) {
			return verb;
		}
		ValueObjParser vop = new ValueObjParser("up");
		String disSql = vop.parse(drugob);
		LOGGER.debug("disupdrug==" + disSql);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try {
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			LOGGER.info("user " + auditCom.username + " modify a piece of drug info");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		if (num == 1) {
			num = 0;
		}
		return num;
	}

	// delete a Drug information
	public int DelDrug(DrugInfoOB drugob, AuditCommon auditCom) {
		ValueObjParser vop = new ValueObjParser("del");
		String disSql = vop.parse(drugob);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try {
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			LOGGER.info("user \"" + auditCom.username + "\" delete a piece of drug info");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		if (num == 1) {
			num = 0;
		}
		return num;
	}

	/**
	 * 
	 * @param hisPriceID:
	 *            the drug or exam register number
	 * @param id
	 *            : drug or exam primary key .when add a drug information, it is
	 *            empty ,else have value
	 * @param pyAbbr
	 *            : the identify code
	 * @return int: 0--drug or exam register number and identify code can be
	 *         accept 1--drug or exam register number is already existed 2--the
	 *         identify code is already existed
	 */

	private int checkVerbrosity(String hisPriceID, String id, String pyAbbr) {
		// A null id is handled the same as the empty id of an add.
		if (id == null)
			id = "";

		String sql = null;
		// On update, only active rows other than this one count as a register number clash; on
		// add, every row with that number counts.
		if (!id.equals("")) {
			sql = "select HISPriceID from PriceInfo " + "where HISPriceID='" + L10NBean.escapeForSql(hisPriceID)
					+ "' and PriceInfoID !='" + L10NBean.escapeForSql(id) + "' and Status='active'";
		} else {
			sql = "select HISPriceID from PriceInfo " + "where HISPriceID='" + L10NBean.escapeForSql(hisPriceID) + "'";
		}

		// The identify code check looks only at active rows other than the given id.
		String sql2 = "select HISPriceID from PriceInfo " + "where PyAbbr='" + L10NBean.escapeForSql(pyAbbr)
				+ "' and PriceInfoID !='" + L10NBean.escapeForSql(id) + "' and Status='active'";
		Connection con = ConnectionPool.getConnection();

		ResultSet rs = null;
		Statement stmt = null;
		int num = 0;

		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				num = 1;
			}
			// This query runs after the first, so when both clash the result is 2; an update whose
			// register number and code are both taken reports the code clash.
			rs = stmt.executeQuery(sql2);
			if (rs.next()) {
				num = 2;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return num;
	}

}
