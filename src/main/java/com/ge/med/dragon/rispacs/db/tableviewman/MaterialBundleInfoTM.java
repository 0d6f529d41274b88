/*
 * Reads and writes material bundles: a MaterialBundleInfo row with the bundle name, plus its
 * ordered MaterialBundleItem rows, each holding a material and a count. A read builds each bundle
 * by querying its items separately, in BundleIndex order. A write stores the bundle row and then
 * its items, using the array position as BundleIndex, so the order survives a round trip. Insert,
 * update and delete each run on one pooled connection with auto-commit off, so the bundle row and
 * its child rows commit or roll back together. Auto-commit is switched back on before the
 * connection is returned, and all access goes through the lazily created singleton.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.dsa.material.MaterialBundleInfo;
import com.ge.med.dragon.rispacs.dsa.material.MaterialBundleItem;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MaterialBundleInfoTM extends TVMbase {
	// ==== member variable initialization
	final private static Logger LOGGER = Logger.getLogger(MaterialBundleInfoTM.class);

	/**
	 * Message text for the CEException thrown when an insert breaks a unique key, looked up once
	 * when the class loads.
	 */
	private static final String BUNDLENAME_DUPLICATE = Messages.getString("MaterialBundleInfoTM.BundleNameDuplicate");

	private static MaterialBundleInfoTM inst;

	/**
	 * Creates the single instance on the first call and records its table name on the base class.
	 * It is synchronized so that concurrent first callers get the same object.
	 */
	public static synchronized MaterialBundleInfoTM instance() {
		if (inst == null) {
			inst = new MaterialBundleInfoTM();
			inst.setTableName("MaterialBundleInfo");
		}
		return inst;
	}

	/**
	 * Passing -1 returns every bundle, and any other value restricts the query to that BundleID,
	 * which may match no rows. The returned array is never null.
	 */
	public MaterialBundleInfo[] selMaterialBundleInfo(int bundleID) throws SQLException {
		String sqlStr = "select * from MaterialBundleInfo";
		// The same test guards the setInt below, so the SQL text and the bound parameters always
		// agree.
		if (bundleID != -1)
			sqlStr += " where BundleID=?";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<MaterialBundleInfo> materialBundleList = new ArrayList<MaterialBundleInfo>();

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			if (bundleID != -1)
				pStat.setInt(1, bundleID);

			rs = pStat.executeQuery();
			while (rs.next()) {
				MaterialBundleInfo materialBundleInfo = new MaterialBundleInfo();
				materialBundleInfo.bundleID = rs.getInt("BundleID");
				// The concatenation turns a NULL BundleName into the text "null" rather than a
				// null field.
				materialBundleInfo.bundleName = "" + rs.getString("BundleName");
				// Each bundle costs one more query, on its own pooled connection, while this
				// result set stays open.
				materialBundleInfo.bundleItems = this.getBundleItems(materialBundleInfo.bundleID);
				materialBundleList.add(materialBundleInfo);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return materialBundleList.toArray(new MaterialBundleInfo[materialBundleList.size()]);

	}

	/**
	 * Returns the items in BundleIndex order. A SQLException is logged and swallowed, so the
	 * caller gets the rows read before the failure, or an empty array.
	 */
	private MaterialBundleItem[] getBundleItems(int bundleID) {
		String sqlStr = "select * from MaterialBundleItem where BundleID=? order by BundleIndex";

		LOGGER.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<MaterialBundleItem> bundleItemList = new ArrayList<MaterialBundleItem>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, bundleID);

			rs = pStat.executeQuery();

			while (rs.next()) {
				MaterialBundleItem bundleItem = new MaterialBundleItem();
				bundleItem.bundleCount = rs.getInt("BundleCount");
				bundleItem.materialID = rs.getInt("MaterialID");
				bundleItemList.add(bundleItem);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return bundleItemList.toArray(new MaterialBundleItem[bundleItemList.size()]);
	}

	/**
	 * Stores the name, reads the generated ID into bundleInfo.bundleID, then stores the items
	 * under that ID, all in one transaction. After a rollback, a unique-key clash becomes a
	 * CEException with the duplicate-name text, and any other SQL error is rethrown. Returns the
	 * new ID, or 0 if none could be read.
	 */
	public int insertMaterialBundleInfo(MaterialBundleInfo bundleInfo) throws CEException, SQLException {
		String sqlStr = "insert into MaterialBundleInfo(BundleName)  values(?)";

		LOGGER.debug("BundleName= " + bundleInfo.bundleName + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sqlStr);
			pStat.setString(1, bundleInfo.bundleName);
			pStat.executeUpdate();

			// Must run straight after the insert on the same connection, because MySQL tracks
			// Last_insert_ID per connection. The item rows below need this ID.
			bundleInfo.bundleID = this.getNewlyMaterialBundleID(pStat);

			this.insertBundleItems(conn, bundleInfo);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			// 1062: duplicate entry for a unique key
			if (e.getErrorCode() == 1062) {
				LOGGER.debug("BundleName Duplicate " + bundleInfo.bundleName);
				throw new CEException(BUNDLENAME_DUPLICATE);
			} else {
				throw e;
			}
		} finally {
			// Restores auto-commit before the pooled connection is handed back, whether the
			// transaction committed or rolled back.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return bundleInfo.bundleID;
	}

	/**
	 * Returns the first column of the single row, or 0 with a warning when the query yields no
	 * row.
	 */
	private int getNewlyMaterialBundleID(Statement st) throws SQLException {
		ResultSet rs = null;
		try {
			rs = st.executeQuery("select Last_insert_ID()");
			if (rs.next()) {
				return rs.getInt(1);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
		}
		LOGGER.warn("Returns [ZERO] as the newly added MaterialBundle ID.");
		return 0;
	}

	/**
	 * Uses the caller's connection and does not commit. Item i is written with BundleIndex i, so
	 * items [a, b, c] get indexes 0, 1, 2 and are read back in that order. An empty array writes
	 * nothing.
	 */
	private void insertBundleItems(Connection conn, MaterialBundleInfo bundle) throws SQLException {
		for (int i = 0; i < bundle.bundleItems.length; i++) {
			String sqlStr = "insert into MaterialBundleItem(BundleID,MaterialID,BundleCount,BundleIndex) value(?,?,?,?)";
			LOGGER.debug("BundleID=" + bundle.bundleID + " MaterialID=" + bundle.bundleItems[i].materialID
					+ " BundleCount=" + bundle.bundleItems[i].bundleCount + " BundleIndex=" + i);
			LOGGER.debug("sql=" + sqlStr);

			PreparedStatement pStat = null;
			try {
				pStat = conn.prepareStatement(sqlStr);
				pStat.setInt(1, bundle.bundleID);
				pStat.setInt(2, bundle.bundleItems[i].materialID);
				pStat.setInt(3, bundle.bundleItems[i].bundleCount);
				pStat.setInt(4, i);
				pStat.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(pStat);
			}

		}
	}

	/**
	 * Renames the bundle and replaces its whole item list. The old items are deleted and the
	 * current array is inserted again in one transaction, so a failure keeps the old name and
	 * items.
	 */
	public void updateMaterialBundleInfo(MaterialBundleInfo bundleInfo) throws SQLException {
		String sqlStr = "update MaterialBundleInfo set BundleName=? where BundleID=?";
		LOGGER.debug("BundleName=" + bundleInfo.bundleName + " BundleID=" + bundleInfo.bundleID + " \r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			pStat = conn.prepareStatement(sqlStr);
			pStat.setString(1, bundleInfo.bundleName);
			pStat.setInt(2, bundleInfo.bundleID);
			pStat.executeUpdate();

			this.deleteBundleItems(conn, bundleInfo);

			this.insertBundleItems(conn, bundleInfo);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	private void deleteBundleItems(Connection conn, MaterialBundleInfo bundleInfo) throws SQLException {
		String sqlStr = "delete from MaterialBundleItem where BundleID=?";
		LOGGER.debug("BundleID=" + bundleInfo.bundleID + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		try {
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, bundleInfo.bundleID);
			pStat.executeUpdate();

		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
		}
	}

	/**
	 * Runs in auto-commit as a single statement. It points every item that used oldMaterialID, in
	 * any bundle, at newMaterialID.
	 */
	public void replaceMaterialInBundleInfo(int newMaterialID, int oldMaterialID) throws SQLException {
		String sqlStr = "update MaterialBundleItem set MaterialID=? where MaterialID=?";
		LOGGER.debug("NewMaterialID=" + newMaterialID + " OldMaterialID=" + oldMaterialID + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, newMaterialID);
			pStat.setInt(2, oldMaterialID);

			pStat.executeUpdate();

		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Deletes the bundle's items and its DefaultMaterialBundle rows before the bundle row itself,
	 * in one transaction. A failure at any step also rolls back the earlier deletes.
	 */
	public void deleteMaterialInBundleInfo(int bundleID) throws SQLException {
		String sqlStr = "delete from MaterialBundleInfo where BundleID=?";
		LOGGER.debug("BundleID=" + bundleID + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			this.deleteMaterialBundleItemByBundleID(conn, bundleID);
			this.deleteDefaultMaterialBundleByBundleID(conn, bundleID);
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, bundleID);

			pStat.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	private void deleteDefaultMaterialBundleByBundleID(Connection conn, int bundleID) throws SQLException {
		String sqlStr = "delete from DefaultMaterialBundle where BundleID=?";
		LOGGER.debug("BundleID=" + bundleID + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		try {
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, bundleID);
			pStat.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
		}
	}

	private void deleteMaterialBundleItemByBundleID(Connection conn, int bundleID) throws SQLException {
		String sqlStr = "delete from MaterialBundleItem where BundleID=?";
		LOGGER.debug("BundleID=" + bundleID + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		try {
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, bundleID);
			pStat.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
		}
	}

}
