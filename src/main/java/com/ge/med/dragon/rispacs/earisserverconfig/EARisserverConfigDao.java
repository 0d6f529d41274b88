/*
 * Stores rows of the ea_risserver_config table (an IP, an archive ID and an archive AE title,
 * keyed by a numeric id) and maps them to EARisserverConfig objects. Every method borrows its own
 * connection from ConnectionPool and closes it in a finally block, so calls share no state. Reads
 * turn null columns into empty strings. registIPAndAETitle chains a lookup filtered by AE title
 * with either an IP update by that title or an insert.
 */
package com.ge.med.dragon.rispacs.earisserverconfig;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.grouphospital.EARisserverConfig;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EARisserverConfigDao {
	private static final Logger logger = Logger.getLogger(EARisserverConfigDao.class);
	
	/**
	 * Every value is bound through placeholders, and the column order here fixes the indexes 1 to
	 * 3 that the add method uses.
	 */
	private static final String ADD_EARISSERVERCONFIG = " insert into ea_risserver_config(eaIP,eaarchiveID,eaarchiveAETitle)values(?,?,?) ";
	private static final String DELETE_EARISSERVERCONFIG = "delete from ea_risserver_config where id=?";
	private static final String UPDATE_EARISSERVERCONFIG = " update ea_risserver_config set eaIP = ?, eaarchiveID = ?, eaarchiveAETitle=? where id=?";
	private static final String UPDATE_IPBYAETITLE = " update ea_risserver_config set eaIP = ? where eaarchiveAETitle=?";
	private static final String GET_ALL_EARISSERVERCONFIG = " select * from ea_risserver_config order by id ";
	private static final String GET_EARISSERVERCONFIG_BY_ID = " select * from `ea_risserver_config` erc where erc.`id`=? ";
	
	/**
	 * Returns the id the database generated for the new row, read from the first column of the
	 * generated-keys result; the object passed in is not given that id.
	 */
	public int addEARisserverConfig(EARisserverConfig earisserverConfig) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;

		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ADD_EARISSERVERCONFIG, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, earisserverConfig.eaIP);
			ps.setString(2, earisserverConfig.eaarchiveID);
			ps.setString(3, earisserverConfig.eaarchiveAETitle);
			ps.executeUpdate();
			results = ps.getGeneratedKeys();
			// Expects exactly one generated-key row, which this single-row insert produces.
			results.next();
			return results.getInt(1);
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
	
	public void deleteEARisserverConfig(int earisserverConfigID) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;

		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(DELETE_EARISSERVERCONFIG);
			ps.setInt(1,earisserverConfigID);
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}
	
	/**
	 * Rewrites all three columns of the row whose id equals earisserverConfig.id; if no row has
	 * that id, nothing changes and no exception is raised.
	 */
	public void updateEARisserverConfig(EARisserverConfig earisserverConfig) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;

		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_EARISSERVERCONFIG);
			ps.setString(1, earisserverConfig.eaIP);
			ps.setString(2, earisserverConfig.eaarchiveID);
			ps.setString(3, earisserverConfig.eaarchiveAETitle);
			ps.setInt(4, earisserverConfig.id);
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}
	
	/**
	 * Upsert keyed by AE title: the probe object passed to the lookup carries only the given
	 * title.
	 */
	public void registIPAndAETitle(String ip,String aeTitle) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;

		try{
			connection = ConnectionPool.getConnection();
			EARisserverConfig earisserverConfig = new EARisserverConfig();
			earisserverConfig.eaarchiveAETitle = aeTitle;
			List<EARisserverConfig> list = this.getEARisserverConfigByCondition(earisserverConfig);
			// If any row already has this title, every such row gets the new IP; otherwise a new
			// row is inserted.
			if(null != list && list.size()>0){
				//update
				this.updateIPByAETitle(ip, aeTitle);
			}
			else{
				//add
				earisserverConfig.eaIP = ip;
				// The new row gets an empty archive ID; only the IP and the title come from the
				// caller.
				earisserverConfig.eaarchiveID = "";
				this.addEARisserverConfig(earisserverConfig);
			}
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}
	
	/**
	 * Changes the IP of every row with the given AE title, not just one, because the title is the
	 * only condition in this SQL.
	 */
	public void updateIPByAETitle(String ip,String aeTitle) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;

		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_IPBYAETITLE);
			ps.setString(1, ip);
			ps.setString(2, aeTitle);
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}
	
	/**
	 * Rows come back in ascending id order; an empty table gives an empty list, never null.
	 */
	public List<EARisserverConfig> getAllEARisserverConfigs() throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			List<EARisserverConfig> earisserverConfigs = new ArrayList<EARisserverConfig>();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_ALL_EARISSERVERCONFIG);
			rs = ps.executeQuery();
			while(rs.next()) {
				EARisserverConfig earisserverConfig = new EARisserverConfig();
				earisserverConfig.id = rs.getInt("id");
				earisserverConfig.eaIP = StringUtils.defaultString(rs.getString("eaIP"));
				earisserverConfig.eaarchiveID = StringUtils.defaultString(rs.getString("eaarchiveID"));
				earisserverConfig.eaarchiveAETitle = StringUtils.defaultString(rs.getString("eaarchiveAETitle"));
				earisserverConfigs.add(earisserverConfig);
			}
			return earisserverConfigs;
		}
		finally{
			// Closes the result set first, then the statement, then the connection, the reverse of
			// the order they were opened.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * If no row has this id, the freshly built object is returned with its constructed field
	 * values instead of null, so callers detect absence from the fields.
	 */
	public EARisserverConfig getEARisserverConfigByID(int id) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			EARisserverConfig earisserverConfig = new EARisserverConfig();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_EARISSERVERCONFIG_BY_ID);
			ps.setInt(1,id);
			rs = ps.executeQuery();
			// Because this is a loop, the last matching row's values would win if several rows
			// matched.
			while(rs.next()) {
				earisserverConfig.id = rs.getInt("id");
				earisserverConfig.eaIP = StringUtils.defaultString(rs.getString("eaIP"));
				earisserverConfig.eaarchiveID = StringUtils.defaultString(rs.getString("eaarchiveID"));
				earisserverConfig.eaarchiveAETitle = StringUtils.defaultString(rs.getString("eaarchiveAETitle"));
			}
			return earisserverConfig;
		}
		finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * Builds a filter from the probe's set fields: id counts when above zero, and each string
	 * counts when StringTools.isEmpty reports it non-empty. Example: id 5 with only the AE title
	 * ARCH non-empty gives "where 1=1 and id=5 and eaarchiveAETitle= ? order by id", with ARCH
	 * bound at index 1.
	 */
	public List<EARisserverConfig> getEARisserverConfigByCondition(EARisserverConfig earRisserverConfig) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			
			// "1=1" lets every optional condition start with "and", whichever of them are present.
			String sql = " select * from ea_risserver_config where 1=1";
			// string conditions are bound as parameters in the order they are added
			List<String> params = new ArrayList<String>();
			if (earRisserverConfig.id > 0) {
				// The id is an int, so it goes into the SQL text directly and takes no
				// placeholder; this keeps the placeholder numbering matched to the params list.
				sql += " and id=" + earRisserverConfig.id + " ";
			}
			if (!StringTools.isEmpty(earRisserverConfig.eaIP)) {
				sql += " and eaIP = ? ";
				params.add(earRisserverConfig.eaIP);
			}
			if (!StringTools.isEmpty(earRisserverConfig.eaarchiveID)) {
				sql += " and eaarchiveID = ? ";
				params.add(earRisserverConfig.eaarchiveID);
			}
			if (!StringTools.isEmpty(earRisserverConfig.eaarchiveAETitle)) {
				sql += " and eaarchiveAETitle= ? ";
				params.add(earRisserverConfig.eaarchiveAETitle);
			}
			sql += " order by id ";
			logger.debug(sql);
			
			List<EARisserverConfig> earisserverConfigs = new ArrayList<EARisserverConfig>();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql);
			// JDBC placeholders are numbered from 1, so list entry i is bound at index i + 1.
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			while(rs.next()) {
				EARisserverConfig earisserverConfig = new EARisserverConfig();
				earisserverConfig.id = rs.getInt("id");
				earisserverConfig.eaIP = StringUtils.defaultString(rs.getString("eaIP"));
				earisserverConfig.eaarchiveID = StringUtils.defaultString(rs.getString("eaarchiveID"));
				earisserverConfig.eaarchiveAETitle = StringUtils.defaultString(rs.getString("eaarchiveAETitle"));
				earisserverConfigs.add(earisserverConfig);
			}
			return earisserverConfigs;
		}
		finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
}
