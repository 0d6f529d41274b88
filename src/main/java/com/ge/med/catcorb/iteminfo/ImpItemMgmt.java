/*
 * Exposes search, add, delete and update of item records as a web service. Each operation takes a
 * pooled connection, builds its SQL from the ItemInfoOB through a ValueObjParser in the matching
 * mode, runs it on a plain Statement and closes everything in finally. Add and update first run
 * ItemInfoProcess.checkRedundance, and all three writes record an audit event whose success flag
 * is a result of 0.
 */
package com.ge.med.catcorb.iteminfo;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.ItemInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ItemMgmtService", endpointInterface = "com.ge.med.catcorb.iteminfo.ItemMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpItemMgmt implements ItemMgmtOperations {
	/**
	 * Callers only ever see this message when a search fails; the real cause goes to the log.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	private static final Logger logger = Logger.getLogger(ImpItemMgmt.class);

	public static void main(String args[]) {
	}

	// sel
	@Override
	public ItemInfoOB[] disBranchInfoc(ItemInfoOB itemOb) throws ServException {
		ValueObjParser vop = new ValueObjParser("sel");
		String disSql = vop.parse(itemOb);

		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		ItemInfoOB[] itemIndoOb = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValItem atv = new AttriToValItem();
			// The AttriToValItem is passed so each attribute can be matched to its column; the
			// Object array is then copied into the typed array the service returns.
			Object[] itemObjTem = TypeConvert.resultToOBArr(rs, itemOb, atv);
			int len = itemObjTem.length;
			itemIndoOb = new ItemInfoOB[len];
			for (int i = 0; i < len; i++) {
				itemIndoOb[i] = (ItemInfoOB) itemObjTem[i];
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return itemIndoOb;
	}

	// add
	@Override
	public int addBranchInfoc(ItemInfoOB itemOb, AuditCommon auditCom) {
		Connection con = ConnectionPool.getConnection();
		ItemInfoProcess pro = new ItemInfoProcess();
		// An empty id is passed since a new item has no GUIID, so only rows with an empty GUIID
		// are left out of the check.
		int verb = pro.checkRedundance(con, itemOb.item, itemOb.type, "", itemOb.pyabbr);

		int num = -1;
		Statement stmt = null;
		try {

			if (verb > 0) {
				// A duplicate returns 1 or 2 without writing or auditing; finally still releases
				// the connection.
				return verb;
			}

			ValueObjParser vop = new ValueObjParser("add");
			String disSql = vop.parse(itemOb);

			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			logger.info("user " + auditCom.username + " add a piece of item info");

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		// One inserted row becomes 0 (success); an exception leaves -1 and any other count is
		// returned as is and audited as a failure.
		if (num == 1) {
			num = 0;
		}
		AuditUtil.auditSecurityEvent(66, auditCom, 0, null, AuditUtil.OBtoPropArray(itemOb), num == 0, null);
		return num;
	}

	// del
	@Override
	public int delBranchInfoc(ItemInfoOB itemOb, AuditCommon auditCom) {
		ValueObjParser vop = new ValueObjParser("del");
		String disSql = vop.parse(itemOb);

		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try {
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			logger.info("user " + auditCom.username + " delete a piece of item info");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		// Here any non-negative count, 0 rows deleted included, is success; only an exception
		// leaves -1.
		if (num >= 0) {
			num = 0;
		}
		AuditUtil.auditSecurityEvent(68, auditCom, 0, null, AuditUtil.OBtoPropArray(itemOb), num == 0, null);
		return num;
	}

	// update
	@Override
	public int editItemInfo(ItemInfoOB itemOb, AuditCommon auditCom) {
		Connection con = ConnectionPool.getConnection();
		int num = -1;
		Statement stmt = null;
		try {

			ItemInfoProcess pro = new ItemInfoProcess();
			// Passing the item's own itemId keeps the row being edited from matching itself.
			int verb = pro.checkRedundance(con, itemOb.item, itemOb.type, itemOb.itemId, itemOb.pyabbr);
			if (verb > 0) {
				return verb;
			}

			ValueObjParser vop = new ValueObjParser("up");
			String upSql = vop.parse(itemOb);

			stmt = con.createStatement();
			num = stmt.executeUpdate(upSql);
			logger.info("user " + auditCom.username + " update a piece of item info");

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		if (num == 1) {
			num = 0;
		}
		AuditUtil.auditSecurityEvent(67, auditCom, 0, null, AuditUtil.OBtoPropArray(itemOb), num == 0, null);
		return num;
	}
}
