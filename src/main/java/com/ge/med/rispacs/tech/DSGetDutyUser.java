/*
 * Looks up which staff are on duty, or qualified for duty, for a modality and a staff-category tag
 * by running SQL against the duty roster tables through a pooled connection. Each lookup tries the
 * roster by modality ID first and, only when that yields no rows, repeats it by the modality's
 * department. getDutyUsers and getDefaultInformation reduce the per-tag results to the first user
 * ID for each tag. getUserInfo instead merges the on-duty users with everyone qualified for the
 * tag. Every query failure is logged and rethrown as a CEException with one fixed message, except
 * in getUserNameByID.
 */
package com.ge.med.rispacs.tech;

import com.ge.med.Pair;
import com.ge.med.UserInfoItem;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 获取值班人员(具体实现);
 */
public class DSGetDutyUser implements IDutyUsersProvider {
	/**
	 * Message for every CEException raised when a query fails; the SQLException detail is written
	 * only to the log.
	 */
	private static final String DBQUERY_FAILED = Messages.getString("DSGetDutyUser.DBQUERY_FAILED");
	private static final Logger LOGGER = Logger.getLogger(DSGetDutyUser.class);
	
	//状态
	private static final String STATUS_ACTIVE = "active";
	//字段:设备ID
	private static final String FIELD_MODALITY_ID = "ModalityID";
	//字段:科室ID
	private static final String FIELD_DEPT_ID = "deptid";
	
	/**
	 * 根据设备名称获取值班人员;
	 * @param modalityName
	 * @param tags
	 * @return
	 * @throws CEException
	 */
	@Override
	public String[] getDutyUsers(String modalityName, String[] tags) throws CEException {
		// Yields one user ID per tag, in the same order as tags, with "" for a tag that has nobody
		// on duty.
		List<UserInfoItem[]> userInfoItemListArray = getUserInfoItemListArray(modalityName, tags);
		return buildUsersID(userInfoItemListArray);
	}

	/**
	 * 根据设备名称获取人员信息
	 * @param modalityName
	 * @param tag
	 * @return
	 * @throws CEException
	 */
	@Override
	public UserInfoItem[] getUserInfo(String modalityName, String tag) throws CEException {
		 return getAllUserInfoItemListArray(modalityName, tag);
	}

	/**
	 * 查询值班人员;
	 * @param modalityName
	 * @param tags
	 * @return
	 * @throws CEException
	 */
	private List<UserInfoItem[]> getUserInfoItemListArray(String modalityName, String[] tags)
			throws CEException{
		// Holds one array per tag in tag order, so index i lines up with tags[i] in buildUsersID
		// and buildDefaultInformation.
		List<UserInfoItem[]> values = new ArrayList<UserInfoItem[]>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// One connection serves the queries for all tags and is released only in the outer
			// finally.
			conn = ConnectionPool.getConnection();
			for(String tag : tags) {
				// Drops the first two characters of the tag before binding it, so "d:12" binds
				// "12"; a null tag or one shorter than two characters throws a runtime exception
				// that is not caught here.
				String tagStr = tag.substring(2);
				
				// 1. 先按 modality ID的方式查询
				String sqlStr = buildSqlStr(FIELD_MODALITY_ID, 2);
				LOGGER.debug(sqlStr);
				boolean modalityIDFound = false;
				UserInfoItem[] userInfoItems = null;
				try {				
					stmt = conn.prepareStatement(sqlStr);
					stmt.setString(1, tagStr);
					stmt.setString(2, modalityName);
					rs = stmt.executeQuery();
					List<UserInfoItem> userInfoList = buildUserInfoItem(rs);
					userInfoItems = userInfoList.toArray(new UserInfoItem[userInfoList.size()]);
					
					modalityIDFound = (userInfoList.size() > 0);
				} finally {
					DatabaseUtil.safeCloseResultSet(rs);
					DatabaseUtil.safeCloseStatement(stmt);
				}
					
				// The department query runs only when the modality query returned no rows, so any
				// modality-level roster wins over the department roster.
				if (modalityIDFound == false) {
					// 2. 如果第一步的方式查询不到值班信息，则按科室的方式查询
					sqlStr = buildSqlStr(FIELD_DEPT_ID, 1);
					stmt = conn.prepareStatement(sqlStr);	
					try {
						stmt.setString(1, tagStr);
						stmt.setString(2, modalityName);
						rs = stmt.executeQuery();
						List<UserInfoItem> userInfoList = buildUserInfoItem(rs);
						userInfoItems = userInfoList.toArray(new UserInfoItem[userInfoList.size()]);
					} finally {
						DatabaseUtil.safeCloseResultSet(rs);
						DatabaseUtil.safeCloseStatement(stmt);
					}
				}
				
				// The array is empty rather than null when neither query finds anyone.
				values.add(userInfoItems);	
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(DBQUERY_FAILED);
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
		return values;
	}
	
	/**
	 * 查询所有的胜任的人员;
	 * 先查询值班人员; 如果按设备查询不到值班信息，则按科室的方式查询; 再补充其余胜任的人员
	 * @param modalityName
	 * @param tag
	 * @return
	 * @throws CEException
	 */
	private UserInfoItem[] getAllUserInfoItemListArray(String modalityName,
			String tag) throws CEException {
		List<DSUserInfoItem> dsUserInfoItems = new ArrayList<DSUserInfoItem>();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			LOGGER.debug("modalityName="+modalityName
					+",tag="+tag);
			// Same two-character strip as in getUserInfoItemListArray.
			String tagStr = tag.substring(2);
			String sqlStr = buildSqlStr(FIELD_MODALITY_ID, 2);
			boolean modalityIDFound = false;
			List<UserInfoItem> defaultuserInfoItems = new ArrayList<UserInfoItem>();
			
			stmt = conn.prepareStatement(sqlStr);	
			try {
				stmt.setString(1, tagStr);
				stmt.setString(2, modalityName);
				rs = stmt.executeQuery();
				defaultuserInfoItems = buildUserInfoItem(rs);
				modalityIDFound = (defaultuserInfoItems.size() > 0);
			} finally {
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			if (modalityIDFound == false) {
				sqlStr = buildSqlStr(FIELD_DEPT_ID, 1);
				stmt = conn.prepareStatement(sqlStr);	
				try {
					stmt.setString(1, tagStr);
					stmt.setString(2, modalityName);
					rs = stmt.executeQuery();
					defaultuserInfoItems = buildUserInfoItem(rs);
				} finally {
					DatabaseUtil.safeCloseResultSet(rs);
					DatabaseUtil.safeCloseStatement(stmt);
				}
			}
			
			// 包装为可以进行对象同步判断相同的类
			for(UserInfoItem defaultuserInfoItem : defaultuserInfoItems) {
				DSUserInfoItem dsUserInfoItem = new DSUserInfoItem(defaultuserInfoItem);
				dsUserInfoItems.add(dsUserInfoItem);
			}
						
			// 再查询 所有的满足条件的人员 
			String sqlStr2 = buildSqlStr();
			ResultSet rs2 = null;
			List<UserInfoItem> allUserInfoItems = null;	
			// This query has no modality or duty-time filter, so it returns everyone qualified for
			// the tag.
			stmt = conn.prepareStatement(sqlStr2);	
			try {
				stmt.setString(1, tagStr);
				rs2 = stmt.executeQuery();
				allUserInfoItems = buildUserInfoItem(rs2);
			} finally {
				DatabaseUtil.safeCloseResultSet(rs2);
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			// On-duty users stay first, in query order, followed by qualified users not already
			// listed; for example, on duty {A} and qualified {B, A, C} give A, B, C.
			for(UserInfoItem allUserInfoItem : allUserInfoItems) {
				DSUserInfoItem dsUserInfoItem = new DSUserInfoItem(allUserInfoItem);
				if(!dsUserInfoItems.contains(dsUserInfoItem)) { // 过滤掉已经在值班列表中的人员
					dsUserInfoItems.add(dsUserInfoItem);
				}
			}
			
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(DBQUERY_FAILED);
		} finally {
			// Only the connection is closed here because the inner finally blocks already closed
			// each statement and result set.
			DatabaseUtil.safeCloseConnection(conn);
		}
				
		List<UserInfoItem> userInfoItems = new ArrayList<UserInfoItem>();
		for (DSUserInfoItem dsUserInfoItem : dsUserInfoItems) {
			userInfoItems.add(dsUserInfoItem.getValue());
		}
		
		return userInfoItems.toArray(new UserInfoItem[userInfoItems.size()]);
	}
	
	/**
	 * 取每组值班人员中第一个人员的用户ID; 没有人员时为"";
	 * @param userInfoItemListArray
	 * @return
	 * @throws CEException
	 */
	private String[] buildUsersID(List<UserInfoItem[]> userInfoItemListArray) throws CEException {
		List<String> values = new ArrayList<String>();
		for (UserInfoItem[] anUserInfoItemListArray : userInfoItemListArray) {
			// A null or empty group maps to "", so the result has exactly one entry per group.
			String str = anUserInfoItemListArray != null && anUserInfoItemListArray.length > 0
					? anUserInfoItemListArray[0].userID
					: "";
			
			values.add(str);
		}
		return values.toArray(new String[values.size()]);
	}
	
	
	/**
	 * 根据数据库查询结果返回UserInfoItem对象集合;
	 * @param rs
	 * @return
	 * @throws CEException
	 */
	private List<UserInfoItem> buildUserInfoItem(ResultSet rs) throws CEException {
		List<UserInfoItem> userInfoItems = new ArrayList<UserInfoItem>();
		String userID;
		String userName;
		String userAbbr;
		try {		
			UserInfoItem userItem;
			while (rs.next()) {
				// Columns are read by position as ID, name and abbreviation, matching the select
				// order of both SQL builders; the "" prefix turns a SQL NULL into the text "null".
				userID = "" + rs.getString(1);
				userName = "" + rs.getString(2);
				userAbbr = "" + rs.getString(3);
				userItem = new UserInfoItem(userID, userName, userAbbr, STATUS_ACTIVE);
				userInfoItems.add(userItem);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(DBQUERY_FAILED);
		}
		return userInfoItems;
	}
	
	/**
	 * 查询获取当前在某个设备(或科室)值班的人员;
	 * 参数依次为: 1. tag, 2. 设备名称
	 * @param field
	 * @param resourceType
	 * @return
	 */
	private String buildSqlStr(String field, int resourceType) {
		StringBuilder sqlStrBuilder = new StringBuilder();
		
		sqlStrBuilder.append("select distinct PersonID,");
		sqlStrBuilder.append("PersonInfo.ChineseName,");
		sqlStrBuilder.append("NameAbstraction from DSUserGroupOfDC");
		sqlStrBuilder.append(" inner join DSDutyCategory on DSUserGroupOfDC.DCID = DSDutyCategory.DCID");
		sqlStrBuilder.append(" inner join ExamStaffCategoryLookup on DSUserGroupOfDC.ExamStaffCategoryID = ExamStaffCategoryLookup.ExamStaffCategoryID");
		sqlStrBuilder.append(" inner join DSDutyInstance on DSDutyInstance.DCID = DSDutyCategory.DCID");
		// Matching roleID to groupid keeps only users assigned in the instance under the
		// category's group role.
		sqlStrBuilder.append(" inner join DSUserOfDI on DSUserOfDI.DIID = DSDutyInstance.DIID and DSUserOfDI.roleID = DSUserGroupOfDC.groupid");
		sqlStrBuilder.append(" inner join PersonInfo on DSUserOfDI.UserID = PersonInfo.PersonID");
		// The field is appended into the SQL text, so callers pass only the two column constants.
		sqlStrBuilder.append(" inner join ModalityInfo on DSDutyCategory.ResourceID = ModalityInfo.").append(field);
		
		sqlStrBuilder.append(" where ExamStaffCategoryLookup.tag = ?");
		sqlStrBuilder.append(" and PersonStatus='").append(STATUS_ACTIVE).append("'");
		// The current time must fall strictly inside the instance window; an instance ending
		// exactly now is excluded.
		sqlStrBuilder.append(" and DSDutyInstance.StartDatetime< Now()");
		sqlStrBuilder.append(" and DSDutyInstance.EndDatetime> Now()");
		sqlStrBuilder.append(" and DSDutyCategory.ResourceType = ").append(resourceType);
		sqlStrBuilder.append(" and DSUserOfDI.DIStatus<>1 and DSDutyCategory.IsValid=1");
		// Parameter 2 is the modality name whichever field is joined, so the department variant
		// still starts from a modality.
		sqlStrBuilder.append(" and ModalityInfo.ModalityName=?");

		LOGGER.debug(sqlStrBuilder.toString());
		return sqlStrBuilder.toString();
	}
	
	/**
	 * 查询 胜任值班的人员 (不止是值班人员)
	 * 参数: 1. tag
	 * @return
	 */
	private String buildSqlStr() {
		StringBuilder sqlStrBuilder = new StringBuilder();
		
		sqlStrBuilder.append("select distinct PersonInfo.PersonID,");
		sqlStrBuilder.append("PersonInfo.ChineseName,");
		sqlStrBuilder.append("NameAbstraction from DSDutyCategory");
		sqlStrBuilder.append(" inner join DSUserGroupOfDC on DSDutyCategory.DCID = DSUserGroupOfDC.DCID");
		sqlStrBuilder.append(" inner join ExamStaffCategoryLookup on DSUserGroupOfDC.ExamStaffCategoryID = ExamStaffCategoryLookup.ExamStaffCategoryID");
		// Qualification comes from staff role membership rather than a duty instance, so people
		// not on duty now are included.
		sqlStrBuilder.append(" inner join StaffRoleRelation on StaffRoleRelation.JobRoleID = DSUserGroupOfDC.groupid");
		sqlStrBuilder.append(" inner join PersonInfo on StaffRoleRelation.PersonID = PersonInfo.PersonID");
		
		sqlStrBuilder.append(" where ExamStaffCategoryLookup.tag = ?");
		sqlStrBuilder.append(" and PersonStatus='").append(STATUS_ACTIVE).append("'");
		sqlStrBuilder.append(" and (SRREndTime>=CURDATE() or SRREndTime is null)"); // 在日期范围依然是有资格的人员 
		sqlStrBuilder.append(" and DSDutyCategory.IsValid=1");

		LOGGER.debug(sqlStrBuilder.toString());
		return sqlStrBuilder.toString();
	}

	@Override
	public String getUserNameByID(String userID) {
        String sqlStr = "select ChineseName from PersonInfo where PersonID = ?";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlStr);
            stmt.setString(1, userID);
            rs = stmt.executeQuery();
            // Only the first matching row is used.
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            // The error is logged and swallowed, so callers get "" just as for an unknown user ID.
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }

        return "";
	}

	/**
	 * 缺省info
	 * @param examID
	 * @param tags
	 * @return
	 * @throws CEException
	 */
	@Override
	public List<Pair> getDefaultInformation(String examID, String[] tags)
			throws CEException {
		InformationHelper helper = new InformationHelper();
		// The first column of the first row of this fixed search is taken as the exam's modality
		// name.
		String[][] searchData = helper.getSearchData(examID, new String[]{"m:WAIT,0189"});
		if (searchData != null && searchData.length > 0) {
            String modalityName = searchData[0][0];
            List<UserInfoItem[]> userInfoItemListArray = getUserInfoItemListArray(modalityName, tags);
            return buildDefaultInformation(userInfoItemListArray, tags);
        }
        // An exam that yields no search data gives an empty list, not a per-tag list of "".
        return new ArrayList<Pair>();
	}							
	
	/**
	 * 构造返回缺省info
	 * @param userInfoItemListArray
	 * @param tags
	 * @return
	 */
	private List<Pair> buildDefaultInformation(List<UserInfoItem[]> userInfoItemListArray,
			String[] tags) {
		List<Pair> returnValue = new ArrayList<Pair>();
		// Pairs entry i with tags[i]; this relies on getUserInfoItemListArray adding exactly one
		// entry per tag in order.
		for (int i = 0; i < userInfoItemListArray.size(); i++) {
			UserInfoItem[] userInfoItems = userInfoItemListArray.get(i);
            String value = userInfoItems != null && userInfoItems.length > 0
                    ? userInfoItemListArray.get(i)[0].userID
                    : "";
            returnValue.add(new Pair(tags[i], value));
		}
		return returnValue;
	}
}
