/*
 * Stores and loads report template rules, each made of one row in reporttemplate_rule plus child
 * rows in three link tables (departments, procedure step names, patient sources) keyed by the rule
 * id. Each read helper takes its own pooled connection, runs one query and closes it. The public
 * getters stitch a rule object together from these separate queries. The public add, update and
 * delete methods share one connection with auto-commit off, so the main row and its child rows
 * commit together, or roll back together on an SQLException. Adding inserts the main row first to
 * learn its generated id. Deleting clears child rows before the main row. Updating rewrites the
 * main row, then deletes and re-inserts every child row.
 */
package com.ge.med.dragon.rispacs.reporttemplate;

import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.reporttemplate.ReportTemplateRuleOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state besides SQL text and column names, so callers can share one instance;
 * every method gets and releases its own connection.
 */
public class ReporttemplateRuleDao {
    private static final String COLUMN_GROUPHOSPITAL_ID = "grouphospital_id";
    private static final String COLUMN_DEPTNAME = "deptname";
    private static final String COLUMN_MODALITYDEPT_ID = "modalitydept_id";
    private static final String COLUMN_PATIENTFROM = "patientfrom";
    private static final String COLUMN_PRIOR = "prior";
    private static final String COLUMN_REPORTTEMPLATE_NAME = "reporttemplate_name";
    private static final String COLUMN_REPORTTEMPLATE_ID = "reporttemplate_id";
    private static final String COLUMN_REPORTTEMPLATE_RULE_NAME = "reporttemplate_rule_name";
    private static final String COLUMN_REPORTTEMPLATE_RULE_ID = "reporttemplate_rule_id";
    /**
     * Read by name from the select-star query on reporttemplate_rule_procedurestep, so it must
     * match that table's column exactly.
     */
    private static final String COLUMN_PROCEDURESTEP = "reporttemplate_rule_procedurestep_name";
	private static final String ADD_REPORTTEMPLATE_RULE = "INSERT INTO reporttemplate_rule(reporttemplate_rule_name, prior, reporttemplate_id) VALUES(?, ?, ?)";
    private static final String ADD_REPORTTEMPLATE_RULE_DEPT = "INSERT INTO reporttemplate_rule_dept(reporttemplate_rule_id, modalitydept_id) VALUES(?, ?)";
    private static final String ADD_REPORTTEMPLATE_RULE_PATIENTFROM = "INSERT INTO reporttemplate_rule_patientfrom(reporttemplate_rule_id, patientfrom) VALUES(?, ?)";
    private static final String DELETE_REPORTTEMPLATE_RULE_DEPT_BY_RULEID = "DELETE FROM reporttemplate_rule_dept WHERE reporttemplate_rule_id = ?";
    private static final String DELETE_REPORTTEMPLATE_RULE_PATIENTFROM_BY_RULEID = "DELETE FROM reporttemplate_rule_patientfrom WHERE reporttemplate_rule_id = ?";
    private static final String DELETE_REPORTTEMPLATE_RULE = "DELETE FROM reporttemplate_rule WHERE reporttemplate_rule_id = ?";
    private static final String UPDATE_REPORTTEMPLATE_RULE = "UPDATE reporttemplate_rule SET reporttemplate_rule_name=?, prior=?, reporttemplate_id=? WHERE reporttemplate_rule_id=?";
    /**
     * The LEFT JOIN keeps rules whose reporttemplate_id has no matching template, leaving their
     * template name null. Rows are sorted by prior, with rule id breaking ties, and getAll keeps
     * this order.
     */
    private static final String SELECT_ALL_REPORTTEMPLATE_RULE = 
            "SELECT reporttemplate_rule.reporttemplate_rule_id,  "
            + "reporttemplate_rule.reporttemplate_rule_name, reporttemplate_rule.prior,"
            + "reporttemplate_rule.reporttemplate_id, reporttemplate.reporttemplate_name "
            + "FROM reporttemplate_rule LEFT JOIN reporttemplate "
            + "ON reporttemplate.reporttemplate_id=reporttemplate_rule.reporttemplate_id "
            + "ORDER BY reporttemplate_rule.prior, reporttemplate_rule.reporttemplate_rule_id";
    /**
     * The LEFT JOIN on modalitydept yields a null deptname for a link row whose department is
     * gone, and getDeptInfoByRuleID drops such rows.
     */
    private static final String SELECT_REPORTTEMPLATE_RULE_DEPT = "SELECT modalitydept.grouphospital_id,  "
            + "reporttemplate_rule_dept.modalitydept_id, modalitydept.deptname  FROM reporttemplate_rule_dept "
            + "LEFT JOIN modalitydept ON  modalitydept.deptid=reporttemplate_rule_dept.modalitydept_id "
            + "WHERE reporttemplate_rule_id = ?";
    private static final String SELECT_REPORTTEMPLATE_RULE_PATIENTFROM = "SELECT patientfrom FROM reporttemplate_rule_patientfrom WHERE reporttemplate_rule_id = ?";
    
    /**
     * Same columns and join as the list query, restricted to one rule id; getReportTemplateRule
     * reads only the first row returned.
     */
    private static final String SELECT_REPORTTEMPLATE_RULE_BY_RULE_ID = "SELECT reporttemplate_rule.reporttemplate_rule_id, "
            + "reporttemplate_rule.reporttemplate_rule_name, reporttemplate_rule.prior,"
            + "reporttemplate_rule.reporttemplate_id, reporttemplate.reporttemplate_name "
            + "FROM reporttemplate_rule LEFT JOIN reporttemplate "
            + "ON reporttemplate.reporttemplate_id=reporttemplate_rule.reporttemplate_id "
            + "WHERE reporttemplate_rule_id=? "
            + "ORDER BY reporttemplate_rule.reporttemplate_rule_id";
    
    private static final Logger LOGGER =
            Logger.getLogger(ReporttemplateRuleDao.class);
    
    /**
     * Returns null when no main row exists for ruleID, and otherwise fills all three child arrays.
     * Unlike getAll, it lets the IllegalArgumentException from getDeptInfoByRuleID reach the
     * caller instead of skipping the rule.
     */
    public ReportTemplateRuleOB getReportTemplateRuleByID(int ruleID) throws SQLException 
    {
        ReportTemplateRuleOB ruleOB = getReportTemplateRule(ruleID);
        if (ruleOB == null) {
            return null;
        }
        // Replaces the empty placeholder arrays set while reading the main row; each of these
        // three calls opens its own connection.
        ruleOB.arrDeptInfo = getDeptInfoByRuleID(ruleID);
        ruleOB.arrProcedureStepName = getProcedureStepByRuleID(ruleID);
        ruleOB.arrPatientFrom = getPatientFromByRuleID(ruleID);
        return ruleOB;
    }
    
    /**
     * Returns null when the query finds nothing. The dept and patient-source arrays start empty so
     * they are non-null, while arrProcedureStepName is left for the caller to set.
     */
    private ReportTemplateRuleOB getReportTemplateRule(int ruleID) throws SQLException
    {
        ReportTemplateRuleOB ruleOB = null;
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(SELECT_REPORTTEMPLATE_RULE_BY_RULE_ID);
            ps.setInt(1, ruleID);
            rs = ps.executeQuery();
            
            if (rs.next())
            {
                ruleOB = new ReportTemplateRuleOB();
                ruleOB.reportTemplateRuleId = rs.getString(COLUMN_REPORTTEMPLATE_RULE_ID);
                ruleOB.reportTemplateRuleName = rs.getString(COLUMN_REPORTTEMPLATE_RULE_NAME);
                ruleOB.reportTemplateId = rs.getString(COLUMN_REPORTTEMPLATE_ID);
                ruleOB.reportTemplateName = rs.getString(COLUMN_REPORTTEMPLATE_NAME);
                ruleOB.prior = rs.getString(COLUMN_PRIOR);
                ruleOB.arrDeptInfo = new DeptInfoOB[0];
                ruleOB.arrPatientFrom = new String[0];
            }
        } finally {
            // Runs even when the query throws, so the pooled connection is returned on every path.
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return ruleOB;
    }
    
    /**
     * Returns every rule with its child arrays filled, in the list query's order, but drops any
     * rule for which getDeptInfoByRuleID throws an IllegalArgumentException. Example: a rule whose
     * two department links both point to departments with no name is logged and left out. A rule
     * with no department links at all is kept with an empty array.
     */
    public List<ReportTemplateRuleOB> getAll() throws SQLException {
        List<ReportTemplateRuleOB> rules = getReportTemplateRules();
        List<ReportTemplateRuleOB> validRules = new ArrayList<>();
        for (ReportTemplateRuleOB ob : rules) {
            try {
                // NumberFormatException is a subclass of IllegalArgumentException, so a
                // non-numeric rule id is also caught here and the rule skipped. Once this line
                // succeeds, the parses below cannot fail.
                ob.arrDeptInfo = getDeptInfoByRuleID(Integer.parseInt(ob.reportTemplateRuleId));
            } catch (IllegalArgumentException e) {
                LOGGER.error(e.getMessage(), e);
                continue;
            }
            ob.arrProcedureStepName = getProcedureStepByRuleID(Integer.parseInt(ob.reportTemplateRuleId));
            ob.arrPatientFrom = getPatientFromByRuleID(Integer.parseInt(ob.reportTemplateRuleId));
            validRules.add(ob);
        }
        return validRules;
    }
	
	private static final String ADD_REPORTTEMPLATE_RULE_PROCEDURESTEP="insert into reporttemplate_rule_procedurestep(reporttemplate_rule_id, reporttemplate_rule_procedurestep_name) values(?,?)";
	private static final String DELETE_REPORTTEMPLATE_RULE_PROCEDURESTEP_BY_RULEID = "delete from reporttemplate_rule_procedurestep where reporttemplate_rule_id=?";
	private static final String SELECT_REPORTTEMPLATE_RULE_PROCEDURESTEP="select * from reporttemplate_rule_procedurestep where reporttemplate_rule_id=?";
	
    /**
     * Collects procedure step names for one rule in result-set order; returns an empty array when
     * the rule has none.
     */
    private String[] getProcedureStepByRuleID(int ruleID) throws SQLException
    {
        List<String> results = new ArrayList<>();
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = connection.prepareStatement(SELECT_REPORTTEMPLATE_RULE_PROCEDURESTEP);
            ps.setInt(1, ruleID);
            rs = ps.executeQuery();
            
            while (rs.next())
            {
                results.add(rs.getString(COLUMN_PROCEDURESTEP));
            }            
        }
        finally
        {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return results.toArray(new String[results.size()]);
    }
    	
    /**
     * Loads only the main rows, one connection for the whole list; child arrays are filled per
     * rule afterwards by getAll.
     */
    private List<ReportTemplateRuleOB> getReportTemplateRules() throws SQLException {
        List<ReportTemplateRuleOB> results = new ArrayList<>();
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(SELECT_ALL_REPORTTEMPLATE_RULE);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                ReportTemplateRuleOB ruleOB = new ReportTemplateRuleOB();
                ruleOB.reportTemplateRuleId = rs.getString(COLUMN_REPORTTEMPLATE_RULE_ID);
                ruleOB.reportTemplateRuleName = rs.getString(COLUMN_REPORTTEMPLATE_RULE_NAME);
                ruleOB.reportTemplateId = rs.getString(COLUMN_REPORTTEMPLATE_ID);
                ruleOB.reportTemplateName = rs.getString(COLUMN_REPORTTEMPLATE_NAME);
                ruleOB.prior = rs.getString(COLUMN_PRIOR);
                ruleOB.arrDeptInfo = new DeptInfoOB[0];
                ruleOB.arrPatientFrom = new String[0];
                results.add(ruleOB);
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return results;        
    }
    
    /**
     * Builds department entries from the link rows, skipping any whose joined deptname is null or
     * empty. Three outcomes: no link rows gives an empty array; some named rows gives just those
     * (e.g. 3 links, 1 named, gives an array of 1); link rows exist but none is named gives an
     * IllegalArgumentException.
     */
    private DeptInfoOB[] getDeptInfoByRuleID(int ruleID) throws SQLException {
        List<DeptInfoOB> results = new ArrayList<>();
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Separates "no link rows at all", which is allowed, from "every row was filtered
            // out", which raises the exception below.
            boolean isResultSetEmpty = true;
            ps = connection.prepareStatement(SELECT_REPORTTEMPLATE_RULE_DEPT);
            ps.setInt(1, ruleID);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                isResultSetEmpty = false;
                DeptInfoOB deptOB = new DeptInfoOB();
                deptOB.deptId = rs.getString(COLUMN_MODALITYDEPT_ID);
                deptOB.deptName = rs.getString(COLUMN_DEPTNAME);
                deptOB.hospitalId = rs.getString(COLUMN_GROUPHOSPITAL_ID);
                if (!StringUtils.isEmpty(deptOB.deptName)) {
                    results.add(deptOB);
                }
            }
            if (results.isEmpty() && !isResultSetEmpty) {
                // Thrown inside the try, so the finally block still closes the connection before
                // the exception leaves.
                throw new IllegalArgumentException(Messages.getString("ReporttemplateRuleDao.RuleIDNotExist"));
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return results.toArray(new DeptInfoOB[results.size()]);
    }
    
    /**
     * Returns the patient-source strings linked to the rule, empty when there are none.
     */
    private String[] getPatientFromByRuleID(int ruleID) throws SQLException {
        List<String> results = new ArrayList<>();
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(SELECT_REPORTTEMPLATE_RULE_PATIENTFROM);
            ps.setInt(1, ruleID);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                results.add(rs.getString(COLUMN_PATIENTFROM));
            }            
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return results.toArray(new String[results.size()]);
    }
    
    /**
     * All three child arrays on ob must be non-null, because each insert helper iterates over its
     * array. The main insert must run first because its generated key is the rule id written into
     * every child row. An SQLException rolls back all inserts done so far and is rethrown.
     */
    public void addReporttemplateRule(ReportTemplateRuleOB ob) throws SQLException {
        Connection connection = ConnectionPool.getConnection();       
        try {
            // Turns off auto-commit so the main row and every child row become visible only at the
            // commit below.
            connection.setAutoCommit(false);                        
            int ruleID = addReportTemplateRule(ob, connection);            
            addReportTemplateRuleDept(ob, ruleID, connection);
			addReportTemplateRuleProcedureStep(ob,ruleID,connection);
            addReportTemplateRulePatientFrom(ob, ruleID, connection);
            connection.commit();    
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }
    
    /**
     * Needs a driver that returns generated keys; the new rule id is read as an int from the first
     * column of the first key row. Must run on the caller's transactional connection.
     */
    private int addReportTemplateRule(ReportTemplateRuleOB ob, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        ResultSet results = null;
        try {
            ps = connection.prepareStatement(ADD_REPORTTEMPLATE_RULE, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, ob.reportTemplateRuleName);
            ps.setString(2, ob.prior);
            ps.setString(3, ob.reportTemplateId);
            ps.executeUpdate();
            results = ps.getGeneratedKeys();
            results.next();
            return results.getInt(1);
        } finally {
            // Passes null for the connection so only the statement and key set close; the shared
            // connection stays open for the later inserts and the commit.
            DatabaseUtil.safeCloseAll(null, ps, results);
        }
    }
    
    /**
     * Batches one insert per department. Only deptId is stored, because name and hospital come
     * back through the join on reads. An empty array runs an empty batch and inserts nothing.
     */
    private void addReportTemplateRuleDept(ReportTemplateRuleOB ob, int ruleID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(ADD_REPORTTEMPLATE_RULE_DEPT);            
            for (DeptInfoOB deptOb : ob.arrDeptInfo) {
                ps.setInt(1, ruleID);
                ps.setString(2, deptOb.deptId);
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            // Closes only the statement; the caller owns the connection and its transaction.
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
	
	private void addReportTemplateRuleProcedureStep(ReportTemplateRuleOB ob, int ruleID, Connection connection) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(ADD_REPORTTEMPLATE_RULE_PROCEDURESTEP);            
			for (String procedureStepName : ob.arrProcedureStepName) {
				ps.setInt(1, ruleID);
				ps.setString(2, procedureStepName);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
    
    private void addReportTemplateRulePatientFrom(ReportTemplateRuleOB ob, int ruleID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(ADD_REPORTTEMPLATE_RULE_PATIENTFROM);
            for (String patientFrom : ob.arrPatientFrom) {
                ps.setInt(1, ruleID);
                ps.setString(2, patientFrom);
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Removes all department links for the rule on the caller's connection; zero matching rows is
     * not an error.
     */
    private void deleteReportTemplateRuleDept(int ruleID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_REPORTTEMPLATE_RULE_DEPT_BY_RULEID);
            ps.setInt(1, ruleID);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    private void deleteReportTemplateRulePatientFrom(int ruleID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_REPORTTEMPLATE_RULE_PATIENTFROM_BY_RULEID);
            ps.setInt(1, ruleID);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Child rows are removed before the main row, so no link row is left behind pointing at a
     * removed rule id. An id with no rows commits with nothing deleted, since update counts are
     * ignored.
     */
    public void deleteReporttemplateRule(int ruleID) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            connection.setAutoCommit(false);
            deleteReportTemplateRuleDept(ruleID, connection);
			deleteReportTemplateRuleProcedureStep(ruleID, connection);
            deleteReportTemplateRulePatientFrom(ruleID, connection);
            deleteReportTemplateRule(ruleID, connection);
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }        
    }
    
    private void deleteReportTemplateRule(int ruleID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_REPORTTEMPLATE_RULE);
            ps.setInt(1, ruleID);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
	
    /**
     * ob.reportTemplateRuleId must be a numeric string, as it is parsed for each child step. Child
     * rows are replaced wholesale rather than compared, so the arrays on ob become the rule's
     * complete new set. An empty array clears that kind of link.
     */
    public void updateReporttemplateRule(ReportTemplateRuleOB ob) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            connection.setAutoCommit(false);
            // Runs before the child steps. If no row has this id, the update changes nothing, yet
            // the child deletes and inserts still run for that id.
            updateReportTemplateRule(ob, connection);
            deleteReportTemplateRuleDept(Integer.parseInt(ob.reportTemplateRuleId), connection);
			deleteReportTemplateRuleProcedureStep(Integer.parseInt(ob.reportTemplateRuleId), connection);
            deleteReportTemplateRulePatientFrom(Integer.parseInt(ob.reportTemplateRuleId), connection);
            addReportTemplateRuleDept(ob, Integer.parseInt(ob.reportTemplateRuleId), connection);
			addReportTemplateRuleProcedureStep(ob, Integer.parseInt(ob.reportTemplateRuleId), connection);
            addReportTemplateRulePatientFrom(ob, Integer.parseInt(ob.reportTemplateRuleId), connection);
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
        
    }  
	
	/**
	 * Clears all procedure step names for the rule; used both by delete and by the replace step of
	 * update.
	 */
	private void deleteReportTemplateRuleProcedureStep(int ruleID, Connection connection) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(DELETE_REPORTTEMPLATE_RULE_PROCEDURESTEP_BY_RULEID);
			ps.setInt(1, ruleID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
    /**
     * Binds the rule id as a string in the WHERE clause and leaves any conversion to the driver or
     * database; the update count is not checked.
     */
    private void updateReportTemplateRule(ReportTemplateRuleOB ob, Connection connection) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(UPDATE_REPORTTEMPLATE_RULE);
			ps.setString(1, ob.reportTemplateRuleName);
			ps.setString(2, ob.prior);
			ps.setString(3, ob.reportTemplateId);
			ps.setString(4, ob.reportTemplateRuleId);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
    }
    
}
