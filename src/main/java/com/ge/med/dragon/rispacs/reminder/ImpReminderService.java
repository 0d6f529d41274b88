package com.ge.med.dragon.rispacs.reminder;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ReminderRuleTM;
import com.ge.med.dragon.rispacs.reminder.data.ReminderRuleData;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Web service facade for reminder rules; writes go to the database inside a transaction and then
 * into the in-memory rule cache.
 */
@WebService(name = "ReminderService", endpointInterface = "com.ge.med.dragon.rispacs.reminder.ReminderServiceOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpReminderService implements ReminderServiceOperations {

    private final static String SERVER_ERROR = Messages.getString("ServerError");

    private final static Logger logger = Logger.getLogger(ImpReminderService.class);

    public ImpReminderService() {
    }

    /**
     * create reminder
     *
     * @param ob ReminderRule ob with condition
     */
    public void createReminderRule(ReminderRule ob) throws ServException {

        Connection con = null;
        ReminderRuleTM reminderRuleTM = null;
        int ruleId = 0;

        try {

            con = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(con, false);
            reminderRuleTM = ReminderRuleTM.getInstance();
            // The rule id comes from the insert, so it is copied onto the object before caching;
            // cache lookups use its decimal string as key.
            ruleId = reminderRuleTM.insertReminderRule(con, ob);

            ob.ruleId = ruleId;
            // Add ruleId with Reminder rule obj to cache
            ReminderRuleData.getInstance().addData("" + ruleId, ob);

            // Only SQLException is caught; any other exception skips the rollback but still
            // restores auto-commit and closes the connection in finally.
            con.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            // Auto-commit is restored before the connection is returned to the pool, so the next
            // borrower does not inherit manual transaction mode.
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * update reminder
     *
     * @param ob ReminderRule ob with condition
     */
    public void updateReminderRule(ReminderRule ob) throws ServException {

        Connection con = null;
        try {

            con = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(con, false);
            // Same pattern as create: database first, then cache, then commit.
            ReminderRuleTM.getInstance().updateReminderRule(con, ob);

            // Update a ReminderRule in cache
            ReminderRuleData.getInstance().updateData(ob);

            con.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * delete reminder
     *
     * @param ruleID ReminderRuleID
     */
    public void deleteReminderRule(int ruleID) throws ServException {

        Connection con = null;
        try {

            con = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(con, false);
            // Deleting from the cache does not unregister tags that the rule registered earlier.
            ReminderRuleTM.getInstance().deleteReminderRule(con, ruleID);

            // Delete a ReminderRule from cache
            ReminderRuleData.getInstance().deleteData(ruleID);

            con.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * get report reminder list
     *
     * @return all rules of ReminderRule
     */
    public ReminderRule[] getReminderRuleList() throws ServException {
        // Get all of reminder rule list from cache
        return ReminderRuleData.getInstance().getReminderRuleList();
    }

    /**
     * get a report reminder rule
     *
     * @return the ReminderRule with the given id
     */
    public ReminderRule getReminderRule(int ruleID) throws ServException {
        // Get a reminder rule from cache
        return ReminderRuleData.getInstance().getReminderRule(ruleID);
    }

    /**
     * get active report reminder list
     *
     * @return all active rules of ReminderRule
     */
    public ReminderRule[] getActiveReminderRuleList() throws ServException {
        // Get all of active reminder rule list from cache
        return ReminderRuleData.getInstance().getActiveReminderRuleList();
    }
}
