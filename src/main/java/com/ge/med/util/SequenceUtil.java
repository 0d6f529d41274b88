/*
 * Returns a sequence number for a table row: a caller-supplied value is passed through, otherwise
 * it is the column's current maximum plus one. The String overload treats a null or blank value as
 * absent. The int overload treats only a negative value as absent.
 */
package com.ge.med.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 获取序列的工具类
 */
public class SequenceUtil {

    /**
     * 获取序列的操作，如果传入的seq不为空（不为null或空字符串）则直接返回传入字符串，否则从数据库取最大序列并加1返回
     * @param table 表名
     * @param seqColumn 序列对应表的字段名
     * @param inSeq 传入的初始序列
     * @param where 查询序列的where语句（不带where关键字）
     * @param conn 连接
     * @return 获取到的序列，以字符串形式返回
     * @throws SQLException
     */
    public static final String getSequence(String table, String seqColumn, String inSeq, String where, Connection conn) throws SQLException {
        // Whitespace-only counts as absent; a non-blank value is returned untrimmed and is never
        // checked against the table.
        if (inSeq != null && inSeq.trim().length() != 0) {
            return inSeq;
        }

        // Table, column and condition are concatenated into the SQL text as given, so callers must
        // pass well-formed names and conditions.
        String querySQL = "select max(" + seqColumn + ") from " + table;
        if (where != null) querySQL += " where " + where;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(querySQL);
            rs = ps.executeQuery();
            // With no matching rows MAX yields SQL NULL, which getInt reads as 0, so the result is
            // "1"; a maximum of 41 gives "42".
            if (!rs.next()) {
                return "1";
            }

            return String.valueOf(rs.getInt(1) + 1);
        } finally {
            // Closes the statement and result set only; the connection stays open for the caller.
            DatabaseUtil.safeCloseAll(null, ps, rs);
        }

    }

    /**
     * 获取序列的操作，如果传入的seq不小于0则直接返回传入的序列，否则从数据库取最大序列并加1返回
     * @param table 表名
     * @param seqColumn 序列对应表的字段名
     * @param inSeq 传入的初始序列
     * @param where 查询序列的where语句（不带where关键字）
     * @param conn 连接
     * @return 获取到的序列，以整数形式返回
     * @throws SQLException
     */
    public static final int getSequence(String table, String seqColumn, int inSeq, String where, Connection conn) throws SQLException {
        // Zero counts as a supplied value and is returned unchanged; only negative input triggers
        // the query.
        if (inSeq < 0) {
            String querySQL = "select max(" + seqColumn + ") from " + table;
            if (where != null) querySQL += " where " + where;

            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = conn.prepareStatement(querySQL);
                rs = ps.executeQuery();
                if (!rs.next()) {
                    return 1;
                }

                return rs.getInt(1) + 1;
            } finally {
                DatabaseUtil.safeCloseAll(null, ps, rs);
            }
        } else {
            return inSeq;
        }
    }
}
