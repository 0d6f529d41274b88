/*
 * Exposes the domain_config table as a web service that adds, deletes, revises and loads rows,
 * either alone or joined with their group-hospital links. Each method takes its own connection
 * from ConnectionPool, runs one SQL statement and closes what it opened in a finally block, so no
 * state is kept between calls. A SQLException is logged and not rethrown, so a failed write
 * returns normally and a failed load returns an empty array.
 */
package com.ge.med.dragon.rispacs.integration;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.search.QueryStatement;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * The implement class for DomainMappingConfigOperations
 */

@WebService(
		targetNamespace="http://med.ge.com/rispacs/",
		name = "DomainMappingConfigService",
		endpointInterface = "com.ge.med.dragon.rispacs.integration.DomainMappingConfigOperations")
public class ImpDomainMappingConfig implements DomainMappingConfigOperations{

	private static final Logger LOGGER = Logger
			.getLogger(ImpDomainMappingConfig.class);
    @Override
	public void addConfig(String domainID, String domainName) throws ServException {
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement qs = null;
		
		// domain_config_id is not in the column list, so it is not set by this insert.
		String sql = "insert into domain_config (domain_id,domain_Name) values (?,?)";
		LOGGER.debug(sql);
		try {
			qs = connection.prepareStatement(sql);
			qs.setString(1, domainID);
			qs.setString(2, domainName);
			qs.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, qs, null);
		}
	}

	@Override
	public void deleteConfig(String domainID) throws ServException {
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement qs = null;
		// Every row whose domain_id matches is deleted. When nothing matches, the update count is
		// zero and nothing is reported.
		String sql = "delete from domain_config where domain_id=?";
		LOGGER.debug(sql);
		try {
			qs = connection.prepareStatement(sql);
			qs.setString(1, domainID);
			qs.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, qs, null);
		}
	}

	@Override
	public String[][] loadAll() throws ServException {
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		String sql = "select * from domain_config";
		// The array starts empty so a failed query still returns a non-null result. Because the
		// query is select *, each row's column order follows the table definition.
		String[][] domainConfigs = new String[0][];
		try {
			domainConfigs = qs.executeQueryExt(sql);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return domainConfigs;
	}
	@Override
	public void reviseConfigByDomainID(String domainID, String domainConfigId) throws ServException {
		String sql = "update domain_config set domain_id= ? where domain_config_id= ?";
		PreparedStatement ps=null;
		Connection connection = null;
		
		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, domainID);
			// A null or non-numeric id makes Integer.valueOf throw NumberFormatException. Only
			// SQLException is caught, so that exception reaches the caller once the finally block
			// has closed the statement and connection.
			ps.setInt(2, Integer.valueOf(domainConfigId));
			ps.executeUpdate();
		}catch (SQLException e){
			LOGGER.error(e.getMessage(),e);
		}finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	@Override
	public void reviseConfig(String domainID, String domainName) throws ServException {
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement qs = null;
		// Rows are matched by name, not id, so every row with this domain_Name gets the new
		// domain_id.
		String sql = "update domain_config set domain_id=? where domain_Name=?";
		LOGGER.debug(sql);
		try {
			qs = connection.prepareStatement(sql);
			qs.setString(1, domainID);
			qs.setString(2, domainName);
			qs.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
		} finally {
			DatabaseUtil.safeCloseStatement(qs);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	@Override
	public String[][] loadAllHospitalDomain() throws ServException {
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		// The inner join keeps only configs with at least one group-hospital link and returns one
		// row per link, so a config tied to two hospitals appears twice. Columns are config id,
		// domain id, name, then hospital id.
		String sql = "select domain_config.domain_config_id, domain_config.domain_id, domain_config.domain_name,rel_grouphospital_domaincfg.grouphospital_id from domain_config inner join rel_grouphospital_domaincfg on domain_config.domain_config_id = rel_grouphospital_domaincfg.domain_config_id";
		String[][] domainHospitalConfigs = new String[0][];
		try {
			domainHospitalConfigs = qs.executeQueryExt(sql);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return domainHospitalConfigs;		
	}
}
