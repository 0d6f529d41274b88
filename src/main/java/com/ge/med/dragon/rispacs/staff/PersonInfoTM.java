/*
 * Reads and writes rows of the PersonInfo table over a JDBC Connection supplied by the caller,
 * mapping each row to and from a PersonInfo object. Inserts and updates bind values by position in
 * the column order of the field lists below. Lookups build their SQL, bind parameters, and pass
 * the ResultSet through convertRStoList and extractPersonInfoFromResultSet. queryPerson pairs
 * personQueryToString with personQueryParameters, which must emit conditions and values in the
 * same order, and appends a LIMIT clause from getLimitSQL. Statements and result sets are closed
 * here, while the connection and any commit stay with the caller.
 */
package com.ge.med.dragon.rispacs.staff;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.db.tableviewman.TVMbase;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Table manager for the basic person information stored in PersonInfo.
 */
public class PersonInfoTM extends TVMbase {
	/**
	 * Status literal spliced directly into the online-user condition of getPersonsByRoleName and
	 * compared against UserManagement.Status.
	 */
	private static final String ONLINE = "online";
	private static final Logger LOGGER = Logger.getLogger(PersonInfoTM.class);
	/**
	 * Shared instance, created on the first getInstance call and returned on every later call.
	 */
	private static PersonInfoTM personInfoTM;
	private static final String TABLE_NAME_PERSONINFO = "PersonInfo";
	/**
	 * Column list for selects. Its order does not matter for reading, because
	 * extractPersonInfoFromResultSet reads columns by name.
	 */
	private static final String FIELDS_NAME_PERSONINFO = "PersonID, ChineseName, EnglishName, NameAbstraction," +
			" Gender, Address, Birthday, Nation, Nationality, HomePhoneNumber, OfficePhoneNumber, "
			+ "MaritalStatus, IDCardNumber, EducationLevel, PersonStatus, person_code ";

	/**
	 * Columns without PersonID, used both for inserts where the database assigns the ID and for
	 * updates. The setString calls in addPersonNoSpecifyId and updatePerson bind indexes 1 to 15
	 * in exactly this order, so adding or moving a column means changing those indexes too.
	 */
	private static final String INSERT_UPDATE_FIELDS_NAME_PERSONINFO = "ChineseName, EnglishName, NameAbstraction," +
			" Gender, Address, Birthday, Nation, Nationality, HomePhoneNumber, OfficePhoneNumber, "
			+ "MaritalStatus, IDCardNumber, EducationLevel, PersonStatus, person_code ";

	/**
	 * The same columns with PersonID first, so addPersonWithSpecifyId binds the ID at index 1 and
	 * shifts every other value up by one.
	 */
	private static final String INSERT_FIELDS_NAME_PERSONINFO = "PersonID, ChineseName, EnglishName, NameAbstraction," +
			" Gender, Address, Birthday, Nation, Nationality, HomePhoneNumber, OfficePhoneNumber, "
			+ "MaritalStatus, IDCardNumber, EducationLevel, PersonStatus, person_code ";

	/**
	 * Key column passed to SqlUtil as the update condition; updatePerson binds its value last, at
	 * index 16.
	 */
	private static final String UPDATE_FIELDS_WHERE_PERSONINFO = "PersonID ";

	/**
	 * SQL_CALC_FOUND_ROWS makes MySQL count all matching rows despite a LIMIT, so queryPerson can
	 * read the total after fetching one page. getPersonList reuses this text without any LIMIT.
	 */
	private static final String SQL_QUERYALL_BY_WHERE_PERSONINFO = "SELECT SQL_CALC_FOUND_ROWS " + FIELDS_NAME_PERSONINFO
			+ " FROM " + TABLE_NAME_PERSONINFO;
	/**
	 * Status value for a usable person or job role. deletePerson writes a different value, so
	 * logically deleted persons drop out of every query that filters on this one.
	 */
	private static final String ACTIVE = "active";

	/**
	 * 
	 * @return the singleton instance of PersonInfoTM {@link PersonInfoTM}
	 */
	public static PersonInfoTM getInstance() {
		if (personInfoTM == null) {
			personInfoTM = new PersonInfoTM();
		}
		return personInfoTM;
	}

	/**
	 * Add the new person to system
	 * 
	 * @param conn
	 * @param person
	 *            - Represent the logic structure of {@link PersonInfo}
	 * @return the last inserted record ID
	 * @throws SQLException
	 *             if DB error occurs
	 */
	public int addPerson(Connection conn, PersonInfo person) throws SQLException {
		Statement statement = null;
		ResultSet rs = null;

		SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_PERSONINFO);
		String sql = "";

		LOGGER.debug("Add Person sql: " + sql);
		try {
			// A personID of zero or below means the database assigns the ID. Any positive value is
			// written as given and returned unchanged.
			if (person.personID <= 0) {
				addPersonNoSpecifyId(conn, person, sqlUtil);
				statement = conn.createStatement();
				// In MySQL, Last_insert_ID is tracked per connection, so it must run on the same
				// conn right after the insert to return the ID just generated.
				rs = statement.executeQuery("select Last_insert_ID()");
				if (rs.next()) {
					return rs.getInt(1);
				} else {
					// If the ID query returns no row, the method raises an SQLException instead of
					// returning a zero ID.
					throw new SQLException("Get last insert Person ID error");
				}
			} else {
				addPersonWithSpecifyId(conn, person, sqlUtil);
				return person.personID;
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(statement);
		}
	}

	/**
	 * Inserts using INSERT_UPDATE_FIELDS_NAME_PERSONINFO, binding indexes 1 to 15 in that list's
	 * column order. The statement is closed in finally even if binding throws.
	 */
	private void addPersonNoSpecifyId(Connection conn, PersonInfo person, SqlUtil sqlUtil) throws SQLException {
		PreparedStatement ps = null;
		String sql = sqlUtil.getInsertSQL(INSERT_UPDATE_FIELDS_NAME_PERSONINFO);

		try {
			ps = conn.prepareStatement(sql);

			ps.setString(1, person.chineseName);
			ps.setString(2, person.englishName);
			ps.setString(3, person.nameAbstr);
			ps.setString(4, person.gender);
			ps.setString(5, person.address);
			ps.setString(6, person.birthDay);
			ps.setString(7, person.nation);
			ps.setString(8, person.nationality);
			ps.setString(9, person.homePhone);
			ps.setString(10, person.businessPhone);
			ps.setString(11, person.maritalStatus);
			ps.setString(12, person.idCard);
			ps.setString(13, person.educationLevel);
			ps.setString(14, person.status);
			ps.setString(15, person.personCode);

			// A zero row count is only logged, and addPerson still goes on to read Last_insert_ID.
			if (ps.executeUpdate() == 0) {
				LOGGER.error("Insert failed, return row number is 0.");
			}
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Inserts with an explicit PersonID at index 1. Unlike the other insert path, this one does
	 * not check the row count.
	 */
	private void addPersonWithSpecifyId(Connection conn, PersonInfo person, SqlUtil sqlUtil) throws SQLException {
		PreparedStatement ps = null;
		String sql = sqlUtil.getInsertSQL(INSERT_FIELDS_NAME_PERSONINFO);

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, person.personID);
			ps.setString(2, person.chineseName);
			ps.setString(3, person.englishName);
			ps.setString(4, person.nameAbstr);
			ps.setString(5, person.gender);
			ps.setString(6, person.address);
			ps.setString(7, person.birthDay);
			ps.setString(8, person.nation);
			ps.setString(9, person.nationality);
			ps.setString(10, person.homePhone);
			ps.setString(11, person.businessPhone);
			ps.setString(12, person.maritalStatus);
			ps.setString(13, person.idCard);
			ps.setString(14, person.educationLevel);
			ps.setString(15, person.status);
			ps.setString(16, person.personCode);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Updated the person info
	 * 
	 * @param conn
	 * @param person
	 *            - Represent the logic structure of {@link PersonInfo}
	 * @throws SQLException
	 *             if DB error occurs
	 */
	public void updatePerson(Connection conn, PersonInfo person) throws SQLException {

		PreparedStatement pstmt = null;
		SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_PERSONINFO);
		// The SET values take indexes 1 to 15 from the shared column list, and the PersonID
		// condition takes 16.
		String sql = sqlUtil.getUpdateSQL(INSERT_UPDATE_FIELDS_NAME_PERSONINFO, UPDATE_FIELDS_WHERE_PERSONINFO);

		LOGGER.debug("Update Person sql: " + sql);
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, person.chineseName);
			pstmt.setString(2, person.englishName);
			pstmt.setString(3, person.nameAbstr);
			pstmt.setString(4, person.gender);
			pstmt.setString(5, person.address);
			pstmt.setString(6, person.birthDay);
			pstmt.setString(7, person.nation);
			pstmt.setString(8, person.nationality);
			pstmt.setString(9, person.homePhone);
			pstmt.setString(10, person.businessPhone);
			pstmt.setString(11, person.maritalStatus);
			pstmt.setString(12, person.idCard);
			pstmt.setString(13, person.educationLevel);
			pstmt.setString(14, person.status);
			pstmt.setString(15, person.personCode);
			pstmt.setLong(16, person.personID);
			// Updating a PersonID that does not exist changes nothing and raises no error; only a
			// debug line is written.
			if (pstmt.executeUpdate() == 0) {
				LOGGER.debug("Update failed, return row number is 0.");
			}
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
		}
	}

	/**
	 * The deletion is a logic delete, not physical delete
	 * 
	 * @param conn
	 * @param personID
	 * @throws SQLException
	 *             if DB error occurs
	 */
	public void deletePerson(Connection conn, int personID) throws SQLException {
		// Soft delete: only PersonStatus changes, to a value other than ACTIVE. The row can still
		// be read by getPersonList, getUserLinkedStaff, getPersonsByOrgId and
		// getPersonsByPersonCode, which do not filter on status.
		PreparedStatement ps = null;
		StringBuilder builder = new StringBuilder();
		builder.append(" UPDATE ").append(TABLE_NAME_PERSONINFO);
		builder.append(" SET PersonStatus=?");
		builder.append(" WHERE PersonID=?");
		try {
			ps = conn.prepareStatement(builder.toString());

			ps.setString(1, "disactive");
			ps.setLong(2, personID);

			if (ps.executeUpdate() == 0) {
				LOGGER.debug("Delete failed, return row number is 0.");
			}
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Queries persons page by page with the simple query parameters of the
	 * given condition.
	 * 
	 * @param conn
	 * @param queryCond
	 * @param pageNum
	 * @param counterPerPage
	 * @return the persons of the page and the total count of matching records
	 * @throws SQLException
	 */
	public MultiPagePersonInfo queryPerson(Connection conn, PersonQuery queryCond, int pageNum, int counterPerPage)
			throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int totalCount = 0;

		// Conditions come back without a leading AND. When the query sets no field, the result is
		// empty, no WHERE is added, and every row matches.
		String querySql = personQueryToString(queryCond);
		StringBuilder builder = new StringBuilder();
		builder.append(SQL_QUERYALL_BY_WHERE_PERSONINFO);
		if (querySql != null && querySql.length() > 0) {
			builder.append(" WHERE ");
			builder.append(querySql);
		}
		// The tab only separates ORDER BY from the preceding condition text. Example: page 3 with
		// 20 per page appends LIMIT 40,20.
		builder.append("\tORDER BY ChineseName ").append(getLimitSQL(pageNum, counterPerPage));
		List personList;
		try {
			LOGGER.debug(builder.toString());
			ps = conn.prepareStatement(builder.toString());
			// Values arrive in the same order as the placeholders from personQueryToString, so the
			// value at list index i binds to placeholder i+1.
			List<String> queryParams = personQueryParameters(queryCond);
			for (int i = 0; i < queryParams.size(); i++) {
				ps.setString(i + 1, queryParams.get(i));
			}
			rs = ps.executeQuery();
			personList = convertRStoList(rs);

			// getResultCount is inherited from TVMbase and is given this same statement. It runs
			// after the page is read and before finally closes ps.
			totalCount = getResultCount(ps);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return getMultiResults(personList, totalCount);
	}

	/**
	 * Get all persons.
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public PersonInfo[] getPersonList(Connection conn) throws SQLException {
		// Returns every row, active or not, with no filter, ordering or limit.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<PersonInfo> personList;
		try {
			LOGGER.debug(SQL_QUERYALL_BY_WHERE_PERSONINFO);
			pstmt = conn.prepareStatement(SQL_QUERYALL_BY_WHERE_PERSONINFO);
			rs = pstmt.executeQuery();
			personList = convertRStoList(rs);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
		}
		return personList.toArray(new PersonInfo[personList.size()]);
	}

	/**
	 * Reads the result set from its current position to the end. An empty result gives an empty
	 * list, never null.
	 */
	private List<PersonInfo> convertRStoList(ResultSet rs) throws SQLException {
		List<PersonInfo> personList = new ArrayList<PersonInfo>();
		PersonInfo personInfo;
		while (rs.next()) {
			personInfo = extractPersonInfoFromResultSet(rs);
			personList.add(personInfo);
		}
		return personList;
	}

	/**
	 * Text columns, Birthday and person_code all map NULL to an empty string.
	 */
	private PersonInfo extractPersonInfoFromResultSet(ResultSet rs) throws SQLException {
		PersonInfo personInfo = new PersonInfo();
		// getInt yields 0 for a NULL PersonID. Reading by column name lets this method serve the
		// explicit column list as well as the pi.* and p.* selects.
		personInfo.personID = rs.getInt("PersonID");
		personInfo.chineseName = emptyIfNull(rs.getString("ChineseName"));
		personInfo.englishName = emptyIfNull(rs.getString("EnglishName"));
		personInfo.nameAbstr = emptyIfNull(rs.getString("NameAbstraction"));
		personInfo.gender = emptyIfNull(rs.getString("Gender"));
		personInfo.address = emptyIfNull(rs.getString("Address"));
		// Birthday is read as a java.sql.Date, whose toString gives the yyyy-mm-dd text form; any
		// time part the column holds is dropped.
		personInfo.birthDay = rs.getDate("Birthday") == null ? "" : "" + rs.getDate("Birthday").toString();
		personInfo.nation = emptyIfNull(rs.getString("Nation"));
		personInfo.nationality = emptyIfNull(rs.getString("Nationality"));
		personInfo.homePhone = emptyIfNull(rs.getString("HomePhoneNumber"));
		personInfo.businessPhone = emptyIfNull(rs.getString("OfficePhoneNumber"));
		personInfo.maritalStatus = emptyIfNull(rs.getString("MaritalStatus"));
		personInfo.idCard = emptyIfNull(rs.getString("IDCardNumber"));
		personInfo.educationLevel = emptyIfNull(rs.getString("EducationLevel"));
		personInfo.status = emptyIfNull(rs.getString("PersonStatus"));
		personInfo.personCode = rs.getString("person_code") == null ? "" : rs.getString("person_code");

		return personInfo;
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Packs the page rows together with the separate total. countOfRecord exceeds persons.length
	 * whenever more pages exist.
	 */
	private MultiPagePersonInfo getMultiResults(List personList, int totalCount) {
		MultiPagePersonInfo multiPagePerson = new MultiPagePersonInfo();
		multiPagePerson.countOfRecord = totalCount;
		multiPagePerson.persons = (PersonInfo[]) personList.toArray(new PersonInfo[personList.size()]);
		return multiPagePerson;
	}

	/**
	 * pageNum is 1-based: page 1 starts at offset 0, and page 3 with 20 per page starts at 40.
	 * Values are not clamped, so callers must pass pageNum of at least 1, because pageNum 0 gives
	 * a negative offset.
	 */
	private int getStartIndex(int pageNum, int counterPerPage) {
		int startIndex = 0;
		try {
			startIndex = (pageNum - 1) * counterPerPage;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return startIndex;
	}

	/**
	 * Emits the offset-first form, LIMIT start,count.
	 */
	@Override
	protected String getLimitSQL(int pageNum, int counterPerPage) {
		StringBuilder builder = new StringBuilder();
		builder.append(" LIMIT ").append(getStartIndex(pageNum, counterPerPage)).append(",").append(counterPerPage);
		LOGGER.debug(builder.toString());
		return builder.toString();
	}

	/**
	 * Returns an empty string when the value or the column name is null or empty, so an unset
	 * query field adds neither a condition nor a placeholder. Otherwise the fragment starts with
	 * AND, so fragments can be chained.
	 */
	private String fieldToSQLLike(String field, String value) {
		if (value == null || value.length() <= 0 || field == null || field.length() <= 0) {
			return "";
		} else {
			return " AND " + field + " like ?";
		}
	}

	/**
	 * Follows the same emptiness rule as fieldToSQLLike but tests exact equality.
	 */
	private String fieldToSQLEqual(String field, String value) {
		if (value == null || value.length() <= 0 || field == null || field.length() <= 0) {
			return "";
		} else {
			return " AND " + field + " = ?";
		}
	}

	/**
	 * The order here must match personQueryParameters: the four LIKE fields, then the seven
	 * equality fields, then the upper and lower birthday bounds.
	 */
	private String personQueryToString(PersonQuery queryCondition) {
		StringBuilder builder = new StringBuilder();
		builder.append(fieldToSQLLike("ChineseName", queryCondition.chineseName));
		builder.append(fieldToSQLLike("EnglishName", queryCondition.englishName));
		builder.append(fieldToSQLLike("NameAbstraction", queryCondition.nameAbstr));
		builder.append(fieldToSQLLike("IDCardNumber", queryCondition.idCard));
		builder.append(fieldToSQLEqual("Gender", queryCondition.gender));
		builder.append(fieldToSQLEqual("Nation", queryCondition.nation));
		builder.append(fieldToSQLEqual("Nationality", queryCondition.nationality));
		builder.append(fieldToSQLEqual("MaritalStatus", queryCondition.maritalStatus));
		builder.append(fieldToSQLEqual("EducationLevel", queryCondition.educationLevel));
		builder.append(fieldToSQLEqual("PersonStatus", queryCondition.status));
		builder.append(fieldToSQLEqual("person_code", queryCondition.personCode));

		// The upper bound becomes Birthday <= and comes before the lower bound, matching the order
		// of their values in personQueryParameters.
		String upDate = queryCondition.upboundBirthDay;
		String lowDate = queryCondition.lowboundBirthDay;
		if (upDate != null && upDate.length() > 0) {
			builder.append(" AND Birthday <= ?");
		}
		if (lowDate != null && lowDate.length() > 0) {
			builder.append(" AND Birthday >= ?");
		}
		// drop the leading " AND"
		if (builder.length() >= 4) {
			// Example: chineseName Li and gender M give " AND ChineseName like ? AND Gender = ?",
			// which becomes " ChineseName like ? AND Gender = ?". An empty builder has length 0
			// and stays empty.
			builder.delete(0, 4);
		}
		return builder.toString();
	}

	/**
	 * Skips null and empty values with the same test the fragment builders use, so the list length
	 * equals the placeholder count. Only the four LIKE values pass through
	 * L10NBean.escapeForSqlLikeField; equality and birthday values are bound as given.
	 */
	private List<String> personQueryParameters(PersonQuery queryCondition) {
		List<String> params = new ArrayList<String>();
		String[] likeValues = { queryCondition.chineseName, queryCondition.englishName, queryCondition.nameAbstr,
				queryCondition.idCard };
		for (String value : likeValues) {
			if (value != null && value.length() > 0) {
				params.add(L10NBean.escapeForSqlLikeField(value));
			}
		}
		String[] equalValues = { queryCondition.gender, queryCondition.nation, queryCondition.nationality,
				queryCondition.maritalStatus, queryCondition.educationLevel, queryCondition.status,
				queryCondition.personCode, queryCondition.upboundBirthDay, queryCondition.lowboundBirthDay };
		for (String value : equalValues) {
			if (value != null && value.length() > 0) {
				params.add(value);
			}
		}
		return params;
	}

	/**
	 * @param roleName empty array or blank first name -> all persons; others -> having these role names
	 * @param isOnline if TRUE, only return online persons, otherwise not
	 */
	public PersonInfo[] getPersonsByRoleName(Connection conn, String[] roleName, boolean isOnline) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;

		boolean isRestrictRole = false;

		// A null roleName array fails here. An empty array, or a blank first entry, turns the role
		// filter off, and the remaining entries are then ignored.
		if (roleName.length > 0 && roleName[0].trim().length() != 0)
			isRestrictRole = true;

		StringBuilder builder = new StringBuilder();
		// DISTINCT is needed because the joins can repeat a person once per matching employment,
		// role or user row.
		builder.append("select distinct PersonInfo.PersonID,ChineseName, EnglishName, NameAbstraction," +
				" Gender, Address, Birthday, Nation, Nationality, HomePhoneNumber, OfficePhoneNumber, "
				+ "MaritalStatus, IDCardNumber, EducationLevel, PersonStatus, person_code ");
		if (isRestrictRole)
			builder.append("from PersonInfo,EmpRelation,StaffRoleRelation,JobRole ");
		else
			builder.append("from PersonInfo,EmpRelation ");
		if (isOnline)
			builder.append(",UserManagement ");
		// Placeholders 1 to 3 are the person status and then the current time twice. The
		// employment window is open-ended when EmpEndTime is NULL.
		builder.append(
				"where PersonStatus=? and PersonInfo.PersonID=EmpRelation.PersonID and EmpStartTime<=? and (EmpEndTime>=? or EmpEndTime is null) ");
		if (isRestrictRole) {
			// Placeholders 4 to 6 cover the role window and the role status, and role names start
			// at 7. Example: two names give "in (?,?)", bound at 7 and 8.
			builder.append(
					"and PersonInfo.PersonID=StaffRoleRelation.PersonID and SRRStartTime<=? and (SRREndTime>=? or SRREndTime is null) and JobRoleStatus=? ");
			builder.append("and StaffRoleRelation.JobRoleID=JobRole.JobRoleID");
			builder.append(" and JobRoleName in (");
			for (int i = 0; i < roleName.length; i++) {
				builder.append("?");
				if (i < roleName.length - 1)
					builder.append(",");
			}
			builder.append(")");
		}
		if (isOnline)
			builder.append(" and PersonInfo.PersonID=UserManagement.PersonID and UserManagement.Status='" + ONLINE + "'");
		builder.append("\tORDER BY ChineseName ");
		List<PersonInfo> personList;
		try {
			LOGGER.debug(builder.toString());
			ps = conn.prepareStatement(builder.toString());

			// One timestamp is shared by all time checks, so every check tests the same instant.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			ps.setString(1, ACTIVE);
			ps.setTimestamp(2, timestamp);
			ps.setTimestamp(3, timestamp);
			if (isRestrictRole) {
				ps.setTimestamp(4, timestamp);
				ps.setTimestamp(5, timestamp);
				ps.setString(6, ACTIVE);
				for (int i = 0; i < roleName.length; i++) {
					ps.setString(7 + i, roleName[i]);
				}
			}
			rs = ps.executeQuery();
			personList = convertRStoList(rs);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return personList.toArray(new PersonInfo[personList.size()]);
	}

	/**
	 * Get the Person info by the User ID
	 * 
	 * @param conn
	 * @param userID
	 * @return the specific Person info {@link PersonInfo}
	 * @throws SQLException
	 */
	public PersonInfo getUserLinkedStaff(Connection conn, int userID) throws SQLException {
		String sql = "SELECT pi.* FROM UserManagement u INNER JOIN PersonInfo pi ON u.PersonID = pi.PersonID WHERE u.UserID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Starts as an empty PersonInfo, so an unknown userID returns that object rather than
		// null. If several rows match, the last one read wins.
		PersonInfo personInfo = new PersonInfo();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, userID);
			rs = ps.executeQuery();
			while (rs.next()) {
				personInfo = extractPersonInfoFromResultSet(rs);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}

		return personInfo;
	}

	/**
	 * Get the Person info by the Org ID
	 * 
	 * @param conn
	 * @param orgId
	 * @return the list of Person info under this Org {@link PersonInfo}
	 * @throws SQLException
	 */
	public PersonInfo[] getPersonsByOrgId(Connection conn, int orgId) throws SQLException {
		String sql = "";
		// -1 selects persons employed in any org whose DSFlag is true, and any other value matches
		// one OrgID. Neither branch checks employment dates or PersonStatus.
		if (orgId == -1) {
			sql = "SELECT DISTINCT pi.* FROM PersonInfo pi INNER JOIN EmpRelation er ON pi.PersonID = er.PersonID "
					+ "INNER JOIN OrgInfo oi ON er.OrgID = oi.OrgID WHERE oi.DSFlag = TRUE";
		} else {
			sql = "SELECT DISTINCT pi.* FROM PersonInfo pi INNER JOIN EmpRelation er ON pi.PersonID = er.PersonID "
					+ "INNER JOIN OrgInfo oi ON er.OrgID = oi.OrgID WHERE oi.OrgID = ?";
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<PersonInfo> returnList = new ArrayList<PersonInfo>();
		try {
			ps = conn.prepareStatement(sql);
			if (orgId != -1)
				ps.setInt(1, orgId);
			rs = ps.executeQuery();
			PersonInfo personInfo;
			while (rs.next()) {
				personInfo = extractPersonInfoFromResultSet(rs);
				returnList.add(personInfo);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return returnList.toArray(new PersonInfo[returnList.size()]);
	}

	/**
	 * Get the Person info by job role Id.
	 * 
	 * @param dsDate
	 *            yyyy-MM-dd
	 */
	public PersonInfo[] getPersonsByRoleId(Connection conn, int roleId, String dsDate) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuilder builder = new StringBuilder();
		builder.append("select distinct p.*");
		builder.append(" FROM StaffRoleRelation sr, PersonInfo p ");
		builder.append("WHERE  p.PersonID=sr.PersonID and p.PersonStatus='active'");
		// -1 drops both the role and end-time filters, which gives every active person with any
		// role relation. roleId is an int, so it is appended as digits. dsDate is bound only in
		// this branch, as a string compared with SRREndTime.
		if (roleId != -1) {
			builder.append(" and (SRREndTime>=? or SRREndTime is null) and sr.JobRoleID=")
					.append(roleId);
		}
		builder.append("\tORDER BY ChineseName ");
		List<PersonInfo> personList;
		try {
			LOGGER.debug(builder.toString());
			ps = conn.prepareStatement(builder.toString());
			if (roleId != -1) {
				ps.setString(1, dsDate);
			}
			rs = ps.executeQuery();
			personList = convertRStoList(rs);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return personList.toArray(new PersonInfo[personList.size()]);
	}

	/**
	 * Totally delete the record with the personID. Caution that all information
	 * are deleted from DB. So please use this delete operation carefully
	 * 
	 * @param conn
	 * @param personID
	 * @throws SQLException Throws exception if a database access error occurs
	 */
	public void clearPerson(Connection conn, int personID) throws SQLException {
		// Physically deletes the PersonInfo row and nothing else. A zero row count is only logged.
		PreparedStatement ps = null;
		StringBuilder builder = new StringBuilder();
		builder.append(" DELETE from ").append(TABLE_NAME_PERSONINFO);
		builder.append(" WHERE PersonID=?");
		try {
			ps = conn.prepareStatement(builder.toString());
			ps.setLong(1, personID);
			if (ps.executeUpdate() == 0) {
				LOGGER.debug("Clear failed, return row number is 0.");
			}
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Get PersonInfo by person code. If no data has found, return null.
	 * 
	 * @param personCode
	 * @param conn
	 * @return PersonInfo
	 * @throws ServException if an error occurs
	 */
	public PersonInfo getPersonsByPersonCode(String personCode, Connection conn)
			throws ServException {
		String sql = "SELECT * FROM PersonInfo WHERE person_code = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		PersonInfo personInfo = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, personCode);
			rs = ps.executeQuery();
			// If several persons share a code, only the first row returned is used.
			if (rs.next()) {
				personInfo = extractPersonInfoFromResultSet(rs);
			}
		} catch (SQLException ex) {
			// The SQLException is logged and replaced by a ServException that carries only its
			// message.
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return personInfo;
	}

	/**
	 * If staff exists update it else insert new.
	 * <li>person code is not null
	 * <li>person name is not null
	 * 
	 * @param personCode
	 * @param personName
	 * @param conn
	 * @return PersonInfo
	 * @throws ServException Throws exception if a database access error occurs
	 */
	public PersonInfo addOrUpdatePersonInfo(String personCode,
			String personName, Connection conn) throws ServException {
		try {
			// A lookup failure arrives as a ServException, which the first catch logs again and
			// rethrows unchanged.
			PersonInfo personInfo = getPersonsByPersonCode(personCode, conn);
			if (null == personInfo) {
				personInfo = new PersonInfo();
				personInfo.personCode = personCode;
				personInfo.chineseName = personName;
				personInfo.status = ACTIVE;
				// A new person gets ACTIVE status and the current date from DateUtil as birthday.
				// The ID from addPerson is stored back on the returned object.
				personInfo.birthDay = DateUtil.getCurrentDate();
				personInfo.personID = addPerson(conn, personInfo);
			} else if (!personName.equals(personInfo.chineseName)) {
				personInfo.chineseName = personName;
				updatePerson(conn, personInfo);
			}
			return personInfo;
		} catch (ServException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		} catch (Exception ex) {
			// Any other failure, including an SQLException from addPerson or updatePerson and any
			// runtime exception, is wrapped into a ServException with its message.
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}
	}
}
