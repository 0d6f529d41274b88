/*
 * Supplies duty-user and user details for a modality through IDutyUsersProvider, sending each
 * method to a different source. getDutyUsers queries DutyUser joined with ModalityInfo.
 * getUserInfo delegates to ImpUserMgmt, getUserNameByID to the UserMangementMap singleton and
 * getDefaultInformation to InformationHelper. Failures are logged and then either wrapped in a
 * CEException carrying the DB_QUERY_ERROR message or answered with "".
 */
package com.ge.med.rispacs.tech;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.UserInfoItem;
import com.ge.med.catcorb.privilege.user.ImpUserMgmt;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.message.Messages;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ComGetDutyUser implements IDutyUsersProvider {

	private static final String DBQUERY_ERROR = Messages
			.getString("DB_QUERY_ERROR");
	private static final Logger LOGGER = Logger
			.getLogger(ImpTechInfo.class);

	/**
	 * Each tag is mapped to a column through AllTableFieldInfo, so two tags produce "select
	 * colA,colB from ...". The returned array lines up with tags position by position.
	 */
	@Override
	public String[] getDutyUsers(String modalityName, String[] tags)
			throws CEException {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("select ");
		for (int i = 0; i < tags.length; i++) {
			stringBuilder.append(AllTableFieldInfo.getFieldNameByTag(tags[i]));
			if (i < tags.length - 1) {
				stringBuilder.append(",");
			}
		}
		stringBuilder
				.append(" from DutyUser,ModalityInfo where DutyUser.ModalityID=ModalityInfo.ModalityID and ModalityName=?");
		String sql = stringBuilder.toString();
		List<String> values = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, modalityName);
			LOGGER.debug(sql);
			rs = stmt.executeQuery();
			// Only the first matching row is read. Null columns become "", and when no row exists
			// one "" per tag is returned.
			if (rs.next()) {
				for (int i = 0; i < tags.length; i++) {
					String value = rs.getString(i + 1);
					if (value == null) {
						value = "";
					}
					values.add(value);
				}
			} else {
				for (String tag : tags) {
					values.add("");
				}
			}
			if (values.size() != 0 && values.size() != tags.length) {
				throw new CEException(DBQUERY_ERROR);
			}

		} catch (SQLException e) {
			LOGGER
					.error(e
							.getMessage(), e);
			// SQL failures reach callers only as a CEException with the database query error
			// message.
			throw new CEException(DBQUERY_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}

		return values.toArray(new String[values.size()]);

	};

	/**
	 * Gets information of users. The given tag is ignored and all users are
	 * queried.
	 * 
	 * @param modalityName
	 *            modality name
	 * @param tag
	 *            ignored
	 * @throws CEException
	 */
	@Override
	public UserInfoItem[] getUserInfo(String modalityName, String tag)
			throws CEException {
		// A new ImpUserMgmt is created per call, and the caller's tag is overwritten with ""
		// before delegating.
		ImpUserMgmt impUserMgmt = new ImpUserMgmt();
		tag = "";
		try {
			return impUserMgmt.getUserInfo(tag);
		} catch (ServException e) {
			LOGGER
					.error(e
							.getMessage(), e);
			throw new CEException(DBQUERY_ERROR);
		}
	};

	/**
	 * Returns "" instead of propagating when the lookup throws SQLException.
	 */
	@Override
	public String getUserNameByID(String userID) {
		try {
			return UserMangementMap.getInstance().getUserName(userID);
		} catch (SQLException e) {
			LOGGER
					.error(e
							.getMessage(), e);
			return "";
		}

	}

	/**
	 * A new InformationHelper is created per call, and true is always passed as its third
	 * argument.
	 */
	@Override
	public List<Pair> getDefaultInformation(String examID, String[] tags) {
		InformationHelper helper = new InformationHelper();
		return helper.getInformation(examID, tags, true);
		
	}

}
