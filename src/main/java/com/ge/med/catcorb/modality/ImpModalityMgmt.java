/*
 * Serves the modality-management web service: it reads, adds, updates and deletes modality rows,
 * lists modality types, names, stations and locations, and copies one modality's procedures and
 * procedure steps onto another. Most methods take a pooled connection and close it in a finally
 * block. The three write methods share one pattern: they run SQL built by ValueObjParser, and
 * exactly one changed row counts as success. Success triggers a refresh of order matching and
 * modality worklist actions and maps the result to 0; an audit event is then recorded whether the
 * write succeeded or not. Read methods mostly turn failures into a ServException carrying a
 * generic server-error text, while writes log the failure and return -1.
 */
package com.ge.med.catcorb.modality;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.CodeGenerator;
import com.ge.med.catcorb.Modality;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.ModalityTypeAndModalityInfo;
import com.ge.med.catcorb.ModalityTypeInfoOB;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.catcorb.procedure.ProcedureDao;
import com.ge.med.catcorb.procedure.ProcedureMgmtOperations;
import com.ge.med.catcorb.procedurestep.ProcedureStepMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.dragon.rispacs.qa.match.IMatchOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.worklist.ImpWorklist;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * This class is used for Modality management.
 */
@WebService(name = "ModalityMgmtService", endpointInterface = "com.ge.med.catcorb.modality.ModalityMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpModalityMgmt implements ModalityMgmtOperations {
	/**
	 * Resolved once when the class loads. It is the only text most read paths put in a
	 * ServException, so callers never see the underlying database message;
	 * getModalityWithPermission is the exception and passes the SQL message through.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	private static final Logger LOGGER = Logger.getLogger(ImpModalityMgmt.class);

	/**
	 * This method is used to inquire related modality information.
	 * 
	 * @param mdob
	 *            a valid object instance of ModalityInfoOB。
	 * @return the return value is an ModalityInfoOB array with at least length of
	 *         zero.If there is any exceptions such as database connection problems, an
	 *         ServException is thrown.
	 */
	@Override
	public ModalityInfoOB[] disModalityInfo(ModalityInfoOB mdob) throws ServException {
		// The "sel" parser turns the fields set on mdob into a select statement. The same mdob is
		// later given to resultToOBArr as the template for the objects built from each row.
		ValueObjParser vop = new ValueObjParser("sel");
		// Parsing happens before the try, so an exception here reaches the caller as is, not as a
		// ServException.
		String disSql = vop.parse(mdob);
		Statement stmt = null;
		ResultSet rs = null;
		ModalityInfoOB[] modObArr = null;
		Connection con = ConnectionPool.getConnection();
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValModality atv = new AttriToValModality();
			// resultToOBArr returns Object[], so each element is cast one by one. Casting the
			// whole array to ModalityInfoOB[] would throw unless its runtime type already were
			// that.
			Object[] modObjTem = TypeConvert.resultToOBArr(rs, mdob, atv);
			int len = modObjTem.length;
			modObArr = new ModalityInfoOB[len];
			for (int i = 0; i < len; i++) {
				modObArr[i] = (ModalityInfoOB) modObjTem[i];
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Closed in reverse order of opening: result set, statement, then connection.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		return modObArr;
	}

	/**
	 * This method is used to add related modality information.
	 * 
	 * @param mdob
	 *            a valid object instance of ModalityInfoOB instance.
	 * @return 0 if the modality has been added successfully; otherwise the non-zero
	 *         result of the redundancy check, or -1 on failure.
	 */
	public int addModality(ModalityInfoOB mdob, AuditCommon auditCom) {
		Connection con = ConnectionPool.getConnection();
		ModalityProcess pro = new ModalityProcess();
		// The redundancy check runs on the same connection before the try, with an empty id
		// argument where the update path passes mdob.modalityId. Any non-zero result is handed
		// back unchanged, so callers must tell it apart from 0 (added) and -1 (failed).
		int numb = pro.checkRedundance(con, mdob.modalityName, mdob.modalityAbbr,
				mdob.stationName, "");

		Statement stmt = null;
		int num = -1;

		try {
			if (numb != 0) {
				// Returning inside the try still runs the finally block, so the connection is
				// closed. The match refresh and the audit event below are skipped for a rejected
				// entry.
				return numb;
			}

			ValueObjParser vop = new ValueObjParser("add");
			String disSql = vop.parse(mdob);

			ModalityDao modalityDao = new ModalityDao();
			// Called on the same connection just before the insert, with the index, id and
			// w_21depid fields of mdob.
			modalityDao.prepareSequence(mdob.index, mdob.modalityId, mdob.w_21depid, con);
			stmt = con.createStatement();
			// num becomes the JDBC update count. Only 1 is turned into 0 below; any other count,
			// such as 0, is returned as is.
			num = stmt.executeUpdate(disSql);
			LOGGER.info("user " + auditCom.username + " add a piece of modality info");
		} catch (SQLException e) {
			// Both catch blocks only log, so num keeps -1 and the audit below records a failure.
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		// Exactly one inserted row counts as success. Then the "match" service refreshes order
		// matching, all modality worklist actions are refreshed, and num becomes 0. Example:
		// executeUpdate returns 1, both refreshes run, and 0 is returned; an exception leaves -1,
		// no refresh runs, and -1 is returned.
		if (num == 1) {
			IMatchOperations matchClient = (IMatchOperations) ServiceFactory
					.getService("match");
			matchClient.refreshOrderMatch();
			ImpWorklist.refreshAllModalityActions();
			num = 0;
		}

		// Runs after the connection is closed, for success and failure alike, with success flagged
		// as num == 0. Each write method passes its own event code.
		AuditUtil.auditSecurityEvent(54, auditCom, 0, null,
				AuditUtil.OBtoPropArray(mdob), num == 0, null);
		return num;
	}

	/**
	 * This method is used to update related modality information.
	 * 
	 * @param mdob
	 *            a valid object instance of ModalityInfoOB .
	 * @return 0 if the modality has been updated successfully; otherwise the non-zero
	 *         result of the redundancy check, or -1 on failure.
	 */
	public int upModalityc(ModalityInfoOB mdob, AuditCommon auditCom) {
		Connection con = ConnectionPool.getConnection();
		ModalityProcess pro = new ModalityProcess();
		Statement stmt = null;
		int num = -1;
		try {
			// Unlike in addModality, the redundancy check sits inside the try, so its exceptions
			// are logged and leave num at -1. It passes the row's own modalityId.
			int numb = pro.checkRedundance(con, mdob.modalityName, mdob.modalityAbbr,
					mdob.stationName, mdob.modalityId);

			if (numb != 0) {
				return numb;
			}
			ValueObjParser vop = new ValueObjParser("up");
			String disSql = vop.parse(mdob);

			ModalityDao modalityDao = new ModalityDao();
			// The same sequence preparation as on the add path, again on the shared connection
			// before the update runs.
			modalityDao.prepareSequence(mdob.index, mdob.modalityId, mdob.w_21depid, con);
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			LOGGER.info("user " + auditCom.username + " modify a piece of modality info");
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		// Same success rule as add: exactly one updated row triggers both refreshes and maps the
		// result to 0.
		if (num == 1) {
			IMatchOperations matchClient = (IMatchOperations) ServiceFactory
					.getService("match");
			matchClient.refreshOrderMatch();
			ImpWorklist.refreshAllModalityActions();
			num = 0;
		}
		AuditUtil.auditSecurityEvent(55, auditCom, 0, null,
				AuditUtil.OBtoPropArray(mdob), num == 0, null);
		return num;

	}

	/**
	 * This method is used to delete related modality information.
	 * 
	 * @param mdob
	 *            a valid object instance of ModalityInfoOB .
	 * @return 0 if the modality has been deleted successfully; otherwise the update
	 *         count, or -1 on failure.
	 */
	public int delModalityc(ModalityInfoOB mdob, AuditCommon auditCom) {
		// Delete runs no redundancy check and no sequence preparation. The "del" parser builds the
		// statement from mdob before any connection is taken.
		ValueObjParser vop = new ValueObjParser("del");
		String disSql = vop.parse(mdob);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try {
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			LOGGER.info("user " + auditCom.username + " delete a piece of modality info");
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		// Only a single deleted row counts as success. If no row matched, the update count 0 is
		// returned and the audit records a failure.
		if (num == 1) {
			IMatchOperations matchClient = (IMatchOperations) ServiceFactory
					.getService("match");
			matchClient.refreshOrderMatch();
			ImpWorklist.refreshAllModalityActions();
			num = 0;
		}
		AuditUtil.auditSecurityEvent(56, auditCom, 0, null,
				AuditUtil.OBtoPropArray(mdob), num == 0, null);
		return num;
	}

	/**
	 * This method is used to display all the modality types.
	 * 
	 * @return the return value showed now the result of query in an array of type
	 *         ModalityInfoOB whose length at least will be zero. Type ModalityInfoOB,
	 *         ModalityInfoOB.w_11modalityTypeId stores the id of modality type.
	 *         ModalityInfoOB.w_12modalityTypeName stores the name of modality type.
	 */
	public ModalityInfoOB[] disModalityTypeInfo() throws ServException {
		// Reads every type in ModalityTypeInfo, whether or not any modality uses it, unlike
		// getActiveModalityTypes.
		String sql = "select ModalityTypeID,ModalityTypeName from ModalityTypeInfo";

		Connection connection = ConnectionPool.getConnection();
		Statement statement = null;
		ResultSet rs = null;
		ModalityInfoOB[] modalityInfoOB;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			// The private overload sizes the result array from the row count and fills one entry
			// per row.
			modalityInfoOB = disModalityTypeInfo(rs);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Closes the connection, statement and result set in one call.
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
		return modalityInfoOB;
	}

	/**
	 * This method is used to display all the modality types.
	 * 
	 * @param rs
	 *            the result set of modality types, one record per type.
	 * @return the return value showed now the result of query in an array of type
	 *         ModalityInfoOB whose length at least will be zero. Type ModalityInfoOB,
	 *         ModalityInfoOB.w_11modalityTypeId stores the id of modality type.
	 *         ModalityInfoOB.w_12modalityTypeName stores the name of modality type.
	 */
	private ModalityInfoOB[] disModalityTypeInfo(ResultSet rs) throws Exception {
		// A null result set yields an empty array rather than null.
		if (rs == null) {
			return new ModalityInfoOB[0];
		}
		// Moving to the last row gives the row count; for example, 5 rows give getRow() 5 and an
		// array of 5, and an empty set gives 0. beforeFirst then rewinds so the loop starts at the
		// first row.
		rs.last();
		ModalityInfoOB[] modalityInfoOB = new ModalityInfoOB[rs.getRow()];
		rs.beforeFirst();
		int index = 0;
		while (rs.next()) {
			String modalityTypeID = rs.getString(1);
			String modalityTypeName = rs.getString(2);
			ModalityInfoOB modalityOB = new ModalityInfoOB();
			modalityOB.w_11modalityTypeId = modalityTypeID;
			modalityOB.w_12modalityTypeName = modalityTypeName;
			modalityInfoOB[index] = modalityOB;
			index++;
		}
		return modalityInfoOB;
	}

	/**
	 * 查询所有的医技信息，即modality
	 * 
	 * @param modalityType 医技类型名称
	 * @return 该类型下所有modality的名称
	 */
	public String[] getAllModality(String modalityType) throws ServException {
		// Returns the names of the modalities whose type name equals modalityType. Single quotes
		// are doubled so the value stays inside the SQL literal; for example, O'X becomes 'O''X'.
		// A null type stays null after replace, and string concatenation then inserts the text
		// null.
		Connection connection = null;
		String[] modData = null;
		try {
			connection = ConnectionPool.getConnection();
			String sql = "select a.ModalityName " + "from ModalityInfo a,"
					+ "ModalityTypeInfo b " + "where a.ModalityTypeID=b.ModalityTypeID "
					+ "and b.ModalityTypeName='" + StringUtils.replace(modalityType, "'", "''") + "'";
			// Only the first column of each row is kept; no match gives an empty array.
			modData = queryDatabase(connection, sql);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return modData;
	}

	/**
	 * 查询所有的医技站点信息
	 * 
	 * @return 工作站名称
	 */
	public String[] getAllStationNames() throws ServException {
		Connection connection = null;
		String[] modData = null;
		try {
			connection = ConnectionPool.getConnection();
			// One entry per ModalityInfo row with no distinct, so a station shared by several
			// modalities appears more than once.
			String sql = "select StationName from ModalityInfo";
			modData = queryDatabase(connection, sql);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return modData;
	}

	/**
	 * 执行数据库查询
	 * 
	 * @param connection
	 *            数据库连接
	 * @param sql
	 *            要执行的语句
	 * @return 查询结果的第一列
	 */
	private String[] queryDatabase(Connection connection, String sql)
			throws SQLException {
		// executeQueryExt gives rows by columns; each row's column 0 is copied, so a query with no
		// rows yields an empty array.
		QueryStatement qs = new QueryStatement(connection);
		String[][] modTem = qs.executeQueryExt(sql);
		int len = modTem.length;
		String[] modData = new String[len];
		for (int i = 0; i < len; i++) {
			modData[i] = modTem[i][0];
		}
		return modData;
	}

	/**
	 * 以下函数返回值是所有的机器名称和机器所在的工作站
	 * 
	 * @return 机器名称和工作站名称
	 * @throws ServException
	 */

	public String[][] getAllModNames() throws ServException {
		// Each row is a pair of modality name and station name, in the order of the select list.
		String[][] modData = null;
		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			QueryStatement qs = new QueryStatement(connection);
			String sql = "select ModalityName,StationName from ModalityInfo";
			modData = qs.executeQueryExt(sql);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return modData;
	}

	/**
	 * 根据modality的名称返回对应的位置
	 * 
	 * @param modalityName
	 *            : modality的名称
	 * @return modality的位置，未找到时为空字符串
	 */
	public String getModalityLocationByModalityName(String modalityName)
			throws ServException {
		String[][] modLocations = null;
		String modLocation = "";
		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			QueryStatement qs = new QueryStatement(connection);
			// Quotes in the name are doubled, as in getAllModality.
			String sql = "select ModalityLocation from ModalityInfo where ModalityName = '"
					+ StringUtils.replace(modalityName, "'", "''") + "'";
			modLocations = qs.executeQueryExt(sql);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		// Only the first row's first column is used. If several modalities share the name,
		// whichever row the database returns first wins; no row leaves the empty string.
		if (modLocations.length > 0 && modLocations[0].length > 0) {
			modLocation = modLocations[0][0];
		}
		return modLocation;
	}

	/**
	 * Lists only types that have at least one modality with is_valid=1. Distinct keeps each type
	 * once: two valid modalities of the same type still give a single entry.
	 */
	public ModalityTypeInfoOB[] getActiveModalityTypes() throws ServException {
		String sql = "select distinct(a.ModalityTypeID), b.ModalityTypeName " +
				"from ModalityInfo a, ModalityTypeInfo b " +
				"where a.ModalityTypeID = b.ModalityTypeID and a.is_valid=1";
		Connection connection = ConnectionPool.getConnection();
		List<ModalityTypeInfoOB> modalityTypeList = new ArrayList<ModalityTypeInfoOB>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				ModalityTypeInfoOB ob = new ModalityTypeInfoOB();
				// parseString trims the value and maps null or empty to "", so no returned id or
				// name is null.
				ob.id = parseString(rs.getString("ModalityTypeID"));
				ob.name = parseString(rs.getString("ModalityTypeName"));
				modalityTypeList.add(ob);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return modalityTypeList.toArray(new ModalityTypeInfoOB[modalityTypeList.size()]);
	}
	
	/**
	 * Unlike the active list, every type is returned, including unused ones, sorted by name.
	 */
	public ModalityTypeInfoOB[] getAllModalityTypes() throws ServException {
		String sql = "SELECT ModalityTypeID, ModalityTypeName FROM ModalityTypeInfo ORDER BY ModalityTypeName";
		Connection connection = ConnectionPool.getConnection();
		List<ModalityTypeInfoOB> modalityTypeList = new ArrayList<ModalityTypeInfoOB>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				ModalityTypeInfoOB ob = new ModalityTypeInfoOB();
				ob.id = parseString(rs.getString("ModalityTypeID"));
				ob.name = parseString(rs.getString("ModalityTypeName"));
				modalityTypeList.add(ob);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return modalityTypeList.toArray(new ModalityTypeInfoOB[modalityTypeList.size()]);
	}

	/**
	 * Returns "" for null or empty input and the trimmed text otherwise. For example, " CT "
	 * becomes "CT", and an all-blank string trims to "".
	 */
	private String parseString(String in) {
		if (StringUtils.isNotEmpty(in)) {
			return in.trim();
		}
		return "";
	}

	@Override
	public ModalityInfoOB[] getModalityWithPermission(String userLoginName,
			String applcationName, String moduleName, String featureName)
			throws ServException {
		PermissionControllerOperations permissionController = new ImpPermissionGain();
		// The permission controller supplies the user's conditions for the given application,
		// module and feature, and MapConverter turns them into a map that drives the DAO query.
		Map<String, String> conditionMap = MapConverter.tranduceToMap(permissionController
				.getConditionInPermission(userLoginName, applcationName, moduleName,featureName));
		try {
			return new ModalityDao().getModalityWithPermission(conditionMap);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// Unlike the other read methods, this one passes the SQL message itself into the
			// ServException.
			throw new ServException(e.getMessage());
		}
	}

	@Override
	public ModalityInfoOB getModalityInfo(String modalityID) throws ServException {
		ModalityInfoOB modalityInfoOB = null;
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;

		// The id is bound as a parameter, so no quoting is needed here.
		final String sql = "SELECT ModalityID,ModalityName,DefaultStartTime,DefaultEndTime,DefaultInterval,interval_max_count,isNeedCallNumber,ModalityLocation FROM ModalityInfo WHERE ModalityID=?";
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, modalityID);
			rs = ps.executeQuery();
			// Only the first matching row is read. With no row, or on any exception (which is only
			// logged), null is returned.
			if (rs.next()) {
				modalityInfoOB = new ModalityInfoOB();
				// Numeric columns are read with getInt, so an SQL NULL becomes the text "0".
				modalityInfoOB.modalityId =  String.valueOf(rs.getInt("ModalityID"));
				modalityInfoOB.modalityName = rs.getString("ModalityName");
				modalityInfoOB.startTime = rs.getString("DefaultStartTime");
				modalityInfoOB.endTime = rs.getString("DefaultEndTime");
				modalityInfoOB.interval = rs.getString("DefaultInterval");
				modalityInfoOB.intervalMaxCount = String.valueOf(rs.getInt("interval_max_count"));
				modalityInfoOB.isNeedCallNumber = String.valueOf(rs.getInt("isNeedCallNumber"));
				// String.valueOf on a null location yields the text "null", not null.
				modalityInfoOB.modalityLocation = String.valueOf(rs.getString("ModalityLocation"));
			}
		} catch (Exception e) {
			LOGGER.error("exception happened when get ModalityInfo by ModalityId", e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}
		return modalityInfoOB;
	}

	/**
	 * 查询所有modalityType包含的modality信息
	 */
	public ModalityTypeAndModalityInfo[] getModalityTypeAndModalityInfos() {
    	// Uses the same active-type query as getActiveModalityTypes. Each type found is then
    	// filled with its modalities by a second query on the same connection.
    	String sql = "select distinct(a.ModalityTypeID), b.ModalityTypeName from ModalityInfo a, ModalityTypeInfo b where a.ModalityTypeID = b.ModalityTypeID and a.is_valid=1";
		Connection connection = ConnectionPool.getConnection();
		List<ModalityTypeAndModalityInfo> modalityTypeAndModalityInfoList = new ArrayList<ModalityTypeAndModalityInfo>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				ModalityTypeAndModalityInfo ob = new ModalityTypeAndModalityInfo();
				ob.modalityTypeID = rs.getInt("ModalityTypeID");
				ob.modalityTypeName = parseString(rs.getString("ModalityTypeName"));
				modalityTypeAndModalityInfoList.add(ob);
			}
			// The first result set and statement are closed before the per-type queries reuse the
			// connection; the finally block passes them to safeCloseAll again with the connection.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			for(ModalityTypeAndModalityInfo modalityType : modalityTypeAndModalityInfoList)
			{
				// The nested query does not filter on is_valid, so a listed type can include
				// modalities that are not valid. If that query fails, the type gets an empty
				// modality array.
				List<Modality> modalityList = getModalitiesByTypeID(modalityType.modalityTypeID, connection);
				modalityType.modalitys = modalityList.toArray(new Modality[modalityList.size()]);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// Any SQL failure of the outer query yields an empty array, never null and never an
			// exception.
			return new ModalityTypeAndModalityInfo[0];
		} finally {
			DatabaseUtil.safeCloseAll(connection, stmt, rs);
		}
		return modalityTypeAndModalityInfoList.toArray(new ModalityTypeAndModalityInfo[modalityTypeAndModalityInfoList.size()]);
	}
    	
	/**
	 * Replaces all procedures and procedure steps of the destination modality with copies of the
	 * source's. The destination's steps are deleted first, then its procedures. Each source
	 * procedure is inserted through ProcedureDao to get its new id, and its steps are added
	 * through the step service under that id. Work done before a failure is not undone, and the
	 * method returns false.
	 */
	public boolean copyProcedureSteps(
			@WebParam(partName = "sourceModalityID", name = "SourceModalityID", targetNamespace = "http://med.ge.com/rispacs/") String sourceModalityID,
			@WebParam(partName = "destModalityID", name = "DestModalityID", targetNamespace = "http://med.ge.com/rispacs/") String destModalityID,
			@WebParam(partName = "auditCom", name = "AuditCommon", targetNamespace = "http://med.ge.com/rispacs/") AuditCommon auditCom) {
		// Stays true unless one of the two checked exceptions is caught below.
		boolean result = true;
		// a modality already holds its own procedures; deleting the destination would delete the source
		if (StringUtils.equals(sourceModalityID, destModalityID)) {
			return result;
		}
		ProcedureStepMgmtOperations procedureStepMgmtOperations = (ProcedureStepMgmtOperations) ServiceFactory
				.getService("ProcedureStepMgmt");
		ProcedureMgmtOperations procedureMgmtOperations = (ProcedureMgmtOperations) ServiceFactory
				.getService("ProcedureMgmt");
		ProcedureInfoOB cloneProcedureInfo = null;
		ProcedureStepInfoOB cloneProcedureStepInfo = null;

		try {
			deleteProcedureStepsByModalityID(destModalityID, auditCom,
					procedureStepMgmtOperations);
			deleteProceduresByModalityID(destModalityID, auditCom,
					procedureMgmtOperations);

			ProcedureDao procedureDao = new ProcedureDao();
			ProcedureInfoOB[] sourceProcedureInfoOBs = disProcedureInfos(sourceModalityID,
					procedureMgmtOperations);
			for (ProcedureInfoOB sourceProcedureInfoOB : sourceProcedureInfoOBs) {
				cloneProcedureInfo = cloneProcedure2Modality(
						sourceProcedureInfoOB, destModalityID);
				// The generated id of the inserted clone becomes the parent id of every copied
				// step.
				int newProcedureID = procedureDao.addProcedure(cloneProcedureInfo);
				// Steps are looked up by the source procedure's id, so each clone receives exactly
				// its own source's steps.
				ProcedureStepInfoOB[] sourceProcedureStepInfoOBs = disProcedureStepInfos(
						sourceProcedureInfoOB.getProcedureId(),
						procedureStepMgmtOperations);
				for (ProcedureStepInfoOB sourceProcedureStepInfoOB : sourceProcedureStepInfoOBs) {
					cloneProcedureStepInfo = cloneProcedureStep2Modality(
							sourceProcedureStepInfoOB, newProcedureID);
					procedureStepMgmtOperations.addProcedureStepInfoc(cloneProcedureStepInfo,
							auditCom);
				}
			}
		} catch (SQLException e) {
			// ProcedureDao.addProcedure is the only call here that declares SQLException, so the
			// logged object is the procedure clone that failed.
			LOGGER.error("Add clone procedure fail. "
					+ ReflectionToStringBuilder.reflectionToString(cloneProcedureInfo));
			LOGGER.error(e.getMessage(), e);
			result = false;
		} catch (ServException e) {
			// A ServException can also come from the deletions and lookups, so the logged step
			// clone may be null or the last one built before the failure.
			LOGGER.error("Add clone procedure step fail. "
					+ ReflectionToStringBuilder.reflectionToString(cloneProcedureStepInfo));
			LOGGER.error(e.getMessage(), e);
			result = false;
		}
		return result;
	}

	/**
	 * Builds a new step that points at the new procedure id and copies each field listed from the
	 * source. Any field not set here keeps the value of a newly constructed object.
	 */
	private ProcedureStepInfoOB cloneProcedureStep2Modality(
			ProcedureStepInfoOB sourceProcedureStepInfoOB, int newProcedureID) {
		ProcedureStepInfoOB cloneProcedureStep = new ProcedureStepInfoOB();
		cloneProcedureStep.setW_21procedureId(String.valueOf(newProcedureID));

		cloneProcedureStep.setIndex(sourceProcedureStepInfoOB.getIndex());
		cloneProcedureStep.setBodyPartIDArray(sourceProcedureStepInfoOB
				.getBodyPartIDArray());
		cloneProcedureStep.setAllowDirectArrived(sourceProcedureStepInfoOB
				.getAllowDirectArrived());
		cloneProcedureStep.setExposeCount(sourceProcedureStepInfoOB.getExposeCount());
		cloneProcedureStep.setFilmCount(sourceProcedureStepInfoOB.getFilmCount());
		cloneProcedureStep
				.setHisPriceAmount(sourceProcedureStepInfoOB.getHisPriceAmount());
		cloneProcedureStep.setHisPriceId(sourceProcedureStepInfoOB.getHisPriceId());
		cloneProcedureStep.setInjectCount(sourceProcedureStepInfoOB.getInjectCount());
		cloneProcedureStep.setIsEnhanced(sourceProcedureStepInfoOB.getIsEnhanced());
		cloneProcedureStep.setProcedureStepComment(sourceProcedureStepInfoOB
				.getProcedureStepComment());
		cloneProcedureStep.setProcedureStepContrastAgent(sourceProcedureStepInfoOB
				.getProcedureStepContrastAgent());
		cloneProcedureStep.setWorkload(sourceProcedureStepInfoOB.getWorkload());
		cloneProcedureStep.setW_31diagGroupId(sourceProcedureStepInfoOB
				.getW_31diagGroupId());
		cloneProcedureStep.setProcedureStepCode(sourceProcedureStepInfoOB
				.getProcedureStepCode());
		cloneProcedureStep.setProcedureStepDescription(sourceProcedureStepInfoOB
				.getProcedureStepDescription());
		cloneProcedureStep.setProcedureStepLocation(sourceProcedureStepInfoOB
				.getProcedureStepLocation());
		cloneProcedureStep.setProcedureStepName(sourceProcedureStepInfoOB
				.getProcedureStepName());
		cloneProcedureStep.setProcedureStepPreMedication(sourceProcedureStepInfoOB
				.getProcedureStepPreMedication());
		cloneProcedureStep.setProcedureStepShortCutKey(sourceProcedureStepInfoOB
				.getProcedureStepShortCutKey());
		cloneProcedureStep
				.setSpareCount1(sourceProcedureStepInfoOB.getSpareCount1());
		cloneProcedureStep
				.setSpareCount2(sourceProcedureStepInfoOB.getSpareCount2());
		cloneProcedureStep.setStatus(sourceProcedureStepInfoOB.getStatus());
		return cloneProcedureStep;
	}

	/**
	 * The clone points at the destination modality and gets a new procedure code generated for it;
	 * the source's code is not copied. No procedure id is set, since addProcedure returns the new
	 * one.
	 */
	private ProcedureInfoOB cloneProcedure2Modality(
			ProcedureInfoOB sourceProcedureInfoOB, String destModalityID) {
		ProcedureInfoOB cloneProcedure = new ProcedureInfoOB();
		cloneProcedure.setDescription(sourceProcedureInfoOB.getDescription());
		cloneProcedure.setW_modalityId(destModalityID);
		cloneProcedure.setIndex(sourceProcedureInfoOB.getIndex());
		cloneProcedure.setPinyin(sourceProcedureInfoOB.getPinyin());
		cloneProcedure.setPriority(sourceProcedureInfoOB.getPriority());
		cloneProcedure.setPriorityId(sourceProcedureInfoOB.getPriorityId());
		cloneProcedure.setProcedureName(sourceProcedureInfoOB.getProcedureName());
		cloneProcedure.setProcedureCode(CodeGenerator.generateProcedureCode(destModalityID));
		return cloneProcedure;
	}

	private ProcedureStepInfoOB[] disProcedureStepInfos(String procedureId,
			ProcedureStepMgmtOperations procedureStepMgmtOperations)
			throws ServException {
		// The search template has only the procedure id set, so the lookup filters on that alone.
		ProcedureStepInfoOB searchOB = new ProcedureStepInfoOB();
		searchOB.setW_21procedureId(procedureId);
		return procedureStepMgmtOperations.disProcedureStepAllInfoc(searchOB);
	}

	private ProcedureInfoOB[] disProcedureInfos(String modalityID,
			ProcedureMgmtOperations procedureMgmtOperations) throws ServException {
		// The template has only the modality id set; disProceduer1c returns that modality's
		// procedures.
		ProcedureInfoOB ob = new ProcedureInfoOB();
		ob.setW_modalityId(modalityID);
		return procedureMgmtOperations.disProceduer1c(ob);
	}

	private void deleteProceduresByModalityID(String modalityID, AuditCommon auditCom,
			ProcedureMgmtOperations procedureMgmtOperations) throws ServException {
		ProcedureInfoOB[] procedureInfoOBs = disProcedureInfos(modalityID,
				procedureMgmtOperations);
		// Procedures are deleted one at a time through the service with the caller's audit data. A
		// ServException stops the loop and leaves the remaining procedures in place.
		for (ProcedureInfoOB procedureInfoOB : procedureInfoOBs) {
			procedureMgmtOperations.delProceduerc(procedureInfoOB, auditCom);
		}
	}

	private void deleteProcedureStepsByModalityID(String modalityID,
			AuditCommon auditCom,
			ProcedureStepMgmtOperations procedureStepMgmtOperations)
			throws ServException {
		// Steps are found through their modality id field, w_82modalityId, not through a procedure
		// id.
		ProcedureStepInfoOB destProcedureStepOB = new ProcedureStepInfoOB();
		destProcedureStepOB.setW_82modalityId(modalityID);
		ProcedureStepInfoOB[] procedureSteps = procedureStepMgmtOperations
				.disProcedureStepAllInfoc(destProcedureStepOB);
		for (ProcedureStepInfoOB procedureStepInfoOB : procedureSteps) {
			procedureStepMgmtOperations.delProcedureStepInfoc(procedureStepInfoOB,
					auditCom);
		}
	}

	/**
	 * Runs on the caller's connection and leaves it open. The integer id is appended to the SQL
	 * directly, so no quoting applies. An SQL error is logged, and whatever rows were read so far,
	 * possibly none, are returned.
	 */
	private List<Modality> getModalitiesByTypeID(int modalityTypeID, Connection connection)
	{
		List<Modality> modalityList = new ArrayList<Modality>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT ModalityID, ModalityName FROM ModalityInfo " +
					"WHERE ModalityTypeID=" + modalityTypeID + "";
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				Modality modality = new Modality();
				modality.modalityID = rs.getInt("ModalityID");
				modality.modalityName = parseString(rs.getString("ModalityName"));
				modalityList.add(modality);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return modalityList;
	}
}
