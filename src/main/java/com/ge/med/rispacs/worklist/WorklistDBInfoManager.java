/*
 * Reads exam data from the RIS database over pooled JDBC connections and turns it into modality
 * worklist values keyed by WorklistRule. getWorklistData expands a modality rule into item rules,
 * and modalityRuleToSQLSearchfields filters them into a list of table-qualified columns.
 * getWorklistContent runs one joined query for the exam, and parseWorklistContentRS converts each
 * column by SQL type, by field-name suffix and by a per-DICOM-tag converter loaded from a
 * properties file on first use. Other methods read and write the exam's worklist entry name, look
 * up station and SCP AE titles, and map modalities to their worklist action; the instance,
 * converter map and table abbreviation list are static and shared.
 */
package com.ge.med.rispacs.worklist;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.modalityworklist.ModalityRule;
import com.ge.med.dragon.rispacs.modalityworklist.WorklistRule;
import com.ge.med.dragon.rispacs.utils.TimeIdUIDGenerator;
import com.ge.med.dragon.text.AgeFormat;
import com.ge.med.dragon.text.DICOMAgeFormat;
import com.ge.med.rispacs.CustomerParam;
import com.ge.med.rispacs.pacsadapter.register.converter.IConverter;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.LanguageUtil;
import com.ge.med.util.PropertyUtil;
import com.ge.med.util.TableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WorklistDBInfoManager {
	/**
	 * Appended to the working directory in getConfiguredMaxUIDLen, so the file is read from
	 * "<user.dir>/config/worklist.properties".
	 */
	private static final String CONFIG_FILE = "/config/worklist.properties";

	/**
	 * Upper bound for a generated study instance UID; a configured length above it is clamped to
	 * it, and a non-numeric setting falls back to it.
	 */
	private static final int STD_UID_MAX_LEN = 64;

	private static final Logger LOGGER = Logger.getLogger(WorklistDBInfoManager.class);

	/**
	 * Created on the first call to instance() and reused afterwards.
	 */
	private static WorklistDBInfoManager instance;

	/**
	 * Table aliases a rule may name; each one is an alias in the join built by getWorklistContent,
	 * so a rule naming any other table would select a column the query cannot resolve.
	 */
	private static List<String> supportedTableAbbr = new ArrayList<>();

	/**
	 * Filled once by loadDCMWorklistConverter; lookups upper-case the tag, so a key written in
	 * lower case in the properties file is never matched.
	 */
	private static Map<String, IConverter> dcmConverterMap;

	/**
	 * A relative path, so it is resolved against the process's working directory.
	 */
	private static final String DCM_CONVERTER_CONFIGFILE = "./config/ModalityWorklistConverter.properties";

	static {
		supportedTableAbbr.add("e");
		supportedTableAbbr.add("o");
		supportedTableAbbr.add("p");
		supportedTableAbbr.add("psi");
		supportedTableAbbr.add("pi");
		supportedTableAbbr.add("m");
		supportedTableAbbr.add("dp");
		supportedTableAbbr.add("st");
	}

	public static WorklistDBInfoManager instance() {
		if (instance == null) {
			instance = new WorklistDBInfoManager();
		}

		return instance;
	}

	/**
	 * Records the worklist entry of the exam into "ExamInfo"."WLName".
	 * 
	 * @param examId
	 *            The ID of current exam.
	 * @param wlstEntry
	 *            A string representing this exam's worklist entry.
	 * @return True for successful record, false otherwise.
	 */
	public boolean setExamWorklistEntry(String examId, String wlstEntry) {
		// The connection is taken before the try and released in finally together with the
		// statement, on success and on failure alike.
		Connection connection = ConnectionPool.getConnection();
		String sql = "update ExamInfo set WLName=? where ExamID =?";

		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);

			int index = 1;
			pstmt.setString(index++, wlstEntry);
			pstmt.setString(index, examId);

			// The update count is not checked, so true is returned even when no ExamInfo row has
			// this exam ID.
			pstmt.executeUpdate();

			return true;
		} catch (Exception e) {
			LOGGER.error("Cannot Update Worklist Entry '" + wlstEntry + "' for exam: " + examId);
			LOGGER.error(sql + ". Dumping catched exception: ", e);
			return false;
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Returns WLName from the first matching row, or null when no row exists, the stored value is
	 * null, or the query fails.
	 */
	public String getExamWorklistEntry(String examId) {
		String sql = "select WLName from ExamInfo where ExamID =?";
		Connection con = ConnectionPool.getConnection();

		ResultSet rs = null;
		PreparedStatement stat = null;
		try {
			stat = con.prepareStatement(sql);
			stat.setString(1, examId);
			rs = stat.executeQuery();
			if (rs == null) {
				return null;
			}

			if (rs.next()) {
				return rs.getString(1);
			}

		} catch (SQLException e) {
			LOGGER.error("Cannot query Worklist Entry of exam: " + examId + ", " + e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stat, rs);
		}

		return null;
	}

	/**
	 * Generates modality worklist data for the exam according to the modality
	 * rule.
	 * 
	 * @param examId
	 *            The exam ID for querying.
	 * @param modalityRule
	 *            The worklist rule of the modality.
	 * @return The worklist values keyed by their worklist rules.
	 */

	public Map<WorklistRule, String> getWorklistData(String examId, ModalityRule modalityRule) {
		// A null rule yields null before any connection is taken.
		if (modalityRule == null) {
			LOGGER.error("Empty modality worklist rule.");
			return null;
		}

		LOGGER.info("get worklist data for exam: " + examId);

		return getWorklistContent(examId, modalityRule);
	}

	/**
	 * Builds the comma-separated select list and removes bad rules from the passed list in place,
	 * so the caller then holds only rules whose column is selected. A rule is dropped for an empty
	 * PACS tag, an unresolvable field name, or a table outside supportedTableAbbr, in that order.
	 * Example: rules resolving to e.A, x.B and p.C give "e.A,p.C", and the x rule is removed.
	 */
	private String modalityRuleToSQLSearchfields(List<WorklistRule> rules, ModalityRule modalityRule) {
		StringBuilder stringBuilder = new StringBuilder();
		for (Iterator<WorklistRule> it = rules.iterator(); it.hasNext();) {
			WorklistRule rule = it.next();
			// remove the rule if the PACS tag is empty.
			if (StringUtils.isEmpty(rule.getPacsTag())) {
				it.remove();
				LOGGER.error("Remove Empty Worklist Rule of DICOM tag: " + rule);
				continue;
			}

			String field = getDecoratedFieldName(rule);
			if (StringUtils.isEmpty(field)) {
				it.remove();
				LOGGER.error("Wrong Worklist Rule Config: " + rule.toString());
				continue;
			}

			if (!isSupportedRule(rule)) {
				it.remove();
				LOGGER.error("Remove Unsupported Worklist Rule: " + field);
				continue;
			}

			stringBuilder.append(field).append(",");
		}

		String fields = stringBuilder.toString();
		// When every rule was removed the empty string is returned, which the caller treats as no
		// content.
		if ("".equals(fields)) {
			LOGGER.error("All Worklist Rules of " + modalityRule.getName() + " Are Invalid ");
		} else {
			// Drops the trailing comma left by the loop, e.g. "e.A,p.C," becomes "e.A,p.C".
			fields = fields.substring(0, fields.length() - 1);
			LOGGER.info(fields);
		}

		return fields;
	}

	/**
	 * Returns null when no valid column remains, an empty map when the query throws, otherwise the
	 * parsed map.
	 */
	private Map<WorklistRule, String> getWorklistContent(String examId, ModalityRule modalityRule) {
		Connection con = ConnectionPool.getConnection();

		// Generate Worklist
		// Composite instances for one Modality should be included
		List<WorklistRule> rules = modalityRule.expandAllChildItemRules();

		Map<WorklistRule, String> workListData = new HashMap<>();

		// The same rules list is filtered here and then handed to the parser, so the parser's
		// rules match the select list.
		String fieldsWanted = modalityRuleToSQLSearchfields(rules, modalityRule);
		if (fieldsWanted == null || "".equals(fieldsWanted)) {
			LOGGER.error("No worklist content due to empty required fields.");
			// Closed here because this early return happens before the try whose finally would
			// close it.
			DatabaseUtil.safeCloseConnection(con);
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// Each alias in the join matches an entry of supportedTableAbbr; the StationInfo join
			// keeps only stations of type 'worklist', so an exam whose modality has no such
			// station yields no rows.
			String sql = "select distinct " + fieldsWanted + " from "
					+ " ((((((ExamInfo e " + " inner join OrderInfo o on o.OrderID=e.OrderID)"
					+ " inner join PatientInfo p on o.PatientIntraID=p.PatientIntraID) "
					+ " inner join ProcedureStepInfo psi on psi.ProcedureStepID=e.ProcedureStepID)"
					+ " inner join ProcedureInfo pi on pi.ProcedureID=psi.ProcedureID)"
					+ " inner join ModalityInfo m on pi.ProcedureIDType=m.ModalityID)"
					+ " inner join DefaultPriorityInfo dp on dp.DefaultPriorityID=pi.DefaultPriorityID)"
					+ " inner join StationInfo st on m.ModalityID=st.ModalityID"
					+ " where e.ExamID=?"
					+ " and st.StationType='worklist'";
			LOGGER.debug(sql);

			stmt = con.prepareStatement(sql);
			stmt.setString(1, examId);
			rs = stmt.executeQuery();
			workListData = parseWorklistContentRS(con, rs, rules);
		} catch (SQLException e) {
			LOGGER.error("SQLException when querying worklist content: " + e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}

		return workListData;
	}

	/**
	 * Fills one value per rule from the first row: VARCHAR columns go through convertVarchar,
	 * others through DatabaseUtil formatting. Each value is trimmed and then passed to the tag's
	 * converter, or replaced by a new UID when it is an empty study instance UID. Returns null for
	 * a null result set, no rules or no rows.
	 */
	private Map<WorklistRule, String> parseWorklistContentRS(Connection con, ResultSet rs,
			List<WorklistRule> worklistItemRules) {
		if (rs == null) {
			LOGGER.error("Null Worklist Content ResultSet.");
			return null;
		}

		if (worklistItemRules == null || worklistItemRules.isEmpty()) {
			LOGGER.error("Empty Worklist Generation Rules.");
			return null;
		}

		Map<WorklistRule, String> wlstData = new HashMap<>();
		try {
			// Only the first row is read; further distinct rows are ignored.
			if (!rs.next()) {
				// This may caused by wrong "StationType" in DB. Need to check
				// "StationType" of this exam's station to make sure it is
				// "worklist".
				LOGGER.error("Empty Worklist Content ResultSet.");
				return null;
			}
			ResultSetMetaData meta = rs.getMetaData();
			String risName = "";
			String dcmTag = "";

			for (WorklistRule worklistItemRule : worklistItemRules) {
				dcmTag = worklistItemRule.getPacsTag();
				risName = getDecoratedFieldName(worklistItemRule);
				if (risName == null) {
					LOGGER.debug("Empty rule ris name:" + worklistItemRule.getRisTag());
					continue;
				}

				// The column's SQL type picks the conversion path below.
				int type = meta.getColumnType(rs.findColumn(risName));

				String tagValue = null;

				// Worklist fields with type VARCHAR might contain Mandarin,
				// need to convert to PinYin or handled by converters.
				if (type == Types.VARCHAR) {
					tagValue = convertVarchar(rs, risName, con);
				} else {
					// A null value becomes "" so the trim and prefix check that follow have a
					// string to work on.
					tagValue = DatabaseUtil.getStringFormatValue(rs, risName, type);
					if (tagValue == null) {
						tagValue = "";
					}

					// A value starting with "-" is only logged and is still used.
					if (tagValue.startsWith("-")) {
						LOGGER.warn("Please verify the value: " + tagValue);
					}
				}

				tagValue = tagValue.trim();

				// Generate a study instance UID only when none is stored.
				if ("0020,000D".equals(dcmTag) && "".equals(tagValue)) {
					tagValue = generateInstanceUID();
				} else {
					tagValue = convertData(dcmTag, tagValue);
				}

				// A converter may return null; that is stored as "" so every surviving rule has an
				// entry.
				if (tagValue != null) {
					wlstData.put(worklistItemRule, tagValue);
				} else {
					wlstData.put(worklistItemRule, "");
				}
			}
		} catch (SQLException sqle) {
			// An SQLException part way through returns the map with only the rules handled so far.
			LOGGER.error("Parse Worklist Content Error." + sqle.getMessage(), sqle);
		}

		return wlstData;
	}

	/**
	 * Converting data using customized converter defined in configuration
	 * file:"ModalityWorklistConverter.properties".
	 * 
	 * @param dcmTag
	 *            DICOM tag code.
	 * @param risValue
	 *            Data will be converted.
	 * @return Converted data.
	 */
	private static String convertData(String dcmTag, String risValue) {
		// Without a converter for the tag, or when the converter throws, the input value is
		// returned unchanged.
		IConverter converter = getConverter(dcmTag);
		if (converter == null) {
			return risValue;
		}

		try {
			return converter.convert(risValue);
		} catch (Exception ex) {
			LOGGER.error("Error happened when invoke the method convertData(dcmTag == " + dcmTag + "; risValue == "
					+ risValue + ")" + ex.getMessage(), ex);

			return risValue;
		}
	}

	/**
	 * Gives the alias-qualified column, e.g. table "p" and field F give "p.F"; null when the RIS
	 * tag resolves to no field name.
	 */
	private String getDecoratedFieldName(WorklistRule rule) {
		String fieldName = getFieldName(rule);
		return (StringUtils.isNotEmpty(fieldName)) ? rule.getRisTable() + "." + fieldName : null;
	}

	private String getFieldName(WorklistRule rule) {
		// The rule stores an alias, so it is mapped to the full table name before FieldTagInfo
		// resolves the RIS tag.
		String fullTab = TableMap.abbrToFull(rule.getRisTable());
		String fieldName = FieldTagInfo.fieldNameFromRisTag(fullTab, rule.getRisTag());
		if (fieldName == null) {
			LOGGER.debug("Worklist Rule Parsing Error for " + this.toString());
		}

		return fieldName;
	}

	private boolean isSupportedRule(WorklistRule rule) {
		return supportedTableAbbr.contains(rule.getRisTable());
	}

	/**
	 * The first call triggers loading; the tag is upper-cased before the lookup.
	 */
	private static IConverter getConverter(String dcmTag) {
		if (dcmConverterMap == null) {
			loadDCMWorklistConverter();
		}

		return dcmConverterMap.get(dcmTag.toUpperCase());
	}

	/**
	 * Each property maps a DICOM tag to a class name, which is instantiated through its
	 * no-argument constructor. A class that fails to load or instantiate is logged and skipped,
	 * and the other entries are still registered.
	 */
	private static void loadDCMWorklistConverter() {
		Properties prop = new Properties();
		try {
			prop = PropertyUtil.readPropertiesFile(DCM_CONVERTER_CONFIGFILE);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		// Assigned even when reading the file failed, leaving an empty map, so getConverter does
		// not try to load again.
		dcmConverterMap = new HashMap<>();
		Iterator it = prop.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String className = prop.getProperty(key);
			try {
				Class clazz = Class.forName(className);
				IConverter converter = (IConverter) clazz.newInstance();
				dcmConverterMap.put(key, converter);
			} catch (Exception ex) {
				LOGGER.error(" Error happened when instance the class : " + className + ";\r\n" + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Chooses a conversion by the suffix of the column label. The suffix checks run before the
	 * null check, so a null gender or date still reaches its own branch. Only values from unlisted
	 * columns get the locale-based transliteration.
	 */
	private String convertVarchar(ResultSet rs, String field, Connection con) throws SQLException {
		String value = rs.getString(field);

		if (field.endsWith("PatientGender")) {
			return LanguageUtil.getEnSex(value);
		} else if (field.endsWith("PatientBirtday") || field.endsWith("PreExamScheduleDate")
				|| field.endsWith("ExamArrivalDate")) {
			return compactDate(value);
		} else if (field.endsWith("PatientExamAge")) {
			// Parses the stored age and formats it again in DICOM age form.
			AgeFormat ageFormat = new DICOMAgeFormat();
			return ageFormat.format(ageFormat.parse(value));
		} else if (field.endsWith("PreExamScheduleTime") || field.endsWith("ExamArrivalTime")) {
			// Delegates to parserTimePeriod, which reads fixed character positions.
			return parserTimePeriod(value);
		} else if (field.endsWith("StationAETitle")) {
			return value;
		} else if (field.endsWith("PreExamFrom")) {
			// Looks up the value's PinYin text in the GUI table, falls back to the value itself,
			// and transliterates the result. It uses the caller's connection and closes only its
			// own statement and result set, leaving the connection to getWorklistContent.
			ResultSet rsPY = null;
			PreparedStatement pstmt = null;
			int index = 1;

			try {
				String sql = "select PinYin from GUI where Item=?";
				pstmt = con.prepareStatement(sql);
				pstmt.setString(index, value);
				rsPY = pstmt.executeQuery();

				String ret = null;

				if (rsPY != null && rsPY.next()) {
					ret = rsPY.getString("PinYin");
				}

				if (ret == null || "".equals(ret)) {
					ret = value;
				}

				return LanguageUtil.chineseToPinYin(ret);
			} catch (Exception ex) {
				LOGGER.error("Get exam from error." + ex.getMessage(), ex);
				return "";
			} finally {
				DatabaseUtil.safeCloseResultSet(rsPY);
				DatabaseUtil.safeCloseStatement(pstmt);
			}
		} else if (value == null || "".equals(value)) {
			return "";
		} else {
			// With a default locale country of JP the value is converted from kana to romaji;
			// otherwise it is converted from Chinese to PinYin.
			String country = Locale.getDefault().getCountry();
			if ("JP".equals(country.trim().toUpperCase())) {
				return LanguageUtil.KanaToRoman(value);
			}
			return LanguageUtil.chineseToPinYin(value);
		}
	}

	private String generateInstanceUID() {
		int maxUIDLen = getConfiguredMaxUIDLen();
		String customerInstanceID = CustomerParam.getCustomerInstanceID();
		String uid = TimeIdUIDGenerator.instance(customerInstanceID).generateInstanceUID();
		// A longer UID is cut to the configured length, e.g. a 70-character UID with a limit of 64
		// keeps its first 64 characters.
		return (maxUIDLen >= uid.length()) ? uid : uid.substring(0, maxUIDLen);
	}

	/**
	 * Examples: a setting of "40" gives 40, "80" is clamped to 64, and "abc" falls back to 64
	 * after logging.
	 */
	private int getConfiguredMaxUIDLen() {
		String config = System.getProperty("user.dir") + CONFIG_FILE;
		String strMaxUIDLen = ConfigUtil.getPropertyValue(config, "MaxStudyInstanceUIDLen");

		int maxUIDLen = STD_UID_MAX_LEN;
		try {
			maxUIDLen = Integer.parseInt(strMaxUIDLen);
		} catch (NumberFormatException e) {
			maxUIDLen = STD_UID_MAX_LEN;
			LOGGER.error(new StringBuilder().append("Worklist Config File [").append(config).append("] Bad Format. ")
					.append("[MaxStudyInstanceUIDLen] has a non-numeric value: ").append(strMaxUIDLen).toString());
		}

		maxUIDLen = (maxUIDLen <= STD_UID_MAX_LEN) ? maxUIDLen : STD_UID_MAX_LEN;
		return maxUIDLen;
	}

	/*
	 * Converts a time like "HH:mm" into "HHmm00".
	 */
	private String parserTimePeriod(String period) {
		if (period == null) {
			LOGGER.error("Null time.");
			return "";
		}

		// Reads characters 0-1 as hours and 3-4 as minutes, e.g. "08:30" gives "08" + "30" + "00"
		// = "083000".
		return period.substring(0, 2) + period.substring(3, 5) + "00";
	}

	private String compactDate(String date) {
		if (date == null) {
			LOGGER.error("Null Date.");
			return "";
		}

		try {
			// Removes every hyphen, e.g. "YYYY-MM-DD" becomes "YYYYMMDD".
			return date.replaceAll("-", "");
		} catch (PatternSyntaxException pse) {
			LOGGER.error("Compact Date '" + date + "' with bad format.", pse);
			return "";
		}
	}

	/**
	 * Returns the station AE title and the SCP AE title for the exam, or two
	 * empty strings if none is found.
	 */
	public String[] getPerformedStationAETitle(String examId) {
		// Joins the exam's modality to its station and that station's SCP; only the first matching
		// row is used.
		Connection con = ConnectionPool.getConnection();

		String sql = "select st.StationAETitle, st.StationName, scp.aetitle from ExamInfo e,StationInfo st,scpinfo scp "
				+ "where scp.scpid=st.scpid and e.ModalityID=st.ModalityID and e.ExamID=?";

		ResultSet rsAET = null;
		PreparedStatement pstmt = null;

		int index = 1;
		try {
			pstmt = con.prepareStatement(sql);
			LOGGER.debug(sql);

			pstmt.setString(index, examId);
			rsAET = pstmt.executeQuery();
			if (rsAET != null && rsAET.next()) {
				// The first element is the station AE title and the second the SCP AE title.
				return new String[] { rsAET.getString("StationAETitle"), rsAET.getString("aetitle") };
			}
		} catch (Exception e) {
			LOGGER.error("Cannot Get AE Title." + e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(con, pstmt, rsAET);
		}

		LOGGER.warn("No AE Title Queried From DB. SQL: " + sql
				+ ",Configure the modality as a SCU in CAT for exam: " + examId);
		// Reached when no row matches or the query fails.
		return new String[] { "", "" };
	}

	/**
	 * Maps each ModalityID, as a decimal string, to its create_mwl_action; when an error occurs
	 * partway, the pairs read so far are returned.
	 */
	public Map<String, String> getAllModalityAndWorklistAction() {
		Map<String, String> allModalityWorklistAction = new Hashtable<String, String>();
		String sql = "select ModalityID,create_mwl_action  from ModalityInfo ";
		final Connection connection = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// ModalityID is stored as its decimal string; the Hashtable cannot hold a null
				// create_mwl_action, so such a modality is left out of the map.
				String action = rs.getString("create_mwl_action");
				if (action != null) {
					allModalityWorklistAction.put(rs.getInt("ModalityID") + "", action);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return allModalityWorklistAction;

	}

	public static void main(String[] args) {
	}

}
