package com.ge.med.rispacs;
import com.ge.med.DataMod;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.TypeConvert;
import com.ge.med.util.XmlParaParser;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.jws.WebService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "RegistInfoService", endpointInterface = "com.ge.med.rispacs.registerserver.RegistInfoOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpRegistInfo implements RegistInfoOperations {

	private final static Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);
	private static final String DB_ACCESS_ERROR = Messages.getString("ImpRegistInfo.DB_ACCESS_ERROR");

	public String[][] searchExam(String xmlCond, String[] fieldArr) throws ServException {
		LOGGER.debug("xml:" + xmlCond);
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		// A null field list returns null before any query runs, and the borrowed connection is
		// released first.
		if (fieldArr == null) {
			DatabaseUtil.safeCloseConnection(connection);
			return (String[][]) null;
		}
		String[][] dataArr = (String[][]) null;
		try {
			String sqlCondition = analysisXml(xmlCond);
			StringBuffer strBuf = new StringBuffer();
			// The condition from analysisXml ends with " and ", so this join predicate completes
			// it. With no conditions, the join alone forms the where clause.
			strBuf.append(sqlCondition).append("p.PatientIntraID=o.PatientIntraID")
					.append(" and o.OrderID=e.OrderID  ");
			sqlCondition = strBuf.toString();
			String fildStr = analysisArray(fieldArr);
			// analysisArray leaves a trailing comma, removed here. An empty field array gives "",
			// so substring(0, -1) throws and the caller gets a ServException.
			fildStr = fildStr.substring(0, fildStr.length() - 1);
			StringBuffer sbBuffer = new StringBuffer();
			sbBuffer.append("select distinct ").append(fildStr)
					.append(" from (PatientInfo p,ExamInfo e, ")
					.append("OrderInfo o) left join Report r on e.ReportID=r.ReportID ")
					.append("left join exam_attach_info eai on e.ExamID=eai.ExamID where ")
					.append(sqlCondition);
			String sql = sbBuffer.toString();
			dataArr = qs.executeQueryExt(sql);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return dataArr;
	}

	public String[][] searchPatient(String xmlCond, String[] fieldArr) throws ServException {
		LOGGER.debug("xml:" + xmlCond);
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		if (fieldArr == null) {
			DatabaseUtil.safeCloseConnection(connection);
			return (String[][]) null;
		}
		String[][] dataArr = (String[][]) null;
		try {
			String sqlCondition = analysisXml(xmlCond);
			StringBuffer strBuf = new StringBuffer();
			// "1=1" absorbs the trailing " and " left by analysisXml and stands alone when there
			// are no conditions.
			strBuf.append(sqlCondition).append("1=1");
			sqlCondition = strBuf.toString();
			String fildStr = analysisArray(fieldArr);
			// Drops the trailing comma from analysisArray; an empty field array makes this throw
			// and ends as a ServException.
			fildStr = fildStr.substring(0, fildStr.length() - 1);
			StringBuffer sbBuffer = new StringBuffer();
			sbBuffer.append("select distinct ").append(fildStr).append(" from PatientInfo p where ")
					.append(sqlCondition);
			String sql = sbBuffer.toString();
			LOGGER.debug(sql);
			dataArr = qs.executeQueryExt(sql);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return dataArr;
	}

	/**
	 * Builds a where-clause prefix in which every part ends with " and ", so callers must append a
	 * closing predicate. The procedure condition, when present, goes in front.
	 */
	public String analysisXml(String xmlCond) throws Exception {
		XmlParaParser xmlPar = new XmlParaParser(xmlCond);
		String proCon = analysisPro(xmlPar.getProcedure());
		String strCond = "";
		Map<String, String> hash1 = xmlPar.getPatientInfo();
		Map<String, String> hash2 = xmlPar.getExamInfo();
		Map<String, String> hash3 = xmlPar.getOrder();
		Map<String, String> hash4 = xmlPar.getProcedureSetp();
		int size1 = hash1.size();
		int size2 = hash2.size();
		int size3 = hash3.size();
		int size4 = hash4.size();

		if (size1 > 0)
			strCond = strCond + analysisHash(hash1, "patientinfo", "p");
		if (size2 > 0)
			strCond = strCond + analysisHash(hash2, "examinfo", "e");
		if (size3 > 0)
			strCond = strCond + analysisHash(hash3, "orderinfo", "o");
		if (size4 > 0)
			strCond = strCond + analysisHash(hash4, "procedurestepinfo", "psi");
		// The " and " after proCon relies on the caller always appending a final predicate, even
		// when strCond is empty.
		if (!"".equals(proCon))
			strCond = proCon + " and " + strCond;

		LOGGER.debug("cond=" + strCond);
		return strCond;
	}

	/*
	 * A tag suffix selects the operator: '*' like, '>' greater or equal,
	 * '<' less or equal, '!' not equal; no suffix means equality.
	 */
	private String analysisHash(Map<String, String> hash, String tabName, String name) throws Exception {
		StringBuilder condition = new StringBuilder();
		try {
			for (Map.Entry<String, String> item : hash.entrySet()) {
				String tag = item.getKey();
				// The character codes are the suffix characters described above. Only a position >
				// 0 counts, so a suffix at index 0 falls through to plain equality.
				int ind1 = tag.indexOf(42);
				int ind2 = tag.indexOf(62);
				int ind3 = tag.indexOf(60);
				int ind4 = tag.indexOf(33);
				String oldTag = tag;
				if (ind1 > 0) {
					tag = tag.substring(0, ind1);
					// Values are split into several alternatives; more than one yields an OR
					// group.
					String[] val = RegistInfoProcess.getValue(hash.get(oldTag));
					int size = val.length;
					Object fieldVal = FieldTagInfo.getTableStore(tabName).get(tag);
					// With a single value the raw map value is escaped, not val[0]. With zero
					// values the else branch emits "()" around nothing after the delete.
					if ((size > 0) && (size == 1))
						condition.append(name).append(".").append(fieldVal).append(" like '%")
								.append(com.ge.med.dragon.rispacs.utils.L10NBean.escapeForSqlLikeField(""
										+ hash.get(oldTag)))
								.append("%' ");
					else {
						condition.append("(");
						for (String aVal : val) {
							condition.append(name).append(".").append(fieldVal).append(" like '%")
									.append(L10NBean.escapeForSqlLikeField(aVal)).append("%' or ");
						}
						// Deletes from the last "or" up to, but not including, the final
						// character. So "x like '%a%' or " becomes "x like '%a%' " before ")" is
						// added.
						condition.delete(condition.lastIndexOf("or"), condition.length() - 1);
						condition.append(")");
					}
				} else if (ind2 > 0) {
					tag = tag.substring(0, ind2);
					// Range bounds are normalised by dateFormat first, so a single-digit month or
					// day compares correctly as text.
					condition.append(name).append(".")
							.append((String) FieldTagInfo.getTableStore(tabName).get(tag)).append(" >= '")
							.append(L10NBean.escapeForSql(dateFormat(hash.get(oldTag)))).append("' ");
				} else if (ind3 > 0) {
					tag = tag.substring(0, ind3);
					condition.append(name).append(".")
							.append((String) FieldTagInfo.getTableStore(tabName).get(tag)).append(" <= '")
							.append(L10NBean.escapeForSql(dateFormat(hash.get(oldTag)))).append("' ");
				} else if (ind4 > 0) {
					tag = tag.substring(0, ind4);
					String[] val = RegistInfoProcess.getValue(hash.get(oldTag));
					int size = val.length;
					Object fieldVal = FieldTagInfo.getTableStore(tabName).get(tag);
					// Each excluded value is ANDed. With no values nothing is added, but the " and
					// " below is still appended.
					if (size > 0) {
						for (String aVal : val) {
							condition.append(name).append(".").append(fieldVal)
									.append(" != '").append(L10NBean.escapeForSql(aVal)).append("' and ");
						}

						// As with "or" above, the final space survives the delete, which separates
						// it from the " and " appended next.
						condition.delete(condition.lastIndexOf("and"), condition.length()
								- 1);
					}
				} else {
					String[] val = RegistInfoProcess.getValue(hash.get(oldTag));
					int size = val.length;

					Object fieldVal = FieldTagInfo.getTableStore(tabName).get(tag);
					if ((size > 0) && (size == 1))
						condition.append(name).append(".").append(fieldVal).append("='")
								.append(L10NBean.escapeForSql(hash.get(oldTag))).append("' ");
					else {
						condition.append("(");
						for (String aVal : val) {
							condition.append(name).append(".").append(fieldVal)
									.append("='").append(L10NBean.escapeForSql(aVal)).append("' or ");
						}

						condition.delete(condition.lastIndexOf("or"), condition.length()
								- 1);
						condition.append(")");
					}
				}
				// Every entry ends with " and ", including the last one; callers rely on this.
				condition.append(" and ");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
		LOGGER.debug("condition===" + condition);
		return condition.toString();
	}

	/**
	 * Only the "WAIT,0169" entry is consulted. Procedure names resolve to ProcedureIDs, then to
	 * ProcedureStepIDs, which become an OR group on e.ProcedureStepID.
	 */
	private String analysisPro(Map<String, String> hash) {
		Object val = hash.get("WAIT,0169");
		if (val == null) {
			return "";
		}

		String[] valPr = RegistInfoProcess.getValue(val);
		for (int i = 0; i < valPr.length; ++i) {
			valPr[i] = L10NBean.escapeForSql(valPr[i]);
		}
		String condition = RegistInfoProcess.orgnizeString("ProcedureName", valPr);

		// No usable names means no procedure restriction at all.
		if ("".equals(condition)) {
			return "";
		}
		String sql = "select ProcedureID from ProcedureInfo where " + condition;
		StringBuilder builder = new StringBuilder();
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		try {
			String[][] strTmp = qs.executeQueryExt(sql);
			int len = strTmp.length;
			for (int i = 0; i < len; ++i) {
				if (i > 0) {
					builder.append(" or ");
				}
				builder.append(" ProcedureID=");
				builder.append(strTmp[i][0]);
			}
			condition = builder.toString();
			sql = "select ProcedureStepID from ProcedureStepInfo ";
			// No matching procedures returns "", so the search is not narrowed rather than
			// matching nothing.
			if (StringUtils.isEmpty(condition)) {
				return "";
			}
			sql = sql + " where " + condition;
			strTmp = qs.executeQueryExt(sql);
			len = strTmp.length;
			StringBuilder conditionBuilder = new StringBuilder();
			for (int i = 0; i < len; ++i) {
				if (i > 0) {
					conditionBuilder.append(" or ");
				}
				conditionBuilder.append(" e.ProcedureStepID=")
						.append(strTmp[i][0]);
			}
			// The parentheses keep the OR group intact when it is joined with " and " by
			// analysisXml.
			if (!StringUtils.isEmpty(conditionBuilder.toString()))
				condition = " (" + conditionBuilder.toString() + ")";
			else {
				condition = "";
			}
			LOGGER.debug("condition=" + condition);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// On a query failure, whatever condition was built so far is returned instead of an
			// exception.
			return condition;
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return condition;
	}

	/**
	 * Zero-pads month and day of a dash-separated date so text comparison follows date order. For
	 * example, a value with month 3 and day 7 becomes "-03-07". Length 10 is taken as already
	 * padded.
	 */
	public String dateFormat(String old) {
		if (old.length() == 10) {
			return old;
		}
		String[] data = old.split("-");
		if (data.length <= 0) {
			return "0";
		}
		String retDate = data[0];
		if (1 == data[1].length())
			retDate = retDate + "-0" + data[1];
		else {
			retDate = retDate + "-" + data[1];
		}
		if (1 == data[2].length())
			retDate = retDate + "-0" + data[2];
		else {
			retDate = retDate + "-" + data[2];
		}
		LOGGER.debug("retDate=" + retDate);
		return retDate;
	}

	/**
	 * Each entry has the form "prefix:tag". The prefix picks the table alias and the tag is mapped
	 * to a column name. Unknown prefixes are skipped silently. The result keeps a trailing comma
	 * for callers to strip.
	 */
	public String analysisArray(String[] fieldStr) throws Exception {
		String sqlPart = "";
		int length = fieldStr.length;
		for (int i = 0; i < length; ++i) {
			String[] fields = fieldStr[i].split(":");
			if ("p".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getPatientInfo()
						.get(fields[1]);
				sqlPart = sqlPart + "p." + realField + ",";
			} else if ("o".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getOrderInfo().get(
						fields[1]);
				sqlPart = sqlPart + "o." + realField + ",";
			} else if ("e".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getExamInfo().get(
						fields[1]);
				sqlPart = sqlPart + "e." + realField + ",";
			} else if ("md".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getModalityDept().get(
						fields[1]);
				sqlPart = sqlPart + "md." + realField + ",";
			} else if ("m".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getModalityInfo().get(
						fields[1]);
				sqlPart = sqlPart + "m." + realField + ",";
			} else if ("pi".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getProcedure().get(
						fields[1]);
				sqlPart = sqlPart + "pi." + realField + ",";
			} else if ("psi".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getProcedureStep()
						.get(fields[1]);
				sqlPart = sqlPart + "psi." + realField + ",";
			} else if ("r".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getReport().get(
						fields[1]);
				sqlPart = sqlPart + "r." + realField + ",";
			} else if ("gh".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getGrouphospital()
						.get(fields[1]);
				sqlPart = sqlPart + "gh." + realField + ",";
			} else if ("eai".equalsIgnoreCase(fields[0])) {
				String realField = (String) FieldTagInfo.getExamAttachedInfo()
						.get(fields[1]);
				sqlPart = sqlPart + "eai." + realField + ",";
			}
		}

		return sqlPart;
	}

	/**
	 * A null patient-field list gives an empty DataInfo without touching the database.
	 */
	public DataInfo searchInfo(String examID, String[] pfieldArr,
			String[] schfieldArr) throws ServException {
		if (pfieldArr == null) {
			return new DataInfo();
		}
		// Reuses searchExam with a single exam-tag equality condition in place of a separate query
		// path.
		String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?><fields><column name='e:WAIT,0004' value='"
				+ examID + "'/>" + "</fields>";
		String[][] patientInfo = searchExam(xmlStr, pfieldArr);
		LOGGER.debug("examID:" + examID + ",patientInfo.length==" + patientInfo.length);
		Statement stmt = null;
		ResultSet rs = null;
		String fieldStr2;
		try {
			fieldStr2 = analysisArray(schfieldArr);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(DB_ACCESS_ERROR);
		}
		// An empty schedule field list yields "", and the schedule query is then skipped.
		String sqlSch = constructSql(examID, fieldStr2);
		String[] schInfo = new String[0];
		String[] allID = (String[]) null;
		Connection con = ConnectionPool.getConnection();
		try {
			if (!"".equals(sqlSch)) {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sqlSch);
				schInfo = TypeConvert.resultToOBArr(rs);
			}
			allID = getAllID(examID);
			// Six placeholders keep indexes 0 to 5, used below, valid when no IDs are found.
			if (allID == null)
				allID = new String[] { "", "", "", "", "", "" };
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		// Slot 3 of allID is never read here; the order of the remaining slots follows the
		// DataInfo constructor.
		DataInfo dataInfo = new DataInfo(false, allID[2], "", "", allID[0],
				allID[1], examID, allID[4], allID[5], schInfo, patientInfo);
		return dataInfo;
	}

	/**
	 * Joins ExamInfo to the hospital, modality, department, procedure step and procedure tables.
	 * Join column names come from FieldTagInfo.
	 */
	private String constructSql(String examID, String fildstr) {
		if (StringUtils.isEmpty(fildstr))
			return "";
		StringBuffer frmSB = new StringBuffer();
		frmSB.append(
				" from ExamInfo e inner join grouphospital gh on e.hospital_id=gh.")
				.append((String) FieldTagInfo.getGrouphospital().get(
						"WAIT,0519"));
		frmSB.append(" left join ModalityInfo m on e.")
				.append((String) FieldTagInfo.getModalityInfo().get(
						"WAIT,0186"));
		frmSB.append("=m." + (String) FieldTagInfo.getModalityInfo().get(
				"WAIT,0186"));
		frmSB.append(" left join ProcedureStepInfo psi on e.").append(
				(String) FieldTagInfo.getProcedureStep().get("0040,0009"));
		frmSB.append("=psi.").append(
				(String) FieldTagInfo.getProcedureStep().get("0040,0009"));
		frmSB.append(" left join modalitydept md on m.")
				.append((String) FieldTagInfo.getModalityDept().get(
						"WAIT,0199"));
		frmSB.append("=md.").append(
				(String) FieldTagInfo.getModalityDept().get("WAIT,0199"));
		frmSB.append(" left join ProcedureInfo pi on psi.")
				.append((String) FieldTagInfo.getProcedure().get("0040,1001"));
		frmSB.append("=pi.").append(
				(String) FieldTagInfo.getProcedure().get("0040,1001"));
		frmSB.append(" where e.ExamID='").append(L10NBean.escapeForSql(examID)).append("'");
		// Cuts at the last comma, removing the trailing one from analysisArray.
		String sql = "select " + fildstr.substring(0, fildstr.lastIndexOf(","))
				+ frmSB;
		LOGGER.debug(sql);
		return sql;
	}

	/**
	 * A failed query returns an empty DataMod rather than throwing.
	 */
	public DataMod disDay(String colvaulep, int rownp, String userID) {
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		DataMod dataMod = null;
		try {
			String sql = "select DefaultDays from ModalityInfo  where ModalityID='"
					+ L10NBean.escapeForSql(colvaulep) + "'";
			dataMod = qs.executeQuery(sql);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			dataMod = new DataMod();
			dataMod.data = new String[0][0];
			dataMod.name = new String[0];
			return dataMod;
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return dataMod;
	}

	public DataMod disRegist(String colvaulep, int rownp, String userID) {
		Connection con = ConnectionPool.getConnection();
		DataMod dataMod = null;
		try {
			QueryStatement qs = new QueryStatement(con);
			String sql = "SELECT DefaultDays FROM ModalityInfo where ModalityID='"
					+ L10NBean.escapeForSql(colvaulep) + "'";
			String[] data = qs.executeQueryExt3(sql);
			int days = 0;
			// A missing or non-numeric DefaultDays counts as 0, so the window ends today.
			if (data.length > 0) {
				try {
					days = Integer.parseInt(data[0]);
				} catch (Exception e) {
					days = 0;
				}
			}
			Calendar date = Calendar.getInstance();
			// Field 5 is Calendar.DATE, so days are added to the current date.
			date.add(5, days);
			String sDate = new SimpleDateFormat("yyyy-MM-dd").format(date
					.getTime());

			// Lists exams on this modality whose scheduled date falls between the current system
			// time and today plus DefaultDays, with status 1.
			sql = new StringBuilder()
					.append(" SELECT PatientNameChinese,ModalityName,PreExamScheduleDate,PreExamScheduleTime ")
					.append("  FROM ExamInfo,ModalityInfo,OrderInfo,PatientInfo ")
					.append(" WHERE ExamInfo.ModalityID=ModalityInfo.ModalityID ")
					.append("   AND ExamInfo.OrderID=OrderInfo.OrderID ")
					.append("   AND OrderInfo.PatientIntraID=PatientInfo.PatientIntraID ")
					.append("   AND ModalityInfo.ModalityID='")
					.append(L10NBean.escapeForSql(colvaulep))
					.append("'")
					.append("   AND PreExamScheduleDate<='")
					.append(sDate)
					.append("'")
					.append("   AND PreExamScheduleDate>='")
					.append(GetSystemTime())
					.append("'")
					.append("   AND ExamSatus = '")
					.append(1)
					.append("'")
					.toString();

			LOGGER.debug(sql);
			dataMod = qs.executeQuery(sql);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			// On failure an empty DataMod with no columns or rows is returned, so callers never
			// receive null from this path.
			dataMod = new DataMod("", new String[0], new String[0][0]);
			return dataMod;
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
		return dataMod;
	}

	/**
	 * Returns the modalities of the given department with their default interval, start and end
	 * times.
	 */
	public DataMod disAllRegist(String colvaulep, int rownp, String userID) {
		DataMod dataMod = null;
		Connection con = ConnectionPool.getConnection();
		try {
			QueryStatement qs = new QueryStatement(con);
			String sql = "SELECT ModalityInfo.ModalityName,ModalityInfo.DefaultInterval,ModalityInfo.DefaultStartTime,ModalityInfo.DefaultEndTime,ModalityInfo.ModalityID FROM ModalityInfo inner join modalitydept on ModalityInfo.deptid=modalitydept.deptid  where modalitydept.deptid='"
					+ L10NBean.escapeForSql(colvaulep) + "' ";
			dataMod = qs.executeQuery(sql);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);

			// An error yields an empty DataMod instead of an exception.
			dataMod = new DataMod("", new String[0], new String[0][0]);
			return dataMod;
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
		return dataMod;
	}

}
