/*
 * Keeps the reminder rules in memory, keyed by id as text, in one lazily built instance that loads
 * all rules from the database on creation. ImpReminderService updates the cache after each write,
 * and ReminderTrigger reads the active rules from it. When a rule is registered, its condition
 * keys and the exam status tag are registered as RIS tags.
 */
package com.ge.med.dragon.rispacs.reminder.data;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ReminderRuleTM;
import com.ge.med.dragon.rispacs.jms.ImpTagRegistrar;
import com.ge.med.dragon.rispacs.model.ConditionXMLParser;
import com.ge.med.dragon.rispacs.reminder.ReminderRule;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public final class ReminderRuleData {

    private final static Logger LOGGER = Logger.getLogger(ReminderRuleData.class);
    private static ReminderRuleData instance;
    private Map<String, ReminderRule> hReminderRuleData;
    
    private ReminderRuleData() {
        // A SQLException during loading is only logged, leaving the cache with whatever rules were
        // put before the failure, possibly none.
        hReminderRuleData = new ConcurrentHashMap<>();
        Connection con = null;
        try {
            con = ConnectionPool.getConnection();
            ReminderRule[] remRules = ReminderRuleTM.getInstance().getReminderRuleList(con);
            for (ReminderRule remRule : remRules) {
                LOGGER.debug("L32 remRules[i].ruleId=" + remRule.ruleId);
                // Keys are the decimal id text, the same form getReminderRule, updateData and
                // deleteData use.
                hReminderRuleData.put("" + remRule.ruleId, remRule);
                if (remRule.active) {
                    registrarTags(remRule);
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    public static synchronized ReminderRuleData getInstance() {
        // Lazy creation under the class lock; only one instance is built and the database is
        // read once.
        if (instance == null) {
            instance = new ReminderRuleData();
        }
        return instance;
    }

    public ReminderRule[] getReminderRuleList() {
        // Returns a snapshot array in the map's iteration order, which is not sorted by id.
        return hReminderRuleData.values().toArray(new ReminderRule[hReminderRuleData.size()]);
    }

    public ReminderRule getReminderRule(int ruleID) {
        // Returns null for an id that is not cached.
        return hReminderRuleData.get("" + ruleID);

    }

    public void addData(String ruleId, ReminderRule rule) {
        if (ruleId == null || rule == null) {
            return;
        }
        // Tags are registered whether or not the rule is active, unlike in updateData and the
        // initial load.
        hReminderRuleData.put(ruleId, rule);
        registrarTags(rule);
    }

    public void updateData(ReminderRule rule) {
        if (rule == null) {
            return;
        }
        hReminderRuleData.put(String.valueOf(rule.ruleId), rule);
        if (rule.active) {
            registrarTags(rule);
        }
    }

    public void deleteData(int ruleID) {
        // Only the map entry is removed; tags registered for the rule stay registered.
        hReminderRuleData.remove("" + ruleID);
    }

    private void registrarTags(ReminderRule rule) {
        // The condition is parsed again on each call; its property names, not its values, are what
        // get registered.
        Properties ruleProp = ConditionXMLParser.buildProperties(rule.condition);
        ImpTagRegistrar impTagRegistrar = new ImpTagRegistrar();
        impTagRegistrar.registerTags("RISTag", ruleProp.keySet().toArray(new String[ruleProp.size()]));
        // the exam status, which ReminderTrigger compares with the rule's start and end points
        impTagRegistrar.registerTags("RISTag", new String[] { "e:WAIT,0014" });
        LOGGER.debug("registerTags()");
    }

    public ReminderRule[] getActiveReminderRuleList() {
        // Filters a fresh snapshot, so the result is an empty array, not null, when no rule is
        // active.
        ReminderRule[] rules = this.getReminderRuleList();
        List<ReminderRule> activeRules = new ArrayList<>();
        for (ReminderRule rule : rules) {
            if (rule.active) {
                activeRules.add(rule);
            }
        }
        return activeRules.toArray(new ReminderRule[activeRules.size()]);
    }
}
