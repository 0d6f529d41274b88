/*
 * Serves the QC manager web service. Templates, QC results, service QC info and severity records
 * are read and written through static QCManagerTM calls, exam attributes come from the
 * SearchEngineer service, and paged exam searches run SQL built by SqlUtil on a pooled connection.
 * Most methods log a SQLException and rethrow it as a ServException that carries only the generic
 * server-error message. Default-template lookup runs queryExamInfo, a query by template type and
 * compareDefaultTemplate in that order. The paged QC search runs an exam-ID query, getXCondition
 * and multiPageSearchQCExams in that order.
 */
package com.ge.med.dragon.rispacs.qc;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
        name = "QCManagerService",
        endpointInterface = "com.ge.med.dragon.rispacs.qc.IQCManagerOperations",
        targetNamespace = "http://med.ge.com/rispacs/")

public class ImpQCManager implements IQCManagerOperations {
    /**
     * These messages are looked up once when the class loads, not on each call.
     */
    private static final String QUERY_FAILED = Messages.getString("ImpQCManager.QueryFailed");
    private static final String DEFAULT_TEMPLATE_NOT_FOUND = Messages.getString("ImpQCManager.DefaultTemplateNotFound");
    private static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final Logger LOGGER = Logger.getLogger(ImpQCManager.class);

    public QCTemplate[] getAllQCTemplates() throws ServException {
        String sqlQuery = "select * from QCTemplate";
        try {
            List<QCTemplate> qcTemplates = QCManagerTM.queryTemplate(sqlQuery);
            return qcTemplates.toArray(new QCTemplate[qcTemplates.size()]);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * The ID is an int, so it goes into the SQL as digits. When there is no matching row, the
     * not-found ServException is thrown directly, because only SQLException is caught below. With
     * several rows, the first one is returned.
     */
    public QCTemplate getQCTemplateByID(int templateID) throws ServException {
        try {
            String sqlQuery = "select * from QCTemplate where TemplateID=" + templateID;
            List templateList = QCManagerTM.queryTemplate(sqlQuery);
            if (templateList.size() > 0) {
                return (QCTemplate) templateList.get(0);
            } else {
                LOGGER.error(Messages.getString("ImpQCManager.QCTemplateNotExist"));
                throw new ServException(Messages.getString("ImpQCManager.QCTemplateNotExist"));
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public void updateTemplate(QCTemplate template) throws ServException {
        try {
            QCManagerTM.updateTemplate(template);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public QCResult getQCResult(String examID, String type) throws ServException {
        try {
            return QCManagerTM.getQCResult(examID, type);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * The exam's modality type and procedure step choose among the default templates of the given
     * type. If none fits, the method throws rather than returning null.
     */
    public QCTemplate getDefaultTemplate(String examID, String type) throws ServException {
        try {
            String[] examInfo = queryExamInfo(examID);
            // The two fields come back in the order of the tags requested in queryExamInfo.
            String modalityTypeName = examInfo[0];
            String proStepName = examInfo[1];
            // The type is escaped because it is placed inside a quoted SQL literal.
            String sqlQuery = "select * from QCTemplate where IsDefault=1 and TemplateType='" + escapeSqlLiteral(type) + "'";
            List<QCTemplate> qcTemplates = QCManagerTM.queryTemplate(sqlQuery);
            QCTemplate template = compareDefaultTemplate(qcTemplates, modalityTypeName, proStepName);
            if (template == null) {
                LOGGER.error(DEFAULT_TEMPLATE_NOT_FOUND);
                throw new ServException(DEFAULT_TEMPLATE_NOT_FOUND);
            } else {
                return template;
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // For example, O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Escapes markup characters so the value can be embedded in a quoted XML attribute.
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Makes up to three passes, from most to least specific. For an exam with modality CT and step
     * Head, a template (CT, Head) beats (CT, empty step), which beats (empty modality, empty
     * step). Within one pass, the first match in list order wins, and null means no pass matched.
     */
    private QCTemplate compareDefaultTemplate(List<QCTemplate> qcTemplates, String modalityTypeName, String proStepName) {
        for (QCTemplate qcTemplate : qcTemplates) {
            if (qcTemplate.modalityTypeName.equals(modalityTypeName) && qcTemplate.procedureStepName.equals(proStepName)) {
                return qcTemplate;
            }
        }

        Iterator iterator = qcTemplates.iterator();
        while (iterator.hasNext()) {
            QCTemplate qcTemplate = (QCTemplate) iterator.next();
            if (qcTemplate.modalityTypeName.equals(modalityTypeName)
                    && qcTemplate.procedureStepName.equals("")) {
                return qcTemplate;
            }
        }

        for (QCTemplate qcTemplate : qcTemplates) {
            if (qcTemplate.modalityTypeName.equals("") && qcTemplate.procedureStepName.equals("")){
                return qcTemplate;
            }
        }

        return null;
    }

    /**
     * Returns the first search row as {modality type name, procedure step name} for the exam. Any
     * further rows are ignored.
     */
    private String[] queryExamInfo(String examID) throws ServException {
        String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields>"
                + "<column name='e:WAIT,0004' value='" + escapeXmlAttribute(examID) + "'/>" + "</fields>";

        // The search service is looked up through ServiceFactory on every call.
        SearchEngineerOperations searchEngineer = (SearchEngineerOperations)ServiceFactory.getService("SearchEngineer");

        String[][]raw_data = searchEngineer.search(searchXML, new String[]{"mt:WAIT,0275", "psi:WAIT,0181"});
        LOGGER.debug("raw_data.length: " + raw_data.length);
        if (raw_data.length > 0) {
            return raw_data[0];
        } else {
            // An empty result throws QUERY_FAILED, which getDefaultTemplate passes on unchanged.
            throw new ServException(QUERY_FAILED);
        }
    }

    public void delTemplate(int templateID) throws ServException {
        try {
            QCManagerTM.delTemplate(templateID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public void delQCLevel(int qcLevelID) throws ServException {
        try {
            QCManagerTM.delQCLevel(qcLevelID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Saves the result once for each exam that QCManagerTM.getExamsByQCType returns for this type
     * and exam. Before each save it overwrites qcResult.examID, so the caller's object is changed
     * and ends up holding the last exam's ID. An unsynchronised-change message is sent with each
     * exam ID as a string. An empty list saves nothing.
     */
    public void saveQCResult(QCResult qcResult) throws ServException {
        try {
            List<Integer> exam = QCManagerTM.getExamsByQCType(qcResult.type, qcResult.examID);
            for (Integer anExam : exam) {
                qcResult.examID = anExam;
                QCManagerTM.saveQCResult(qcResult);
                RISUnSynchroMess.send("" + qcResult.examID);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public void delQCCriterion(int criterionID) throws ServException {
        try {
            QCManagerTM.delQCCriterion(criterionID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public void delQCCriticalCriterion(int criterionID) throws ServException {
        try {
            QCManagerTM.delQCCriticalCriterion(criterionID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Exceptions are logged and not thrown. The result holds whatever was assigned before the
     * failure; for example, if getting the connection fails, the result is an empty 0x0 array with
     * count 0.
     */
    public MultiPageQCSearchResultSet multiPageSearchQCExams(String xmlcond, String[] tags,
                                                  String pageNum, String countPerPage) throws ServException {

        Connection connection = null;
        Statement statement = null;
        String[][] result = new String[0][0];
        int resultCount = 0;
        try {
            connection = ConnectionPool.getConnection();
            String sql = SqlUtil.getSQL(xmlcond, tags, "ExamInfo", countPerPage, pageNum);
            statement = connection.createStatement();
            result = QueryStatement.getResult(statement, sql);
            // The total count is read from the same statement after the page query has run.
            resultCount = SqlUtil.getResultCount(statement);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);

        } finally {
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }

        return new MultiPageQCSearchResultSet(resultCount, result);
    }

    public String[] getSameTemplateExamIDs(String examID, String type) throws ServException {
        try {
            return QCManagerTM.getSameTemplateExamIDs(examID, type);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Paging is applied when the exam IDs are fetched. The follow-up search therefore asks for
     * page "1" of results already limited to those IDs, using the same page size.
     */
    public MultiPageQCSearchResultSet getMultiPagedQCExamBy(String type, int templateId, int auditeeId,
                                                 String searchCondition, String[] tags, int pageNum,
                                                 int countPerPage)
            throws ServException {
        try {
            String[] examIds = QCManagerTM
                    .getMultiPagedQCExamIdBy(type, templateId, auditeeId, pageNum,
                            countPerPage);
            // No matching exams gives an empty result set instead of an error.
            if (examIds == null || examIds.length == 0) {
                LOGGER.debug("QC examIds is null.");
                return new MultiPageQCSearchResultSet(0, new String[0][0]);
            } else {
                String xmlcond = getXCondition(searchCondition, examIds);
                return multiPageSearchQCExams(xmlcond, tags, "1", ""
                        + countPerPage);
            }

        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);

        }

        // Reached only after a SQLException has been logged; every other path returns inside the
        // try block.
        throw new ServException(SERVER_ERROR);
    }

    /**
     * Wraps the caller's search condition, which is appended as given, in a fields document and
     * adds a column whose value is the exam IDs joined by semicolons. For example, ["12","15"]
     * gives value='12;15'. The array must not be empty, because examIds[len] would then be index
     * -1; the caller checks for this.
     */
    private String getXCondition(String searchCondition, String[] examIds) {
        StringBuilder sb = new StringBuilder(
                "<?xml version='1.0' encoding='utf-8' ?><fields>");
        sb.append(searchCondition);
        sb.append("<column name='");
        sb.append("e:WAIT,0004");
        sb.append("' value='");
        int len = examIds.length - 1;
        for (int i = 0; i < len; i++) {
            sb.append(examIds[i]);
            sb.append(";");
        }
        sb.append(examIds[len]);
        sb.append("'/></fields>");
        return sb.toString();
    }

    public QCTemplate[] getQCTemplateByType(String type) throws ServException {
        // The type is escaped in the same way as in getDefaultTemplate, and all matching templates
        // are returned in query order.
        String sqlQuery = "select * from QCTemplate where TemplateType='" + escapeSqlLiteral(type) + "'";

        try {
            List<QCTemplate> templateList = QCManagerTM.queryTemplate(sqlQuery);
            return templateList.toArray(new QCTemplate[templateList.size()]);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public String[] getLinkedExamIDsByTemplateID(int templateID) throws ServException {
        try {
            return QCManagerTM.getLinkedExamIDsByTemplateID(templateID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public ServiceQCInfo getServiceQCInfo(String examID, String type) throws ServException {
        try {
            return QCManagerTM.getServiceQCInfo(examID, type);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public void saveServiceQCInfo(ServiceQCInfo serviceQCInfo) throws ServException {
        try {
            QCManagerTM.saveServiceQCInfo(serviceQCInfo);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public ServiceQCType[] getServiceQCType() throws ServException {
        try {
            return QCManagerTM.getServiceQCType();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public ServiceQCSeverity[] getServiceQCSeverity() throws ServException {
        try {
            return QCManagerTM.getServiceQCSeverity();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public void doUpdateServiceQCSeverity(ServiceQCSeverity serviceQCSeverity) throws ServException {
        try {
            QCManagerTM.doUpdateServiceQCSeverity(serviceQCSeverity);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public void doInsertServiceQCSeverity(ServiceQCSeverity serviceQCSeverity) throws ServException {
        try {
            QCManagerTM.doInsertServiceQCSeverity(serviceQCSeverity);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }
}
