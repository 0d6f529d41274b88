/*
 * Stores and reads merge rules in the QAUpdateRules table, where each rule is tied to a modality
 * by its numeric modalityID. Rules are looked up by modality name or by station name through a
 * join with ModalityInfo. Each public method takes its own connection from ConnectionPool and
 * closes the result set, statement and connection in its finally block. copyMergeItem combines the
 * lookup, delete and add methods to copy one modality's rules to another, so each of its steps
 * runs on a separate connection.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.catcorb.modality.ImpModalityMgmt;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RISMergeRuleDAO {
	/**
	 * The parameters are bound by position in this column order in both addMergeItem and
	 * updateMergeItem; UPDATE adds the row id as a ninth parameter.
	 */
	private static final String ADD = "INSERT INTO QAUpdateRules (modalityID, pacsVR, description, pacstag, ristag, isToRIS, strategy, ristable) values (?,?,?,?,?,?,?,?)"; 
	private static final String UPDATE = "update QAUpdateRules set modalityID = ?, pacsVR=?, description=?, pacstag=?, ristag=?, isToRIS=?, strategy=?, ristable=? where id=?";
	private static final String DELETE = "delete from QAUpdateRules where id=?";
	/**
	 * A modality name that matches several ModalityInfo rows yields the rules of all of them.
	 */
	private static final String GET_BY_MODALITYNAME = "select QAUpdateRules.* from  QAUpdateRules, ModalityInfo " +
			"where QAUpdateRules.modalityID = ModalityInfo.ModalityID " +
			"and ModalityInfo.ModalityName = ?";
	
	private static final String GET_BY_STATION = "select QAUpdateRules.* from  QAUpdateRules, ModalityInfo " +
			"where QAUpdateRules.modalityID = ModalityInfo.ModalityID " +
			"and ModalityInfo.StationName = ?";	
	
	/**
	 * This instance is shared by all DAO instances and is used only to turn modality IDs into
	 * names in copyMergeItem.
	 */
	protected static ImpModalityMgmt modalityMgmt = new ImpModalityMgmt();

	/**
	 * Returns an empty array when no rule matches the name.
	 */
	public MergeItem[] getMergeItem(String modalityName) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_BY_MODALITYNAME);
			ps.setString(1, modalityName);
			rs = ps.executeQuery();
			
			List<MergeItem> rules = getMergeItemsFromResultSet(rs);
			// toArray with a zero-length array allocates a result of the right size, the same
			// outcome as the pre-sized form in getMergeItemByStationName.
			return rules.toArray(new MergeItem[0]);
		}catch(SQLException e){
			throw e;		
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	public MergeItem[] getMergeItemByStationName(String stationName) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_BY_STATION);
			ps.setString(1, stationName);
			rs = ps.executeQuery();
			
			List<MergeItem> rules = getMergeItemsFromResultSet(rs);
			return rules.toArray(new MergeItem[rules.size()]);
		} catch (SQLException e){
			throw e;		
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}		
	}
	
	/**
	 * The connection is obtained before the try block, so a failure there leaves nothing to close.
	 * A non-numeric modalityID throws NumberFormatException, and the finally block still releases
	 * the statement and connection.
	 */
	public int addMergeItem(MergeItem mergeItem) throws SQLException{
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		ResultSet results = null;
		try{
			
			ps = con.prepareStatement(ADD, Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, Integer.parseInt(mergeItem.modalityID));
			ps.setString(2, mergeItem.pacsVR);
			ps.setString(3, mergeItem.description);
			ps.setString(4, mergeItem.pacsTag);
			ps.setString(5, mergeItem.risTag);
			ps.setString(6, mergeItem.isToRIS);
			ps.setString(7, mergeItem.strategy);
			ps.setString(8, mergeItem.risTable);
			
			ps.executeUpdate();
			
			// The new row's id is read from the first generated-key column and returned as the
			// rule id.
			results = ps.getGeneratedKeys();
			results.next();				
			return results.getInt(1);
		}catch(SQLException e){
			throw e;
		}finally{
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
	}
	
	/**
	 * The row is chosen by the string id parsed as an int; an id with no matching row changes
	 * nothing and raises no error.
	 */
	public void updateMergeItem(MergeItem mergeItem) throws SQLException{
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		try{
			ps = con.prepareStatement(UPDATE);
			ps.setInt(1, Integer.parseInt(mergeItem.modalityID));
			ps.setString(2, mergeItem.pacsVR);
			ps.setString(3, mergeItem.description);
			ps.setString(4, mergeItem.pacsTag);
			ps.setString(5, mergeItem.risTag);
			ps.setString(6, mergeItem.isToRIS);
			ps.setString(7, mergeItem.strategy);
			ps.setString(8, mergeItem.risTable);
			ps.setInt(9, Integer.parseInt(mergeItem.id));
			
			ps.executeUpdate();
		}catch(SQLException e){
			throw e;
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}

	}
	
	/**
	 * Deleting an id that does not exist affects no rows and throws nothing.
	 */
	public void deleteMergeItem(int mergeItemID) throws SQLException{
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		try{
			ps = con.prepareStatement(DELETE);
			ps.setInt(1, mergeItemID);
			
			ps.executeUpdate();
		}catch(SQLException e){
			throw e;
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * Both modality IDs are resolved to names, and both rule sets are read once before any change
	 * is made. In append mode, with source tags A and B and destination tags B and C, the
	 * destination B row is deleted and A and B are inserted, so the destination ends with C, A and
	 * B. Replace mode deletes every destination rule and then inserts all source rules. Any other
	 * copyMode changes nothing.
	 */
	public void copyMergeItem(String sourceModalityID, String destModalityID, String copyMode) throws Exception{
		try {
			String sourceModalityName = modalityMgmt.getModalityInfo(sourceModalityID).modalityName;
			String destModalityName = modalityMgmt.getModalityInfo(destModalityID).modalityName;
			
			MergeItem[] sourceMergeItem = this.getMergeItem(sourceModalityName);
			MergeItem[] destMergeItem = this.getMergeItem(destModalityName);

			if("append".equals(copyMode)){				
				for(MergeItem smergeItem : sourceMergeItem){
					boolean isExist = false;
					String dMergeItemID = null;
					for(MergeItem dmergeItem : destMergeItem){
						// Rules match on pacsTag ignoring case, and only the first matching
						// destination rule is taken.
						if(smergeItem.pacsTag.equalsIgnoreCase(dmergeItem.pacsTag)){
							isExist = true;
							dMergeItemID = dmergeItem.id;
							break;
						}
					}
					if(isExist){
						// Only that first match is deleted, so a second destination rule with the
						// same tag stays.
						deleteMergeItem(Integer.parseInt(dMergeItemID));
					}
					
					// The source item is changed in place; its old id is kept, but ADD does not
					// use the id, so the inserted row gets a new generated key.
					smergeItem.modalityID = destModalityID;					
					this.addMergeItem(smergeItem);
				}
			}else if("replace".equals(copyMode)){
				for(MergeItem mergeItem : destMergeItem){
					this.deleteMergeItem(Integer.parseInt(mergeItem.id));
				}
				
				for(MergeItem mergeItem : sourceMergeItem){
					mergeItem.modalityID = destModalityID;
					this.addMergeItem(mergeItem);
				}
			}
		} catch (Exception e){
			throw e;
		}
	}
	
	/**
	 * A null result set gives an empty list. Integer columns are turned into strings by
	 * concatenation, and getInt returns 0 for SQL NULL, so a NULL modalityID becomes "0".
	 */
	private List<MergeItem> getMergeItemsFromResultSet(ResultSet rs) throws SQLException{
		List<MergeItem> configs = new ArrayList<MergeItem>();
		if(rs == null) return configs;
		while(rs.next()){
			MergeItem item = new MergeItem();
			
			item.id = rs.getInt("id") +"";
			item.modalityID = rs.getInt("modalityID") +"";
			item.pacsTag = rs.getString("pacsTag");
			item.pacsVR = rs.getString("pacsVR");
			item.risTag = rs.getString("risTag");
			item.description = rs.getString("description");
			item.isToRIS = rs.getString("isToRIS");
			item.strategy = rs.getString("strategy");
			item.risTable = rs.getString("ristable");
			configs.add(item);
		}
		return configs;
	}
}
