/*
 * Replaces the QA rule tables with the contents of the XML rule files. It initialises the pool,
 * parses the match rules, deletes every QAMatchRules row and inserts one row per match item, then
 * repeats this for the merge rules against QAUpdateRules. The pool has to come first, because each
 * parser's constructor queries ModalityInfo. Each rule file is parsed before its table is emptied.
 */
package com.ge.med.dragon.rispacs.qa;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.qa.match.MatchItem;
import com.ge.med.dragon.rispacs.qa.match.MatchRule;
import com.ge.med.dragon.rispacs.qa.match.MergeItem;
import com.ge.med.dragon.rispacs.qa.match.MergeRule;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpgradeQAConfigurationFileToDB {

	/**
	 * The column order fixes the parameter indices used below: 1 modalityID as int, then pacsVR,
	 * description, pacstag, ristag, ristable.
	 */
	private static final String ADD_MATCH = "INSERT INTO QAMatchRules (modalityID, pacsVR, description, pacstag, ristag, ristable) values (?,?,?,?,?,?)";
	private static final String DELETE_MATCH = "delete from QAMatchRules";
	/**
	 * The parameter indices 6 and 7 bind isToRIS and strategy, and 8 binds ristable.
	 */
	private static final String ADD_MERGE = "INSERT INTO QAUpdateRules (modalityID, pacsVR, description, pacstag, ristag, isToRIS, strategy, ristable) values (?,?,?,?,?,?,?,?)";
	private static final String DELETE_MERGE = "delete from QAUpdateRules";
	
	private UpgradeQAConfigurationFileToDB(){
		
	}

	/**
	 * 将配置文件中的匹配规则和更新规则导入数据库，替换原有记录
	 */
	public static void main(String[] args) {
		// This must run before either parser is built, because their constructors take connections
		// from this pool.
		ConnectionPool.initConnectionPool();
		Connection con = null;
		PreparedStatement ps = null;
		try {
			System.out.println("begin!");
			
			MatchRule[] allMatchRules = RISMatchRuleParser.getAllMatchRule();
			System.out.println("delete all match items.");
			con = ConnectionPool.getConnection();
			ps = con.prepareStatement(DELETE_MATCH);
			try {
				ps.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}
			for(MatchRule matchRule :allMatchRules ){
				for(MatchItem item : matchRule.items ){					
					// A new statement is prepared and closed for each item.
					ps = con.prepareStatement(ADD_MATCH);
					try {
						// The ID is a string from the ModalityInfo map and is converted for the
						// integer column; a non-numeric ID throws NumberFormatException, which
						// this method does not catch.
						ps.setInt(1, Integer.parseInt(item.modalityID));
						ps.setString(2, item.pacsVR);
						ps.setString(3, item.description);
						ps.setString(4, item.pacsTag);
						ps.setString(5, item.risTag);
						ps.setString(6, item.risTable);
						ps.executeUpdate();
					} finally {
						DatabaseUtil.safeCloseStatement(ps);
					}
					
				}
			}	
			System.out.println("add match items to DB.");
			
			
			
			MergeRule[] allMergeRules = RISMergeRuleParser.getAllMergeRule();
			System.out.println("delete all merge items.");
			con = ConnectionPool.getConnection();
			// The merge phase follows the same delete-then-insert order, storing isToRIS and
			// strategy as strings.
			ps = con.prepareStatement(DELETE_MERGE);
			try {
				ps.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}
			
			for(MergeRule mergeRule :allMergeRules ){
				for(MergeItem item : mergeRule.items ){					
					ps = con.prepareStatement(ADD_MERGE);
					try {
						ps.setInt(1, Integer.parseInt(item.modalityID));
						ps.setString(2, item.pacsVR);
						ps.setString(3, item.description);
						ps.setString(4, item.pacsTag);
						ps.setString(5, item.risTag);
						ps.setString(6, item.isToRIS);
						ps.setString(7, item.strategy);
						ps.setString(8, item.risTable);
						ps.executeUpdate();
					} finally {
						DatabaseUtil.safeCloseStatement(ps);
					}
					
				}
			}	
			System.out.println("add merge items to DB.");
			System.out.println("finish!");
		} catch (SQLException e) {
			// A SQLException stops the run with a stack trace, and the finally block still closes
			// the connection.
			e.printStackTrace();
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
	}

}
