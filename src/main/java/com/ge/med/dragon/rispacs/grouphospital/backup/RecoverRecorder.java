/*
 * Records patient, order and exam changes so that a backup server and the main server can be
 * reconciled, with the mode picked by main. BACKUP appends each modify history from the database
 * to a shared record file and stores the record's current values. MAIN reads that file and stores
 * this server's current values under a history found or created by the same IDs. Any other
 * argument names a backup session whose data recorded by other hospitals is written to
 * PatientInfo, OrderInfo and ExamInfo. During editing, getPatientOldData captures values before a
 * change and recordBackupModifyHistory compares them with the submitted XML.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionModifyDataInfo;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionPatientInfo;
import com.ge.med.dragon.rispacs.grouphospital.backupsession.BackupSessionDao;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.TagParser;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class RecoverRecorder {
	private static final Logger logger = Logger
			.getLogger(RecoverRecorder.class);
	/**
	 * Data access for modify histories and their stored field values, shared by every method that
	 * reads or writes history rows.
	 */
	BackupSessionDao backupSessionDao = new BackupSessionDao();
	public static final String EXAM_ID = "ExamID";
	public static final String PATIENT_INTRA_ID = "PatientIntraID";
	public static final String ORDER_ID = "OrderID";
	public static final String HISTORY_ID = "HistoryID";
	/**
	 * Shared record file: BACKUP mode appends one line per history and MAIN mode reads every line
	 * back, so both sides depend on the line format written by recordModifiedInfoToFile.
	 */
	private static final String FILE_PATH = "/razorback/RISShare/syncRecord/modifiedRecord";
	private static final String SERVER_ERROR = Messages
			.getString("ServerError");

	/**
	 * Used only by getPatientOldData; the other methods that need the server checks create their
	 * own instance.
	 */
	ImpBackupServerMgmt backupMgmt = new ImpBackupServerMgmt();

	/**
	 * Returns the stored field values of a record before it is edited. It returns null when this
	 * is not the backup server or when the patient was first created on the backup. The result is
	 * meant to be passed later as patientOldData to recordBackupModifyHistory.
	 */
	public Map<String, String> getPatientOldData(String oldPatientIntraID,
			String oldOrderID, String oldExamID, Connection conn)
			throws ServException, IOException, ParserConfigurationException,
			SAXException {
		// check whether it is backup server
		if (backupMgmt.isBackupServer()
				&& !backupMgmt.isNewPatientCreatedOnBackup(oldPatientIntraID)) {
			return searchPatientData(oldPatientIntraID, oldOrderID, oldExamID,
					conn);
		} else {
			return null;
		}
	}

	/**
	 * Builds one map from up to three searches: patient by intra ID, order by order ID and exam by
	 * exam ID. Each search runs only when its ID is non-blank and the configured tag set for that
	 * table is non-empty. Keys are the tags as they appear in the tag configuration. A record that
	 * is not found adds nothing, so all-blank IDs give an empty map.
	 */
	private Map<String, String> searchPatientData(String oldPatientIntraID,
			String oldOrderID, String oldExamID, Connection conn)
			throws IOException, ParserConfigurationException, SAXException,
			ServException {
		Map<String, String> patientOldData = new HashMap<String, String>();
		PatientParaParser patientTagsParser = getPatientTagsParser();
		Set<String> patientTableTags = patientTagsParser.getPatientInfo()
				.keySet();
		Set<String> orderTableTags = patientTagsParser.getOrder().keySet();
		Set<String> examTableTags = patientTagsParser.getExamInfo().keySet();

		// search patient data
		if (StringUtils.isNotBlank(oldPatientIntraID)
				&& patientTableTags.size() != 0) {
			XMLBuilder searchBuilder = new XMLBuilder();
			searchBuilder.addElement("p:WAIT,0128", oldPatientIntraID);
			String[][] patientInfoArray = new ImpSearchEngineer()
					.searchPatientInfo(searchBuilder.toXml(),
							patientTableTags
									.toArray(new String[patientTableTags.size()]),
							conn);
			if (patientInfoArray.length != 0) {
				translateSearchResultToMap(patientTableTags, patientInfoArray,
						patientOldData);
			}
		}

		// search order data
		if (StringUtils.isNotBlank(oldOrderID) && orderTableTags.size() != 0) {
			XMLBuilder searchBuilder = new XMLBuilder();
			searchBuilder.addElement("o:WAIT,0203", oldOrderID);
			String[][] orderInfoArray = new ImpSearchEngineer().searchOrderInfo(
					searchBuilder.toXml(),
					orderTableTags.toArray(new String[orderTableTags.size()]),
					conn);
			if (orderInfoArray.length != 0) {
				translateSearchResultToMap(orderTableTags, orderInfoArray,
						patientOldData);
			}
		}

		// search exam data
		if (StringUtils.isNotBlank(oldExamID) && examTableTags.size() != 0) {
			XMLBuilder searchBuilder = new XMLBuilder();
			searchBuilder.addElement("e:WAIT,0004", oldExamID);
			String[][] examInfoArray = new ImpSearchEngineer().search(
					searchBuilder.toXml(),
					examTableTags.toArray(new String[examTableTags.size()]),
					conn);
			if (examInfoArray.length != 0) {
				translateSearchResultToMap(examTableTags, examInfoArray,
						patientOldData);
			}
		}
		return patientOldData;
	}

	/**
	 * Keeps only the submitted tags listed in the tag configuration and keys them by
	 * FieldTagInfo.getTagNameWithTablePrefix. Patient fields are always considered. Order fields
	 * are skipped when the order was created on the backup, and exam fields when the exam was, in
	 * the same way that the patient check works in recordBackupModifyHistory.
	 */
	public Map<String, String> getPatientNewData(
			PatientParaParser patientAndOrderInfo,
			PatientParaParser patientTagsParser, DataInfo dataInfo)
			throws ServException {
		ImpBackupServerMgmt backupMgmt = new ImpBackupServerMgmt();
		Map<String, String> patientData = new HashMap<String, String>();
		for (Iterator<String> it = patientAndOrderInfo.getPatientInfo()
				.keySet().iterator(); it.hasNext();) {
			String tag = it.next();
			if (patientTagsParser.getPatientInfo().containsKey(tag)) {
				patientData.put(FieldTagInfo.getTagNameWithTablePrefix(tag),
						patientAndOrderInfo.getPatientInfo().get(tag));
			}
		}
		if (!backupMgmt.isNewOrderCreatedOnBackup(dataInfo.orderID)) {
			for (Iterator<String> it = patientAndOrderInfo.getOrder().keySet()
					.iterator(); it.hasNext();) {
				String tag = it.next();
				if (patientTagsParser.getOrder().containsKey(tag)) {
					patientData.put(
							FieldTagInfo.getTagNameWithTablePrefix(tag),
							patientAndOrderInfo.getOrder().get(tag));
				}
			}
		}
		if (!backupMgmt.isNewExamCreatedOnBackup(dataInfo.examID)) {
			for (Iterator<String> it = patientAndOrderInfo.getExamInfo()
					.keySet().iterator(); it.hasNext();) {
				String tag = it.next();
				if (patientTagsParser.getExamInfo().containsKey(tag)) {
					patientData.put(
							FieldTagInfo.getTagNameWithTablePrefix(tag),
							patientAndOrderInfo.getExamInfo().get(tag));
				}
			}
		}

		return patientData;
	}

	/**
	 * Record the data which modified by hospital client from backup server,
	 * main server will read this information to sync the delete/modify data.
	 * @throws ServException
	 * 
	 */
	public void recordBackupModifiedData() throws ServException {
		Connection conn = null;
		try {
			// BACKUP mode runs in one transaction. The history rows are read, each one is written
			// to the record file and its modified data replaced, and the work is committed once.
			// Any failure rolls back the history data and is rethrown as ServException with the
			// generic server error message.
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			Map<String, Map<String, String>> historyInfos = backupSessionDao
					.getModifiedHistoryInfo(conn);
			insertModifiedData(historyInfos,
					PatientTagsStorage.getInstance().getPatientTags(), conn);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (IOException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (ParserConfigurationException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (SAXException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Auto-commit was turned off at the start, so it is turned back on before close on
			// both the success and the failure path.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Read the modified records from the record file and store the current
	 * data of each recorded patient/order/exam as modify history.
	 * @throws ServException
	 */
	public void recordMainServerData() throws ServException {
		Connection conn = null;
		try {
			// MAIN mode also commits once after the whole loop, so a failure on any record rolls
			// back every record processed in this run.
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// The HistoryID read from the file is not used. The local history is looked up by the
			// three IDs and inserted when none exists.
			List<Map<String, String>> historyInfos = getModifiedInfoFromFile();
			for (Map<String, String> historyInfo : historyInfos) {
				String patientIntraID = historyInfo.get(PATIENT_INTRA_ID);
				String orderID = historyInfo.get(ORDER_ID);
				String examID = historyInfo.get(EXAM_ID);
				String historyID = backupSessionDao.getBackupModifyHistory(
						patientIntraID, orderID, examID, conn);
				if (historyID == null) {
					historyID = backupSessionDao.insertBackupModifyHistory(
							patientIntraID, orderID, examID, conn);
				}
				// This server's current values become the recorded data. The old rows for the
				// history are deleted first, so a repeated run replaces them instead of adding to
				// them.
				Map<String, String> patientData = searchPatientData(
						patientIntraID, orderID, examID, conn);
				backupSessionDao.deleteExistedModifiedData(historyID, conn);
				backupSessionDao.insertModifiedDatas(historyID, patientData,
						conn);
			}
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (IOException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (ParserConfigurationException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (SAXException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			logger.debug("safeSetAutoCommit");
			DatabaseUtil.safeCloseConnection(conn);
			logger.debug("safeCloseConnection");
		}
	}

	/**
	 * Parses the lines written by recordModifiedInfoToFile. For example,
	 * HistoryID:7;PatientIntraID:P1;OrderID:O2;ExamID:E3 gives HistoryID=7, PatientIntraID=P1,
	 * OrderID=O2 and ExamID=E3, each value being the text after the last colon of its field. An ID
	 * that was null when written comes back as the text null. A missing file throws
	 * FileNotFoundException, which the caller turns into ServException.
	 */
	private List<Map<String, String>> getModifiedInfoFromFile()
			throws IOException {
		BufferedReader in = null;
		List<Map<String, String>> infos = new ArrayList<Map<String, String>>();
		try {
			in = new BufferedReader(new FileReader(FILE_PATH));
			String historyInfo = null;
			while ((historyInfo = in.readLine()) != null) {
				String[] history = historyInfo.split(";");
				// A line with no semicolon, such as an empty line, is skipped. Any other line is
				// expected to carry all four fields in this order.
				if (history.length == 1) {
					continue;
				}
				Map<String, String> ids = new HashMap<String, String>();
				ids.put(HISTORY_ID,
						history[0].substring(history[0].lastIndexOf(":") + 1));
				ids.put(PATIENT_INTRA_ID,
						history[1].substring(history[1].lastIndexOf(":") + 1));
				ids.put(ORDER_ID,
						history[2].substring(history[2].lastIndexOf(":") + 1));
				ids.put(EXAM_ID,
						history[3].substring(history[3].lastIndexOf(":") + 1));
				infos.add(ids);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return infos;
	}

	/**
	 * Record the data which modified by hospital client from local
	 * 
	 * @param patientOldData
	 * @param patientAndOrderXml
	 * @param dataInfo
	 * @param conn
	 * @throws ServException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public void recordBackupModifyHistory(Map<String, String> patientOldData,
			String patientAndOrderXml, DataInfo dataInfo, Connection conn)
			throws ServException, IOException, ParserConfigurationException,
			SAXException {
		// Nothing is recorded outside the backup server or for a patient first created there.
		// These are the same cases in which getPatientOldData returns null.
		ImpBackupServerMgmt backupMgmt = new ImpBackupServerMgmt();
		// check whether it is backup server
		if (!backupMgmt.isBackupServer()
				|| backupMgmt.isNewPatientCreatedOnBackup(dataInfo.patientIntraID)) {
			return;
		}
		PatientParaParser patientTagsParser = getPatientTagsParser();
		PatientParaParser patientAndOrderInfo = new PatientParaParser(
				patientAndOrderXml);
		Map<String, String> patientNewData = getPatientNewData(
				patientAndOrderInfo, patientTagsParser, dataInfo);

		// The history is added or updated only when isPatientDataDifferent finds at least one
		// changed value.
		if (isPatientDataDifferent(patientOldData, patientNewData)) {
			addBackupModifyHistory(dataInfo, conn);
		}
	}

	/**
	 * Creates the history row for the three IDs of dataInfo, or updates it when one already
	 * exists. It runs on the caller's connection and does not commit, so the caller owns the
	 * transaction.
	 */
	public void addBackupModifyHistory(DataInfo dataInfo, Connection conn)
			throws ServException {
		try {
			String historyId = backupSessionDao.getBackupModifyHistory(
					dataInfo.patientIntraID, dataInfo.orderID,
					dataInfo.examID, conn);
			if (historyId == null) {
				backupSessionDao.insertBackupModifyHistory(
						dataInfo.patientIntraID, dataInfo.orderID,
						dataInfo.examID, conn);
			} else {
				backupSessionDao.updateBackupModifyHistory(historyId, dataInfo,
						conn);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	/**
	 * Reports a change only for keys present in both maps whose values differ; keys found only in
	 * the new data count as unchanged. Example: old {A=1,B=2} and new {A=1,B=3,C=4} give true
	 * because of B, while new {A=1,C=4} gives false.
	 */
	private boolean isPatientDataDifferent(Map<String, String> patientOldData,
			Map<String, String> patientNewData) {

		for (Map.Entry<String, String> entry : patientNewData.entrySet())
			if (patientOldData.containsKey(entry.getKey())
					&& !patientOldData.get(entry.getKey()).equals(
							entry.getValue())) {
				return true;
			}
		return false;
	}

	/**
	 * Returns at once when no patient tags are configured. Otherwise, for each history, it appends
	 * the IDs to the record file, re-reads the configured fields by exam ID only and replaces the
	 * history's stored data. When the exam is not found, an empty map is stored after the delete.
	 */
	private void insertModifiedData(
			Map<String, Map<String, String>> historyInfos,
			List<String> patientTags, Connection conn) throws SQLException,
			IOException, ParserConfigurationException, SAXException,
			ServException {
		if (patientTags == null || patientTags.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Map<String, String>> entry : historyInfos.entrySet()) {
			String historyID = entry.getKey();
			Map<String, String> historyInfo = entry.getValue();
			recordModifiedInfoToFile(historyInfo, historyID);
			String[][] patientInfoArray = searchPatientData(
					historyInfo.get(EXAM_ID),
					patientTags, conn);
			// Delete old modified data which was recorded before.
			backupSessionDao.deleteExistedModifiedData(historyID, conn);
			Map<String, String> patientData = new HashMap<String, String>();
			if (patientInfoArray.length != 0) {
				// Values are mapped by column position, so this tag list must be in the same order
				// as the list that supplied the search columns.
				translateSearchResultToMap(PatientTagsStorage.getInstance()
						.getPatientTags(), patientInfoArray, patientData);
			}
			backupSessionDao.insertModifiedDatas(historyID, patientData, conn);
		}
	}

	/**
	 * Appends rather than overwrites. It writes one line per history with the fields in the order
	 * HistoryID, PatientIntraID, OrderID, ExamID, which getModifiedInfoFromFile expects. String
	 * concatenation writes a null ID as null.
	 */
	private void recordModifiedInfoToFile(Map<String, String> historyInfo,
			String historyID) throws IOException {
		String patientIntraID = historyInfo.get(PATIENT_INTRA_ID);
		String orderID = historyInfo.get(ORDER_ID);
		String examID = historyInfo.get(EXAM_ID);
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(FILE_PATH, true));
			out.write(HISTORY_ID + ":" + historyID + ";" + PATIENT_INTRA_ID
					+ ":" + patientIntraID + ";" + ORDER_ID + ":" + orderID
					+ ";" + EXAM_ID + ":" + examID + "\n");
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Maps only the first result row, pairing the i-th tag of the iteration with column i. This
	 * lines up because the caller passes the same Set that supplied the search columns. The row
	 * needs at least as many columns as there are tags.
	 */
	private void translateSearchResultToMap(Set<String> tags,
			String[][] array, Map<String, String> patientData) {
		int num = 0;
		for (Iterator<String> iterator = tags.iterator(); iterator.hasNext();) {
			String tag = iterator.next();
			patientData.put(tag, array[0][num]);
			num++;
		}
	}

	/**
	 * List form of the mapping above; the list order gives the column index.
	 */
	private void translateSearchResultToMap(List<String> tags,
			String[][] array, Map<String, String> patientData) {
		int num = 0;
		for (Iterator<String> iterator = tags.iterator(); iterator.hasNext();) {
			String tag = iterator.next();
			patientData.put(tag, array[0][num]);
			num++;
		}
	}

	/**
	 * Searches by exam ID alone and asks for every configured patient tag as a column.
	 */
	private String[][] searchPatientData(String examID,
			List<String> patientTags, Connection conn) {
		XMLBuilder searchBuilder = new XMLBuilder();
		searchBuilder.addElement("e:WAIT,0004", examID);
		return new ImpSearchEngineer().search(searchBuilder.toXml(),
				patientTags.toArray(new String[patientTags.size()]), conn);
	}

	/**
	 * Parses the configured tag XML into per-table tag maps, whose key sets decide which fields
	 * are searched and compared. A new parser is built on each call.
	 */
	private PatientParaParser getPatientTagsParser() throws IOException,
			ParserConfigurationException, SAXException, ServException {
		String patientTagXML = PatientTagsStorage.getInstance()
				.getPatientTagsXML();
		PatientParaParser patientTagsParser = new PatientParaParser(
				patientTagXML);
		return patientTagsParser;
	}

	/**
	 * Conflict mode: for every patient history in the given backup session, applies the data
	 * recorded by other hospitals to this server's tables.
	 */
	private void updateConflictPatientInfo(String backupSessionNum)
			throws ServException {
		try {
			//fetch patient ID which is modified
			List<GHBackupSessionPatientInfo> patientHistoryInfos = backupSessionDao
					.getGHBackupSessionPatientInfoArray(
							backupSessionNum, null);
			// fetch update data by patient ID
			for (GHBackupSessionPatientInfo patientHistoryInfo : patientHistoryInfos) {
				//update subHospital modified data
				updateSubHospitalPatientInfo(patientHistoryInfo);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}

	}

	/**
	 * Reads this hospital's HospitalId property and applies each modified-data entry whose
	 * groupHospitalID differs from it, so data recorded by this hospital is skipped. The property
	 * must parse as an integer, or NumberFormatException is thrown. Each applied entry gets its
	 * own connection in updatePatientInfo.
	 */
	private void updateSubHospitalPatientInfo(
			GHBackupSessionPatientInfo patientHistoryInfo) throws SQLException {
		String currentHosptialID = new ImpClientInitiateInfo()
				.getGlobalProperty("HospitalId");
		List<GHBackupSessionModifyDataInfo> modifiedDataInfos = backupSessionDao
				.getGHBackupSessionModifyDataInfoArray(
						String.valueOf(patientHistoryInfo.backupSessionID),
						patientHistoryInfo.patientIntralID,
						patientHistoryInfo.orderID,
						patientHistoryInfo.examID);
		for (GHBackupSessionModifyDataInfo modifiedDataInfo : modifiedDataInfos) {
			if (modifiedDataInfo.groupHospitalID != Integer
					.valueOf(currentHosptialID).intValue()) {
				updatePatientInfo(modifiedDataInfo.dataArray,
						patientHistoryInfo.patientIntralID,
						patientHistoryInfo.orderID,
						patientHistoryInfo.examID);
			}
		}
	}

	/**
	 * Splits the pairs into patient, order and exam maps and updates each non-empty table on one
	 * connection with auto-commit off. On SQLException it rolls back and rethrows. The non-empty
	 * checks are needed because the update builders remove a trailing comma that an empty map
	 * never produces.
	 */
	private void updatePatientInfo(Pair[] dataArray,
			String patientIntralID, String orderID, String examID)
			throws SQLException {
		// parse dataArray to a Map<String,String> which key is tag value is data value
		PatientParaParser parser = new PatientParaParser(dataArray);
		// check dataArray size preventing null pointer exception
		if (dataArray == null || dataArray.length == 0) {
			return;
		}
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// check  data size preventing null pointer exception
			if (parser.getPatientInfo().size() != 0) {
				// update patient info table
				updatePatient(parser.getPatientInfo(), patientIntralID, conn);
			}
			// check  data size preventing null pointer exception
			if (parser.getOrder().size() != 0) {
				// update order info table
				updateOrder(parser.getOrder(), orderID, conn);
			}
			// check  data size preventing null pointer exception
			if (parser.getExamInfo().size() != 0) {
				// update exam info table
				updateExam(parser.getExamInfo(), examID, conn);
			}
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);

		}
	}

	/**
	 * Builds "update ExamInfo set F1=?,F2=? where ExamID=?", taking the field names from
	 * TagParser.getTagField. Values are bound in entry order with examID last; for example, {t1=a,
	 * t2=b} gives the values a, b, examID. The map must not be empty.
	 */
	private void updateExam(Map<String, String> examInfo, String examID,
			Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		List<String> values = new ArrayList<String>();
		sql.append("update ExamInfo set ");
		for (Map.Entry<String, String> entry : examInfo.entrySet()) {
			sql.append(TagParser.getTagField(entry.getKey()) + "=?,");
			values.add(entry.getValue());
		}
		// Drops the comma after the last assignment. For an empty map lastIndexOf returns -1 and
		// deleteCharAt would throw.
		sql.deleteCharAt(sql.lastIndexOf(","));
		sql.append(" where ExamID=?");
		values.add(examID);
		modifyInfo(sql.toString(), values, conn);
	}

	/**
	 * Same construction as updateExam, with OrderID in the where clause.
	 */
	private void updateOrder(Map<String, String> order, String orderID,
			Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer();
		List<String> values = new ArrayList<String>();
		sql.append("update OrderInfo set ");
		for (Map.Entry<String, String> entry : order.entrySet()) {
			sql.append(TagParser.getTagField(entry.getKey()) + "=?,");
			values.add(entry.getValue());
		}
		sql.deleteCharAt(sql.lastIndexOf(","));
		sql.append(" where OrderID=?");
		values.add(orderID);
		modifyInfo(sql.toString(), values, conn);
	}

	/**
	 * Same construction as updateExam, with PatientIntraID in the where clause.
	 */
	private void updatePatient(Map<String, String> patientInfo,
			String patientIntralID, Connection conn) throws SQLException {	
		StringBuffer sql = new StringBuffer();
		List<String> values = new ArrayList<String>();
        sql.append("update PatientInfo set ");
        for (Map.Entry<String, String> entry : patientInfo.entrySet())
        {
            sql.append(TagParser.getTagField(entry.getKey()) + "=?,");
            values.add(entry.getValue());
        }
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(" where PatientIntraID=?");
        values.add(patientIntralID);
        modifyInfo(sql.toString(), values, conn);
	}
	
    /**
     * Executes one update with the values bound to the placeholders in list order and returns the
     * affected row count. An empty statement returns 0 without touching the database. The
     * statement is closed in every case, and the connection is left to the caller.
     */
    private int modifyInfo(String sql, List<String> values, Connection connection) throws SQLException
    {  
    	logger.debug(sql);
        if (StringUtils.isEmpty(sql))
        {
            return 0;
        }
        PreparedStatement stmt = null;
        try {
        	stmt = connection.prepareStatement(sql);
        	// bind the field values in the order of the placeholders
        	for (int i = 0; i < values.size(); i++) {
        		stmt.setString(i + 1, values.get(i));
        	}
        	return stmt.executeUpdate();
        } finally {
        	DatabaseUtil.safeCloseStatement(stmt);
        }
    }

	/**
	 * This method is main method to run recover method class RecoverRecorder
	 * 
	 * @param args
	 * @throws ServException
	 */
	public static void main(String[] args) throws ServException {
		// Initialize AllTableFieldInfo which will be used by updating data
		AllTableFieldInfo.getInstance();// load TagFiles
		RecoverRecorder recorder = new RecoverRecorder();
		// args[0] selects the mode: MAIN, BACKUP, or else a backup session number. With no
		// argument, ArrayIndexOutOfBoundsException is thrown.
		String arg = String.valueOf(args[0]);
		if (arg.equals("MAIN")) {
			recorder.recordMainServerData();
		} else if (arg.equals("BACKUP")) {
			recorder.recordBackupModifiedData();
		} else {
			String backupSessionNum = arg;
			recorder.updateConflictPatientInfo(backupSessionNum);
		}
		// Reached only when the chosen mode returns normally; a ServException leaves main before
		// this line.
		System.exit(0);
	}
}
