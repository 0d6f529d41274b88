/*
 * Keeps an in-memory cache of print rules mirrored from the database and uses it to decide an
 * exam's print status. The first getInstance call fills the map from PrintRuleTM and collects the
 * condition keys of active rules into a shared tag set. Insert, update and delete each write
 * through PrintRuleTM in one manual-commit transaction and adjust the same map before committing.
 * getPrintStatus asks SearchEngineUtil for the exam's values of those tags plus the exam status,
 * then tests each active rule, in ruleId order, with ExamInformationMatcher. All state is static,
 * so every caller sees the same cache.
 */
package com.ge.med.dragon.rispacs.print.data;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.util.ExamInformationMatcher;
import com.ge.med.dragon.rispacs.common.util.SearchEngineUtil;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintRuleTM;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.model.ConditionXMLParser;
import com.ge.med.dragon.rispacs.model.ExamStatus;
import com.ge.med.dragon.rispacs.print.PrintRule;
import com.ge.med.report.PrintStatus;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public final class PrintRuleData
{
    private static final Logger LOGGER = Logger.getLogger(PrintRuleData.class);
    /**
     * Rules keyed by String.valueOf(ruleId), so rule 12 is stored under "12". Inactive rules are
     * kept too; getActivePrintRuleList filters them out.
     */
    private static Map<String, PrintRule> hPrintRuleData;
    /**
     * Union of the condition property keys of every rule passed to registrarTags. getPrintStatus
     * requests these fields, plus the exam status tag, for an exam.
     */
    private static Set<String> printRuleConditionTags;
    private static PrintRuleData instance;

    private PrintRuleData()
    {
    }

    /**
     * The cache is loaded once on first access; a failed load throws and keeps no instance, so the
     * next access loads again.
     */
    public static PrintRuleData getInstance()
    {
        if (instance == null)
        {
            initialize();
            instance = new PrintRuleData();
        }
        return instance;
    }

    /**
     * Fills a fresh map over one pooled connection. Every rule is cached, but only active ones add
     * condition tags. A SQLException is logged and rethrown unchecked as IllegalStateException,
     * and the connection is closed in every case.
     */
    private static void initialize()
    {
        hPrintRuleData = new Hashtable<String, PrintRule>();
        Connection connection = null;
        try
        {
            connection = ConnectionPool.getConnection();
            PrintRule[] rules = PrintRuleTM.getInstance().getPrintRuleList(connection);
            for (PrintRule rule : rules)
            {
                hPrintRuleData.put(String.valueOf(rule.ruleId), rule);
                if (rule.active)
                {
                    registrarTags(rule);
                }
            }
        }
        catch (SQLException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Inserts in a manual-commit transaction and copies the returned key into rule.ruleId. The
     * rule is cached only when that key is non-zero. Unlike updatePrintRule, its tags are
     * registered whether or not the rule is active. The finally block restores auto-commit before
     * closing the connection.
     */
    public void insertPrintRule(PrintRule rule) throws SQLException
    {
        Connection connection = ConnectionPool.getConnection();

        try
        {
            DatabaseUtil.safeSetAutoCommit(connection,false);
            int ruleId = PrintRuleTM.getInstance().insertPrintRule(connection, rule);
            // SQL errors are rolled back, logged and rethrown to the caller as the declared
            // SQLException.
            LOGGER.debug("?ex" + ruleId + "  rule=" + rule);
            rule.ruleId = ruleId;
            if (ruleId != 0)
            {
                hPrintRuleData.put(String.valueOf(ruleId), rule);
                registrarTags(rule);
            }
            connection.commit();
        }
        catch (SQLException sqle)
        {
            DatabaseUtil.safeRollback(connection);
            LOGGER.error(sqle.getMessage(),sqle);
            throw sqle;
        }
        finally
        {
            DatabaseUtil.safeSetAutoCommit(connection,true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Returns a new array of every cached rule, active or not, in Hashtable iteration order, which
     * is unspecified. Callers that need ruleId order sort the array themselves, as getPrintStatus
     * does.
     */
    public PrintRule[] getPrintRuleList()
    {
        List<PrintRule> rules = new ArrayList<PrintRule>();
        for (Map.Entry<String, PrintRule> entry : hPrintRuleData.entrySet())
        {
            if (hPrintRuleData.get(entry.getKey()) != null)
            {
                rules.add(entry.getValue());
            }
        }
        return rules.toArray(new PrintRule[rules.size()]);
    }

    /**
     * Writes the rule in one transaction, then replaces the cache entry under its ruleId. The
     * rule's condition tags are added only when it is active. An SQLException rolls back, is
     * logged and is rethrown.
     */
    public void updatePrintRule(PrintRule rule) throws SQLException
    {
        Connection connection = ConnectionPool.getConnection();
        try
        {
            DatabaseUtil.safeSetAutoCommit(connection,false);
            PrintRuleTM.getInstance().updatePrintRule(connection, rule);
            if (rule != null)
            {
                hPrintRuleData.put(String.valueOf(rule.ruleId), rule);
                if (rule.active)
                {
                    registrarTags(rule);
                }
            }
            connection.commit();
        }
        catch (SQLException sqle)
        {
            DatabaseUtil.safeRollback(connection);
            LOGGER.error(sqle.getMessage(),sqle);
            throw sqle;
        }
        finally
        {
            DatabaseUtil.safeSetAutoCommit(connection,true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Parses the rule's condition XML into Properties and adds each key to the shared tag set,
     * creating the set on first use. Values are ignored here, so two rules testing the same field
     * add a single tag.
     */
    private static void registrarTags(PrintRule rule)
    {
        Properties ruleProp = ConditionXMLParser.buildProperties(rule.condition);
        Set<Object> objects = ruleProp.keySet();
        String[] tags = objects.toArray(new String[objects.size()]);
        if (printRuleConditionTags == null)
        {
            printRuleConditionTags = new HashSet<String>();
        }

        Collections.addAll(printRuleConditionTags, tags);
    }

    /**
     * Deletes the row and then the cache entry in one transaction. An id that is not cached leaves
     * the map unchanged.
     */
    public void deletePrintRule(int ruleID) throws SQLException
    {
        Connection connection = ConnectionPool.getConnection();
        try
        {
            DatabaseUtil.safeSetAutoCommit(connection,false);
            PrintRuleTM.getInstance().deletePrintRule(connection, ruleID);
            hPrintRuleData.remove(String.valueOf(ruleID));
            connection.commit();
        }
        catch (SQLException sqle)
        {
            DatabaseUtil.safeRollback(connection);
            LOGGER.error(sqle.getMessage(),sqle);
            throw sqle;
        }
        finally
        {
            DatabaseUtil.safeSetAutoCommit(connection,true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Filters getPrintRuleList on the active flag and keeps its iteration order.
     */
    public PrintRule[] getActivePrintRuleList()
    {
        PrintRule[] rules = getPrintRuleList();
        List<PrintRule> activeRules = new ArrayList<PrintRule>();
        for (PrintRule rule : rules)
        {
            if (rule.active)
            {
                activeRules.add(rule);
            }
        }
        return activeRules.toArray(new PrintRule[activeRules.size()]);
    }

    /**
     * Returns null when no rule with this id is cached.
     */
    public PrintRule getPrintRule(int ruleID)
    {
        return hPrintRuleData.get(String.valueOf(ruleID));
    }

    /**
     * Starts from status 3 with an empty tip, and returns that when the search yields no exam
     * information. An exam status of "6" gives status 1 and skips the rules. Any other status runs
     * every active rule, and a rule sets status 2 when its condition matches and the ExamStatus
     * sort value of its printableStatus is not greater than that of the exam status.
     */
    public PrintStatus getPrintStatus(String examID)
    {
        PrintStatus pStatus = new PrintStatus();
        pStatus.tempTip = "";
        pStatus.status = 3;

        String searchXML = SearchEngineUtil.getSearchXMLByExamID(examID);
        if (printRuleConditionTags == null || printRuleConditionTags.size() == 0)
        {
            printRuleConditionTags = new HashSet<String>();
        }
        // The exam status field is requested even when no rule has registered tags, because the
        // decision below reads it. The tag set is shared, so this adds the field to it once and
        // later calls leave it unchanged.
        printRuleConditionTags.add("e:WAIT,0014");
        IgnoreCaseProperties[] examInformation = SearchEngineUtil.
                getExamInformation(searchXML, printRuleConditionTags.toArray(new String[printRuleConditionTags.size()]));
        if (examInformation == null || examInformation.length == 0)
        {
            LOGGER.info("examInformation is null!");
            pStatus.status = 3;
            return pStatus;
        }
        LOGGER.debug(" examInformation[0]=" + examInformation[0]);

        // A missing status reads as the empty string, which never equals "6", so it falls through
        // to the rule loop.
        String examStatus = examInformation[0].getProperty("e:WAIT,0014", "");
        LOGGER.info(" exam_status=" + examInformation[0].get("e:WAIT,0014"));

        if (String.valueOf(6).equals(examStatus))
        {
            pStatus.status = 1;
        }
        else
        {
            PrintRule[] rules = getActivePrintRuleList();
            // With matching rules 5 and 2, the sort puts rule 2 first, so rule 5's tip is the one
            // left in pStatus.
            sortRuleIndexByRuleID(rules);
            for (PrintRule rule : rules)
            {
                Properties ruleProp = ConditionXMLParser.buildProperties(rule.condition);
                // Each call parses the condition again, so the trimming below never changes the
                // cached rule.
                formatRuleValues(ruleProp);
                LOGGER.debug("ruleProp=" + ruleProp);

                if (ExamInformationMatcher.isMatchPropValues(examInformation[0], ruleProp))
                {
                    LOGGER.debug("Match condition : ruleName=" + rule.ruleName
                            + "  printableStatus=" + rule.printableStatus);
                    int statusSort = ExamStatus.getSort(rule.printableStatus);
                    if (statusSort <= ExamStatus.getSort(examStatus))
                    {
                        // the last matching rule in ruleId order decides the tip
                        pStatus.status = 2;
                        pStatus.tempTip = rule.tempTip;
                    }
                }
            }
        }
        return pStatus;
    }

    /**
     * Cuts the value stored under the key checked below at its last '(' and updates it in place,
     * keeping everything before that character. For example, "Chest (PA)" becomes "Chest " with
     * its trailing space. A value without '(' is left unchanged.
     */
    private void formatRuleValues(Properties ruleProperties)
    {
        if (ruleProperties.containsKey("pi:WAIT,0169"))
        {
            String procedureName = ruleProperties.getProperty("pi:WAIT,0169");
            if (procedureName.lastIndexOf('(') != -1)
            {
                ruleProperties.put("pi:WAIT,0169", procedureName.substring(0, procedureName.lastIndexOf('(')));
            }
        }
    }

    /**
     * Stable in-place insertion sort ascending by ruleId; an empty or single-element array is
     * untouched. Trace for ids [7,3,5]: j=1 shifts 7 right and puts 3 first, giving [3,7,5]; j=2
     * shifts 7 once, stops at 3 and gives [3,5,7].
     */
    private void sortRuleIndexByRuleID(PrintRule[] rules)
    {
        for (int j = 1; j < rules.length; j++)
        {
            PrintRule tmp = rules[j];
            int index = j - 1;
            // The strict < keeps rules with equal ids in their incoming order. The break ends the
            // shift at the front, so rules[-1] is never read.
            while (tmp.ruleId < rules[index].ruleId)
            {
                rules[index + 1] = rules[index];
                if (--index == -1)
                {
                    break;
                }
            }
            rules[index + 1] = tmp;
        }
    }
}
