/*
 * Web service that looks up RIS-side IDs for given keys by querying one column of PatientInfo,
 * ExamInfo or UserManagement. The single-value lookups first reject a blank key, then share
 * queryRISID. queryRISID borrows a pooled connection per call and returns the first row's value or
 * an empty string. The exam-list lookup repeats that pattern but collects every matching row. SQL
 * failures are logged and reach the caller only as a ServException with the ServerError message.
 */
package com.ge.med.rispacs.integration.search;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "IntegrationSearchService", endpointInterface = "com.ge.med.rispacs.integration.search.IntegrationSearchOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpIntegrationSearch implements IntegrationSearchOperations {

	private static final Logger LOGGER = Logger
			.getLogger(ImpIntegrationSearch.class);
	private static final String SERVER_ERROR = Messages.getString("ServerError"); //$NON-NLS-1$

	public ImpIntegrationSearch() {

	}

	/**
	 * Runs a query with exactly one string parameter and returns column 1 of the first row,
	 * ignoring any further rows. No row and a SQL NULL both give "", so callers cannot tell a
	 * missing record from an empty value.
	 */
	private String queryRISID(String sql, String param) throws ServException {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(sql);
			statement.setString(1, param);
			rs = statement.executeQuery();
			String result = "";
			if (rs.next()) {
				String qryValue = rs.getString(1);
				if (qryValue != null) {
					result = qryValue;
				}
			}
			return result;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Released in reverse order of opening, on both the return path and the exception
			// path.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Rejects a key that is empty or only whitespace; for example "  " trims to "" and throws
	 * before any query runs.
	 */
	private void checkHISID(String hisId) throws ServException {
		if (hisId.trim().equals("")) {
			LOGGER.error("HISID is empty.");
			throw new ServException("HISID is null");
		}
	}

	public String getPatientRISIDbyHISID(String hisId) throws ServException {
		checkHISID(hisId);
		String sql = "select PatientIntraID from PatientInfo where PatientHospitalID=?";
		return queryRISID(sql, hisId);
	}

	/**
	 * The MPI goes through the same blank check as the hospital IDs.
	 */
	public String getPaitentRISIDbyMPI(String mpi) throws ServException {
		checkHISID(mpi);
		String sql = "select PatientIntraID from PatientInfo where PatientHISMPI=?";
		return queryRISID(sql, mpi);
	}

	public String getOrderRISIDbyHISID(String hisId) throws ServException {
		checkHISID(hisId);
		String sql = "select OrderID from ExamInfo where ApplyID=?";
		return queryRISID(sql, hisId);
	}

	public String getExamRISIDbyHISID(String hisId) throws ServException {
		checkHISID(hisId);
		String sql = "select ExamID from ExamInfo where ExamItemHISID=?";
		return queryRISID(sql, hisId);
	}

	public String getUserRISIDbyHISID(String hisId) throws ServException {
		checkHISID(hisId);
		String sql = "select UserID from UserManagement where UserHISID=?";
		return queryRISID(sql, hisId);
	}

	/**
	 * Unlike the other single-value lookups, the exam ID is not blank-checked, so a blank ID still
	 * reaches the database and yields "" unless a row matches it.
	 */
	public String getExamStatus(String examID) throws ServException {
		String sql = "select ExamSatus from ExamInfo where ExamID=?";
		return queryRISID(sql, examID);
	}

	/**
	 * Returns every matching ExamID in result-set order, or an empty array when nothing matches. A
	 * SQL NULL value becomes a null element.
	 */
	public String[] getExamListIDbyHISOrderID(String orderID)
			throws ServException {
		String sql = "select ExamID from ExamInfo where OrderHISNumber=?";
		ArrayList list = new ArrayList();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(sql);
			statement.setString(1, orderID);
			rs = statement.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
		// Converted only after finally has released the database resources, and reached only when
		// no SQLException occurred.
		return (String[]) list.toArray(new String[list.size()]);
	}
}
