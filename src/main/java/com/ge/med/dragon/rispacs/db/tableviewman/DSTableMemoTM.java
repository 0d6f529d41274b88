package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.staff.StaffRoleRelation;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Singleton table manager bound to the DSTableMemo table; obtain it through instance().
 */
public final class DSTableMemoTM extends TVMbase{

	private static final Logger LOGGER = Logger.getLogger(DSTableMemoTM.class);
	private static DSTableMemoTM inst;

	private DSTableMemoTM() {
	}

	/**
	 * Synchronized so that concurrent first calls create and configure only one instance.
	 */
	public static synchronized DSTableMemoTM instance() {
		if (inst == null) {
			inst = new DSTableMemoTM();
			inst.setTableName("DSTableMemo");
		}
		return inst;
	}

	public String queryMemo(String roleID, String date, Connection conn){
		// Single quotes are doubled so that the values stay inside their SQL string literals.
		String condition ="GroupIDs='"+StringUtils.replace(roleID, "'", "''")+"'";
		condition += " AND MemoDate='"+StringUtils.replace(date, "'", "''")+"'";
		String[] memo =  extractColumn(query("MemoDetail", condition, conn), 0);

		// Only the first matching row's detail is returned; further rows for the same role and
		// date are ignored.
		if(memo != null){
			return memo[0];
		}
		return null;
	}

	/**
	 * Returns the memos of the given date whose group IDs match any of the
	 * given roles, joined by blank lines, or null if there are none.
	 */
	public String queryMemoForWeb(StaffRoleRelation[] role, String date, Connection conn){
		String condition =" MemoDate='"+StringUtils.replace(date, "'", "''")+"'";
		String[][] result = query("GroupIDs, MemoDetail", condition, conn);
		if(result != null && result.length !=0){
			List<String> memo = new ArrayList<String>();
			StringBuilder regex = new StringBuilder();
			String mask = "[\\[,]\\s*a[,\\]]";
			// GroupIDs is a sorted list as List.toString writes it, e.g. "[1, 12]". Each role ID
			// becomes a pattern that matches it only as a whole entry of that list, joined to the
			// others with "|". For IDs 1 and 12 a group string holding only 21 does not match.
			regex.append(mask.replaceAll("a", String.valueOf(role[0].roleID)));

			for (int i=1; i<role.length; i++){
				regex.append("|").append(mask.replaceAll("a", String.valueOf(role[i].roleID)));
			}
			Pattern p = Pattern.compile(regex.toString());
			for (String[] aResult : result){
				Matcher m = p.matcher(aResult[0]);
				if (m.find()){
					memo.add(aResult[1]);
				}
			}
			if(!memo.isEmpty()){
				// Matching memos are kept in table order.
				return StringUtils.join(memo, "\n\n  ");
			}
		}
		return null;
	}

	public void deleteMemo(String roleID, String date, Connection conn) throws ServException, SQLException{
		String sql = "Delete from "+getTableName()+" where";
		sql += " GroupIDs='"+StringUtils.replace(roleID, "'", "''")+"'";
		sql += " AND MemoDate='"+StringUtils.replace(date, "'", "''")+"'";
		doUpdate(conn, sql);
	}

	/**
	 * Parameters are bound here, so the values need no quote escaping.
	 */
	public void addMemo(String roleID, String date, String memo, Connection conn) throws ServException, SQLException{
		String sqlStr = "Insert into " + getTableName() +
						" (GroupIDs, MemoDate, MemoDetail) " +
						"values(?,?,?)";
		LOGGER.debug(sqlStr);
		PreparedStatement pStat=null;
		try{
			pStat = conn.prepareStatement(sqlStr);
			pStat.setString(1,roleID);
			pStat.setString(2,date);
			pStat.setString(3,memo);
			pStat.executeUpdate();
		}
		finally{
			DatabaseUtil.safeCloseStatement(pStat);
		}
	}
}
