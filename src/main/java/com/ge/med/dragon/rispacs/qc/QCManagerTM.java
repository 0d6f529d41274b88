/*
 * Reads and writes QC templates, QC results and service QC records through static JDBC helpers;
 * nearly every public method borrows a connection from ConnectionPool, runs parameterized SQL, and
 * closes statement, result set and connection in a finally block. A template is loaded as a tree:
 * its own row, then its levels and criteria by TemplateID, then at most one critical criterion per
 * criterion, all on the caller's connection. Saving a template writes the template, then levels,
 * then criteria, then critical criteria, copying newly generated auto-increment IDs back into the
 * in-memory arrays so later steps refer to real rows. QC results are saved by exam and type with
 * per-criterion detail rows, and service QC records are written for every exam of the same order.
 */
package com.ge.med.dragon.rispacs.qc;

import com.ge.med.catcorb.privilege.user.ImpUserMgmt;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.QCType;
import com.ge.med.dragon.rispacs.qa.match.MatchInfoHelper;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds static methods only and no state apart from the shared logger; the private constructor
 * below blocks instantiation.
 */
public final class QCManagerTM {
    private static final Logger LOGGER = Logger.getLogger(QCManagerTM.class);

    private QCManagerTM() {
    }

    /**
     * Runs the caller's SQL as given, with no parameters bound, so it must already select every
     * column read below (TemplateID, TemplateName, TemplateType, ScoreType, FullScore,
     * ModalityTypeID, ProcedureStepName, IsDefault). For every template row it issues more queries
     * on the same connection: one for the modality name, one for levels, one for criteria and one
     * per criterion for critical criteria, so 10 templates with 5 criteria each cost 80 extra
     * queries. An empty result gives an empty list.
     */
    public static List<QCTemplate> queryTemplate(String sqlQuery)
            throws SQLException {
        List<QCTemplate> qcTemplates = new ArrayList<QCTemplate>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int id = rs.getInt("TemplateID");
                // Concatenating with "" turns a NULL column into the text "null", not an empty
                // string; ScoreType below is read without this and can stay null.
                String name = "" + rs.getString("TemplateName");
                String ttype = "" + rs.getString("TemplateType");
                String scoreType = rs.getString("ScoreType");
                int fullScore = rs.getInt("FullScore");
                int modalityTypeID = rs.getInt("ModalityTypeID");
                String procedureStepName = "" +
                        rs.getString("ProcedureStepName");
                // Only the value 1 counts as default; 0, any other number and a NULL column (which
                // getInt reads as 0) give false.
                boolean isDefault = (rs.getInt("IsDefault") == 1);
                // The lookup shares this connection while rs is still open; a missing modality
                // name becomes "" rather than null.
                String modalityTypeName = DBQueryer.getModTypeNameByModTypeID(
                        modalityTypeID, conn);

                if (modalityTypeName == null) {
                    modalityTypeName = "";
                }
                QCLevel[] qcLevels = getQCLevels(id, conn);
                QCCriterion[] qcCriterions = getQCCriterions(id, conn);
                // Needs the criterion array built just above, because critical criteria are looked
                // up by each loaded criterion's ID.
                QCCriticalCriterion[] qcCriticalCriterions =
                        getQCCriticalCriterions(qcCriterions, conn);
                QCTemplate template =
                        new QCTemplate(id, name, ttype, scoreType, fullScore,
                                modalityTypeName, procedureStepName, isDefault,
                                qcLevels, qcCriterions, qcCriticalCriterions,
                                false);
                qcTemplates.add(template);
            }

        } finally {
            // Closes result set, statement and the pooled connection even when a query throws; the
            // helper queries above share this connection and close only their own statements.
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        return qcTemplates;
    }

    /**
     * Reuses one prepared statement, rebinding it to each criterion's ID, and keeps only the first
     * matching row, so there is at most one critical criterion per criterion. The output follows
     * criterion order and skips criteria with no row, so it can be shorter than the input; an
     * empty criterion array gives an empty result.
     */
    private static QCCriticalCriterion[] getQCCriticalCriterions(
            QCCriterion[] qcCriterions, Connection conn) throws SQLException {
        String sqlQuery = "select * from QCCriticalCriterion where " +
                "CriterionID=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlQuery);
            List<QCCriticalCriterion> criticalCriterions =
                    new ArrayList<QCCriticalCriterion>();

            for (QCCriterion qcCriterion : qcCriterions) {
                stmt.setInt(1, qcCriterion.id);
                // Re-executing the statement closes its previous result set, as JDBC requires, so
                // only the last one is left for the finally block to close.
                rs = stmt.executeQuery();

                if (rs.next()) {

                    int qcLevelID = rs.getInt("QCLevelID");
                    int threshold = rs.getInt("Threshold");
                    QCCriticalCriterion critical =
                            new QCCriticalCriterion(qcCriterion.id, qcLevelID,
                                    threshold, false);
                    criticalCriterions.add(critical);
                }
            }

            return criticalCriterions
                    .toArray(new QCCriticalCriterion[criticalCriterions.size()]);
        } finally {
            // Passing null for the connection leaves it open, because it belongs to the caller.
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * Returns every level of the template in database order, since the query has no ORDER BY; no
     * match yields an empty array.
     */
    private static QCLevel[] getQCLevels(int templateID, Connection conn)
            throws SQLException {
        List<QCLevel> qcLevels = new ArrayList<QCLevel>();
        String sqlQuery = "select * from QCLevel where TemplateID=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, templateID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int qcLevelID = rs.getInt("QCLevelID");
                String qcLevelName = "" + rs.getString("QCLevelName");
                int threshold = rs.getInt("Threshold");
                QCLevel qcLevel =
                        new QCLevel(qcLevelID, qcLevelName, threshold,
                                templateID, false);
                qcLevels.add(qcLevel);
            }

            return qcLevels.toArray(new QCLevel[qcLevels.size()]);
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * Returns the template's criteria as a flat list; the tree is carried by ParentID and
     * SiblingIndex, where a ParentID of 0 (also what getInt gives for NULL) marks a top-level
     * criterion, the same rule insertQCCriterion uses.
     */
    private static QCCriterion[] getQCCriterions(int templateID,
                                                 Connection conn) throws SQLException {
        List<QCCriterion> qcCriterions = new ArrayList<QCCriterion>();
        String sqlQuery = "select * from QCCriterion where TemplateID=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, templateID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int criterionID = rs.getInt("CriterionID");
                String criterionName = "" + rs.getString("CriterionName");
                int maxScore = rs.getInt("MaxScore");
                int defaultScore = rs.getInt("DefaultScore");
                int parentID = rs.getInt("ParentID");
                int siblingIndex = rs.getInt("SiblingIndex");
                // isParent is stored as 1 for true; any other stored value reads as false.
                boolean isParent = (rs.getInt("isParent") == 1);
                QCCriterion qcCriterion =
                        new QCCriterion(criterionID, criterionName,
                                siblingIndex, parentID, maxScore, defaultScore,
                                templateID, false, isParent);
                qcCriterions.add(qcCriterion);
            }

            return qcCriterions.toArray(new QCCriterion[qcCriterions.size()]);
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * Deletes the template and its children in this order: template row, levels, critical
     * criteria, criteria, then any QC results that used the template. Each delete is its own
     * statement on one connection, and this method sets no transaction boundaries of its own.
     */
    public static void delTemplate(int templateID) throws SQLException {
        LOGGER.debug("Delete Template ID === " + templateID);
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            String sqlDelete = "delete from QCTemplate where TemplateID=?";
            try {
                stmt = conn.prepareStatement(sqlDelete);
                stmt.setInt(1, templateID);
                stmt.executeUpdate();
            } finally {
                // Closing here lets the same stmt variable take the next statement without leaving
                // the previous one open.
                DatabaseUtil.safeCloseStatement(stmt);
            }

            sqlDelete = "delete from QCLevel where TemplateID=?";
            try {
                stmt = conn.prepareStatement(sqlDelete);
                stmt.setInt(1, templateID);
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }

            // Must run before the QCCriterion delete below, since it finds the critical rows
            // through QCCriterion.TemplateID; once those criterion rows are gone the subquery
            // matches nothing and the critical rows would remain.
            sqlDelete = "delete from QCCriticalCriterion where CriterionID in (select CriterionID from QCCriterion " +
                    "where " +
                    "TemplateID=?)";
            try {
                stmt = conn.prepareStatement(sqlDelete);
                stmt.setInt(1, templateID);
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }

            sqlDelete = "delete from QCCriterion where TemplateID=?";
            try {
                stmt = conn.prepareStatement(sqlDelete);
                stmt.setInt(1, templateID);
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }

            // getLinkedExamIDsByTemplateID takes its own pooled connection, so two connections are
            // held at this point. QCResult rows still exist here because only the template
            // definition tables have been cleared so far.
            String[] examIDs = getLinkedExamIDsByTemplateID(templateID);

            // With no QC result on the template, for example a template never used for scoring,
            // the result cleanup and its notifications are skipped.
            if(examIDs.length > 0) {
                delQCResultByTemplateID(templateID, examIDs, conn);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Reads all QCResultID values first and closes that query before deleting, then for each
     * result removes the detail rows before the result row. Only after every delete does it send
     * one RISUnSynchroMess per exam ID passed in; those IDs come from an unfiltered select, so an
     * exam with two results on this template gets two messages.
     */
    private static void delQCResultByTemplateID(int templateID, String[] examIDs, Connection conn) throws SQLException {
        String sqlQuery = "select QCResultID from QCResult where TemplateID=?";
        List<String> resultIDs = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, templateID);
            rs = stmt.executeQuery();

            while(rs.next()) {
                resultIDs.add(rs.getString("QCResultID"));
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }

        for(String resultID : resultIDs) {
            String sqlDelete = "delete from QCResultDetail where QCResultID=?";
            try {
                stmt = conn.prepareStatement(sqlDelete);
                // The ID was read as text and is parsed back to an int, so "42" binds as 42.
                stmt.setInt(1, Integer.parseInt(resultID));
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }

            sqlDelete = "delete from QCResult where QCResultID=?";
            try {
                stmt = conn.prepareStatement(sqlDelete);
                stmt.setInt(1, Integer.parseInt(resultID));
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }
        }

        for(String examID : examIDs) {
            RISUnSynchroMess.send(examID + "");
        }
    }

    /**
     * Removes only the QCLevel row; critical criteria whose QCLevelID points at it are not touched
     * here.
     */
    public static void delQCLevel(int qcLevelID) throws SQLException {
        LOGGER.debug("Delete QCLevel ID === " + qcLevelID);
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            String sqlDelete = "delete from QCLevel where QCLevelID=?";
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlDelete);
            stmt.setInt(1, qcLevelID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Saves an edited template tree on one connection. The template row is written only when
     * isDirty; an existing TemplateID is updated, otherwise a row is inserted and its new ID is
     * stored in template.id so levels and criteria are saved under it. Levels run before criteria
     * and both before critical criteria, because the first two rewrite IDs inside ccArray: a new
     * level with in-memory ID 900 that is inserted as 57 makes any critical criterion with
     * qcLevelID 900 carry 57 before updateCriticalCriterion writes it.
     */
    public static void updateTemplate(QCTemplate template) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            if (template.isDirty) {
                String sqlQuery = "select * from QCTemplate where " +
                        "TemplateID=?";

                stmt = conn.prepareStatement(sqlQuery);
                stmt.setInt(1, template.id);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    doUpdateTempalte(template, conn);
                } else {
                    template.id = doInsertTempate(template, conn);
                }
            }
            // A null critical array becomes an empty one, so the three save steps below can loop
            // over it without a null check.
            QCCriticalCriterion[] ccArray = (template.criticalCriterionArray ==
                    null) ?
                    new QCCriticalCriterion[0] :
                    template.criticalCriterionArray;
            updateQCLevel(template.levelArray,
                    template.id,
                    ccArray, conn);
            updateCriterion(template.criterionArray,
                    template.id,
                    ccArray, conn);
            updateCriticalCriterion(ccArray,
                    conn);
        } finally {
            // stmt and rs are only set when the template was dirty; otherwise nulls are passed
            // here.
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }

    }

    /**
     * description 更新Critical
     */
    private static void updateCriticalCriterion(
            QCCriticalCriterion[] criticalCriterions, Connection conn) throws SQLException {

        // Only entries marked dirty are written. The row is matched by CriterionID alone, so a
        // criterion has at most one critical row: an existing row is updated in place, otherwise a
        // new one is inserted.
        for (QCCriticalCriterion criticalCriterion : criticalCriterions) {
            if (criticalCriterion.isDirty) {
                String sqlQuery = "select * from QCCriticalCriterion where " +
                        "CriterionID=?";
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    stmt = conn.prepareStatement(sqlQuery);
                    stmt.setInt(1, criticalCriterion.criterionID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        doUpdateQCCritical(criticalCriterion, conn);
                    } else {
                        insertQCCritical(criticalCriterion, conn);
                    }
                } finally {
                    DatabaseUtil.safeCloseAll(null, stmt, rs);
                }

            }
        }
    }

    /**
     * description 插入Critical
     */
    private static void insertQCCritical(QCCriticalCriterion critical,
                                         Connection conn) throws SQLException {
        LOGGER.debug("Insert new QCCriticalCriterion, ID = " +
                critical.criterionID);
        // Uses MySQL's INSERT ... SET form. By now updateTemplate has already run the level and
        // criterion steps, so the IDs written here are the remapped ones wherever a level or
        // criterion was newly inserted.
        String sqlInsert = "insert QCCriticalCriterion " +
                "set " +
                "CriterionID=?," +
                "QCLevelID=?," +
                "Threshold=?";
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setInt(1, critical.criterionID);
            stmt.setInt(2, critical.qcLevelID);
            stmt.setInt(3, critical.threshold);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * description 更新Critical
     */
    private static void doUpdateQCCritical(QCCriticalCriterion critical,
                                           Connection conn) throws SQLException {
        LOGGER.debug("Update QCCritical, ID = " + critical.criterionID);
        // Changes the level and threshold of the row keyed by CriterionID; the criterion ID itself
        // is never changed by this update.
        String sqlUpdate = "update QCCriticalCriterion " +
                "set " +
                "QCLevelID=?," +
                "Threshold=? where " +
                "CriterionID=?";
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setInt(1, critical.qcLevelID);
            stmt.setInt(2, critical.threshold);
            stmt.setInt(3, critical.criterionID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }

    }

    /**
     * Walks the criteria in array order and saves each dirty one, updating it when its ID exists
     * and inserting otherwise. Inserts receive the whole array and the index so parents can be
     * stored first and IDs fixed in memory. Example: [child 901 with parent 900, parent 900 with
     * parent 0], both new. At i=0 the parent is inserted first as 57, the child's parentID becomes
     * 57, then the child is inserted as 58; the parent is no longer dirty, so i=1 skips it.
     */
    private static void updateCriterion(QCCriterion[] criterions,
                                        int templateID,
                                        QCCriticalCriterion[] qcCriticals,
                                        Connection conn) throws SQLException {

        for (int i = 0; i < criterions.length; i++) {
            if (criterions[i].isDirty) {
                // 检查提问选项是否存在
                String sqlQuery = "select * from QCCriterion where " +
                        "CriterionID=?";
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    stmt = conn.prepareStatement(sqlQuery);
                    stmt.setInt(1, criterions[i].id);
                    rs = stmt.executeQuery();

                    // 检查提问选项是否存在
                    if (rs.next()) {
                        // The update writes the in-memory parentID, which updateMemory may have
                        // just changed to a newly inserted parent's ID.
                        doUpdateQCCriterion(criterions[i],
                                templateID, conn);
                    } else {
                        insertQCCriterion(criterions, i, templateID, qcCriticals,
                                conn);
                    }
                } finally {
                    DatabaseUtil.safeCloseAll(null, stmt, rs);
                }
            }
        }
    }

    /**
     * description 更新Criterion
     */
    private static void doUpdateQCCriterion(QCCriterion criterion,
                                            int templateID, Connection conn) throws SQLException {
        LOGGER.debug("Update QCCriterion, Name = " + criterion.name);
        String sqlUpdate = "update QCCriterion " +
                "set " +
                "CriterionName=?," +
                "MaxScore=?," +
                "ParentID=?," +
                "TemplateID=?," +
                "SiblingIndex=?," +
                "isParent=?," +
                "DefaultScore=? where " +
                "CriterionID=?";
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setString(1, criterion.name);
            stmt.setInt(2, criterion.maxScore);
            stmt.setInt(3, criterion.parentID);
            stmt.setInt(4, templateID);
            stmt.setInt(5, criterion.siblingIndex);
            stmt.setInt(6, (criterion.isParent) ? 1 : 0);
            stmt.setInt(7, criterion.defaultScore);
            stmt.setInt(8, criterion.id);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * description 插入Criterion
     */
    private static void insertQCCriterion(QCCriterion[] criterions,
                                          int index,
                                          int templateID,
                                          QCCriticalCriterion[] qcCriticals,
                                          Connection conn) throws SQLException {

        // 如果父选项为0（没有父选项）就要被插入到数据库中
        if (criterions[index].parentID == 0) {
            // Top-level criterion: it is inserted directly and its new ID is spread through the
            // arrays.
            int curID = doInsertQCCriterion(criterions[index],
                    templateID, conn);
            updateMemory(criterions, index, qcCriticals, curID);
        } else {
            // 找到父项，如果父项不存在,先存父项
            String sqlQuery = "select * from QCCriterion where " +
                    "CriterionID=?";
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sqlQuery);
                stmt.setInt(1, criterions[index].parentID);
                rs = stmt.executeQuery();

                // The parent has no row yet, so it is located in the array by its in-memory ID and
                // inserted first; the recursion repeats this upward, so a grandparent goes in
                // before its child.
                if (!rs.next()) {
                    int parentIndex = 0;

                    for (int i = 0; i < criterions.length; i++) {
                        if (criterions[i].id == criterions[index].parentID) {
                            parentIndex = i;
                            break;
                        }
                    }
                    insertQCCriterion(criterions, parentIndex, templateID,
                            qcCriticals, conn);
                }
            } finally {
                DatabaseUtil.safeCloseAll(null, stmt, rs);
            }
            // By this point the parent row exists, and if it was inserted just now, updateMemory
            // has already rewritten this criterion's parentID to the parent's real ID.
            int curID = doInsertQCCriterion(criterions[index], templateID,
                    conn);
            updateMemory(criterions, index, qcCriticals, curID);
        }
    }

    /**
     * description 在表中存入Criterion数据
     */
    private static int doInsertQCCriterion(QCCriterion criterion,
                                           int templateID, Connection conn) throws SQLException {
        LOGGER.debug("Insert new QCCriterion, Name = " + criterion.name);
        // Same MySQL INSERT ... SET form. The generated ID is read back with select
        // Last_insert_ID() on this same connection, since MySQL tracks that value per connection.
        String sqlInsert = "insert QCCriterion " +
                "set " +
                "CriterionName=?," +
                "MaxScore=?," +
                "ParentID=?," +
                "TemplateID=?," +
                "SiblingIndex=?," +
                "isParent=?," +
                "DefaultScore=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setString(1, criterion.name);
            stmt.setInt(2, criterion.maxScore);
            stmt.setInt(3, criterion.parentID);
            stmt.setInt(4, templateID);
            stmt.setInt(5, criterion.siblingIndex);
            stmt.setInt(6, (criterion.isParent) ? 1 : 0);
            stmt.setInt(7, criterion.defaultScore);
            stmt.executeUpdate();

            // query autoincrement id
            rs = stmt.executeQuery("select Last_insert_ID()");
            // Stays 0 if no ID row comes back; updateMemory would then assign 0 to the criterion.
            int curID = 0;

            if (rs.next()) {
                curID = rs.getInt(1);
            }
            return curID;
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * description 更新内存中的数据
     */
    private static void updateMemory(QCCriterion[] criterions,
                                     int index, QCCriticalCriterion[] qcCriticals,
                                     int curID) {
        // Replaces the old in-memory ID of criterions[index] with curID wherever it is referenced.
        // Children whose parentID was the old ID are repointed and marked dirty so updateCriterion
        // saves them, by insert if still new or by update if they already have a row. Critical
        // criteria of this criterion are repointed and marked dirty the same way.
        for (QCCriterion criterion : criterions) {

            if (criterion.parentID == criterions[index].id) {
                criterion.parentID = curID;
                criterion.isDirty = true;
            }
        }

        for (QCCriticalCriterion qcCritical : qcCriticals) {

            if (qcCritical.criterionID == criterions[index].id) {
                qcCritical.criterionID = curID;
                qcCritical.isDirty = true;
            }
        }

        // The entry's own ID changes last because both loops above compare against its old value;
        // old ID 900 becomes 57 only after children with parentID 900 already read 57. Clearing
        // isDirty stops updateCriterion from inserting it again when the loop reaches it.
        criterions[index].id = curID;
        criterions[index].isDirty = false;
    }

    /**
     * description 在数据库中更新QCLevel
     */
    private static void updateQCLevel(QCLevel[] qcLevels, int templateID,
                                      QCCriticalCriterion[] qcCriticals, Connection conn) throws SQLException {
        // Saves each dirty level by checking its QCLevelID: an unknown ID is inserted, a known one
        // updated.
        for (QCLevel qcLevel : qcLevels) {
            if (qcLevel.isDirty) {

                String sqlQuery = "select * from QCLevel where QCLevelID=?";

                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    stmt = conn.prepareStatement(sqlQuery);
                    stmt.setInt(1, qcLevel.qcLevelID);
                    rs = stmt.executeQuery();

                    // A new level gets an auto-increment ID. The critical criteria that referred
                    // to the temporary level ID are pointed at it.
                    if (!rs.next()) {
                        int levelID = doInsertQCLevel(qcLevel, templateID, conn);
                        for (QCCriticalCriterion qcCritical : qcCriticals) {
                            // Only qcLevelID is rewritten; the critical criterion's isDirty flag
                            // is left as it was, so updateCriticalCriterion stores the new level
                            // ID only for entries already marked dirty.
                            if (qcCritical.qcLevelID == qcLevel.qcLevelID) {
                                qcCritical.qcLevelID = levelID;
                            }
                        }
                    } else {
                        doUpdateQCLevel(qcLevel, templateID, conn);
                    }
                } finally {
                    DatabaseUtil.safeCloseAll(null, stmt, rs);
                }


            }
        }
    }

    /**
     * description 插入一个新的QCLevel
     */
    private static int doInsertQCLevel(QCLevel qcLevel, int templateID,
                                       Connection conn) throws SQLException {
        LOGGER.debug("Insert new QCLevel, Name = " + qcLevel.name);
        // Inserts the level under templateID and returns the ID from select Last_insert_ID() on
        // this connection, or -1 if no row comes back.
        String sqlInsert = "insert QCLevel " +
                "set " +
                "QCLevelName=?," +
                "Threshold=?," +
                "TemplateID=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setString(1, qcLevel.name);
            stmt.setInt(2, qcLevel.threshold);
            stmt.setInt(3, templateID);
            stmt.executeUpdate();

            rs = stmt.executeQuery("select Last_insert_ID()");
            int qcLevelID = -1;

            if (rs.next()) {
                qcLevelID = rs.getInt(1);
            }
            return qcLevelID;

        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * description 在数据库中更新QCLevel的信息
     */
    private static void doUpdateQCLevel(QCLevel qcLevel, int templateID,
                                        Connection conn) throws SQLException {
        LOGGER.debug("Update QCLevel, Name = " + qcLevel.name);
        // TemplateID is rewritten too, so the row takes whatever templateID the caller passes.
        String sqlUpdate = "update QCLevel set " +
                "QCLevelName=?," +
                "Threshold=?," +
                "TemplateID=? where " +
                "QCLevelID=?";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setString(1, qcLevel.name);
            stmt.setInt(2, qcLevel.threshold);
            stmt.setInt(3, templateID);
            stmt.setInt(4, qcLevel.qcLevelID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * description 更新TEMPLATE
     */
    private static int doUpdateTempalte(QCTemplate template, Connection conn)
            throws SQLException {
        LOGGER.debug("Update QCTemplate, Name = " + template.name);
        // ModalityTypeID is looked up from the name on the same connection. The returned value is
        // just template.id, and updateTemplate does not use it.
        String sqlUpdate = "update QCTemplate set " +
                "TemplateName=?," +
                "TemplateType=?," +
                "FullScore=?," +
                "ModalityTypeID=?," +
                "ProcedureStepName=?," +
                "IsDefault=?," +
                "ScoreType=? where " +
                "TemplateID=?";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setString(1, template.name);
            stmt.setString(2, template.type);
            stmt.setInt(3, template.fullScore);
            stmt.setInt(4,
                    DBQueryer.getModTypeIDByModTypeName(
                            template.modalityTypeName, conn));
            stmt.setString(5, template.procedureStepName);
            stmt.setInt(6, template.isDefault ? 1 : 0);
            stmt.setString(7, template.scoreType);
            stmt.setInt(8, template.id);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
        return template.id;
    }

    /**
     * description 插入一条新纪录
     */
    private static int doInsertTempate(QCTemplate template, Connection conn)
            throws SQLException {
        LOGGER.debug("Insert new QCTemplate, Name = " + template.name);
        // Inserts with the same column mapping as the update and returns the generated ID read on
        // this connection, or 0 if none comes back.
        String sqlInsert = "insert QCTemplate " +
                "set " +
                "TemplateName=?," +
                "TemplateType=?," +
                "FullScore=?," +
                "ModalityTypeID=?," +
                "ProcedureStepName=?," +
                "IsDefault=?," +
                "ScoreType=?";
        int templateID = 0;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setString(1, template.name);
            stmt.setString(2, template.type);
            stmt.setInt(3, template.fullScore);
            stmt.setInt(4,
                    DBQueryer.getModTypeIDByModTypeName(
                            template.modalityTypeName, conn));
            stmt.setString(5, template.procedureStepName);
            stmt.setInt(6, template.isDefault ? 1 : 0);
            stmt.setString(7, template.scoreType);
            stmt.executeUpdate();

            rs = stmt.executeQuery("select Last_insert_ID()");
            if (rs.next()) {
                templateID = rs.getInt(1);
            }
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }

        return templateID;
    }

    /**
     * Starts from an empty QCResult with a zero-length detail array, so a caller gets that object,
     * not null, when no row matches. If several rows match the exam and type, each replaces the
     * previous one and only the last is returned. examID is parsed as an int only when a row is
     * found, so a non-numeric ID throws NumberFormatException only in that case.
     */
    public static QCResult getQCResult(String examID, String type)
            throws SQLException {
        QCResult qcResult = new QCResult();
        qcResult.detailArray = new QCResultDetail[0];

        String sqlQuery = "select * from QCResult where " +
                "ExamID=? and QCResultsType=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setString(1, examID);
            stmt.setString(2, type);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int qcResultID = rs.getInt("QCResultID");
                int qcResultScore = rs.getInt("QCResultsScore");
                int auditorID = rs.getInt("AuditorID");
                int auditeeID = rs.getInt("AuditeeID");
                int qcLevelID = rs.getInt("QCLevelID");
                int templateID = rs.getInt("TemplateID");

                QCResultDetail[] resultDetails = getQCResultDetails(qcResultID,
                        conn);

                qcResult = new QCResult(qcResultID,
                        Integer.parseInt(examID),
                        qcResultScore, type,
                        auditorID,
                        auditeeID,
                        qcLevelID,
                        templateID,
                        resultDetails);
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }

        return qcResult;
    }

    /**
     * description 得到QCResultDetail 数据
     */
    private static QCResultDetail[] getQCResultDetails(int qcResultID,
                                                       Connection conn) throws SQLException {

        // Returns the per-criterion scores of one result, or an empty array when it has none.
        String sqlQuery = "select * from QCResultDetail where " +
                "QCResultID=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, qcResultID);
            rs = stmt.executeQuery();

            List<QCResultDetail> qcResultDetails =
                    new ArrayList<QCResultDetail>();

            while (rs.next()) {
                int criterionScore = rs.getInt("CriterionScore");
                int criterionID = rs.getInt("CriterionID");
                QCResultDetail resultDetail =
                        new QCResultDetail(qcResultID, criterionScore,
                                criterionID);
                qcResultDetails.add(resultDetail);
            }

            return qcResultDetails
                    .toArray(new QCResultDetail[qcResultDetails.size()]);
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * description 保存QCResult到DB中
     */
    public static void saveQCResult(QCResult qcResult) throws SQLException {
        // Upserts by exam and type: getQCResultID overwrites the object's qcResultID with the
        // stored ID, or -1 when none exists, which leads to an insert whose new ID is written
        // back. Details are then saved under that ID; detail rows absent from detailArray are left
        // in the table.
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            qcResult.qcResultID = getQCResultID(qcResult, conn);

            if (qcResult.qcResultID == -1) {
                qcResult.qcResultID = doInsertQCResult(qcResult, conn);
            } else {
                doUpdateQCResult(qcResult, conn);
            }
            updateQCResultDetail(qcResult.detailArray,
                    qcResult.qcResultID, conn);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }

    }

    /**
     * Returns the exam IDs related to examID for the given QC type, using the SQL chosen by
     * getQuerySQLByQCType; each of its queries has exactly one placeholder, bound here to examID.
     */
    public static List<Integer> getExamsByQCType(String type, int examID) throws SQLException {
        List<Integer> result = new ArrayList<Integer>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = ConnectionPool.getConnection();
            String sqlQuery = getQuerySQLByQCType(type, examID);
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, examID);

            rs = stmt.executeQuery();

            while(rs.next()) {
                result.add(rs.getInt("ExamID"));
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }

        return result;
    }

    /**
     * Picks, case-insensitively, a query for exams sharing the given exam's follow-up report,
     * order, report or study. With the service type and an exam whose OrderID is 7, every exam of
     * order 7 is returned, the given one included; if the linking value is NULL the equality
     * matches nothing and the list is empty. Any other type gives an empty string. examID is not
     * used here; it is bound later as the parameter.
     */
    public static String getQuerySQLByQCType(String type, int examID) {
        String result = "";

        if (type.equalsIgnoreCase(QCType.TYPE_FR)) {
            result = "select ExamID from ExamInfo where " +
                    "FollowUpReportID=(select FollowUpReportID from ExamInfo " +
                    "where " +
                    "ExamID=?)";
        } else if (type.equalsIgnoreCase(QCType.TYPE_SERVICE)) {
            result = "select ExamID from ExamInfo where " +
                    "OrderID=(select OrderID from ExamInfo where" +
                    " ExamID=?)";
        } else if (type.equalsIgnoreCase(QCType.TYPE_REPORT) ||
                type.equalsIgnoreCase(QCType.TYPE_SREPORT)) {
            result = "select ExamID from ExamInfo where " +
                    "ReportID=(select ReportID from ExamInfo " +
                    "where " +
                    "ExamID=?)";
        } else if (type.equalsIgnoreCase(QCType.TYPE_IMAGE) ||
                type.equalsIgnoreCase(QCType.TYPE_IREPORT)) {
            result = getSqlOfAllMatchedExamWithSameStudy();
        }
        return result;
    }

    /*if a pt has multiple exams in the same study,
    the other exams of that study are selected as well.
    */
    private static String getSqlOfAllMatchedExamWithSameStudy(){
        // The join column comes from MatchInfoHelper and is concatenated into the SQL; the inner
        // select returns that column.
        String tableColumn = MatchInfoHelper.getStudyIdentifierColumn();
        // Builds "select ExamID from MPPS a inner join (select C from MPPS where ExamID=?) b on
        // a.C=b.C", with C the column name from MatchInfoHelper. There is no distinct, so if the
        // given exam has several MPPS rows, each matching exam appears once per such row.
        StringBuffer sb = new StringBuffer();
        sb.append("select ExamID from MPPS a inner join ");
        sb.append("(select " + tableColumn + " from MPPS where ExamID=?) b ");
        sb.append("on a." + tableColumn + "=b." + tableColumn);
        return sb.toString();
    }

    /**
     * description 得到QCResultID
     */
    private static int getQCResultID(QCResult qcResult, Connection conn)
            throws SQLException {
        // Returns the ID of the first result for the exam and type, or -1 when there is none;
        // saveQCResult relies on -1 to choose an insert.
        String sqlQuery = "select QCResultID from QCResult where " +
                "ExamID=? and QCResultsType=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, qcResult.examID);
            stmt.setString(2, qcResult.type);
            rs = stmt.executeQuery();

            int resultID = -1;

            if (rs.next()) {
                resultID = rs.getInt(1);
            }
            return resultID;
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * description 更新QCResultDetail
     */
    private static void updateQCResultDetail(QCResultDetail[] detailArray,
                                             int qcResultID, Connection conn) throws SQLException {
        // For each detail, an existing row with the same result and criterion gets its score
        // updated; otherwise a new row is inserted.
        for (QCResultDetail aDetailArray : detailArray) {
            String sqlQuery = "Select * from QCResultDetail where " +
                    "QCResultID=? and CriterionID=?";
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(sqlQuery);
                stmt.setInt(1, qcResultID);
                stmt.setInt(2, aDetailArray.criterionID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    doUpdateQCResultDetail(aDetailArray,
                            qcResultID, conn);
                } else {
                    doInsertQCResultDetail(aDetailArray,
                            qcResultID, conn);
                }
            } finally {
                DatabaseUtil.safeCloseAll(null, stmt, rs);
            }

        }
    }

    private static void doUpdateQCResultDetail(QCResultDetail detail,
                                               int qcResultID, Connection conn) throws SQLException {
        LOGGER.debug("Update QCResultDetail, qcResultID = " + qcResultID);
        // Only the score changes; the result and criterion IDs identify the row.
        String sqlUpdate = "update QCResultDetail set " +
                "CriterionScore=? where " +
                "QCResultID=? and CriterionID=?";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setInt(1, detail.criterionScore);
            stmt.setInt(2, qcResultID);
            stmt.setInt(3, detail.criterionID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    private static void doInsertQCResultDetail(QCResultDetail detail,
                                               int qcResultID, Connection conn) throws SQLException {
        LOGGER.debug("Insert new QCResultDetail, qcResultID = " + qcResultID);
        String sqlInsert = "insert QCResultDetail " +
                "set " +
                "QCResultID=?," +
                "CriterionScore=?," +
                "CriterionID=?";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setInt(1, qcResultID);
            stmt.setInt(2, detail.criterionScore);
            stmt.setInt(3, detail.criterionID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * description 更新QCResult
     */
    private static int doUpdateQCResult(QCResult qcResult, Connection conn)
            throws SQLException {
        LOGGER.debug("Update QCResult, ExamID = " + qcResult.examID);
        // Rewrites every column, with QCDate set to today's date from the system clock; ExamID and
        // type carry the same values that located this row.
        String sqlUpdate = "update QCResult " +
                "set " +
                "ExamID=?," +
                "QCResultsScore=?," +
                "QCResultsType=?," +
                "AuditorID=?," +
                "AuditeeID=?," +
                "QCLevelID=?," +
                "TemplateID=?," +
                "QCDate=? where " +
                "QCResultID=?";
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setInt(1, qcResult.examID);
            stmt.setInt(2, qcResult.qcScore);
            stmt.setString(3, qcResult.type);
            stmt.setInt(4, qcResult.auditID);
            stmt.setInt(5, qcResult.auditeeID);
            stmt.setInt(6, qcResult.levelID);
            stmt.setInt(7, qcResult.templateID);
            stmt.setDate(8, new Date(System.currentTimeMillis()));
            stmt.setInt(9, qcResult.qcResultID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
        return qcResult.qcResultID;
    }

    /**
     * description 在DB中插入QCResult
     */
    private static int doInsertQCResult(QCResult qcResult, Connection conn)
            throws SQLException {
        LOGGER.debug("Insert new QCResult, ExamID = " + qcResult.examID);
        // Inserts with today's date as QCDate and returns the generated ID read on this
        // connection, or 0 if none comes back.
        String sqlInsert = "insert QCResult " +
                "set " +
                "ExamID=?," +
                "QCResultsScore=?," +
                "QCResultsType=?," +
                "AuditorID=?," +
                "AuditeeID=?," +
                "QCLevelID=?," +
                "TemplateID=?," +
                "QCDate=?";
        int qcResultID = 0;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setInt(1, qcResult.examID);
            stmt.setInt(2, qcResult.qcScore);
            stmt.setString(3, qcResult.type);
            stmt.setInt(4, qcResult.auditID);
            stmt.setInt(5, qcResult.auditeeID);
            stmt.setInt(6, qcResult.levelID);
            stmt.setInt(7, qcResult.templateID);
            stmt.setDate(8, new Date(System.currentTimeMillis()));
            stmt.executeUpdate();

            // query autoincrement id
            rs = stmt.executeQuery("select Last_insert_ID()");

            if (rs.next()) {
                qcResultID = rs.getInt(1);
            }
            return qcResultID;
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

    /**
     * Removes only this criterion's row; its critical row is removed by delQCCriticalCriterion,
     * and child criteria naming it as parent are not touched here.
     */
    public static void delQCCriterion(int criterionID) throws SQLException {
        LOGGER.debug("Delete QCCriterion ID === " + criterionID);
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            String sqlDelete = "delete from QCCriterion where CriterionID=?";
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlDelete);
            stmt.setInt(1, criterionID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, null);
        }
    }

    /**
     * Deletes the critical row keyed by criterion ID, the same key updateCriticalCriterion uses to
     * find it.
     */
    public static void delQCCriticalCriterion(int criterionID)
            throws SQLException {
        LOGGER.debug("Delete QCCriticalCriterion ID === " + criterionID);
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            String sqlDelete =
                    "delete from QCCriticalCriterion where CriterionID=?";
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlDelete);
            stmt.setInt(1, criterionID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, null);
        }
    }

    /**
     * Returns one level name per entry of qcTags, in the same positions, taken from the levels
     * joined to the exam's QC results; an entry stays "" when no result of its type exists or the
     * tag is not imageQCTag, reportQCTag or frQCTag. For qcTags ["reportQCTag", "x"], only
     * QCType.TYPE_REPORT is queried, a found report level goes to position 0 and position 1 stays
     * "". Results without a matching QCLevel row are dropped by the join.
     */
    public static String[] queryQCResult(String examID, List qcTags)
            throws SQLException {
        String[] retStrs = new String[qcTags.size()];
        for (int i = 0; i < retStrs.length; i++) {
            retStrs[i] = "";
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlQuery = "select QCResultsType,QCLevelName from " +
                    "QCLevel,QCResult where QCLevel.QCLevelID=QCResult" +
                    ".QCLevelID and (";

            // The type constants are written into the SQL as quoted literals, joined by " or " as
            // tags are found; only the exam ID is bound as a parameter.
            boolean isContainSep = false;
            if (qcTags.contains("imageQCTag")) {
                sqlQuery += "QCResultsType='" + QCType.TYPE_IMAGE + "'";
                isContainSep = true;
            }

            if (qcTags.contains("reportQCTag")) {
                if (isContainSep) {
                    sqlQuery += " or ";
                }
                sqlQuery += "QCResultsType='" + QCType.TYPE_REPORT + "'";
                isContainSep = true;
            }

            if (qcTags.contains("frQCTag")) {
                if (isContainSep) {
                    sqlQuery += " or ";
                }
                sqlQuery += "QCResultsType='" + QCType.TYPE_FR + "'";
            }

            sqlQuery += ") and ExamID=?";

            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            // The exam ID is bound as a string here, while saveQCResult binds it as an int.
            stmt.setString(1, examID);

            rs = stmt.executeQuery();

            int index = 0;

            while (rs.next()) {
                String type = rs.getString(1);
                index = 0;
                if (type.equals(QCType.TYPE_IMAGE)) {
                    index = qcTags.indexOf("imageQCTag");
                } else if (type.equals(QCType.TYPE_REPORT)) {
                    index = qcTags.indexOf("reportQCTag");
                } else if (type.equals(QCType.TYPE_FR)) {
                    index = qcTags.indexOf("frQCTag");
                }

                // If the exam has several results of one type, the last row read wins. A NULL
                // level name or the text "null" is turned into "".
                retStrs[index] = rs.getString(2);
                if (retStrs[index] == null ||
                        "null".equalsIgnoreCase(retStrs[index])) {
                    retStrs[index] = "";
                }
            }

            return retStrs;

        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }

    }

    /**
     * Returns, without duplicates, every exam that has a QC result on the same template as the
     * given exam's result of this type, the given exam included. Only the given exam's row is
     * filtered by type; other exams' results of any type count if they use that template.
     */
    public static String[] getSameTemplateExamIDs(String examID, String type)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> examIDs = new ArrayList<String>();

        try {
            String sqlQuery = "select distinct b.ExamID from QCResult a, " +
                    "QCResult b " +
                    "where a.TemplateID=b.TemplateID and a.ExamID=? and " +
                    "a" +
                    ".QCResultsType=?";

            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setString(1, examID);
            stmt.setString(2, type);

            rs = stmt.executeQuery();

            while (rs.next()) {
                examIDs.add(rs.getString(1));
            }

            return examIDs.toArray(new String[examIDs.size()]);
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
    }

    /*
    @Param type : QC type
    @return examIds : String[]

     */
    public static String[] getMultiPagedQCExamIdBy(String type, int templateId, int auditeeId, int pageNum, int countPerPage)
            throws SQLException {

        PreparedStatement pst = null;
        ResultSet rs = null;
        // The connection is taken before the try, so a failure to get one throws before anything
        // needs closing.
        Connection conn = ConnectionPool.getConnection();
        List<String> examIds = new ArrayList<String>();
        try {

            String sql;
            // index is the next placeholder position, since the optional filters shift the limit
            // parameters: with an auditee filter on ServiceQCInfo they are 3 and 4, without it 2
            // and 3.
            int index = 1;
            // The two service report types read ServiceQCInfo with typeid 1 or 2, optionally by
            // auditee; every other type reads QCResult, filtered by template, auditee, both, or,
            // only when both are -1, by type. So the report type with templateId 5 and auditeeId
            // -1 filters on TemplateID=5 alone and ignores the type.
            if (type.equals(QCType.TYPE_SREPORT)) {
                String condition = ((auditeeId == -1) ? "" : "and AuditeeID=?");
                sql = "select distinct ExamID from ServiceQCInfo" +
                        " where typeid=? " + condition + " limit ?,?";
                pst = conn.prepareStatement(sql);
                pst.setInt(index++, 1);
                if (!"".equals(condition))
                    pst.setInt(index++, auditeeId);

            } else if (type.equals(QCType.TYPE_IREPORT)) {
                String condition = ((auditeeId == -1) ? "" : "and AuditeeID=?");
                sql = "select distinct ExamID from ServiceQCInfo" +
                        " where typeid=? " + condition + "  limit ?,?";
                pst = conn.prepareStatement(sql);
                pst.setInt(index++, 2);
                if (!"".equals(condition))
                    pst.setInt(index++, auditeeId);
            } else if (templateId != -1 && auditeeId != -1) {
                sql = "select distinct ExamID from QCResult where TemplateID=? and AuditeeID=? limit ?,?";
                pst = conn.prepareStatement(sql);
                pst.setInt(index++, templateId);
                pst.setInt(index++, auditeeId);
            } else if (templateId != -1) {
                sql = "select distinct ExamID from QCResult where TemplateID=? limit ?,?";
                pst = conn.prepareStatement(sql);
                pst.setInt(index++, templateId);
            } else if (auditeeId != -1) {
                sql = "select distinct ExamID from QCResult where AuditeeID=? limit ?,?";
                pst = conn.prepareStatement(sql);
                pst.setInt(index++, auditeeId);
            } else {
                sql = "select distinct ExamID from QCResult where QCResultsType=? limit ?,?";
                pst = conn.prepareStatement(sql);
                pst.setString(index++, type);
            }
            LOGGER.debug("QC Search sql: " + sql + "\n" + "TemplateID===" + templateId + "\tAuditeeID===" + auditeeId);
            // LIMIT offset,count: page 3 with 20 per page skips 40 rows and returns up to 20.
            pst.setInt(index++, getPageStartIndex(pageNum, countPerPage));
            pst.setInt(index++, countPerPage);
            rs = pst.executeQuery();
            while (rs.next()) {
                examIds.add(rs.getString(1));
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, rs);
        }

        return examIds.toArray(new String[examIds.size()]);
    }

    /**
     * Pages are numbered from 1: page 1 starts at 0, page 3 of 20 at 40; page 0 would give a
     * negative offset.
     */
    private static int getPageStartIndex(int pageNum, int countPerPage) {
        return (pageNum - 1) * countPerPage;
    }

    /**
     * Returns the exam of each QCResult row using the template, one entry per row, so an exam with
     * two such results appears twice; delTemplate calls it before deleting those results.
     */
    public static String[] getLinkedExamIDsByTemplateID(int templateID)
            throws SQLException {
        LOGGER.debug("Query linked examIDs. templateID === " + templateID);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> examIDs = new ArrayList<String>();

        try {
            String sqlQuery = "select ExamID from QCResult where " +
                    "TemplateID=?";

            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, templateID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                examIDs.add(rs.getString("ExamID"));
            }

            return examIDs.toArray(new String[examIDs.size()]);
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
    }

    /**
     * Reads the first ServiceQCInfo row for the exam and type into a new object; when none exists
     * the object is returned as constructed. examID and type are parsed as ints only when a row is
     * found, so both must then be numeric strings.
     */
    public static ServiceQCInfo getServiceQCInfo(String examID, String type)
            throws SQLException {
        String sqlQuery =
                "select * from ServiceQCInfo where ExamID=? and typeID=?";
        LOGGER.debug("select * from ServiceQCInfo where ExamID=? and typeID" +
                "=?" +
                "examID:" + examID + ";type:" + type);

        ServiceQCInfo serviceQCInfo = new ServiceQCInfo();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setString(1, examID);
            stmt.setString(2, type);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int serviceQCID = rs.getInt("ServiceQCID");
                int severityID = rs.getInt("SeverityID");
                int auditorID = rs.getInt("AuditorID");
                int auditeeID = rs.getInt("AuditeeID");
                String description = rs.getString("Description");
                serviceQCInfo.pursuer = rs.getString("Pursuer");
                serviceQCInfo.sQCDateTime = rs.getString("SQCDateTime");
                serviceQCInfo.serviceQCID = serviceQCID;
                serviceQCInfo.examID = Integer.parseInt(examID);
                serviceQCInfo.typeID = Integer.parseInt(type);
                serviceQCInfo.severityID = severityID;
                serviceQCInfo.auditorID = auditorID;
                serviceQCInfo.auditeeID = auditeeID;
                serviceQCInfo.description = description;
            }

        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        return serviceQCInfo;
    }

    /**
     * A serviceQCID of -1 chooses insert, anything else update; both paths write one row per exam
     * of the same order as serviceQCInfo.examID.
     */
    public static void saveServiceQCInfo(ServiceQCInfo serviceQCInfo)
            throws SQLException {
        Connection conn = null;
        try {

            conn = ConnectionPool.getConnection();
            if (serviceQCInfo.serviceQCID == -1) {

                doInsertServiceQCInfo(serviceQCInfo, conn);
            } else {
                doUpdateServiceQCInfo(serviceQCInfo, conn);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Turns auto-commit off for the loop and back on in finally; this method issues no commit or
     * rollback itself. getExamsByQCType opens its own pooled connection, so the exam list is read
     * outside this one. The loop overwrites serviceQCInfo.examID, so afterwards the object holds
     * the last exam of the order, or its original exam when the list is empty.
     */
    private static void doUpdateServiceQCInfo(ServiceQCInfo serviceQCInfo,
                                              Connection conn) throws SQLException {
        PreparedStatement stmt = null;

        try {
            DatabaseUtil.safeSetAutoCommit(conn, false);

            List<Integer> examIDs = getExamsByQCType(QCType.TYPE_SERVICE, serviceQCInfo.examID);
            for (Integer examID : examIDs) {
                serviceQCInfo.examID = examID;

                LOGGER.debug("Update new ServiceQCInfo, ExamID = " +
                        serviceQCInfo.examID + ",TypeID = " +
                        serviceQCInfo.typeID + ",SeverityID = " +
                        serviceQCInfo.severityID + ",AuditeeID = " +
                        serviceQCInfo.auditorID + ",AuditeeID = " +
                        serviceQCInfo.auditeeID +
                        ",Description = " + serviceQCInfo.description +
                        ",Pursuer = " + serviceQCInfo.pursuer);


                // Each pass updates the row of that exam and type, the one that the insert wrote
                // for it.
                String sqlUpdate = "update ServiceQCInfo " +
                        "set " +
                        "ExamID=?," +
                        "TypeID=?," +
                        "SeverityID=?," +
                        "AuditorID=?," +
                        "AuditeeID=?," +
                        "Description=?," +
                        "Pursuer=?," +
                        "SQCDateTime=? " +
                        "where ExamID=? and TypeID=?";

                // Closes the statement of the previous pass before preparing the next; on the
                // first pass stmt is still null.
                DatabaseUtil.safeCloseStatement(stmt);
                stmt = conn.prepareStatement(sqlUpdate);
                stmt.setInt(1, serviceQCInfo.examID);
                stmt.setInt(2, serviceQCInfo.typeID);
                stmt.setInt(3, serviceQCInfo.severityID);
                stmt.setInt(4, serviceQCInfo.auditorID);
                stmt.setInt(5, serviceQCInfo.auditeeID);
                stmt.setString(6, serviceQCInfo.description);
                stmt.setString(7, serviceQCInfo.pursuer);
                // A Timestamp keeps the time of day, unlike the date-only QCDate written for QC
                // results.
                stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                stmt.setInt(9, serviceQCInfo.examID);
                stmt.setInt(10, serviceQCInfo.typeID);
                stmt.executeUpdate();
            }

        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeSetAutoCommit(conn, true);
        }

    }

    /**
     * Same pattern as the update: auto-commit off, one insert per exam of the order, auto-commit
     * back on in finally, and serviceQCInfo.examID left at the last exam. No existing row is
     * checked first, and the generated serviceQCID is not read back into the object.
     */
    private static void doInsertServiceQCInfo(ServiceQCInfo serviceQCInfo,
                                              Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        try {
            DatabaseUtil.safeSetAutoCommit(conn, false);

            List<Integer> examIDs = getExamsByQCType(QCType.TYPE_SERVICE, serviceQCInfo.examID);

            for (Integer examID : examIDs) {
                serviceQCInfo.examID = examID;

                LOGGER.debug("Insert new ServiceQCInfo, ExamID = " +
                        serviceQCInfo.examID + ",TypeID = " +
                        serviceQCInfo.typeID + ",SeverityID = " +
                        serviceQCInfo.severityID + ",AuditeeID = " +
                        serviceQCInfo.auditorID + ",AuditeeID = " +
                        serviceQCInfo.auditeeID +
                        ",Description = " + serviceQCInfo.description +
                        ",Pursuer = " + serviceQCInfo.pursuer);

                String sqlInsert = "insert ServiceQCInfo " +
                        "set " +
                        "ExamID=?," +
                        "TypeID=?," +
                        "SeverityID=?," +
                        "AuditorID=?," +
                        "AuditeeID=?," +
                        "Description=?," +
                        "Pursuer=?," +
                        "SQCDateTime=?";
                DatabaseUtil.safeCloseStatement(stmt);
                stmt = conn.prepareStatement(sqlInsert);

                stmt.setInt(1, serviceQCInfo.examID);
                stmt.setInt(2, serviceQCInfo.typeID);
                stmt.setInt(3, serviceQCInfo.severityID);
                stmt.setInt(4, serviceQCInfo.auditorID);
                stmt.setInt(5, serviceQCInfo.auditeeID);
                stmt.setString(6, serviceQCInfo.description);
                stmt.setString(7, serviceQCInfo.pursuer);
                stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                stmt.executeUpdate();
            }

        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeSetAutoCommit(conn, true);
        }
    }

    /**
     * Loads every ServiceQCType row, active or not; IsActive is copied as the raw integer.
     */
    public static ServiceQCType[] getServiceQCType() throws SQLException {
        String sql = "select * from ServiceQCType";
        List<ServiceQCType> serviceQCTypeList = new ArrayList<ServiceQCType>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int typeID = rs.getInt("TypeID");
                String typeName = rs.getString("TypeName");
                int isActive = rs.getInt("IsActive");
                ServiceQCType serviceQCType = new ServiceQCType();
                serviceQCType.typeID = typeID;
                serviceQCType.typeName = typeName;
                serviceQCType.isAcitve = isActive;
                serviceQCTypeList.add(serviceQCType);
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        return serviceQCTypeList
                .toArray(new ServiceQCType[serviceQCTypeList.size()]);
    }

    /**
     * Loads every severity row, active or not, with IsActive kept as the raw integer.
     */
    public static ServiceQCSeverity[] getServiceQCSeverity()
            throws SQLException {
        String sql = "select * from ServiceQCSeverity";
        List<ServiceQCSeverity> serviceQCSeverityList =
                new ArrayList<ServiceQCSeverity>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int severityID = rs.getInt("SeverityID");
                String severityName = rs.getString("SeverityName");
                int isActive = rs.getInt("IsActive");
                ServiceQCSeverity serviceQCSeverity = new ServiceQCSeverity();
                serviceQCSeverity.severityID = severityID;
                serviceQCSeverity.severityName = severityName;
                serviceQCSeverity.isAcitve = isActive;
                serviceQCSeverityList.add(serviceQCSeverity);
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        return serviceQCSeverityList.toArray(
                new ServiceQCSeverity[serviceQCSeverityList.size()]);
    }

    /**
     * Renames and sets IsActive on the row with the given SeverityID; an unknown ID changes
     * nothing.
     */
    public static void doUpdateServiceQCSeverity(
            ServiceQCSeverity serviceQCSeverity) throws SQLException {
        LOGGER.debug("update ServiceQCSeverity set SeverityName=" +
                serviceQCSeverity.severityName + ",IsActive=" +
                serviceQCSeverity.isAcitve + " " +
                "where " +
                "SeverityID=" + serviceQCSeverity.severityID + "");
        String sqlUpdate = "update ServiceQCSeverity " +
                "set " +
                "SeverityName=?," +
                "IsActive=? where SeverityID=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setString(1, serviceQCSeverity.severityName);
            stmt.setInt(2, serviceQCSeverity.isAcitve);
            stmt.setInt(3, serviceQCSeverity.severityID);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }

    }

    /**
     * Adds a severity; its generated SeverityID is not read back into the object.
     */
    public static void doInsertServiceQCSeverity(
            ServiceQCSeverity serviceQCSeverity) throws SQLException {
        LOGGER.debug("Insert new ServiceQCSeverity, SeverityName = " +
                serviceQCSeverity.severityName);
        String sqlInsert = "insert ServiceQCSeverity " +
                "set " +
                "SeverityName=?," +
                "IsActive=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlInsert);
            stmt.setString(1, serviceQCSeverity.severityName);
            stmt.setInt(2, serviceQCSeverity.isAcitve);
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Re-derives the auditee of the exam's QC results of this type from ExamInfo: the image type
     * uses the technician, the report type the post-exam reporter, and the follow-up type the
     * follow-up reporter. The name is turned into a user ID through ImpUserMgmt and written when
     * it differs from the stored AuditeeID. With a null type the first query compares
     * QCResultsType with NULL, which matches no row, so nothing happens.
     */
    public static void updateQCResult(String examID, String type)
            throws SQLException {
        LOGGER.debug(
                "updateQCResult examID:" + examID + ",type" + type);
        String qcTypeSql =
                "select AuditeeID from " +
                        "QCResult " +
                        "where ExamID=? and QCResultsType=?";

        Connection conn = null;
        List<Integer> auditeeIDs = new ArrayList<Integer>();
        try {
            conn = ConnectionPool.getConnection();

            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(qcTypeSql);
                stmt.setString(1, examID);
                stmt.setString(2, type);

                rs = stmt.executeQuery();

                while (rs.next()) {
                    auditeeIDs.add(rs.getInt("AuditeeID"));
                }
            } finally {
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(stmt);
            }

            // The loop runs once per existing result row, and each pass reads ExamInfo again and
            // updates every row of this exam and type, not only the row that held auditeeID.
            for (int auditeeID : auditeeIDs) {
                if (type != null) {

                    String doctorNameSql = "select ExamTechnicianName," +
                            " " +
                            "PostExamReporterName, FollowupReporterName from" +
                            " " +
                            "ExamInfo where ExamID=?";
                    ResultSet examRs = null;
                    PreparedStatement examStmt = null;
                    String userName = null;
                    try {
                        examStmt = conn.prepareStatement(doctorNameSql);
                        examStmt.setString(1, examID);

                        examRs = examStmt.executeQuery();

                        // If the exam has no ExamInfo row, userName stays null and this pass makes
                        // no update.
                        if (examRs.next()) {
                            if (type.equals(QCType.TYPE_IMAGE)) {
                                userName = NotNullFilter.assertNotNull(
                                        examRs.getString("ExamTechnicianName"));
                            } else if (type.equals(QCType.TYPE_REPORT)) {
                                userName = NotNullFilter.assertNotNull(
                                        examRs.getString(
                                                "PostExamReporterName"));
                            } else if (type.equals(QCType.TYPE_FR)) {
                                userName = NotNullFilter.assertNotNull(
                                        examRs.getString(
                                                "FollowupReporterName"));
                            } else {
                                LOGGER.error("Error QCType:" + type);
                                // For any other type the error is logged and the pass ends; the
                                // finally block still closes the exam query first.
                                continue;
                            }
                        }
                    } finally {
                        DatabaseUtil.safeCloseResultSet(examRs);
                        DatabaseUtil.safeCloseStatement(examStmt);
                    }

                    if (userName != null) {
                        int userID = -1;
                        try {
                            ImpUserMgmt userMgmt = new ImpUserMgmt();
                            // If the lookup throws, the stored auditee is kept.
                            userID =
                                    userMgmt.getUserIDByUserName(
                                            userName);
                        } catch (Exception e) {
                            LOGGER.debug("not found user " + userName);
                            LOGGER.error(e.getMessage(), e);
                            continue;
                        }

                        if (userID != auditeeID) {
                            String qcResultSql = "update QCResult " +
                                    "set " +
                                    "AuditeeID=? where QCResult.ExamID=? and " +
                                    "QCResultsType=?";

                            PreparedStatement updateStmt = null;
                            try {
                                updateStmt =
                                        conn.prepareStatement(
                                                qcResultSql);
                                updateStmt.setInt(1, userID);
                                updateStmt.setString(2, examID);
                                updateStmt.setString(3, type);
                                updateStmt.executeUpdate();
                            } finally {
                                DatabaseUtil.safeCloseStatement(
                                        updateStmt);
                            }
                        }
                    }
                }

            }
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
