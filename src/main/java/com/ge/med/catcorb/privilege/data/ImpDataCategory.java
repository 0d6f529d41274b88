/*
 * Serves data category lookups and edits over JDBC as a web service endpoint. A dbfield string of
 * the form table;column or table;column;condition is accepted only when it is listed in
 * pdatacategory_config. It is then turned into a distinct-value query whose join and order by come
 * from the two static maps, or from the table's primary key through getTableOrderByString.
 * updateCategoryInfo reconciles the pdatacategory rows of one dbfield with a new list of data
 * names in one transaction. It then strips the removed category ids from the colon-separated lists
 * in pdatagroup through clearConnection, delGroupCate and updateGroupCate. Each service method
 * takes its own pooled connection and releases it before returning.
 */
package com.ge.med.catcorb.privilege.data;

import com.ge.med.AuditCommon;
import com.ge.med.CategoryInfoOB;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.util.DataEntity;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "DataCategoryService", targetNamespace = "http://med.ge.com/rispacs/",
        endpointInterface = "com.ge.med.catcorb.privilege.data.DataCategoryOperations")
public class ImpDataCategory implements DataCategoryOperations {

    //table to order by
    private static final Map<String, String> categoryOrderByMap = new HashMap<String, String>();

    static {
        // Keys are matched case-sensitively against the table part of a dbfield. The ModalityInfo,
        // ProcedureInfo and ProcedureStepInfo entries order by columns of modalitydept,
        // ModalityInfo or ProcedureInfo, and those are only in scope because categoryJoinMap joins
        // them in for the same key, so the two maps have to be changed together.
        categoryOrderByMap.put("OrgInfo", "grouphospital_id,sequence,org_code,OrgID");
        categoryOrderByMap.put("ModalityInfo", "modalitydept.grouphospital_id,modalitydept.treeindex,modalitydept.deptid,ModalityInfo.treeindex,ModalityInfo.ModalityID");
        categoryOrderByMap.put("modalitydept", "grouphospital_id,treeindex,deptid");
        categoryOrderByMap.put("ProcedureInfo", "modalitydept.grouphospital_id,modalitydept.treeindex,modalitydept.deptid,ModalityInfo.treeindex,ModalityInfo.ModalityID,ProcedureInfo.TreeIndex,ProcedureInfo.procedure_code,ProcedureInfo.ProcedureID");
        categoryOrderByMap.put("ProcedureStepInfo", "modalitydept.grouphospital_id,modalitydept.treeindex,modalitydept.deptid,ModalityInfo.treeindex,ModalityInfo.ModalityID,ProcedureInfo.TreeIndex,ProcedureInfo.procedure_code,ProcedureInfo.ProcedureID,ProcedureStepInfo.TreeIndex,ProcedureStepInfo.ProcedureStepContrastAgent,ProcedureStepInfo.ProcedureStepID ");
        categoryOrderByMap.put("reporttemplate", "grouphospital_id,displayOrder,reporttemplate_id");
        categoryOrderByMap.put("PrintRule", "TreeIndex,RuleID");
    }

    //table to join
    private static final Map<String, String> categoryJoinMap = new HashMap<String, String>();

    static {
        // Each value is padded with spaces and spliced between the from table and the optional
        // condition. The joins chain upward from step to procedure to modality to department so
        // the order by columns above resolve. Tables with no entry get a single space instead.
        categoryJoinMap.put("ModalityInfo", "left join modalitydept on modalitydept.deptid=ModalityInfo.deptid ");
        categoryJoinMap.put("ProcedureInfo", "left join ModalityInfo on ProcedureInfo.ProcedureIDType=ModalityInfo.ModalityID left join modalitydept on ModalityInfo.deptid=modalitydept.deptid");
        categoryJoinMap.put("ProcedureStepInfo", "left join ProcedureInfo on ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID left join ModalityInfo on ProcedureInfo.ProcedureIDType=ModalityInfo.ModalityID left join modalitydept on modalitydept.deptid=ModalityInfo.deptid");
    }

    /**
     * A generic localized message is sent to callers in place of the driver's error text.
     * disCategoryData differs and passes e.getMessage() through.
     */
    private static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final Logger logger = Logger.getLogger(ImpDataCategory.class);

    /**
     * Returns the distinct values of one column of the configured table, ordered by that table's
     * order by clause, or an empty array when the dbfield is unconfigured, malformed or matches no
     * rows.
     */
    public String[] disSingleCategoryData(String dbfield) throws ServException {
        if (!isConfiguredField(dbfield)) {
            return new String[0];
        }
        // fid[0] is the table and fid[1] the column. The optional fid[2] is appended verbatim
        // after the join, so it has to carry its own keyword, such as where.
        String[] fid = dbfield.split(";");
        String join = categoryJoinMap.get(fid[0]);
        if (join == null) {
            join = " ";
        } else
            join = " " + join + " ";
        int len = fid.length;
        String sql;
        // For example "ModalityInfo;X" gives select distinct ModalityInfo.X from ModalityInfo left
        // join modalitydept on modalitydept.deptid=ModalityInfo.deptid, followed by the
        // ModalityInfo order by.
        if (len == 2) {
            sql = "select distinct " + fid[0] + "." + fid[1] + " from " + fid[0] + join;
        } else if (len == 3) {
            sql = "select distinct " + fid[0] + "." + fid[1] + " from " + fid[0] + join
                    + fid[2];
        } else {
            logger.warn("parameter dbfield error format!");
            return new String[0];
        }
        Connection connection = ConnectionPool.getConnection();
        try {
            // The order by clause is built on this same connection, which it needs for a desc
            // lookup when the table has no preset ordering. That lookup never throws and yields an
            // empty string on failure, so the query then runs unordered.
            sql += getTableOrderByString(fid[0], connection);

            QueryStatement qs = new QueryStatement(connection);
            String[][] result;
            try {
                result = qs.executeQueryExt(sql);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new ServException(SERVER_ERROR);
            }
            // The query selects one column, so keeping column 0 of each row flattens the distinct
            // values in query order.
            int size = result.length;
            if (size == 0)
                return new String[0];
            String[] resultTem = new String[size];
            for (int i = 0; i < size; i++) {
                resultTem[i] = result[i][0];
            }
            return resultTem;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }

    }

    /**
     * Returns the data names stored in pdatacategory for this dbfield, ordered like the rows of
     * the target table. Each name is left-joined to the target table on its column, and the
     * table's own joins are added so its configured order by can reference them.
     */
    public String[] disCategoryData(String dbfield) throws ServException {
        if (!isConfiguredField(dbfield)) {
            return new String[0];
        }
        String[] fid = dbfield.split(";");
        int size = fid.length;
        String SQL = "select distinct pdatacategory.dataname from pdatacategory ";

        String join = categoryJoinMap.get(fid[0]);
        if (join == null) {
            join = " ";
        } else
            join = " " + join + " ";

        // With two parts, the dbfield filter opens the where clause. With three, fid[2] must
        // already have opened it and the filter is chained with and. Single quotes are doubled so
        // the literal stays inside its quotes; "OrgInfo;X" ends with where
        // pdatacategory.dbfieldname='OrgInfo;X' order by grouphospital_id,sequence,org_code,OrgID.
        if (size == 2)
            SQL += " left join " + fid[0] + " on pdatacategory.dataname = " + fid[0] + "." + fid[1]
                    + join
                    + " where pdatacategory.dbfieldname='"
                    + dbfield.replaceAll("'", "''") + "'";
        else if (size == 3)
            SQL += " left join " + fid[0] + " on pdatacategory.dataname = " + fid[0] + "." + fid[1]
                    + join + fid[2]
                    + " and pdatacategory.dbfieldname='"
                    + dbfield.replaceAll("'", "''") + "'";
        else {
            logger.warn("parameter dbfield error format!");
            return new String[0];
        }
        Connection connection = ConnectionPool.getConnection();
        try {
            SQL += getTableOrderByString(fid[0], connection);
            QueryStatement qs = new QueryStatement(connection);
            String[][] result;
            try {
                result = qs.executeQueryExt(SQL);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Unlike disSingleCategoryData, the underlying error message reaches the caller
                // here.
                throw new ServException(e.getMessage());
            }
            int len = result.length;
            if (len == 0)
                return new String[0];
            String[] resultTem = new String[len];
            for (int i = 0; i < len; i++) {
                resultTem[i] = result[i][0];
            }
            return resultTem;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    // The table, column and condition of a dbfield go into the query as they are, so only the
    // dbfields of the configured data categories are taken.
    private boolean isConfiguredField(String dbfield) throws ServException {
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Any matching row counts as configured. This check opens and closes its own pooled
            // connection, separate from the one the caller then uses for its query.
            pstmt = connection.prepareStatement("select id from pdatacategory_config where dbfield=?");
            pstmt.setString(1, dbfield);
            rs = pstmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A failure to check is reported as a server error, not as an unconfigured field.
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseAll(connection, pstmt, rs);
        }
    }

    //to add/edit categorys
    public int updateCategoryInfo(CategoryInfoOB categoryOB, AuditCommon auditCom) {

        String sql1 = "delete from pdatacategory where dataname=?";
        // The data name is the only bound parameter. dbFieldName and categoryName are escaped into
        // the text once and shared by every batched row.
        String sql2 = "insert into pdatacategory(dbfieldname,categoryname,dataname) values('"
                + L10NBean.escapeForSql(categoryOB.dbFieldName)
                + "','"
                + L10NBean.escapeForSql(categoryOB.categoryName) + "',?)";
        // sql3 reads the current rows of this dbfield before anything changes, so parseData can
        // diff them against w2dataName.
        String sql3 = "select dataname,datacategoryid from pdatacategory where dbfieldname='"
                + L10NBean.escapeForSql(categoryOB.dbFieldName) + "'";
        // The flag update runs after the inserts, so the rows inserted here, which the insert
        // leaves without a flag, also get statusXml.
        String sql4 = "update pdatacategory set flag='" + L10NBean.escapeForSql(categoryOB.statusXml)
                + "' where dbfieldname='"
                + L10NBean.escapeForSql(categoryOB.dbFieldName)
                + "'";

        Connection con = ConnectionPool.getConnection();
        int num = -1;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            // With autocommit off, the deletes, inserts, flag update and pdatagroup cleanup form
            // one unit. Any exception rolls all of them back and the method returns -1.
            con.setAutoCommit(false);

            DataEntity dataEntity = new DataEntity();


            try {
                stmt = con.createStatement();
                rs = stmt.executeQuery(sql3);
                // After this call, data1 holds the names to insert, data2 the names to delete and
                // data3 the category ids to strip from pdatagroup.
                parseData(rs, categoryOB.w2dataName, dataEntity, categoryOB.statusXml);
            } finally {
                DatabaseUtil.safeCloseAll(null, stmt, rs);
            }

            // Deletion is batched by data name, and an empty diff skips the statement entirely.
            int size = dataEntity.getData2().length;
            if (size > 0) {
                PreparedStatement pstmt = null;
                try {
                    pstmt = con.prepareStatement(sql1);
                    for (int i = 0; i < size; i++) {
                        pstmt.setString(1, dataEntity.getData2()[i]);
                        pstmt.addBatch();
                    }
                    pstmt.executeBatch();
                } finally {
                    DatabaseUtil.safeCloseStatement(pstmt);
                }
            }

            size = dataEntity.getData1().length;
            if (size > 0) {
                PreparedStatement pstmt = null;
                try {
                    pstmt = con.prepareStatement(sql2);
                    for (int i = 0; i < size; i++) {
                        pstmt.setString(1, dataEntity.getData1()[i]);
                        pstmt.addBatch();
                    }
                    pstmt.executeBatch();
                } finally {
                    DatabaseUtil.safeCloseStatement(pstmt);
                }
            }

            try {
                stmt = con.createStatement();
                stmt.executeUpdate(sql4);
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }

            // This runs on the same connection before commit, so pdatagroup is cleaned up only
            // when the category changes go through.
            clearConnection(dataEntity.getData3(), con);

            // num becomes 0 before commit, but a failing commit lands in the catch and resets it
            // to -1.
            num = 0;
            con.commit();

            logger.info("user "
                    + auditCom.username + " update a piece of category info");

        } catch (Exception e) {
            num = -1;
            logger.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(con);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
        // The audit entry is written whether or not the update succeeded, with num == 0 as the
        // success flag.
        AuditUtil.auditSecurityEvent(
                73, auditCom, auditCom.userID, auditCom.username,
                AuditUtil.OBtoPropArray(categoryOB), num == 0, null);
        return num;
    }

    /**
     * Removes each id in delID from the colon-separated datacategoryid lists in pdatagroup. Rows
     * left with some ids are rewritten and rows left empty are deleted. Nothing happens for a null
     * or empty delID.
     */
    private void clearConnection(String[] delID, Connection con) throws Exception {
        if (delID == null || delID.length < 1) {
            return;
        }

        List<String> cond = new ArrayList<String>();
        for (String aDelID : delID) {
            // The like match only narrows the candidates; id 1 also matches 12:3. The exact split
            // comparison below decides what is removed, and such a row is simply rewritten to its
            // own value.
            cond.add(
                    "datacategoryid like '%" + L10NBean.escapeForSqlLikeField(aDelID) + "%'");
        }
        String sql =
                "select distinct groupid,datacategoryid from pdatagroup where "
                        + StringUtils.join(cond, " or ") + " order by datacategoryid";
        logger.debug("sel data=" + sql);

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            ArrayList<String> delCateID = new ArrayList<String>();
            Map<String, String> upMap = new HashMap<String, String>();
            String newID = "";

            StringBuilder stringBuilder = new StringBuilder();
            while (rs.next()) {
                stringBuilder.setLength(0);
                String oldIDTem = rs.getString(2);
                String[] oldID = oldIDTem.split(":");
                // keep only the ids that are not being removed
                for (String anOldID : oldID) {
                    boolean removed = false;
                    for (String aDelID : delID) {
                        if (anOldID.equals(aDelID)) {
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        stringBuilder.append(anOldID).append(":");
                    }
                }
                // For delID [3], a row of group g holding 1:3:5 keeps 1:5:, so upMap maps g to
                // 1:3:5o1:5 once the trailing colon is cut. A row holding only 3 keeps nothing,
                // and its list goes to delCateID.
                newID = stringBuilder.toString();
                if (!StringUtils.isEmpty(newID)) {
                    upMap.put(rs.getString(1),
                            oldIDTem + "o" + newID.subSequence(0, newID.lastIndexOf(":")));
                    newID = "";
                } else {
                    delCateID.add(rs.getString(2));
                }
            }
            // Deletions run before updates. Both use the transaction's connection and throw to the
            // caller, so a failure here rolls back updateCategoryInfo.
            delGroupCate(delCateID, con);
            updateGroupCate(upMap, con);
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }

    }

    /**
     * Deletes pdatagroup rows by exact datacategoryid value, so every group whose list was exactly
     * that value goes. Null entries are skipped, and the batch runs only if at least one entry was
     * added.
     */
    private void delGroupCate(ArrayList<String> delList, Connection con)
            throws Exception {
        if (delList == null || delList.size() <= 0) {
            return;
        }
        String sqlDel = "delete from pdatagroup where datacategoryid=?";
        PreparedStatement pstmt = null;
        try {
            int count = 0;
            pstmt = con.prepareStatement(sqlDel);
            for (String obj : delList) {
                if (obj != null) {
                    pstmt.setString(1, obj);
                    pstmt.addBatch();
                    count++;
                }
            }
            if (count > 0) {
                pstmt.executeBatch();
            }
        } finally {
            DatabaseUtil.safeCloseStatement(pstmt);
        }

    }

    private void updateGroupCate(Map<String, String> upHas, Connection con)
            throws Exception {
        String sqlUp = "update pdatagroup set datacategoryid=? where groupid=? and datacategoryid=?";
        PreparedStatement pstmt = null;
        // A null or empty map returns before any statement is prepared.
        if (upHas != null && upHas.size() > 0) {

        } else {
            return;
        }

        try {
            pstmt = con.prepareStatement(sqlUp);
            String[] catID;
            String groupID;
            String oldAndNewIDs;
            int count = 0;
            for (Map.Entry<String, String> entry : upHas.entrySet()) {
                groupID = entry.getKey();
                oldAndNewIDs = entry.getValue();
                if (groupID != null && oldAndNewIDs != null) {
                    // value is "<old id>o<new id>"
                    catID = oldAndNewIDs.split("o");
                    pstmt.setString(1, catID[1]);
                    pstmt.setString(2, groupID);
                    pstmt.setString(3, catID[0]);
                    pstmt.addBatch();
                    count++;
                }
                // executeBatch runs inside the loop, and JDBC empties the batch after each run, so
                // each entry is sent as soon as it is added rather than all at once at the end.
                if (count > 0) {
                    pstmt.executeBatch();
                }
            }
        } finally {
            DatabaseUtil.safeCloseStatement(pstmt);
        }
    }

    /**
     * Diffs the existing rows against upData. An existing name found in upData removes one
     * occurrence from the insert list. An existing name not found goes to data2, with its id kept.
     * data1 gets the leftover new names, and data3 gets the ids of every existing row under
     * disactive, otherwise only those of the deleted rows.
     */
    private void parseData(ResultSet rs, String[] upData, DataEntity dataEntity, String status)
            throws Exception {
        // A null result set makes every new name an insert and leaves data2 and data3 unset.
        if (rs == null) {
            dataEntity.setData1(upData == null ? null : upData.clone());
            return;
        }

        List<String> delList = new ArrayList<String>();
        List<String> upList = arrayToList(upData);
        List<String> idList = new ArrayList<String>();
        List<String> alList = new ArrayList<String>();
        if (upList != null) {
            String dataTem;
            outer:
            while (rs.next()) {
                dataTem = rs.getString(1);
                if ("disactive".equals(status)) {
                    alList.add(rs.getString(2));
                }
                int len = upList.size();
                for (int i = 0; i < len; i++) {
                    if (dataTem != null && dataTem.equals(upList.get(i))) {
                        upList.remove(i);
                        continue outer;
                    }
                }
                delList.add(dataTem);
                idList.add(rs.getString(2));
            }
        } else {
            // With no upData, every existing name is marked for deletion and no ids are collected
            // for data3, even under disactive.
            while (rs.next()) {
                delList.add(rs.getString(1));
            }
        }
        dataEntity.setData1(TypeConvert.listToStrArr(upList));
        dataEntity.setData2(TypeConvert.listToStrArr(delList));
        if ("disactive".equals(status)) {
            dataEntity.setData3(TypeConvert.listToStrArr(alList));
        } else {
            dataEntity.setData3(TypeConvert.listToStrArr(idList));
        }
    }

    /**
     * Returns a modifiable copy, because parseData removes matched names from it and a bare
     * Arrays.asList list is fixed-size and rejects remove.
     */
    private List<String> arrayToList(String[] arr) {
        if (arr == null) {
            return null;
        }
        List<String> result = new ArrayList<String>(arr.length);
        result.addAll(Arrays.asList(arr));
        return result;
    }

    /**
     * Returns every category row flagged active, ordered by category name and then id. Mapping
     * each row to an object is left to TypeConvert.resultSetToConvertExt2.
     */
    public CategoryInfoOB[] disAllCategoryData() throws ServException {
        String sql = "select * from pdatacategory where flag='active' order by categoryname, datacategoryid ";
        Connection con = ConnectionPool.getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        CategoryInfoOB[] categoryInfoOB;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            categoryInfoOB = TypeConvert.resultSetToConvertExt2(rs);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseAll(con, stmt, rs);
        }
        return categoryInfoOB;
    }

    /**
     * get all group ids in pdatagroup that use the category item selected by the given
     * category name and data name
     *
     * @param categoryName category name to query
     * @param dataName data name to query
     * @return group ids
     */
    public String[] getUsedCategoryGroupIDs(String categoryName, String dataName)
            throws ServException {
        List<String> categoryGroupIDs = new ArrayList<String>();
        // Both id lists are wrapped in colons so only whole ids match. datacategoryid 1:3:5
        // becomes :1:3:5:, which contains :3: for category id 3 but not :13:.
        String sql = "select groupid from pdatagroup inner join pdatacategory on "
                + "CONCAT(':', pdatagroup.datacategoryid, ':') like CONCAT('%:', pdatacategory.datacategoryid, ':%') " +
                "where pdatacategory.dataname = ? and pdatacategory.categoryname =?";

        Connection con = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(sql);
            ps.setString(1, dataName);
            ps.setString(2, categoryName);
            rs = ps.executeQuery();
            while (rs.next()) {
                categoryGroupIDs.add(rs.getString(1));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseAll(con, ps, rs);
        }
        return categoryGroupIDs.toArray(new String[categoryGroupIDs.size()]);
    }

    /**
     * Returns an order by clause with a leading space for table. It uses the preset from
     * categoryOrderByMap when there is one, else the first column that desc reports as a primary
     * key, else an empty string, also on any error. The connection belongs to the caller and stays
     * open; only the statement and result set are closed here.
     */
    public static String getTableOrderByString(String table, Connection conn) {
        String preConfig = categoryOrderByMap.get(table);
        if (preConfig != null) {
            return " order by " + preConfig;
        }

        // fall back to ordering by the table's primary key column
        String querySql = " desc " + table;
        PreparedStatement statement = null;
        ResultSet set = null;
        try {
            statement = conn.prepareStatement(querySql);
            set = statement.executeQuery();
            while (set.next()) {
                // In desc output the fourth column is the key type and the first the column name.
                // A null key type becomes an empty string, so the contains check needs no null
                // test.
                String ck = StringUtils.defaultString(set.getString(4));
                if (ck.toUpperCase().contains("PRI")) {
                    String column = set.getString(1);
                    return " order by " + column;
                }
            }
            return "";
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return "";
        } finally {
            DatabaseUtil.safeCloseAll(null, statement, set);
        }
    }

}
