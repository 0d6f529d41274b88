/*
 * JDBC access to per-exam quality indicator rows in exam_condition_summary, keyed by exam id and
 * code, and to the active rows of its dictionary table. Each method borrows a pooled connection
 * and releases the connection, statement and result set through safeCloseAll in finally, letting
 * SQLException propagate. ImplExamConditionSummary calls isContains first to choose between
 * addConditionSummary and the update or delete methods.
 */
package com.ge.med.dragon.rispacs.qa.mobile;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ExamConditionSummaryDao {
	/**
	 * 插入指标
	 */
	private static final String ADD_CONDITION_SUMMARY = " insert into exam_condition_summary values(0,?,?,?) ";
	
	/**
	 * 更新 mark 数值
	 */
	private static final String UPDATE_CONDITION_SUMMARY_MARK = " update exam_condition_summary set content=? where id=? ";
	
	/**
	 * 是否存在相同类型的指标
	 */
	private static final String ISCONS_CONDITION_SUMMARY = " select count(*) from exam_condition_summary where exam_condition_summary.exam_id =? and exam_condition_summary.code=?";
	
	/**
	 * 删除指标
	 */
	private static final String DELETE_CONDITION_SUMMARY = " delete from exam_condition_summary where exam_condition_summary.id=?";
	
	/**
	 * 获取所有指标
	 */
	private static final String QUERY_CONDITION_SUMMARYS = " select * from exam_condition_summary where exam_condition_summary.exam_id =? ";
	
	/**
	 * 查询质控指标的字典表
	 */
	private static final String QUERY_CONDITION_SUMMARYDICS = " select * from exam_condition_summary_dic where exam_condition_summary_dic.flag =1 ";
	
	/**
	 * Returns true only when the count of rows for this exam and code is above zero; a zero count,
	 * or no row at all, gives false.
	 */
	public boolean isContains(int examid,String code) throws SQLException{
		boolean cons=false;
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ISCONS_CONDITION_SUMMARY);
			ps.setInt(1, examid);
			ps.setString(2, code);
			results=ps.executeQuery();
			if(results.next()){
				cons=results.getInt(1)==0? false:true;
			}
			return cons;
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * The exam id is bound as a string. An exam with no rows gives an empty list, not null.
	 */
	public List<ExamConditionSummary> queryExamConditionSummaries(String examId) throws SQLException {
		List<ExamConditionSummary> examConditionSummaries = new ArrayList<ExamConditionSummary>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(QUERY_CONDITION_SUMMARYS);
			ps.setString(1, examId);
			results=ps.executeQuery();
			while (results.next()) {
				ExamConditionSummary conditionSummary = new ExamConditionSummary();
				conditionSummary.setId(results.getInt("id") + "");
				conditionSummary.setExamid(results.getString("exam_id"));
				conditionSummary.setCode(results.getString("code"));
				conditionSummary.setContent(results.getString("content"));
				examConditionSummaries.add(conditionSummary);
			}
			return examConditionSummaries;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
	
	/**
	 * The query keeps only flag = 1 rows, so every returned entry has flag 1.
	 */
	public List<ExamConditionSummaryDic> queryExamConditionSummaryDics() throws SQLException{
		List<ExamConditionSummaryDic> examConditionSummaryDics = new ArrayList<ExamConditionSummaryDic>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(QUERY_CONDITION_SUMMARYDICS);
			results=ps.executeQuery();
			while (results.next()) {
				ExamConditionSummaryDic conditionSummary = new ExamConditionSummaryDic();
				conditionSummary.setId(results.getInt("id") + "");
				conditionSummary.setDicname(results.getString("dicname"));
				conditionSummary.setCode(results.getString("code"));
				conditionSummary.setColor(results.getString("color"));
				conditionSummary.setFlag(results.getInt("flag"));
				conditionSummary.setDicabbr(results.getString("dicabbr"));
				examConditionSummaryDics.add(conditionSummary);
			}
			return examConditionSummaryDics;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
	
	public void deleteConditionSummary(int id) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(DELETE_CONDITION_SUMMARY);
			ps.setInt(1, id);
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
	
	/**
	 * Returns the generated key, or -1 when the driver reports no key.
	 */
	public int addConditionSummary(int examid,String code,String content) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ADD_CONDITION_SUMMARY, Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, examid);
			ps.setString(2, code);
			ps.setString(3, content);

			ps.executeUpdate();
			results = ps.getGeneratedKeys();
			int id = -1;
			if (results.next()) {
				id = results.getInt(1);
			}
			return id;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
	
	/**
	 * Returns the id it was given rather than an affected-row count, so the same id comes back
	 * even when no row matched.
	 */
	public int updateExamConditionSummaryMark(int id,String content) throws SQLException{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_CONDITION_SUMMARY_MARK);
			ps.setString(1, content);
			ps.setInt(2, id);
			ps.executeUpdate();
			return id;
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
}
