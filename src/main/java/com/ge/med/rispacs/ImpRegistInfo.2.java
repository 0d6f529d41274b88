package com.ge.med.rispacs;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.bus.PatientNotifier;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalDao;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalInfo;
import com.ge.med.dragon.rispacs.grouphospital.ImpGroupHospitalMgmt;
import com.ge.med.dragon.rispacs.grouphospital.backup.PatientTagsStorage;
import com.ge.med.dragon.rispacs.grouphospital.backup.RecoverRecorder;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.TimeIdUIDGenerator;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AccessionIDHelper;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.TagHelper;
import com.ge.med.util.XmlParaParser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(
	name = "RegistInfoService",
	endpointInterface = "com.ge.med.rispacs.registerserver.RegistInfoOperations",
	targetNamespace = "http://med.ge.com/rispacs/")
@SuppressWarnings("unchecked")
public class ImpRegistInfo implements RegistInfoOperations {
	/** log output object. */
	private static final Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);
	/** Server Error. */
	private static final String SERVER_ERROR = Messages.getString("ServerError");

	/**
	 * Schedule order from HIS: creates or updates the patient, order and exam records. <br>
	 *
	 * @param orderXml
	 *            : order and patient information
	 * @param xmlPatOrder
	 * @param patientIntraID
	 *            : Patient intra ID
	 * @param orderID
	 *            : order ID
	 * @param examId
	 * @return DataInfo: All table info.
	 * @throws ServException
	 */
	private DataInfo scheduleHISOrder(String orderXml, XmlParaParser xmlPatOrder, int patientIntraID, int orderID,
			int examId, int examStatus, AuditCommon auditCom) throws ServException {

		DataInfo dataInfo = new DataInfo();
		// A zero ID marks a record that does not exist yet, so each of patient, order and exam is
		// inserted when zero and updated otherwise.
		boolean isNewPatient = (patientIntraID == 0);
		boolean isNewOrder = (orderID == 0);
		boolean isNewExam = (examId == 0);

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);

			// The domain ID is generated before the patient row is written, so it is saved with
			// the insert or update.
			generatePatientDomainID(xmlPatOrder.getPatientInfo(), patientIntraID + "");

			// for insert exam info part, we must let the scheduled patient is
			// ready patient.
			preparePatientScheduleStatusExamInfo(xmlPatOrder, examStatus, dataInfo);

			// Update or insert patient information in Patient table
			if (!isNewPatient) {
				RegisterHelper.updateTableRecord(xmlPatOrder.getPatientInfo(), "patient", patientIntraID + "", conn);
				dataInfo.patientID = patientIntraID + "";
				dataInfo.patientIntraID = String.valueOf(patientIntraID);
			} else {
				String patientIDKey = RegisterHelper.createTableRecord(xmlPatOrder.getPatientInfo(), "patient", conn);
				dataInfo.patientID = patientIDKey;
				dataInfo.patientIntraID = patientIDKey;
			}

			// Update or insert order information in Order table
			if (!isNewOrder) {
				RegisterHelper.updateTableRecord(xmlPatOrder.getOrder(), "order", orderID + "", conn);
				dataInfo.orderID = orderID + "";
			} else {
				// The new order is linked to the patient ID set above, so the patient must be
				// written before the order.
				xmlPatOrder.getOrder().put(TagHelper.getTagValue("o:WAIT,0204"), dataInfo.patientID);
				dataInfo.orderID = RegisterHelper.createTableRecord(xmlPatOrder.getOrder(), "order", conn);
			}

			// update or insert exam information in ExamInfo table
			if (!isNewExam) {
				RegisterHelper.updateTableRecord(xmlPatOrder.getExamInfo(), "exam", examId + "", conn);
				dataInfo.examID = examId + "";
			} else {
				// The new exam is linked to the order ID set above, so the order must be written
				// before the exam.
				xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0110"), dataInfo.orderID);
				dataInfo.examID = RegisterHelper.createTableRecord(xmlPatOrder.getExamInfo(), "exam", conn);
			}

			// Only status 1 or 2 gets an accession number. An existing number is kept, so
			// rescheduling does not issue a new one.
			if (examStatus == 1 || examStatus == 2) {
				String accessionID = DBQueryer.getAccessionNumByExamID(dataInfo.examID);
				if (StringTools.isEmpty(accessionID)) {
					dataInfo.accessionID = AccessionIDHelper.getInstance().generateAccessionID(dataInfo.examID, conn);
				} else {
					dataInfo.accessionID = accessionID;
				}

				ExamInfoTM.instance().updateAccessionNumer(dataInfo.examID, dataInfo.accessionID, conn);
			}

			LOGGER.debug(
					" PatientID = " + dataInfo.patientID
					+ "; OrderID = " + dataInfo.orderID
					+ "; ExamID = " + dataInfo.examID
					+ "; AccessionID = " + dataInfo.accessionID);

			// A new exam is reported to the integration as a new schedule and an existing one as a
			// modification, both inside the open transaction.
			if (examStatus == 1 || examStatus == 2) {
				Map<String, String> integrationParams = prepareIntParams(orderXml, "", dataInfo);
				if (isNewExam) {
					RXServerFactory.instance().createExamManIntegration().onNewOrderSchedule(integrationParams, conn);
				} else {
					RXServerFactory.instance().createExamManIntegration().onModifyExamInfo(integrationParams, conn);
				}
			}

			// The patient, order, exam, accession number and integration call all commit together
			// here; anything that throws before this point rolls all of them back.
			conn.commit();

			// Notifications, the worklist, the exam count and the JMS message run only after the
			// commit, so a failure from here on cannot undo the stored records.
			if (isNewPatient) {
				PatientNotifier.getInstance().firePatientCreated(dataInfo.patientIntraID);
			} else {
				PatientNotifier.getInstance().firePatientRevised(dataInfo.patientIntraID);
			}

			if (examStatus == 1 || examStatus == 2) {
				LOGGER.debug("generate worklist..");
				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(dataInfo.examID, "newOrder");
			}

			// update order info .
			if (isNewExam) {
				OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory
						.getService("OrderProcess");
				orderProcess.addCountOfExam(dataInfo.orderID, 1);
			}

			// send the new order message
			RISUnSynchroMess.send(dataInfo.examID, "newOrder", true);

		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			DatabaseUtil.safeRollback(conn);

			// SQL failures are reported as a generic database error, a ServException is rethrown
			// unchanged, and any other exception is wrapped with its own message.
			if (ex instanceof SQLException) {
				throw new ServException(SERVER_ERROR, "ERROR_DB_UPDATE");
			} else if (ex instanceof ServException) {
				throw (ServException) ex;
			} else {
				throw new ServException(ex.getMessage());
			}

		} finally {
			// Auto-commit is switched back on before the connection is closed, so it is not handed
			// on with a transaction still open.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return dataInfo;
	}
	private void preparePatientScheduleStatusExamInfo(XmlParaParser xmlPatOrder, int examStatus, DataInfo dataInfo)
			throws ServException {

		// This runs before any record is created, so the patient and order IDs in dataInfo are
		// still unset here. The status put below always overrides the exam status with 1.
		RegisterHelper.preparePatietExamInfo(xmlPatOrder, examStatus, dataInfo.patientIntraID, dataInfo.orderID);

		// the scheduled patient should be in ready status
		xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0014"),
				String.valueOf(1));
	}
	/**
	 * Schedule a new order with its patient and schedule information. <br>
	 *
	 * @param patAndOrderXml:
	 *            patient and order information
	 * @param scheduleXml:
	 *            schedule information
	 * @param level
	 *            order level
	 * @param oldPatientIntraID
	 *            : Patient intra ID
	 * @param oldOrderID
	 * @return DataInfo: All table info.
	 * @throws ServException
	 */
	@Override
	public DataInfo newOrderSchedule(String patAndOrderXml, String scheduleXml, String level, String oldPatientIntraID,
			String oldOrderID, String accID) throws ServException {

		DataInfo dataInfo = new DataInfo();
		XmlParaParser xmlPar1 = null;
		XmlParaParser xmlPar2 = null;
		LOGGER.debug("patAndOrderXml=" + patAndOrderXml);
		LOGGER.debug("scheduleXml=" + scheduleXml);

		// Only a request with both strings empty is rejected. Either one on its own may be empty.
		if ("".equals(patAndOrderXml) && "".equals(scheduleXml)) {
			LOGGER.error("pls set patient and order and schedule information!");
			throw new ServException("Please set the Patient and Order Information!");
		}

		try {
			if (!"".equals(patAndOrderXml)) {
				xmlPar1 = new XmlParaParser(patAndOrderXml);
				String customerInstanceID = CustomerParam.getCustomerInstanceID();
				String uid = TimeIdUIDGenerator.instance(customerInstanceID).generateInstanceUID();
				Map<String, String> examInfoxmlTable = xmlPar1.getExamInfo();
				// A new instance UID is generated on every call and placed in the exam info before
				// anything is stored.
				examInfoxmlTable.put("WAIT,0005", uid);

				generatePatientDomainID(xmlPar1.getPatientInfo(), oldPatientIntraID);
			}
			if (!"".equals(scheduleXml)) {
				xmlPar2 = new XmlParaParser(scheduleXml);
			}
		} catch (Exception e2) {
			LOGGER.error(e2.getMessage(), e2);
			throw new ServException("error happen in parsing xml string");
		}

		// This check runs before a connection is opened. Outside group-hospital mode it overwrites
		// the order and exam hospital IDs with the default hospital.
		verifyHospitalID(xmlPar1, xmlPar2);

		RecoverRecorder recorder = new RecoverRecorder();

		Connection conn = null;
		try {
			boolean isNewPatient = false;
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			boolean isSch;
			// A patient ID together with an order ID updates an existing order. A patient ID alone
			// adds a new order for that patient. Neither creates patient, order and exam from the
			// XML.
			if (!"".equals(oldPatientIntraID) && !"".equals(oldOrderID)) {
				isSch = scheduleExtWithConnection(scheduleXml, conn);
				// The old patient data is read before updateInfo so the modify history can record
				// the earlier values.
				Map<String, String> patientOldData = recorder.getPatientOldData(oldPatientIntraID, oldOrderID, "",
						conn);
				dataInfo = updateInfo(xmlPar1, oldPatientIntraID, xmlPar2, oldOrderID, conn);
				// The modality's daily count is raised only when the caller passes an accession
				// number.
				if (accID != null && accID.length() > 0) {
					updateModalityCount(dataInfo.examID, conn);
				}
				recorder.recordBackupModifyHistory(patientOldData, patAndOrderXml, dataInfo, conn);
				LOGGER.info("generate a piece of schedue info");
			} else if (!"".equals(oldPatientIntraID)) {
				Map<String, String> patientOldData = recorder.getPatientOldData(oldPatientIntraID, "", "", conn);
				addTableInfo(createOrder(oldPatientIntraID), conn);

				// This reads the ID of the order just inserted on the same connection, so no other
				// statement may run on conn between the insert and this call.
				String orderID = RegisterHelper.getRecordID(conn);
				isSch = scheduleExtWithConnection(scheduleXml, conn);
				dataInfo = updateInfo(xmlPar1, oldPatientIntraID, xmlPar2, orderID, conn);
				recorder.recordBackupModifyHistory(patientOldData, patAndOrderXml, dataInfo, conn);
				LOGGER.info("generate a piece of order info and schedue info ");
			} else {
				dataInfo = insertExamInfo(xmlPar1, true, conn, level);
				isSch = scheduleExtWithConnection(scheduleXml, conn);
				DataInfo dain = updateInfo(xmlPar1, dataInfo.patientIntraID, xmlPar2, dataInfo.orderID, conn);
				// The patient and order IDs come from the insert, and only the exam ID is taken
				// from the update.
				dataInfo.examID = dain.examID;
				isNewPatient = true;
				LOGGER.info("generate a piece of patient info,order info and schedue info");
			}

			// An accession number is set only when scheduling succeeded and schedule XML was
			// given. A number passed in by the caller is used instead of generating one.
			if (isSch && !StringTools.isEmpty(scheduleXml)) {
				if (StringUtils.isEmpty(accID))
					dataInfo.accessionID = AccessionIDHelper.getInstance().generateAccessionID(dataInfo.examID, conn);
				else
					dataInfo.accessionID = accID;

				ExamInfoTM.instance().updateAccessionNumer(dataInfo.examID, dataInfo.accessionID, conn);
			}

			if (!"".equals(scheduleXml.trim())) {
				Map<String, String> integrationParams = prepareIntParams(patAndOrderXml, scheduleXml, dataInfo);

				RXServerFactory.instance().createExamManIntegration().onNewOrderSchedule(integrationParams, conn);
			}

			conn.commit();

			if (isNewPatient) {
				PatientNotifier.getInstance().firePatientCreated(dataInfo.patientIntraID);
			} else {
				PatientNotifier.getInstance().firePatientRevised(oldPatientIntraID);
			}

			if (!isSch) {
				LOGGER.error("fail to schedule the exam!" + "\r\n patAndOrderXml is : " + patAndOrderXml + ";"
						+ "\r\n scheduleXml is : " + scheduleXml);
				DatabaseUtil.safeRollback(conn);
				throw new ServException("Error happened when schedule the exam.");
			}

			// The worklist is built only when schedule data is present and an exam ID exists.
			if (xmlPar2 != null) { // an order without schedule info can't
									// generate worklist
				Map<String, String> schHas = xmlPar2.getScheuleTemp();
				if (schHas != null && !schHas.isEmpty())
					if (!"".equals(dataInfo.examID)) {
						WorklistManager worklistManager = new WorklistManager();
						worklistManager.manage(dataInfo.examID, "newOrder");
					} else {
						LOGGER.error("examID is empty,can't generate worklist");
					}
			}

			// The order's exam count goes up by one and the message is sent only when an exam ID
			// was produced.
			if (!"".equals(dataInfo.examID)) {
				OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory
						.getService("OrderProcess");
				orderProcess.addCountOfExam(dataInfo.orderID, 1);
				// send the new order message
				RISUnSynchroMess.send(dataInfo.examID, "newOrder", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}

		} catch (Exception e2) {
			LOGGER.error(e2.getMessage(), e2);
			DatabaseUtil.safeRollback(conn);
			if (e2 instanceof SQLException) {
				throw new ServException(SERVER_ERROR);
			}
			throw new ServException(e2.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return dataInfo;
	}
	/**
	 * Lists each patient field whose new value differs from the stored one. When order tags are
	 * involved it also lists the order fields that fall within the patient tag scope. Returns null
	 * when there is no XML.
	 */
	private EventProp[] getEventProp(String patAndOrderXml, String oldPatientIntraID, String oldOrderID)
			throws ServException {

		XmlParaParser patientTagsParser = null;
		try {
			if (!"".equals(patAndOrderXml)) {
				patientTagsParser = new XmlParaParser(patAndOrderXml);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		if (patientTagsParser == null) {
			return null;
		}

		List<EventProp> propList = new ArrayList<EventProp>();

		Map<String, String> patientInfo = patientTagsParser.getPatientInfo();

		String[] patientTags = patientInfo.keySet().toArray(new String[patientInfo.size()]);

		String[] patientTableTags = new String[patientTags.length];
		for (int i = 0; i < patientTags.length; i++) {
			patientTableTags[i] = FieldTagInfo.getTagNameWithTablePrefix(patientTags[i]);
		}

		XMLBuilder searchBuilder = new XMLBuilder();

		searchBuilder.addElement("p:WAIT,0128", oldPatientIntraID);

		String[][] patientInfoArray = new ImpSearchEngineer().searchPatientInfo(searchBuilder.toXml(), patientTableTags);

		// Column i of row 0 in the search result lines up with patientTags[i], because the same
		// tag order was passed to the search.
		for (int i = 0; i < patientTags.length; i++) {
			if (patientInfo.containsKey(patientTags[i])) {
				if (!patientInfo.get(patientTags[i]).equals(patientInfoArray[0][i])) {
					propList.add(new EventProp(patientTableTags[i], patientInfo.get(patientTags[i]),
							patientInfoArray[0][i]));
				}
			}

		}

		if (StringUtils.isNotBlank(oldOrderID)) {
			Set<String> orderTagSet = new HashSet<String>();

			Map<String, String> orderInfo = patientTagsParser.getOrder();
			List<String> patientTagsScope = PatientTagsStorage.getInstance().getPatientTags();

			// Only order tags listed in the patient tag scope are compared; all other order fields
			// are left out of the event properties.
			for (String orderTableTag : orderInfo.keySet()) {
				if (patientTagsScope.contains(FieldTagInfo.getTagNameWithTablePrefix(orderTableTag))) {
					orderTagSet.add(orderTableTag);
				}
			}

			String[] orderTags = orderTagSet.toArray(new String[orderTagSet.size()]);

			String[] orderTableTags = new String[orderTags.length];
			for (int i = 0; i < orderTags.length; i++) {
				orderTableTags[i] = FieldTagInfo.getTagNameWithTablePrefix(orderTags[i]);
			}

			XMLBuilder searchBuilder2 = new XMLBuilder();

			searchBuilder2.addElement("e:WAIT,0110", oldOrderID);

			String[][] orderInfoArray = new ImpSearchEngineer()
					.searchPatientInfo(searchBuilder2.toXml(), orderTableTags);

			for (int i = 0; i < orderTags.length; i++) {
				if (orderInfo.containsKey(orderTags[i])) {
					if (!orderInfo.get(orderTags[i]).equals(orderInfoArray[0][i])) {
						propList.add(new EventProp(orderTableTags[i], orderInfo.get(orderTags[i]), orderInfoArray[0][i]));
					}

				}
			}
		}
		return propList.toArray(new EventProp[propList.size()]);
	}
	private void verifyHospitalID(XmlParaParser xmlPar1, XmlParaParser xmlPar2) throws ServException {
		String examHospitalID = null;
		if (xmlPar2 != null) {
			examHospitalID = xmlPar2.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0581"));
		}

		// In group-hospital mode a missing exam hospital ID is accepted. A given ID must be a
		// number for an active hospital.
		if (new ImpGroupHospitalMgmt().isGroupHospital()) {
			if (!isHospitalIDValidAndActive(examHospitalID)) {
				LOGGER.error("pls set right hospitalID in patient and order and schedule information!");
				throw new ServException("Please set right hospitalID in the Patient and Order Information!");
			}
		} else {
			GroupHospitalDao groupHospitalDao = new GroupHospitalDao();
			String defaultHospitalID = groupHospitalDao.getDefaultGroupHospitalID();
			if ("".equals(defaultHospitalID)) {
				LOGGER.error("Get default hospitalID wrong!");
				throw new ServException("Get default hospitalID wrong!");
			}
			xmlPar1.getOrder().put(TagHelper.getTagValue("o:WAIT,0582"), defaultHospitalID);
			if (xmlPar2 != null) {
				xmlPar2.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0581"), defaultHospitalID);
			}
		}
	}
	/**
	 * Returns true for null. Returns false for blank or non-numeric text, for an unknown ID (id
	 * 0), for an inactive hospital or when the query fails.
	 */
	private boolean isHospitalIDValidAndActive(String hospitalID) {
		boolean result = false;
		if (hospitalID == null) {
			result = true;
		} else if (StringUtils.isNotBlank(hospitalID) && hospitalID.matches("\\d+")) {
			GroupHospitalDao groupHospitalDao = new GroupHospitalDao();
			try {
				GroupHospitalInfo groupHospitalInfo = groupHospitalDao
						.getGroupHospitalByID(Integer.valueOf(hospitalID));
				if (groupHospitalInfo.id != 0 && groupHospitalInfo.isActive) {
					result = true;
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				//nothing to do. just return false
			}
		}
		return result;
	}

	/**
	 * Keeps a per-day counter for each modality. If the stored date differs from today's, the
	 * counter restarts at 1 with today's date; otherwise it is increased by one. Example: count 5
	 * dated yesterday becomes 1; count 5 dated today becomes 6. If the exam's join on the GUI
	 * property finds no row, nothing is changed.
	 */
	private void updateModalityCount(String examid, Connection conn) throws Exception {
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;

		try {
			String sql = " select ModalityInfo.ModalityID,PinYin,ModalityCountDate,PreRegisteDate,ModalityAbbr,ModalityCount "
					+
					"from (ExamInfo inner join ModalityInfo on ExamInfo.ModalityID=ModalityInfo.ModalityID) inner join GUI on GUI.Item=ExamInfo.PreExamFrom where GUI.Property='e:WAIT,0046' and ExamID=?";
			preparedStatement = conn.prepareStatement(sql);
			preparedStatement.setString(1, examid);

			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				// read the row before the query statement is closed
				String modalityID = rs.getString("ModalityID");
				String modalityCountDate = rs.getString("ModalityCountDate");
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(preparedStatement);
				if (!GetSystemTime().equals(modalityCountDate)) {
					sql = "update ModalityInfo set ModalityCount=1 , ModalityCountDate=? where ModalityID =?";
					preparedStatement = conn.prepareStatement(sql);
					preparedStatement.setString(1, GetSystemTime());
					preparedStatement.setString(2, modalityID);

					LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));
					preparedStatement.executeUpdate();
				} else { // update db add one
					sql = "update ModalityInfo set ModalityCount=ModalityCount+1 where ModalityID =?";
					preparedStatement = conn.prepareStatement(sql);
					preparedStatement.setString(1, modalityID);

					LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));
					preparedStatement.executeUpdate();
				}
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(preparedStatement);
		}
	}

}
