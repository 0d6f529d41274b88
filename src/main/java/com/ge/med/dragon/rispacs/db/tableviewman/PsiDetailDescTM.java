/*
 * Reads and writes rows of the PsiDetailDesc table, each holding a named description text for a
 * procedure step and modality type pair, with DetailDescIndex ordering the rows. A lazily created
 * singleton is the shared instance, and every method works on a connection supplied by the caller.
 * Each method maps columns by position onto the public fields of PsiDetailDescInfoOB. Adding a
 * record can first compute the next index within its step and modality group, then reads back the
 * generated key. The list query, add and delete turn SQL failures into CEException with a
 * localized message, while lookup by ID and update let SQLException escape.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescInfoOB;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class PsiDetailDescTM extends TVMbase {
	private static final Logger LOGGER = Logger.getLogger(PsiDetailDescTM.class);
	/**
	 * Created on the first call to instance(); the accessor is synchronized so two threads cannot
	 * each build their own instance.
	 */
	private static PsiDetailDescTM instance = null;
	/**
	 * Used in every SQL string below and handed to setTableName once, when the singleton is
	 * created.
	 */
	private static String psiDetailDescTableName = "PsiDetailDesc";
	
	private PsiDetailDescTM(){
		//singleton
	}
	
	public static synchronized PsiDetailDescTM instance(){
		if(instance == null){
			instance = new PsiDetailDescTM();
			instance.setTableName(psiDetailDescTableName);
		}
		return instance;
	}
	

	/**
	 * Looked up once when the class loads and used as the CEException messages, so callers see the
	 * localized text and not the driver's.
	 */
	private static final String SELECT_PSIDETAILDESC_FAILED= Messages.getString("PsiDetailDescTM.SELECT_PSIDETAILDESC_FAILED");
	private static final String UPDATE_PSIDETAILDESC_FAILED= Messages.getString("PsiDetailDescTM.UPDATE_PSIDETAILDESC_FAILED");
	private static final String DELETE_PSIDETAILDESC_FAILED= Messages.getString("PsiDetailDescTM.DELETE_PSIDETAILDESC_FAILED");
	private static final String INSERT_PSIDETAILDESC_FAILED= Messages.getString("PsiDetailDescTM.INSERT_PSIDETAILDESC_FAILED");

	/**
	 * select PsiDetailDesc by detailDescID
	 * <br><br>
	 * 按照明细id查询检查过程描述
	 * 
	 * @param detailDescID
	 * @param conn
	 * @return
	 * @throws SQLException 
	 */
	public PsiDetailDescInfoOB getPsiDetailDesc(int detailDescID, Connection conn) throws SQLException {
		// Returns an empty PsiDetailDescInfoOB rather than null when no row matches the ID.
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		PsiDetailDescInfoOB descInfoOB = new PsiDetailDescInfoOB();
		
		StringBuilder buffer = new StringBuilder();
		buffer.append(" SELECT DetailDescID,ProcedureStepName,ModalityTypeName,DetailDescName,DetailDesc,DetailDescIndex FROM ");
		buffer.append(psiDetailDescTableName);
		buffer.append(" WHERE detailDescID=? ");
		buffer.append(" ORDER BY DetailDescIndex ASC");
		String sql = buffer.toString();
		
		try {
			pstmt = conn.prepareStatement(sql);
			LOGGER.debug("select PsiDetailDesc--"+pstmt.toString());
			
			pstmt.setInt(1, detailDescID);
			rs = pstmt.executeQuery();
			// Only the first row is read; with no match, every field keeps the default of a
			// freshly constructed PsiDetailDescInfoOB.
			if (rs.next()) {
				descInfoOB.detailDescID = rs.getInt(1);
				descInfoOB.procedureStepName = rs.getString(2);
				descInfoOB.modalityTypeName = rs.getString(3);
				descInfoOB.detailDescName = rs.getString(4);
				descInfoOB.detailDesc = rs.getString(5);
				descInfoOB.index = rs.getInt(6);
			}
		} finally {
			// Like the other methods, this closes the statement and result set and leaves the
			// caller's connection open.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
		}

		return descInfoOB;
	}
	
	
	/**
	 * Get PsiDetailDescInfoOB for UI construction.<br>
	 * When both procedure step name and modality type name are empty,
	 * all PsiDetailDesc records are returned.
	 * <br><br>
	 * 
	 * 根据检查过程和检查设备名称类型查找对应的过程描述
	 * 
	 * @param procedureStepName
	 * @param modalityTypeName
	 * @param conn
	 * @return
	 * @throws SQLException 
	 * @throws CEException 
	 */
	public PsiDetailDescInfoOB[] getPsiDetailDescs(String procedureStepName, String modalityTypeName, Connection conn) throws CEException, SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		List<PsiDetailDescInfoOB> list = new ArrayList<PsiDetailDescInfoOB>();
		
		boolean queryAll = false;
		StringBuilder buffer = new StringBuilder();
		buffer.append(" SELECT DetailDescID,ProcedureStepName,ModalityTypeName,DetailDescName,DetailDesc,DetailDescIndex FROM ");
		buffer.append(psiDetailDescTableName);
		// Both values must be null or "" for a full scan; if only one is empty, the WHERE clause
		// is still added and that empty value is bound as given.
		if(StringUtils.isEmpty(procedureStepName) && StringUtils.isEmpty(modalityTypeName)){
			queryAll = true;
		}
		if(!queryAll){
			buffer.append(" WHERE ProcedureStepName=? ");
			buffer.append(" AND ModalityTypeName=? ");
		}
		buffer.append(" ORDER BY DetailDescIndex ASC");
		
		LOGGER.debug("queryAll="+queryAll+",select PsiDetailDesc="+buffer);
		
		try {
			pstmt = conn.prepareStatement(buffer.toString());
			// Parameters are bound only when the WHERE clause was appended, since the full-scan
			// statement has no placeholders.
			if(!queryAll){
				pstmt.setString(1, procedureStepName);
				pstmt.setString(2, modalityTypeName);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				PsiDetailDescInfoOB descInfoOB = new PsiDetailDescInfoOB();
				descInfoOB.detailDescID = rs.getInt(1);
				descInfoOB.procedureStepName = rs.getString(2);
				descInfoOB.modalityTypeName = rs.getString(3);
				descInfoOB.detailDescName = rs.getString(4);
				descInfoOB.detailDesc = rs.getString(5);
				descInfoOB.index = rs.getInt(6);
				list.add(descInfoOB);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// The original SQLException is replaced here, so its details survive only in the log
			// entry above.
			throw new CEException(SELECT_PSIDETAILDESC_FAILED);
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
		}

		// Yields an empty array, not null, when no rows match.
		return list.toArray(new PsiDetailDescInfoOB[list.size()]);
	}

	/**
	 * 添加检查过程描述
	 * 
	 * @param descInfoOB
	 * @param conn
	 * @return
	 * @throws CEException 
	 * @throws SQLException 
	 */
	public  PsiDetailDescInfoOB addPsiDetailDesc(PsiDetailDescInfoOB descInfoOB, Connection conn) throws CEException, SQLException {
		ResultSet rs = null;
		
		StringBuilder buffer = new StringBuilder();
		
		try {
			// An index of zero or below counts as unset, and the next free index in the same step
			// and modality group is used instead. Example: existing indexes 1, 2 and 5 give max 5
			// and a new index of 6. With no rows in the group, max returns SQL NULL, getInt reads
			// it as 0, and the index becomes 1.
			if(descInfoOB.index<=0){
				buffer.append("SELECT max(DetailDescIndex) FROM ");
				buffer.append(psiDetailDescTableName);
				buffer.append(" WHERE ProcedureStepName=? ");
				buffer.append(" AND ModalityTypeName=? ");
				// This statement is separate from the insert statement and is closed in the inner
				// finally before the insert is prepared.
				PreparedStatement pstmt = conn.prepareStatement(buffer.toString());
				try {
					pstmt.setString(1, descInfoOB.procedureStepName);
					pstmt.setString(2, descInfoOB.modalityTypeName);
					rs = pstmt.executeQuery();
					int index = 0;
					if(rs.next()){
						int maxIndex = rs.getInt(1);
						index = maxIndex+1;
					}
					descInfoOB.index = index;
				} finally{
					DatabaseUtil.safeCloseResultSet(rs);
					DatabaseUtil.safeCloseStatement(pstmt);
				}
			}
			
			// A fresh builder keeps the max query text out of the insert SQL.
			buffer = new StringBuilder();
			buffer.append(" INSERT INTO ");
			buffer.append(psiDetailDescTableName);
			buffer.append(" (ProcedureStepName,ModalityTypeName,DetailDescName,DetailDesc,DetailDescIndex)");
			buffer.append(" VALUES (?,?,?,?,?)");
	
			LOGGER.debug("insert PsiDetailDesc--"+buffer);
			
			PreparedStatement pstmt = conn.prepareStatement(buffer.toString());
			try {
				pstmt.setString(1, descInfoOB.procedureStepName);
				pstmt.setString(2, descInfoOB.modalityTypeName);
				pstmt.setString(3, descInfoOB.detailDescName);
				pstmt.setString(4, descInfoOB.detailDesc);
				pstmt.setInt(5, descInfoOB.index);
				pstmt.executeUpdate();
				
				// MySQL's LAST_INSERT_ID() returns the key generated on this connection, and it is
				// written back into the argument object. The argument object is also what the
				// method returns, now holding both the new ID and any computed index.
				rs = pstmt.executeQuery("select Last_insert_ID()");
				if (rs.next())
					descInfoOB.detailDescID = rs.getInt(1);
			} finally {
				// The rs variable is reused; the result set from the max query was already closed
				// in the inner finally.
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(pstmt);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(INSERT_PSIDETAILDESC_FAILED);
		}

		return descInfoOB;
	}
	

	/**
	 * 删除检查过程描述
	 * @param descInfoOB
	 * @param conn
	 * @throws CEException 
	 * @throws SQLException 
	 */
	public void delPsiDetailDesc(PsiDetailDescInfoOB descInfoOB, Connection conn) throws CEException, SQLException  {
		PreparedStatement pstmt = null;
		
		StringBuilder buffer = new StringBuilder();
		buffer.append(" DELETE FROM ");
		buffer.append(psiDetailDescTableName);
		buffer.append(" WHERE DetailDescID=?");
		
		LOGGER.debug("delete PsiDetailDesc--"+buffer);
		try {
			pstmt = conn.prepareStatement(buffer.toString());
			// Only detailDescID is used; an ID with no row deletes nothing and raises no error.
			pstmt.setInt(1, descInfoOB.detailDescID);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(DELETE_PSIDETAILDESC_FAILED, e);
			throw new CEException(DELETE_PSIDETAILDESC_FAILED);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
		}

	}
	
	/**
	 * 更新检查过程描述
	 * 
	 * @param descInfoOB
	 * @param conn
	 * @throws CEException 
	 * @throws SQLException 
	 */
	public void updatePsiDetailDesc(PsiDetailDescInfoOB descInfoOB, Connection conn) throws CEException, SQLException {
		// No catch here, so driver SQLExceptions reach the caller directly, unlike in delete and
		// add.
		PreparedStatement pstmt = null;
		
		StringBuilder buffer = new StringBuilder();
		buffer.append(" UPDATE ");
		buffer.append(psiDetailDescTableName);
		// DetailDescID is set to the same value used in the WHERE clause, so the key itself never
		// changes.
		buffer.append(" SET DetailDescID=? ");
		buffer.append(" ,ProcedureStepName=? ");
		buffer.append(" ,ModalityTypeName=? ");
		buffer.append(" ,DetailDescName=? ");
		buffer.append(" ,DetailDesc=? ");
		buffer.append(" ,DetailDescIndex=?");
		buffer.append(" WHERE DetailDescID=?");
		
		LOGGER.debug("update PsiDetailDesc--"+buffer);
		
		try {
			pstmt = conn.prepareStatement(buffer.toString());
			pstmt.setInt(1, descInfoOB.detailDescID);
			pstmt.setString(2, descInfoOB.procedureStepName);
			pstmt.setString(3, descInfoOB.modalityTypeName);
			pstmt.setString(4, descInfoOB.detailDescName);
			pstmt.setString(5, descInfoOB.detailDesc);
			pstmt.setInt(6, descInfoOB.index);
			pstmt.setInt(7, descInfoOB.detailDescID);
			
			// Exactly one row must be affected; an unknown ID affects none and is reported as
			// CEException.
			if (pstmt.executeUpdate() != 1) {
				LOGGER.error(UPDATE_PSIDETAILDESC_FAILED);
				throw new CEException(UPDATE_PSIDETAILDESC_FAILED);
			}
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
		}

	}
}
