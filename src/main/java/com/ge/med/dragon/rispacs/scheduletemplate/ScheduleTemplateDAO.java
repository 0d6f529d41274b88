/*
 * Data access for schedule templates, built on plain JDBC. It covers rows in schedule_template,
 * their links to modality types in rel_modtype_scheduletemplate, and the schedule_template_id
 * column of ProcedureStepInfo that ties a template to procedure steps. Methods without a
 * Connection parameter borrow one from ConnectionPool and close it in their finally block. Methods
 * that take a Connection use the caller's and close only their own statements and result sets, so
 * a caller can run several of them on one connection. Most methods log the bound SQL at debug
 * level through DatabaseUtil.getFormattedSQL before executing it.
 */
package com.ge.med.dragon.rispacs.scheduletemplate;

import com.ge.med.Pair;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScheduleTemplateDAO {
    private static final Logger LOGGER = Logger.getLogger(ScheduleTemplateDAO.class);
    
    /**
     * Joins through ProcedureStepInfo to find the template bound to one procedure step; callers
     * read only the first returned row.
     */
    private static final String GET_TEMPLATE_BY_PROCEDURESTEP_ID = 
            "select a.schedule_template_id, a.schedule_template_name, a.url, a.state, a.grouphospital_id, a.displayOrder " +
            "from schedule_template a, ProcedureStepInfo b where a.schedule_template_id=b.schedule_template_id and ProcedureStepID=?";
    
    private static final String GET_HOSPITALID_BY_TEMPLATE_ID = "select grouphospital_id from schedule_template where schedule_template_id=?";
    
    /**
     * Joins through the relation table and also filters by hospital, so a modality type linked to
     * templates of several hospitals yields only the given hospital's template.
     */
    private static final String GET_TEMPLATE_BY_MODALITY_TYPE = "SELECT a.schedule_template_id, a.schedule_template_name, a.url, a.state, a.grouphospital_id, a.displayOrder "
            + "FROM schedule_template a, rel_modtype_scheduletemplate rel WHERE rel.schedule_template_id = a.schedule_template_id and rel.ModalityTypeID = ? and a.grouphospital_id = ?";
    
    /**
     * The always-true condition lets getScheduleTemplates append every filter as " and column = ?"
     * without having to decide whether a "where" is still needed.
     */
    private static final String GET_ALL_TEMPLATE = 
            "select  a.schedule_template_id, a.schedule_template_name, a.url, a.state, a.grouphospital_id, a.displayOrder " +
            "from schedule_template a " + 
            "where 1<>0";

    private static final String UPDATE_TEMPLATE = "update schedule_template set schedule_template_name=?, url=?, state=?, grouphospital_id=?, displayOrder=? where schedule_template_id=?";
    
    /**
     * The id column is left out so the database generates it; addScheduleTemplate reads it back
     * through the generated keys.
     */
    private static final String ADD_TEMPLATE = "insert into schedule_template(schedule_template_name,url,state,grouphospital_id,displayOrder) values(?,?,?,?,?)";
    
    private static final String DELETE_RELATION_BY_TEMPLATEID = "delete from rel_modtype_scheduletemplate where schedule_template_id = ?";
    
    /**
     * The literal "in (?)" is rewritten by getRelationsByModalityTypesAndHospital into one
     * placeholder per modality type, so that exact text must stay in this query for String.replace
     * to match it.
     */
    private static final String GET_RELIDS_BY_GROUPHOSPITALID_MODALITYTYPES = "select rel.modtype_scheduletemplate_id "
            + "from schedule_template r, rel_modtype_scheduletemplate rel where rel.schedule_template_id = r.schedule_template_id and ModalityTypeID in (?) and r.grouphospital_id=?";
    
    private static final String DELETE_RELATION_BY_RELATIONID = "delete from rel_modtype_scheduletemplate where modtype_scheduletemplate_id = ?";
    
    private static final String ADD_RELATION = "insert into rel_modtype_scheduletemplate(schedule_template_id, ModalityTypeID) " + 
            "values(?,?)";
    
    private static final String GET_PROCEDURESTEPID_BY_TEMPLATEID = "select ProcedureStepID from  ProcedureStepInfo where schedule_template_id=?";
    /**
     * Shared by bindTemplateForProcedureSteps, which sets a template id, and
     * unbindTemplateForProcedureSteps, which sets SQL NULL.
     */
    private static final String SET_DEFAULT_TEMPLATE_FOR_PROCEDURESTEP = "update ProcedureStepInfo set schedule_template_id=? where ProcedureStepID=?";
    
    /**
     * Inserts one template from the fields of the given info, ignoring its scheduleTemplateID, and
     * returns the id the database generated for the new row.
     */
    public int addScheduleTemplate(ScheduleTemplateInfo scheduleTemplateInfo)
            throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            // Without RETURN_GENERATED_KEYS the later getGeneratedKeys call would have no keys to
            // return.
            ps = connection.prepareStatement(ADD_TEMPLATE, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, scheduleTemplateInfo.scheduleTemplateName);
            ps.setString(2, scheduleTemplateInfo.url);
            ps.setString(3, scheduleTemplateInfo.state);
            ps.setInt(4, scheduleTemplateInfo.groupHospitalID);
            ps.setInt(5, scheduleTemplateInfo.displayOrder);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();

            // only one should be returned based on id
            rs.next();
            return rs.getInt(1);
        } finally {
            // Runs on both success and exception, so the pooled connection is released even when
            // the insert fails.
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }

    /**
     * Overwrites every editable column of the row matching scheduleTemplateID; if no row has that
     * id, nothing changes and no exception is raised.
     */
    public void updateScheduleTemplate(ScheduleTemplateInfo scheduleTemplateInfo)
            throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(UPDATE_TEMPLATE);
            ps.setString(1, scheduleTemplateInfo.scheduleTemplateName);
            ps.setString(2, scheduleTemplateInfo.url);
            ps.setString(3, scheduleTemplateInfo.state);
            ps.setInt(4, scheduleTemplateInfo.groupHospitalID);
            ps.setInt(5, scheduleTemplateInfo.displayOrder);
            ps.setInt(6, scheduleTemplateInfo.scheduleTemplateID);
            
            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, null);
        }
    }

    /**
     * Returns the template's grouphospital_id as a string, or an empty string when no template has
     * the given id.
     */
    public String getHospitalIDByTemplateID(String scheduleTemplateID)
            throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_HOSPITALID_BY_TEMPLATE_ID);
            ps.setString(1, scheduleTemplateID);
            
            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            rs = ps.executeQuery();
            if (!rs.next()) {
                return "";
            } else {
                return rs.getString("grouphospital_id");
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }
    
    /**
     * Works on the caller's connection and leaves it open; only the statement is closed here.
     */
    public void deleteRelationsByTemplateID(String scheduleTemplateID,
            Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_RELATION_BY_TEMPLATEID);
            ps.setString(1, scheduleTemplateID);
            
            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Queues one delete per relation id and sends them as a single batch; an empty list executes
     * an empty batch.
     */
    public void deleteRelationsByRelationIDs(List<String> relationIDs,
            Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_RELATION_BY_RELATIONID);
            for (String relationID : relationIDs) {
                ps.setString(1, relationID);
                LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Builds the IN list at run time. For example, ["3","7"] gives "?,?", so the query reads "in
     * (?,?)" with 3 and 7 bound to parameters 1 and 2 and the hospital id bound to parameter 3.
     */
    public List<String> getRelationsByModalityTypesAndHospital(String[] modalityTypeIDs, 
            String hospitalID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        
        // one placeholder per modality type for the IN list
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < modalityTypeIDs.length; index++) {
            sb.append(index == 0 ? "?" : ",?");
        }
        // An empty array would leave "in ()", which is not valid SQL, so a single placeholder is
        // kept and bound to an empty string further down.
        if (modalityTypeIDs.length == 0) {
            sb.append("?");
        }
        
        try {
            ps = connection.prepareStatement(GET_RELIDS_BY_GROUPHOSPITALID_MODALITYTYPES
                    .replace("in (?)", "in (" + sb + ")"));
            int parameterIndex = 1;
            if (modalityTypeIDs.length == 0) {
                ps.setString(parameterIndex++, "");
            }
            for (String modalityTypeID : modalityTypeIDs) {
                ps.setString(parameterIndex++, modalityTypeID);
            }
            // parameterIndex now points just past the last modality placeholder, so the hospital
            // id always fills the final parameter.
            ps.setString(parameterIndex, hospitalID);
            
            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            rs = ps.executeQuery();
            while (rs.next()) {
                String relationID = rs.getString("modtype_scheduletemplate_id");
                result.add(relationID);
            }
            return result;
        } finally {
            // The null connection argument leaves the caller's connection open.
            DatabaseUtil.safeCloseAll(null, ps, rs);
        }
    }
    
    /**
     * Adds one relation row per modality type, all pointing at the same template, in a single
     * batch on the caller's connection.
     */
    public void addRelations(String scheduleTemplateID, String[] modalityTypeIDs,
            Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(ADD_RELATION);
            for (String modalityTypeID : modalityTypeIDs) {
                ps.setString(1, scheduleTemplateID);
                ps.setString(2, modalityTypeID);
                LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Lists templates, narrowed by whichever search fields are set. With id 5 and name "CT", the
     * SQL becomes "... where 1<>0 and schedule_template_id = ? and schedule_template_name = ?"
     * with "5" and "CT" bound. With id 0 and an empty name, every template is returned.
     */
    public List<ScheduleTemplateInfo> getScheduleTemplates(ScheduleTemplateInfo searchInfo) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<ScheduleTemplateInfo> result = new ArrayList<ScheduleTemplateInfo>();
        
        try {
            StringBuilder sql = new StringBuilder(GET_ALL_TEMPLATE);
            List<Pair> parameters = getParametersWithSearch(searchInfo);
            for (Pair pair : parameters) {

                // Column names come only from getParametersWithSearch, never from caller input;
                // the values stay as bound parameters.
                sql.append(" and ").append(pair.key).append(" = ?");
            }

            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(sql.toString());
            // Placeholders are bound in the same order the conditions were appended. Each value is
            // bound as a string, including the numeric id.
            for (int i = 0; i < parameters.size(); i++) {

                ps.setString(i + 1, parameters.get(i).value);
            }
            
            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            rs = ps.executeQuery();
            while (rs.next()) {
                ScheduleTemplateInfo template = createByResultSet(rs);
                result.add(template);
            }
            return result;
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }

    /**
     * Turns the search object into column/value pairs. An id of 0 and a null or empty name each
     * mean "no filter" on that column, so both can be absent.
     */
    private List<Pair> getParametersWithSearch(ScheduleTemplateInfo searchInfo) {
        List<Pair> parameters = new ArrayList<Pair>();

        if (searchInfo.scheduleTemplateID != 0) {

            // The int id is converted to text because Pair carries its value as a string.
            Pair pair = new Pair("schedule_template_id",
                    searchInfo.scheduleTemplateID + "");
            parameters.add(pair);
        }

        if (!StringUtils.isEmpty(searchInfo.scheduleTemplateName)) {

            Pair pair = new Pair("schedule_template_name",
                    searchInfo.scheduleTemplateName);
            parameters.add(pair);
        }
        return parameters;
    }
    
    /**
     * Returns null when the step has no template. If the join matched several rows, only the first
     * is mapped.
     */
    public ScheduleTemplateInfo getScheduleTemplateByProcedureStepID(String procedureStepID) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ScheduleTemplateInfo result = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_TEMPLATE_BY_PROCEDURESTEP_ID);
            ps.setString(1, procedureStepID);
            
            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            rs = ps.executeQuery();
            if (rs.next()) {
                result = createByResultSet(rs);
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return result;
    }
    
    /**
     * Returns the template linked to this modality type within the hospital, or null when none
     * matches; only the first row is used when several match.
     */
    public ScheduleTemplateInfo getScheduleTemplateByModalityType(String modalityTypeID, String hospitalID) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ScheduleTemplateInfo result = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_TEMPLATE_BY_MODALITY_TYPE);
            ps.setString(1, modalityTypeID);
            ps.setString(2, hospitalID);
            
            LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
            rs = ps.executeQuery();
            if (rs.next()) {
                result = createByResultSet(rs);
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return result;
    }

    /**
     * Maps the current row without moving the cursor. Null text columns become empty strings
     * through defaultString, and null integer columns read as 0 through getInt.
     */
    private ScheduleTemplateInfo createByResultSet(ResultSet rs)
            throws SQLException {
        ScheduleTemplateInfo result = new ScheduleTemplateInfo();
        result.scheduleTemplateID = rs.getInt("schedule_template_id");
        result.scheduleTemplateName = StringUtils.defaultString(rs
                .getString("schedule_template_name"));
        result.url = StringUtils.defaultString(rs.getString("url"));
        result.state = StringUtils.defaultString(rs.getString("state"));
        result.groupHospitalID = rs.getInt("grouphospital_id");
        result.displayOrder = rs.getInt("displayOrder");
        return result;
    }
    
    /**
     * Lists the ids of procedure steps currently bound to the template, using the caller's
     * connection. It closes the result set before the statement and leaves the connection open.
     */
    public List<String> getProcedureStepIDsByTemplateID(String templateId, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> psIds = new ArrayList<String>();
        try {
            ps = connection.prepareStatement(GET_PROCEDURESTEPID_BY_TEMPLATEID);
            ps.setString(1, templateId);
            
            rs = ps.executeQuery();
            while (rs.next()) {
                psIds.add(rs.getString(1));
            }
            return psIds;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Points each listed procedure step at the same template in one batch. A step id that has no
     * row updates nothing.
     */
    public void bindTemplateForProcedureSteps(String templateId, String[] procedureSteps, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(SET_DEFAULT_TEMPLATE_FOR_PROCEDURESTEP);
            for (String procedureStepID : procedureSteps) {
                ps.setString(1, templateId);
                ps.setString(2, procedureStepID);
                LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    public void unbindTemplateForProcedureSteps(List<String> procedureSteps, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(SET_DEFAULT_TEMPLATE_FOR_PROCEDURESTEP);
            for (String procedureStepID : procedureSteps) {
                // Binding SQL NULL as an INTEGER clears the step's template link instead of
                // pointing it at another template.
                ps.setNull(1, Types.INTEGER);
                ps.setString(2, procedureStepID);
                LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
}
