/*
 * Reads, inserts and updates rows of the MaterialInfo catalogue, mapping each row field by field
 * to a MaterialInfo object. Each public method takes its own pooled connection, runs in
 * auto-commit, and closes its result set, statement and connection in finally blocks. The two
 * flags are written as 1 or 0 and read back with getBoolean. An insert writes the generated
 * MaterialID back into the object passed in.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.dsa.material.MaterialInfo;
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

public class MaterialInfoTM extends TVMbase {

	final private static Logger LOGGER = Logger.getLogger(MaterialInfoTM.class);

	private static MaterialInfoTM inst;

	public static synchronized MaterialInfoTM instance() {
		if (inst == null) {
			inst = new MaterialInfoTM();
			inst.setTableName("MaterialInfo");
		}
		return inst;
	}

	/**
	 * Loads every material with no filter or ordering, and an empty table gives an empty array.
	 * Each text column passes through NotNullFilter.assertNotNull before it is stored.
	 */
	public MaterialInfo[] selMaterialInfo() throws SQLException {
		String sqlStr = "select * from MaterialInfo";

		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<MaterialInfo> materialList = new ArrayList<MaterialInfo>();

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			rs = pStat.executeQuery();

			while (rs.next()) {
				MaterialInfo materialInfo = new MaterialInfo();
				materialInfo.abbr = NotNullFilter.assertNotNull(rs.getString("Abbreviation"));
				materialInfo.categoryID = rs.getInt("CategoryID");
				materialInfo.embedded = rs.getBoolean("Embedded");
				materialInfo.highValued = rs.getBoolean("HighValued");
				materialInfo.materialID = rs.getInt("MaterialID");
				materialInfo.materialName = NotNullFilter.assertNotNull(rs.getString("MaterialName"));
				materialInfo.materialStatus = NotNullFilter.assertNotNull(rs.getString("MaterialStatus"));
				materialInfo.specifications = NotNullFilter.assertNotNull(rs.getString("Specifications"));
				materialInfo.unit = NotNullFilter.assertNotNull(rs.getString("Unit"));
				materialInfo.vendor = NotNullFilter.assertNotNull(rs.getString("Vendor"));
				// A NULL price reads as 0.0, because getDouble returns that for SQL NULL.
				materialInfo.price = rs.getDouble("Price");

				materialList.add(materialInfo);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return materialList.toArray(new MaterialInfo[materialList.size()]);
	}

	/**
	 * Parameter order follows the column list: name, abbreviation, the two flags, category,
	 * specifications, unit, vendor, status, price. The generated key is stored in
	 * materialInfo.materialID and also returned; it is 0 when no ID could be read.
	 */
	public int insertMaterialInfo(MaterialInfo materialInfo) throws SQLException {
		String sqlStr = "Insert into MaterialInfo(MaterialName,Abbreviation,HighValued,Embedded,CategoryID,Specifications,Unit,Vendor,MaterialStatus,Price)  values(?,?,?,?,?,?,?,?,?,?)";

		Connection conn = null;
		PreparedStatement pStat = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setString(1, materialInfo.materialName);
			pStat.setString(2, materialInfo.abbr);
			pStat.setInt(3, materialInfo.highValued ? 1 : 0);
			pStat.setInt(4, materialInfo.embedded ? 1 : 0);
			pStat.setInt(5, materialInfo.categoryID);
			pStat.setString(6, materialInfo.specifications);
			pStat.setString(7, materialInfo.unit);
			pStat.setString(8, materialInfo.vendor);
			pStat.setString(9, materialInfo.materialStatus);
			pStat.setDouble(10, materialInfo.price);
			pStat.executeUpdate();
			// Read on the same statement straight after the insert, since Last_insert_ID is kept
			// per connection.
			materialInfo.materialID = this.getNewlyMaterialInfoID(pStat);
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return materialInfo.materialID;
	}

	/**
	 * Returns the first column of the first row, or 0 with a warning when there is no row.
	 */
	private int getNewlyMaterialInfoID(Statement st) throws SQLException {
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
	 * Overwrites all ten columns of the row whose MaterialID matches. Parameters 1 to 10 follow
	 * the insert's order and the ID is bound last. If no row matches, nothing changes and no error
	 * is raised.
	 */
	public void updateMaterialinfo(MaterialInfo materialInfo) throws SQLException {
		String sqlStr = "update MaterialInfo set MaterialName=?,Abbreviation=?,HighValued=?,Embedded=?,CategoryID=?,Specifications=?,Unit=?,Vendor=?,MaterialStatus=?,Price=?  where MaterialID=?";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setString(1, materialInfo.materialName);
			pStat.setString(2, materialInfo.abbr);
			pStat.setInt(3, materialInfo.highValued ? 1 : 0);
			pStat.setInt(4, materialInfo.embedded ? 1 : 0);
			pStat.setInt(5, materialInfo.categoryID);
			pStat.setString(6, materialInfo.specifications);
			pStat.setString(7, materialInfo.unit);
			pStat.setString(8, materialInfo.vendor);
			pStat.setString(9, materialInfo.materialStatus);
			pStat.setDouble(10, materialInfo.price);
			pStat.setInt(11, materialInfo.materialID);
			pStat.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

	}

}
