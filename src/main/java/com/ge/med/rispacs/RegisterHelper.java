/*
 * Static helpers for a registration service that resolve HIS patient, order and exam identifiers
 * to internal keys and check exam status. They also write tag-keyed maps into PatientInfo,
 * OrderInfo, ExamInfo and ScheduleTemp through parameterized SQL, translating each tag to a column
 * with FieldTagInfo. Before rows are written, the parsed request can be checked with
 * verifyScheduleInfo and completed with derived values (study UID, romanized name, age, default
 * dates) by preparePatietExamInfo. createTableRecord reads the new key with getRecordID on the
 * same connection right after its insert. Two global properties are cached in static fields on
 * first use.
 */
package com.ge.med.rispacs;

import com.ge.med.PatientInfo;
import com.ge.med.ServException;
import com.ge.med.dragon.date.Age;
import com.ge.med.dragon.ris.utils.HZ2PY;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.util.SearchEngineUtil;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.OrderInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PatientInfoTM;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import com.ge.med.dragon.rispacs.utils.TimeIdUIDGenerator;
import com.ge.med.dragon.text.GenderFormat;
import com.ge.med.dragon.util.AgeCalculator;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.TagHelper;
import com.ge.med.util.XmlParaParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state; every member is static and every database method works on a
 * caller-supplied Connection, which it never closes.
 */
public class RegisterHelper {
	/**
	 * Type keys for createTableRecord and updateTableRecord, compared case-insensitively; any
	 * other value selects an empty tag map and an empty table name.
	 */
	public static final String TABLE_PATIENT = "patient";
	public static final String TABLE_ORDER = "order";
	public static final String TABLE_EXAM = "exam";
	
	private static final Logger LOGGER = Logger.getLogger(RegisterHelper.class);
	/**
	 * Localized messages resolved once, when the class loads.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	private static final String PROSTEPNAME_IS_NULL = Messages.getString("RegisterHelper.PROSTEPNAME_IS_NULL");
	private static final String PROSTEPNAME_MULTI = Messages.getString("RegisterHelper.PROSTEPNAME_MULTI");
	
	/**
	 * Cached "HISPatientIDTag" global property; refetched on each call while it is still empty.
	 */
	private static String hisPatientIDTag;
	/**
	 * Cached "LetterCaseType" property; the init flag makes it load once even if the service
	 * returned null.
	 */
	private static String pinYinFormatter;
	private static boolean init = false;

	/**
	 * get PatientIntraID by HISPatientID, so that the correlative
	 * PatientIntraID can be found from the HISPatientID
	 * 
	 * @param hisIDType
	 * @param hisPatientID
	 * 
	 * @return PatientIntraID Primary Key of Patient, 0 if no patient is found
	 * @throws ServException
	 */
	public static int getPatientIntraIDByHISPatientID(String hisIDType, String hisPatientID) throws ServException {
		// Rejects an empty id before any database work, with a parameter error code rather than a
		// query error code.
		if (StringTools.isEmpty(hisPatientID)) {
			LOGGER.warn("HISPatientID is Empty!");
			throw new ServException("Please set the HIS PatientID!", "ERROR_INVALID_PARAMETER");
		}

		try {
			List<PatientInfo> patients = PatientInfoTM.instance().getPatientInfoByPatientID(hisIDType, hisPatientID);
			// The lookup can match several patients; only a unique match yields an id, and no
			// match yields 0, which getOrderIDByHISOrderID treats as "no patient".
			if (patients.size() >= 2) {
				String msg = "There are more than one patient which HISPatientID is : " + hisPatientID
						+ ";\r\n The PatientIntraID list is :" + StringUtils.join(patients, ';') + "";
				LOGGER.error(msg);
				throw new ServException(msg, "ERROR_MULTI_PATIENT");
			} else if (patients.size() == 1) {
				return patients.get(0).intraID;
			} else
				return 0;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage(), "ERROR_DB_QUERY");
		}
	}

	/**
	 * get OrderID by HISOrderID the feature is as function
	 * getPatientIntraIDByHISPatientID
	 * 
	 * @param patientIntraID
	 * @param hisOrderID
	 * 
	 * @return OrderID Primary Key of Order, 0 if no order is found
	 * @throws ServException
	 */
	public static int getOrderIDByHISOrderID(int patientIntraID, String hisOrderID) throws ServException {
		if (StringTools.isEmpty(hisOrderID)) {
			LOGGER.error("HISOrderID is Empty!");
			throw new ServException("Please set the HIS OrderID!", "ERROR_INVALID_PARAMETER");
		}

		// 0 is the "not found" result of getPatientIntraIDByHISPatientID, so a missing patient
		// short-circuits to "no order" without querying.
		if (patientIntraID == 0) {
			return 0;
		}

		List<Integer> orders;
		try {
			orders = OrderInfoTM.instance().getOrderIDByHISOrderID(patientIntraID, hisOrderID);
		} catch (Exception ex) {
			throw new ServException(ex.getMessage(), "ERROR_DB_QUERY");
		}

		// This check sits outside the try block, so the ERROR_MULTI_PATIENT code reaches the
		// caller unchanged.
		if (orders.size() >= 2) {
			String msg = "There are more than one order which HISOrderID is : " + hisOrderID
					+ ";\r\n The OrderID list is :" + orders + "";
			LOGGER.error(msg);
			throw new ServException(msg, "ERROR_MULTI_PATIENT");
		} else if (orders.size() == 1) {
			return orders.get(0);
		} else
			return 0;
	}

	/**
	 * get Exam Info by HISExamID
	 * 
	 * @param risOrderID
	 * @param hisExamID
	 * @return the exam, or null if none is found
	 * @throws ServException
	 */
	public static Exam getExamInfoByHISExamID(int risOrderID, String hisExamID) throws ServException {
		// Unlike the patient and order lookups, an empty HIS exam id is not an error here; it
		// yields null.
		if (StringTools.isEmpty(hisExamID)) {
			LOGGER.warn("HISExamID is Empty!");
			return null;
		}
		try {
			// A non-positive order id, such as the 0 returned when no order exists, means no exam
			// can belong to it.
			if (risOrderID <= 0) {
				return null;
			}
			List<Exam> exam = ExamInfoTM.instance().getExamInfoByHISExamID(risOrderID, hisExamID);
			if (exam.size() > 1) {
				throw new ServException("Threre are more than one exam which HISExamID is : " + hisExamID,
						"ERROR_MULTI_EXAM");
			} else if (exam.size() == 1) {
				return exam.get(0);
			} else
				return null;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), "ERROR_DB_QUERY");
		}
	}

	/**
	 * get HISPatientIDTag
	 * 
	 * @return HISPatientIDTag
	 */
	public static String getHISPatientIDTag() {
		// Loaded lazily from the ClientInitiateInfo service; an empty answer is requested again on
		// the next call.
		if (StringTools.isEmpty(hisPatientIDTag)) {
			ClientInitiateInfoOperations service = (ClientInitiateInfoOperations) ServiceFactory
					.getService("ClientInitiateInfo");
			hisPatientIDTag = service.getGlobalProperty("HISPatientIDTag");
		}
		return hisPatientIDTag;
	}

	/**
	 * check whether the exam is still in the default schedule status
	 * 
	 * @param exam
	 * @param defaultSheduleStatus
	 * @return true if the exam status equals defaultSheduleStatus
	 * @throws ServException if the exam status is invalid
	 */
	public static boolean isHistoryExam(Exam exam, int defaultSheduleStatus)
			throws ServException {
		// A null exam, as returned when no exam matches, counts as not historical.
		if (exam == null) {
			return false;
		}
		// With defaultSheduleStatus 1: status 0 throws, status 1 returns true, status 4 returns
		// false, and statuses 2, 3 or 5 throw. With a default of 4 or more, status 4 is handled by
		// the equality or lower-status branches instead.
		if (exam.getStatus() < defaultSheduleStatus) {
			throw new ServException("invalid RIS exam status, the exam's status has changed to : " + exam.getStatus()
					+ "; the exam id is : " + exam.getExamID(), "ERROR_INVALID_EXAM_STATUS");
		} else if (exam.getStatus() == defaultSheduleStatus) {
			return true;
		} else if ((exam.getStatus() != 4) && (exam.getStatus() > defaultSheduleStatus)) { // status 4 is the only later status accepted
			throw new ServException("invalid RIS exam status, the exam's status has changed to : " + exam.getStatus()
					+ "; the exam id is : " + exam.getExamID(), "ERROR_INVALID_EXAM_STATUS");
		} else
			return false;
	}

	/**
	 * creat a record in target table
	 * 
	 * @param hashInfo
	 * @param type
	 *            patient order or exam
	 * @return the id of the new record
	 * @throws ServException 
	 */
	@SuppressWarnings("unchecked")
	public static String createTableRecord(Map<String, String> hashInfo, String type, Connection con) throws ServException {
		// Column names, placeholders and values are filled in one pass over this snapshot, so the
		// column order and the bind order always match.
		Object[] obj = hashInfo.entrySet().toArray();
		Map<String, String> tagTable;
		String tableName;
		List<String> field = new ArrayList<String>();
		List<String> questionMark = new ArrayList<String>();

		if (TABLE_PATIENT.equalsIgnoreCase(type)) {
			tagTable = FieldTagInfo.getPatientInfo();
			tableName = "PatientInfo";
		} else if (TABLE_EXAM.equalsIgnoreCase(type)) {
			tagTable = FieldTagInfo.getExamInfo();
			tableName = "ExamInfo";
		} else if (TABLE_ORDER.equalsIgnoreCase(type)) {
			tagTable = FieldTagInfo.getOrderInfo();
			tableName = "OrderInfo";
		} else {
			// For an unknown type the map is empty, so the first entry fails the tag check below.
			tagTable = new HashMap();
			tableName = "";
		}

		List<String> values = new ArrayList<String>();
		
		for (Object o : obj) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) o;
			String columnName = tagTable.get(entry.getKey());
			// Every key must map to a column; one unknown tag aborts the insert before any SQL is
			// built.
			if(StringTools.isEmpty(columnName)){
				LOGGER.debug("invalid tag : " + entry.getKey());
				throw new ServException("invalid tag : " + entry.getKey(), "ERROR_INVALID_PARAMETER");
			}
			field.add(columnName);
			questionMark.add("?");
			values.add(entry.getValue());
		}

		// For example, one entry whose tag maps to column Name gives "insert into PatientInfo
		// (Name) values (?)".
		String sql = String.format("insert into %s (%s) values (%s)", tableName, StringUtils.join(field, ','),
				StringUtils.join(questionMark, ','));
		
		PreparedStatement stmt = null;
		try{
			stmt = con.prepareStatement(sql);
			// JDBC parameters are 1-based, so value i binds at position i+1.
			for (int i = 0; i < values.size(); i++) {
				stmt.setString(1 + i, values.get(i) + "");
			}
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			stmt.executeUpdate();
			// The generated key is read on the same connection immediately after the insert.
			return getRecordID(con);
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
			throw new ServException("Exceptio is : " + e.getMessage(), "ERROR_DB_UPDATE");
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * update a record in target table
	 * 
	 * @param hashInfo
	 * @param type
	 *            patient order or exam
	 * @param id
	 * @return true if exactly one row is updated
	 * @throws SQLException 
	 */
	@SuppressWarnings("unchecked")
	public static boolean updateTableRecord(Map<String, String> hashInfo, String type, String id, Connection con) throws SQLException {
		Map<String, String> tagTable;
		String tableName;
		String primaryKey;
		String keyTag; // tag of the primary key, not updated
		if (TABLE_PATIENT.equalsIgnoreCase(type)) {
			tagTable = FieldTagInfo.getPatientInfo();
			tableName = "PatientInfo";
			primaryKey = "PatientIntraID";
			// Each type names the tag of its key column. Entries with that tag are left out of the
			// SET list so the key is never rewritten, and the id argument supplies the WHERE
			// value.
			keyTag = "p:WAIT,0128";
		} else if (TABLE_EXAM.equalsIgnoreCase(type)) {
			tagTable = FieldTagInfo.getExamInfo();
			tableName = "ExamInfo";
			primaryKey = "ExamID";
			keyTag = "e:WAIT,0004";
		} else if (TABLE_ORDER.equalsIgnoreCase(type)) {
			tagTable = FieldTagInfo.getOrderInfo();
			tableName = "OrderInfo";
			primaryKey = "OrderID";
			keyTag = "o:WAIT,0203";
		} else {
			tagTable = new HashMap();
			tableName = "";
			primaryKey = "";
			keyTag = "";
		}

		Object[] obj = hashInfo.entrySet().toArray();
		List<String> field = new ArrayList<String>();
		List<String> values = new ArrayList<String>();

		for (Object o : obj) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) o;
			// The key tag is matched case-insensitively; null values are bound as empty strings.
			if (!entry.getKey().equalsIgnoreCase(keyTag)) {
				field.add(tagTable.get(entry.getKey()) + "=?"); // get the Column
				// name
				values.add(entry.getValue() == null ? "" : entry.getValue());
			}
		}
		// For example, one entry mapped to column Name gives "UPDATE PatientInfo SET Name=? WHERE
		// PatientIntraID = ? ", with the value bound first and then the id.
		String sql = String.format("UPDATE %s SET %s WHERE %s = ? ", tableName, StringUtils.join(field, ','), primaryKey);
		LOGGER.debug(sql);
		
		PreparedStatement ps = null;
		try{
			ps = con.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				ps.setString(1 + i, values.get(i) + "");
			}
			// The id binds after all SET values, at index values.size()+1.
			ps.setString(values.size() + 1, id);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			int row = ps.executeUpdate();
			// Both zero rows (no such id) and several rows give false; SQLExceptions propagate
			// unwrapped to the caller.
			return row == 1 ? true : false;
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/*
	 * get the new inserted record id
	 */
	public static String getRecordID(Connection connection) throws SQLException {
		String recordID = null;
		// MySQL's LAST_INSERT_ID() is tracked per connection, so this must run on the connection
		// that did the insert. Without a row, null is returned.
		String sql = "select Last_insert_ID()";
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				recordID = rs.getString(1);
			}
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return recordID;
	}

	/**
	 * Fills the parsed request maps in place. The study UID is always regenerated, and the exam's
	 * patient id, order id and status are always overwritten. The English name, age, registration
	 * date and time, and, for status 2, the schedule date and window are set only when missing.
	 */
	public static void preparePatietExamInfo(XmlParaParser xmlPatOrder, int examStatus, String patientIntraID, String orderId) throws ServException {
		generateStudyInstanceUID(xmlPatOrder);
		
		// When no English name is supplied, the Chinese name is romanized with the configured
		// letter-case setting.
		if(StringTools.isEmpty(xmlPatOrder.getPatientInfo().get(TagHelper.getTagValue("p:WAIT,0113")))){
			String englishName = HZ2PY.HZ2PY_HZtoPYWhole(xmlPatOrder.getPatientInfo()
					.get(TagHelper.getTagValue("p:0010,0010")), getPinYinFormatter());
			xmlPatOrder.getPatientInfo().put(TagHelper.getTagValue("p:WAIT,0113"), englishName);
		}
		
		xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0019"), patientIntraID + "");
		xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0110"), orderId);
		xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0014"), examStatus + "");
		
		// The age is derived only when absent and needs a yyyy-MM-dd birthday. A missing or
		// unparsable birthday, or any failure in the age calculation, becomes a parameter error.
		if(StringTools.isEmpty(xmlPatOrder.getOrder().get(TagHelper.getTagValue("o:WAIT,0348")))){
			String birthday = xmlPatOrder.getPatientInfo().get(TagHelper.getTagValue("p:0010,0030"));
			try{
				Age age = AgeCalculator.birth2Age(DateUtil.parse(birthday, "yyyy-MM-dd"));
				xmlPatOrder.getOrder().put(TagHelper.getTagValue("o:WAIT,0348"),age.toString());
			}catch(Exception ex){
				throw new ServException("Can not calculate age by birthday : " + birthday, "ERROR_INVALID_PARAMETER");
			}
		}
		
		// One Date instance feeds every default so that the filled dates and times agree with each
		// other.
		Date currentDate = new Date();
		if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0070")))){
			xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0070"), DateUtil.formatDate(currentDate,
					"yyyy-MM-dd"));
		}
		
		if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0071")))){
			xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0071"), DateUtil.formatDate(currentDate,
					"HH:mm"));
		}
		
		// Status 2 gets today's date and the fixed window "08:00--17:00" when none is given.
		// verifyScheduleInfo requires these fields for status 1 and forbids them for status 0.
		if(examStatus == 2){
			if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:0040,0002")))){
				xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:0040,0002"), DateUtil.formatDate(currentDate, "yyyy-MM-dd"));
			}
			
			if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:0040,0003")))){
				xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:0040,0003"), "08:00--17:00");
			}
		}
	}
	
	/**
	 * The property is fetched at most once; later calls return the stored value, even if that
	 * value is null.
	 */
	private static String getPinYinFormatter(){
		if (!init) {
			ClientInitiateInfoOperations service = (ClientInitiateInfoOperations) ServiceFactory
					.getService("ClientInitiateInfo");
			pinYinFormatter = service.getGlobalProperty("LetterCaseType");
			init = true;
		}

		return pinYinFormatter;
	}
	
	/**
	 * Builds a UID from the customer instance id and stores it under the raw key "WAIT,0005"
	 * rather than one resolved through TagHelper, replacing any value already in the map.
	 */
	private static void generateStudyInstanceUID(XmlParaParser xmlPatOrder) {
		String customerInstanceID = CustomerParam.getCustomerInstanceID();
		
		String uid = TimeIdUIDGenerator.instance(customerInstanceID).generateInstanceUID();

		Map<String, String> examInfoxmlTable = xmlPatOrder.getExamInfo();
		examInfoxmlTable.put("WAIT,0005", uid);
	}
	
	/**
	 * insert a record into ScheduleTemp
	 * 
	 * @param shceduleMap
	 * @param conn
	 * @return true if exactly one row is inserted
	 */
	public static boolean insertScheduleinfo(Map<String, String> shceduleMap, Connection conn) {
		// The SQL and the bindings come from two separate iterations over the same unmodified map,
		// so the column order and the value order line up. Database failures are logged and
		// reported as false rather than thrown.
		String sql = constructScheduleSql(shceduleMap);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			int index = 1;
			for (Map.Entry<String, String> entry : shceduleMap.entrySet()) {
				// Each value is bound as a string; the index starts at 1 for JDBC.
				stmt.setString(index++, "" + entry.getValue());
			}
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			int rowNum = stmt.executeUpdate();
			if (rowNum == 1)
				return true;
			else{
				LOGGER.error("fail to schedule an exam");
				return false;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	private static String constructScheduleSql(Map<String, String> info) {
		String field = "";
		String value = "";
		for (Map.Entry<String, String> entry : info.entrySet()) {
			// Each tag is turned into a ScheduleTemp column by FieldTagInfo.getSchedule. The
			// trailing comma is stripped afterwards, so the map must hold at least one entry; with
			// none, substring(0, -1) throws.
			field = field + FieldTagInfo.getSchedule().get(entry.getKey()) + ",";
			value = value + "?,";
		}
		field = "(" + field.substring(0, field.length() - 1) + ")";
		value = "(" + value.substring(0, value.length() - 1) + ")";

		// For example, two entries give "insert into ScheduleTemp(A,B) values(?,?)".
		String sql = "insert into ScheduleTemp" + field + " values" + value;
		LOGGER.debug(sql);
		return sql;
	}
	
	/**
	 * Checks run in order and the first failure throws. Patient name, birthday, a valid gender and
	 * the exam-from value are always required. Statuses 1 and 2 also need a modality id and a
	 * procedure step id. Status 1 needs a schedule date and time, and status 0 must have neither.
	 */
	public static void verifyScheduleInfo(XmlParaParser xmlPatOrder, int examStatus) throws ServException{
		//patient part
		if(StringTools.isEmpty(xmlPatOrder.getPatientInfo().get(TagHelper.getTagValue("p:0010,0010")))){
			LOGGER.error("patient chinses name is empty.");
			throw new ServException("please set parameter : patient chinses name(p:0010,0010)", "ERROR_INVALID_PARAMETER");
		}
		
		if(StringTools.isEmpty(xmlPatOrder.getPatientInfo().get(TagHelper.getTagValue("p:0010,0030")))){
			LOGGER.error("patient birthday is empty");
			throw new ServException("please set parameter : patient birthday(p:0010,0030)", "ERROR_INVALID_PARAMETER");
		}
		
		// Gender must pass GenderFormat.isValidChineseGender; the rejected value is echoed in the
		// message.
		if(!GenderFormat.isValidChineseGender(xmlPatOrder.getPatientInfo().get(TagHelper.getTagValue("p:0010,0040")))){
			LOGGER.error("patient gender is invalid.");
			throw new ServException("please set parameter : patient gender(p:0010,0040) gender is : " + xmlPatOrder.getPatientInfo().get(TagHelper.getTagValue("p:0010,0040")), "ERROR_INVALID_PARAMETER");
		}
		
		//exam part
		if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0046")))){
			LOGGER.error("exam from is empty.");
			throw new ServException("please set parameter : exam from(e:WAIT,0046)", "ERROR_INVALID_PARAMETER");
		}
		
		if(examStatus == 1 || examStatus == 2){
			if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0018")))){
				LOGGER.error("exam modalityid is empty.");
				throw new ServException("please set parameter : exam modalityid(e:WAIT,0018)", "ERROR_INVALID_PARAMETER");
			}
			
			if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0072")))){
				LOGGER.error("exam procedurestepid is empty.");
				throw new ServException("please set parameter : exam procedurestepid(e:WAIT,0072)", "ERROR_INVALID_PARAMETER");
			}
		}
		
		if(examStatus == 1){
			if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:0040,0002")))){
				LOGGER.error("exam schedule date is empty.");
				throw new ServException("please set parameter : exam schedule date(e:0040,0002)", "ERROR_INVALID_PARAMETER");
			}
			
			if(StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:0040,0003")))){
				LOGGER.error("exam schedule time is empty.");
				throw new ServException("please set parameter : exam schedule time(e:0040,0003)", "ERROR_INVALID_PARAMETER");
			}
		}
		
		// Status 0 refuses any supplied schedule date or time.
		if(examStatus == 0){
			if(!StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:0040,0002")))){
				LOGGER.error("exam schedule date is empty.");
				throw new ServException("please set parameter empty when registe one exam : exam schedule date(e:0040,0002)", "ERROR_INVALID_PARAMETER");
			}
			
			if(!StringTools.isEmpty(xmlPatOrder.getExamInfo().get(TagHelper.getTagValue("e:0040,0003")))){
				LOGGER.error("exam schedule time is empty.");
				throw new ServException("please set parameter empty when registe one exam : exam schedule time(e:0040,0003)", "ERROR_INVALID_PARAMETER");
			}
		}
	}
	
	/**
	 * query the procedure step name of an exam
	 * @param  	examID the examID
	 * @param	conn  database connection
	 * @return the procedure step name
	 * @throws ServException if no procedure step name is found
	 * @throws SQLException 
	*/
	public static String queryProcedureStepName(String examID,Connection conn) throws SQLException, ServException{
		String proStepName=null;
		// Joins the exam to its procedure step through ProcedureStepID; only the first row is
		// read.
		String sqlQuery="select ProcedureStepName from ProcedureStepInfo,ExamInfo where "+
		 		"ExamInfo.ExamID=? and ExamInfo.ProcedureStepID=ProcedureStepInfo.ProcedureStepID";

		ResultSet rs=null;
		PreparedStatement stmt=null;
		try{
			stmt=conn.prepareStatement(sqlQuery);
			stmt.setString(1,examID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			rs=stmt.executeQuery();
			// An unknown exam, or one with no matching step, becomes a ServException carrying the
			// localized message.
			if(rs.next())
				proStepName=rs.getString(1);
			else{
				LOGGER.error("procedure step name of examID "+examID+" is null");
				throw new ServException(PROSTEPNAME_IS_NULL);
			}
			LOGGER.debug("Old ProcedureStep Name:"+proStepName);
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return proStepName;
	}
	
	/**
	 * Reads the exam's current values for these tags from the SearchEngineer service and hands
	 * them to the PACS adapter's onModifyExamInfo. Result column i is stored under tags[i], so the
	 * array order is what pairs values with tags. Only the first result row is used, and no result
	 * means nothing is sent.
	 */
	public static void changeCPACSModality(String examId, Connection conn) throws PacsException{
		String[] tags = new String[]{
				"p:0010,0020",
				"p:0010,0030",
				"e:WAIT,0089",
				"p:0010,1040",
				"p:0010,2154",
				"p:0010,0010",
				"p:WAIT,0113",
				"e:WAIT,0004",
				"o:WAIT,0436",
				"e:0040,0002",
				"e:0040,0003",
				"e:WAIT,0056",
				"e:WAIT,0054",
				"e:WAIT,0095",
				"e:WAIT,0050",
				"o:WAIT,0203",
				"o:WAIT,0266",
				"o:WAIT,0348",
				"e:WAIT,0014",
				"e:WAIT,0046",
				"e:WAIT,0072",
				"mt:WAIT,0275",
				"psi:0040,0007",
				"e:0008,0050",
				"p:0010,0040",
				"p:WAIT,0128"
		};
		
		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
		String[][] exams = searcher.search(SearchEngineUtil.getSearchXMLByExamID(examId), tags);
		
		if (exams.length > 0) {
			Hashtable<String, String> integrationParams = new Hashtable<String, String>();

			// Iterates over the row's length; each value is keyed by the tag at the same index.
			for (int i = 0; i < exams[0].length; i++) {
				integrationParams.put(tags[i], exams[0][i]);
				
				// scheduled date and time are also passed as start date and time
				if("e:0040,0002".equals(tags[i])){
					integrationParams.put("s:WAIT,0165", exams[0][i]);
				} else if("e:0040,0003".equals(tags[i])){
					integrationParams.put("s:WAIT,0164", exams[0][i]);
				}
			}
			
			RXServerFactory.instance().createExamManIntegration()
					.onModifyExamInfo(integrationParams, conn);
		}	
	}
	
	/**
	 * Keeps the exam's procedure step name and finds the step with that name among the new
	 * modality's procedures. Exactly one match must exist before ExamInfo gets the new step and
	 * modality ids. ServExceptions from the lookup pass through, while SQLExceptions become a
	 * generic server error.
	 */
	public static void changeModality(String examID,String newModalityname,Connection conn) throws ServException{
		String newProStepID=null;
		String newModalityID=null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			String proStepName=queryProcedureStepName(examID,conn);
			String sql="select ProcedureStepID,ModalityInfo.ModalityID  from ProcedureStepInfo,ModalityInfo,ProcedureInfo "+
			" where ModalityInfo.ModalityName=?  and ProcedureStepInfo.ProcedureStepName=? "+
			" and ModalityInfo.ModalityID=ProcedureInfo.ProcedureIDType " +
			" and ProcedureInfo.ProcedureID=ProcedureStepInfo.ProcedureID ";
			int rows=0;
			
			try{
				ps=conn.prepareStatement(sql);
				ps.setString(1,newModalityname);
				ps.setString(2,proStepName);
				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				rs=ps.executeQuery();
				// All rows are counted and the last one is kept; the count exists to detect an
				// ambiguous match.
				while(rs.next()){
					newProStepID=rs.getString(1);
					newModalityID=rs.getString(2);
					rows++;
				}
			}finally{
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(ps);
			}
			
			// Several matches give PROSTEPNAME_MULTI and none gives PROSTEPNAME_IS_NULL, so the
			// update runs only on a unique match.
			if(rows>1)
				throw new ServException(PROSTEPNAME_MULTI);
			if(rows==0)
				throw new ServException(PROSTEPNAME_IS_NULL);
			
			// Reuses ps after the previous statement was closed in its finally block; the updated
			// row count is not checked.
			sql="update ExamInfo set ProcedureStepID=?,ModalityID=? where ExamID=?";
			try{
				ps=conn.prepareStatement(sql);
				ps.setString(1,newProStepID);
				ps.setString(2,newModalityID);
				ps.setString(3,examID);
				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				ps.executeUpdate();
			}finally{
				DatabaseUtil.safeCloseStatement(ps);
			}
		}catch(SQLException e){
			LOGGER.error(e.getMessage(), e);
			// The SQL detail goes only to the log; the caller gets the generic localized
			// server-error message.
			throw new ServException(SERVER_ERROR);
		}
	}
}
