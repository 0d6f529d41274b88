package com.ge.med.rispacs;

import com.ge.med.AuditCommon;
import com.ge.med.ExamInfo;
import com.ge.med.ExamProcedureStepInfo;
import com.ge.med.ModalityScheduleConfigInfo;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.util.XmlParaBuilder;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.remote.ExamAssmbler;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.staff.OrgInfoMgmtTM;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.utils.IntegXMLParaParser;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.MultiPagePatientSearchResultSet;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.transform.TransformerException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

@WebService(name = "RegistInfoService", endpointInterface = "com.ge.med.rispacs.registerserver.RegistInfoOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpRegistInfo implements RegistInfoOperations {

  private static final Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);
  private static final String CHANGE_MODALITY_FAIL = Messages.getString("ImpRegistInfo.CHANGE_MODALITY_FAIL");
  private static final String DB_ACCESS_ERROR = Messages.getString("ImpRegistInfo.DB_ACCESS_ERROR");
  private static final String DB_UPDATE_ERROR = Messages.getString("DBUpdateFailed");
  private static final String CROSSED_SCHEDULE_PERIOD = Messages.getString("ImpRegistInfo.CrossedSchedulePeriod");
  private static final String DUPLICATE_CONFIG_NAME = Messages.getString("ImpRegistInfo.DuplicateConfigName");

  /**
   * 函数功能： 根据examid检索该检查所在的医院ID.
   *
   * @param examID String
   * @throws Exception :Exception
   * @return String[] 下标0是PatientID,1是PatientIntraID,2是ExamAccessionID,3为OrderNumber
   */
  private String[] getAllID(String examID) throws Exception {
    String sql =
        "select p.PatientID,p.PatientIntraID,e.ExamAccessionID,e.OrderNumber,e.OrderID,e.hospital_id  from "
            + "PatientInfo p,ExamInfo e,OrderInfo o where o.OrderID=e.OrderID and o.PatientIntraID=p.PatientIntraID "
            + "and e.ExamID=?";
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool.getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, Integer.valueOf(examID));
      LOGGER.debug(sql);
      rs = stmt.executeQuery();
      if (rs != null && rs.next()) {
        String[] retID = new String[6];
        for (int i = 0; i < 6; i++) {
          retID[i] = (rs.getString(i + 1) == null) ? "" : rs.getString(i + 1);
        }
        return retID;
      }
    } finally {
      DatabaseUtil.safeCloseAll(con, stmt, rs);
    }
    return null;
  }

  /**
   * 函数功能 : 查询显示到预约申请单上的信息 参数examID根据examID查询信息 参数filedArr数组，存储要搜索的关键字
   *
   * @param examID String
   * @param fieldArr String[]
   * @throws ServException :ServException exception
   * @return String[][] 返回查询到的数据信息
   */
  public String[][] searchInfoForScheduleSheet(String examID, String[] fieldArr) throws ServException {
    if (fieldArr == null) {
      return null;
    }
    Connection con = ConnectionPool.getConnection();
    QueryStatement qs = new QueryStatement(con);
    String xmlCond = "<?xml version='1.0' encoding='UTF-8' ?><fields>"
        + "<column name=\"e:WAIT,0004\" value=\"" + examID + "\"/>" + "</fields>";
    String[][] data = null;
    try {
      String sqlCondition = analysisXml(xmlCond);
      sqlCondition += "p.PatientIntraID=o.PatientIntraID"
          + " and o.OrderID=e.OrderID and e.ProcedureStepID=psi.ProcedureStepID and pi.ProcedureID=psi.ProcedureID";
      String fildStr = analysisArray(fieldArr);
      fildStr = fildStr.substring(0, fildStr.length() - 1);
      String sql = "select distinct " + fildStr
          + " from (PatientInfo p," + "ExamInfo e, " + "OrderInfo o, ProcedureStepInfo psi, ProcedureInfo pi) where "
          + sqlCondition;

      LOGGER.debug(sql);
      data = qs.executeQueryExt(sql);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(DB_ACCESS_ERROR);
    } finally {
      DatabaseUtil.safeCloseConnection(con);
    }

    return data;
  }

  /**
   * 函数功能： 根据OrderID查得该预约号下的所有检查 参数fieldArr数组，存储要搜索的关键字.
   *
   * @param orderID String
   * @param fieldArr String[]
   * @throws ServException :ServException
   * @return String[][] :String[][]
   */
  public String[][] searchExamByOID(String orderID, String[] fieldArr) throws ServException {
    String frmSql = " from ExamInfo e ";
    String[][] data = null;
    // orderID:type
    String[] daTy = orderID.split(":");
    String type = "";
    String tmpOrderID = "";
    if (daTy.length == 1) {
      tmpOrderID = daTy[0];
    } else if (daTy.length == 2) {
      tmpOrderID = daTy[0];
      type = daTy[1];
    }
    // escape quotes, the ID goes into a SQL literal
    tmpOrderID = tmpOrderID.replace("'", "''");

    Connection connection = ConnectionPool.getConnection();
    try {
      QueryStatement qs = new QueryStatement(connection);
      String condition = "";
      String fieldSql = analysisArray(fieldArr);
      fieldSql = fieldSql.substring(0, fieldSql.length() - 1);
      if ("study".equals(type)) {
        condition = " where e.OrderID='" + tmpOrderID
            + "' and ExamSatus='3' and (e.StudyInstanceUID is null or e.StudyInstanceUID='') ";
      } else {
        condition = " where e.OrderID='" + tmpOrderID + "' ";
      }

      String sql = "select distinct " + fieldSql + frmSql
          + condition;
      LOGGER.debug(sql);
      data = qs.executeQueryExt(sql);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(DB_ACCESS_ERROR);
    } finally {
      DatabaseUtil.safeCloseConnection(connection);
    }

    return data;
  }

  public String[][] getExamsInOrder(String examID, String[] fieldAddr) {
    String sql = "select OrderID from ExamInfo where ExamID = ?";
    Connection con = ConnectionPool.getConnection();
    PreparedStatement statement = null;
    ResultSet set = null;
    if (con == null) {
      LOGGER.error("Cannot get connection");
      return new String[][]{};
    }
    try {
      statement = con.prepareStatement(sql);
      statement.setString(1, examID);
      set = statement.executeQuery();
      if (set != null && set.next()) {
        String orderID = set.getString(1);
        String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?><fields>"
            + "<column name=\"e:WAIT,0110\" value=\"" + orderID + "\"/>" + "</fields>";
        return searchExam(xmlStr, fieldAddr);
      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      DatabaseUtil.safeCloseAll(con, statement, set);
    }
    return new String[][]{};
  }

  public String[][] getExamsInPatient(String examID, String[] fieldAddr) {
    String sql = "select p.PatientIntraID from ExamInfo e, OrderInfo o, PatientInfo p where e.ExamID = ?"
        + " and p.PatientIntraID = o.PatientIntraID and o.OrderID = e.OrderID";
    Connection con = ConnectionPool.getConnection();
    PreparedStatement statement = null;
    ResultSet set = null;
    if (con == null) {
      LOGGER.error("Cannot get connection");
      return new String[][]{};
    }
    try {
      statement = con.prepareStatement(sql);
      statement.setString(1, examID);
      set = statement.executeQuery();
      if (set != null && set.next()) {
        String pIntraID = set.getString(1);
        String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?><fields>"
            + "<column name=\"o:WAIT,0204\" value=\"" + pIntraID + "\"/>" + "</fields>";
        return searchExam(xmlStr, fieldAddr);
      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      DatabaseUtil.safeCloseAll(con, statement, set);
    }
    return new String[][]{};
  }

  public boolean isPatientReletedIDExist(String tag, String value, String patientIntraID) {

    if ("".equals(value)) {
      return true;
    }
    String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields><column name='";
    searchXML += tag;
    searchXML += "' value='";
    searchXML += L10NBean.escapeForXml(value);
    searchXML += "'/></fields>";

    MultiPagePatientSearchResultSet patientResult;
    try {
      patientResult = multiPageSearchPatients(searchXML, new String[]{"p:WAIT,0128"}, 1, 1);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
      return false;
    }
    String[][] result = patientResult.resultSet;

    return result.length <= 1 && (result.length != 1 || result[0][0].equals(patientIntraID));
  }

  /**
   * 解析参数XML，并把生成的ID重新设置进参数
   */
  private Map<String, String> prepareIntParams(String patAndOrderXml, String scheduleXml, DataInfo dataInfo)
      throws Exception {
    Map<String, String> paramHT = new Hashtable<String, String>();

    if (!"".equals(patAndOrderXml)) {
      paramHT = IntegXMLParaParser.parse(patAndOrderXml);
    }

    if (!"".equals(scheduleXml)) {
      paramHT.putAll(IntegXMLParaParser.parse(scheduleXml));
    }

    {// 重新设置id
      paramHT.put("e:0008,0050", dataInfo.accessionID);
      paramHT.put("e:WAIT,0004", dataInfo.examID);
      paramHT.put("e:WAIT,0110", dataInfo.orderID);
      if (StringTools.isEmpty(paramHT.get("p:0010,0020"))) {
        paramHT.put("p:0010,0020",
            StringUtils.isBlank(dataInfo.patientID) ? dataInfo.patientIntraID : dataInfo.patientID);
      }
      if (StringTools.isEmpty(paramHT.get("o:WAIT,0266"))) {
        paramHT.put("o:WAIT,0266", dataInfo.orderID);
      }
      paramHT.put("p:WAIT,0128", dataInfo.patientIntraID);
      String departmentName = paramHT.get("e:WAIT,0043");
      try {
        paramHT.put("e:WAIT,0043", OrgInfoMgmtTM.getOrgCodeByName(departmentName));
      } catch (SQLException e) {
        LOGGER.error("Get department failed." +
            "department:" + departmentName);
      }
    }
    return paramHT;
  }

  public String[] getOtherModalitiesSameTypeandPSName(String examID, String modalityName, String userLoginName,
      String applicationName,
      String moduleName,
      String featureName)
      throws ServException {
    return ChangeModalityHelper
        .getOtherModalitiesWithSameProcedureStepName(examID, modalityName, userLoginName, applicationName, moduleName,
            featureName);
  }

  public void changeModality(final String examID, final String newModalityname, AuditCommon auditCom)
      throws ServException {
    Connection conn = null;
    try {
      conn = ConnectionPool.getConnection();
      RegisterHelper.changeModality(examID, newModalityname, conn);
      RegistInfoProcess process = new RegistInfoProcess(conn);
      String status = process.getExamStatus(examID);
      WorklistManager worklistManager = new WorklistManager();
      if ("1".equals(status)) {
        worklistManager.manage(examID, "default");
      } else if ("2".equals(status)) {
        worklistManager.generateWorklist(examID);
      }

      RegisterHelper.changeCPACSModality(examID, conn);

      {// 发送MQ
        RISUnSynchroMess.send(examID, "modifyOrder", true);
      }

      AuditUtil.auditOperationEventByExamID(5, examID, auditCom, null, true,
          null);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
      AuditUtil.auditOperationEventByExamID(5, examID, auditCom, null, false,
          null);
      throw e;
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      AuditUtil.auditOperationEventByExamID(5, examID, auditCom, null, false,
          null);
      throw new ServException(CHANGE_MODALITY_FAIL);
    } finally {
      DatabaseUtil.safeCloseConnection(conn);
    }
  }

  public MultiPagePatientSearchResultSet multiPageSearchPatients(String xmlcond, String[] tags, int pageNum,
      int countPerPage)
      throws ServException {
    Connection connection = null;
    Statement statement = null;

    String[][] result = new String[0][0];
    int resultCount = 0;

    try {
      connection = ConnectionPool.getConnection();
      String sql = SqlUtil.getSQL(xmlcond, tags, "PatientInfo", countPerPage, pageNum);
      statement = connection.createStatement();
      result = QueryStatement.getResult(statement, sql);
      resultCount = SqlUtil.getResultCount(statement);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      DatabaseUtil.safeCloseStatement(statement);
      DatabaseUtil.safeCloseConnection(connection);
    }

    MultiPagePatientSearchResultSet resultSet = new MultiPagePatientSearchResultSet();
    resultSet.resultSet = result;
    resultSet.countOfRecord = resultCount;
    return resultSet;
  }

  @Override
  public ExamInfo newRegisterInfo(ExamInfo examInfo, String patAndOrderXml, ExamProcedureStepInfo[] procedures, AuditCommon auditCom)
      throws ServException {
    String scheduleXml = buidlScheduleXml(examInfo, procedures, auditCom.userID);
    DataInfo dataInfo = newOrderSchedule(patAndOrderXml, scheduleXml,
        "", examInfo.patientIntraID, examInfo.orderID, examInfo.accessionID, auditCom);
    ExamAssmbler examAssmbler = new ExamAssmbler();
    return examAssmbler
        .writeExamInfo(ExamInfoTM.instance().getExamByExamID(Integer.parseInt(dataInfo.examID)));
  }

  @Override
  public ExamInfo updateRegisterInfo(ExamInfo examInfo, String patAndOrderXml, ExamProcedureStepInfo[] procedures, AuditCommon auditCom)
      throws ServException {
    String scheduleXml = buidlScheduleXml(examInfo, procedures, auditCom.userID);
    DataInfo dataInfo = modifyPatientOrderScheduleInfo(patAndOrderXml, scheduleXml, "", examInfo.patientIntraID, examInfo.orderID,
        examInfo.examID + "", examInfo.accessionID, auditCom);
    ExamAssmbler examAssmbler = new ExamAssmbler();
    return examAssmbler
        .writeExamInfo(ExamInfoTM.instance().getExamByExamID(Integer.parseInt(dataInfo.examID)));
  }

  private String buidlScheduleXml(ExamInfo examInfo, ExamProcedureStepInfo[] procedures, int userID) {
    String scheduleXml = "";
    if (procedures.length > 0) {
      if ("0".equals(procedures[0].procedureStepID)) {
        return "";
      }
      XmlParaBuilder xmlbuilder = new XmlParaBuilder();
      try {
        if (StringUtils.isEmpty(examInfo.status) || examInfo.status.equals("0")) {
          xmlbuilder.addNode("e:WAIT,0087", userID + "");
        }
        if (StringUtils.isEmpty(examInfo.status)) {
          examInfo.status = String.valueOf(1);
        }
        String beginDTStr = procedures[0].beginTime;
        String endDTStr = procedures[0].endTime;
        xmlbuilder.addNode("e:WAIT,0014", examInfo.status);
        xmlbuilder.addNode("s:WAIT,0161", "");
        xmlbuilder.addNode("s:WAIT,0164",
            beginDTStr.substring(11, 16) + "--" + endDTStr.substring(11, 16));
        xmlbuilder.addNode("s:WAIT,0165", beginDTStr.substring(0, 10));
        xmlbuilder.addNode("s:WAIT,0163", "");
        xmlbuilder.addNode("e:WAIT,0018", procedures[0].modalityID);
        xmlbuilder.addNode("e:WAIT,0072", procedures[0].procedureStepID);
        xmlbuilder.addNode("e:0008,0050", examInfo.accessionID);
        scheduleXml = xmlbuilder.getXMLString();
      } catch (SAXException e) {
        LOGGER.error(e.getMessage(), e);
      } catch (TransformerException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    return scheduleXml;
  }

  @Override
  public ExamInfo[] saveRegisterInfo(ExamInfo[] examInfos, String patAndOrderXml,
      ExamProcedureStepInfo[] procedures, AuditCommon auditCom)
      throws ServException {
    ExamInfo[] result = new ExamInfo[examInfos.length];
    ExamInfo preExamInfo = null;
    //循环处理每条工单信息
    for (int i = 0; i < procedures.length; i++) {
      //如果不是第一次预约，刷新预约号和病人ID
      if (preExamInfo != null && "".equals(examInfos[i].orderID)) {
        examInfos[i].patientIntraID = preExamInfo.patientIntraID;
        examInfos[i].orderID = preExamInfo.orderID;
      }
      ExamProcedureStepInfo[] infors = new ExamProcedureStepInfo[]{procedures[i]};
      if (examInfos[i].examID.trim().length() == 0) {
        result[i] = newRegisterInfo(examInfos[i], patAndOrderXml, infors, auditCom);
      } else {
        result[i] = updateRegisterInfo(examInfos[i], patAndOrderXml, infors, auditCom);
      }
      preExamInfo = result[i];
    }
    return result;
  }

  private boolean isFirstNewExam(String orderId) {
    List<String> fields = new ArrayList<String>();
    fields.add("e:WAIT,0014");
    Map<String, String> criteriaMap = new HashMap<String, String>();
    criteriaMap.put("e:WAIT,0110", orderId);
    XMLBuilder criteria = new XMLBuilder();
    criteria.addElement(criteriaMap);

    SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory
        .getService("SearchEngineer");
    String[][] examStatusArray = searcher.search(criteria.toXml(), fields.toArray(new String[fields.size()]));

    if (examStatusArray.length == 1 && examStatusArray[0][0] != null && "0".equals(examStatusArray[0][0].trim())) {
      return true;
    } else {
      return false;
    }
  }

  public void addModalityScheduleConfig(ModalityScheduleConfigInfo scheduleConfig)
      throws ServException {
    String sql = "insert into modality_schedule_config (config_name, ModalityID,"
        + " schedule_start_time, schedule_end_time, schedule_max_count, is_valid) "
        + " values(?, ?, ?, ?, ?, ?)";
    PreparedStatement pStat = null;
    Connection conn = null;
    try {
      conn = ConnectionPool.getConnection();
      //检查设置的检查配置名字不能重复，检查时间不能存在交叉
      if (existsCrossedPeriod(scheduleConfig, conn)) {
        throw new ServException(CROSSED_SCHEDULE_PERIOD);
      }
      if (existsDuplicatePeriodName(scheduleConfig, conn)) {
        throw new ServException(DUPLICATE_CONFIG_NAME);
      }
      pStat = conn.prepareStatement(sql);
      pStat.setString(1, scheduleConfig.configName);
      pStat.setString(2, scheduleConfig.modalityID);
      pStat.setString(3, scheduleConfig.startTime);
      pStat.setString(4, scheduleConfig.endTime);
      pStat.setInt(5, scheduleConfig.maxCount);
      pStat.setInt(6, scheduleConfig.isValid);
      LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
      pStat.executeUpdate();
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(DB_UPDATE_ERROR);
    } finally {
      DatabaseUtil.safeCloseStatement(pStat);
      DatabaseUtil.safeCloseConnection(conn);
    }

  }
}
