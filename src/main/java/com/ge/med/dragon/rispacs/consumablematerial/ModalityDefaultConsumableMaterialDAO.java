/*
 * Data access for a modality's default consumable material vendors. The read opens and closes its
 * own pooled connection and joins each default row with its vendor record. The add and delete
 * methods run on a connection the caller passes in and close only their statement, so the caller
 * controls the transaction and closes the connection. The service above uses this to replace a
 * modality's defaults atomically.
 */
package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ModalityDefaultConsumableMaterialDAO {
	/**
	 * The join keeps only defaults whose vendor ID exists in the vendor table. The ID column is
	 * table-qualified because both tables have it.
	 */
	private static final String SELECT_SQL = "SELECT modality_default_consumable_material.consumable_material_vendor_id, modality_id, consumable_material_type, consumable_material_vendor " +
	"FROM modality_default_consumable_material, consumable_material_vendor " +
	"WHERE modality_default_consumable_material.consumable_material_vendor_id = consumable_material_vendor.consumable_material_vendor_id AND " +
	"modality_id=?";

	/**
	 * Uses the MySQL INSERT ... SET form.
	 */
	private static final String INSERT_SQL = "INSERT INTO modality_default_consumable_material SET modality_id=?, consumable_material_vendor_id=?";
	private static final String  DELETE_SQL  = "DELETE FROM modality_default_consumable_material where modality_id = ?";

	public ModalityDefaultConsumableMaterial getDefaultConsumableMaterialByModalityID(int modalityID) throws SQLException{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		// Filled row by row. A modality with no defaults ends with an empty list, not null.
		List<ConsumableMaterialVendor> vendors = new ArrayList<ConsumableMaterialVendor>();
		try{
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(SELECT_SQL);
			statement.setInt(1, modalityID);
			result = statement.executeQuery();
			while(result.next()){
				ConsumableMaterialVendor vendor = new ConsumableMaterialVendor();
				vendor.setConsumableMaterialType(result.getString("consumable_material_type"));
				vendor.setConsumableMaterialVendor(result.getString("consumable_material_vendor"));
				vendor.setConsumableMaterialVendorID(result.getInt("consumable_material_vendor_id"));
				vendors.add(vendor);
			}
		}finally{
			// Closes connection, statement and result set even when the query throws, before any
			// result object is built.
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
		// The modality ID comes from the argument, so the result carries it even when no rows
		// matched.
		ModalityDefaultConsumableMaterial modalityDefaultConsumableMaterial = new ModalityDefaultConsumableMaterial();
		modalityDefaultConsumableMaterial.setModalityID(modalityID);
		modalityDefaultConsumableMaterial.setVendor(vendors.toArray(new ConsumableMaterialVendor[vendors.size()]));
		return modalityDefaultConsumableMaterial;
	}

	public void addDefaultConsumableMaterial(int modalityID, int vendorID, Connection connection) throws SQLException{
		PreparedStatement statement = null;
		try{
			// Runs in the caller's transaction. The connection is left open for the caller.
			statement = connection.prepareStatement(INSERT_SQL);
			statement.setInt(1, modalityID);
			statement.setInt(2, vendorID);
			statement.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseStatement(statement);
		}
	}

	public void deleteDefaultConsumableMaterial(int modalityID, Connection connection) throws SQLException{
		PreparedStatement statement = null;
		 String  sql  = DELETE_SQL;
		try{
			statement = connection.prepareStatement(sql);
			statement.setInt(1, modalityID);
			// Deleting zero rows is not an error, so a modality without defaults passes through.
			statement.execute();
		}finally{
			DatabaseUtil.safeCloseStatement(statement);
		}
	}
}
