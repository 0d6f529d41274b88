/*
 * Exposes check-rule configuration as SOAP operations. Reads go straight to the rule DAO, which
 * borrows its own pooled connections. Each write takes one pooled connection, turns auto-commit
 * off and passes that connection to both DAOs, so the rule row and its condition rows change in
 * one transaction. Any SQLException becomes a ServException that carries only the message, and on
 * a write a rollback runs first. The finally blocks restore auto-commit before closing, so the
 * connection goes back to the pool in its default mode.
 */
package com.ge.med.dragon.rispacs.qualitycontrol;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "QCCheckRuleConfigMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.qualitycontrol.QCCheckRuleConfigMgmtOperations", targetNamespace = "http://rispacs.example/")
public class ImpQCCheckRuleConfigMgmt implements QCCheckRuleConfigMgmtOperations {
    /**
     * Both DAOs are shared by every call on this service instance. The write methods hand them a
     * connection rather than letting them open one.
     */
    QCCheckRuleDAO checkRuleDAO = new QCCheckRuleDAO();
    QCCheckRuleConditionDAO checkRuleConditionDAO = new QCCheckRuleConditionDAO();

    @Override
    @WebResult(name = "GetAllQCCheckRulesResponse", targetNamespace = "http://rispacs.example/", partName = "body")
    @WebMethod(operationName = "getAllQCCheckRules", action = "http://rispacs.example/QCCheckRuleConfigMgmtService/GetAllQCCheckRules")
    public QCCheckRule[] getAllQCCheckRules() throws ServException {
        try {
            List<QCCheckRule> qcCheckRules = checkRuleDAO.getAllQCCheckRules();
            // An empty rule list gives a zero-length array, never null.
            return qcCheckRules.toArray(new QCCheckRule[qcCheckRules.size()]);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }

    @Override
    @WebResult(name = "GetQCCheckRuleByIDResponse", targetNamespace = "http://rispacs.example/", partName = "body")
    @WebMethod(operationName = "getQCCheckRuleByID", action = "http://rispacs.example/QCCheckRuleConfigMgmtService/GetQCCheckRuleByID")
    public QCCheckRule getQCCheckRuleByID(int ruleID) throws ServException {
        try {
            return checkRuleDAO.getQCCheckRuleByID(ruleID);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }

    @Override
    @WebMethod(operationName = "addQCCheckRule", action = "http://rispacs.example/QCCheckRuleConfigMgmtService/AddQCCheckRule")
    public int addQCCheckRule(QCCheckRule rule) throws ServException {
        Connection con = ConnectionPool.getConnection();
        // If the insert reports no generated key, ruleID stays 0 and the conditions below are
        // written with rule id 0.
        int ruleID = 0;
        try {
            DatabaseUtil.safeSetAutoCommit(con, false);
            // The new id links every condition row written next. For example, id 12 with two
            // conditions gives two rows whose qc_check_rule_id is 12.
            ruleID = checkRuleDAO.insertQCCheckRule(rule, con);
            // Arrays.asList throws NullPointerException on a null condition array, and that
            // exception is not a SQLException, so it is rolled back by its own catch.
            checkRuleConditionDAO.batchInsert(ruleID, Arrays.asList(rule.getQcCheckRuleConditions()), con);
        } catch (RuntimeException e) {
            // A RuntimeException is rolled back and rethrown unchanged, so the caller sees the
            // original exception rather than a ServException.
            DatabaseUtil.safeRollback(con);
            throw e;
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            throw new ServException(e.getMessage());
        } finally {
            // No commit call appears here. If this helper calls Connection.setAutoCommit(true),
            // JDBC commits the pending work at that point. On failure the rollback above has
            // already run, so nothing is left to commit.
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
        return ruleID;
    }

    @Override
    @WebMethod(operationName = "updateQCCheckRule", action = "http://rispacs.example/QCCheckRuleConfigMgmtService/UpdateQCCheckRule")
    public void updateQCCheckRule(QCCheckRule rule) throws ServException {
        Connection con = ConnectionPool.getConnection();
        try {
            DatabaseUtil.safeSetAutoCommit(con, false);
            checkRuleDAO.updateQCCheckRule(rule, con);
            // Conditions are replaced as a whole: all old rows for the rule are deleted and the
            // submitted array is inserted again. Condition ids therefore change on every update,
            // and an empty array leaves the rule with no conditions.
            checkRuleConditionDAO.deleteQCCheckRuleConditions(rule.getQcCheckRuleId(), con);
            checkRuleConditionDAO.batchInsert(rule.getQcCheckRuleId(), Arrays.asList(rule.getQcCheckRuleConditions()), con);
        } catch (RuntimeException e) {
            DatabaseUtil.safeRollback(con);
            throw e;
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            throw new ServException(e.getMessage());
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    @Override
    @WebMethod(operationName = "deleteQCCheckRule", action = "http://rispacs.example/QCCheckRuleConfigMgmtService/DeleteQCCheckRule")
    public void deleteQCCheckRule(int ruleID) throws ServException {
        Connection con = ConnectionPool.getConnection();
        try {
            DatabaseUtil.safeSetAutoCommit(con, false);
            // Condition rows are removed before their parent rule row, both inside the same
            // transaction.
            checkRuleConditionDAO.deleteQCCheckRuleConditions(ruleID, con);
            checkRuleDAO.deleteQCCheckRule(ruleID, con);
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            throw new ServException(e.getMessage());
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }
}
