/*
 * Stores custom table colours and their matching rules in two tables, RTCusColor and
 * RTCusColorRule, and exposes them as a web service. Each public method takes its own pooled
 * connection and releases it in a finally block. Any SQLException is logged and rethrown as a
 * ServException that carries only the message. Reading the colours walks RTCusColor in index order
 * and loads each colour's rules on the same open connection. Writes treat an ID of -1 as a new row
 * and any other ID as an update, while display order is rewritten separately from the order of an
 * array.
 */
package com.ge.med.dragon.rispacs.richtable;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The JAX-WS annotation publishes the public methods as SOAP operations under the given service
 * name, with their signatures taken from the named endpoint interface.
 */
@WebService(name = "RTCusColorMgmtService", targetNamespace = "http://med.ge.com/rispacs/", endpointInterface = "com.ge.med.dragon.rispacs.richtable.IRTCusColorMgmtOperations")
public class ImpRTCusColorMgmt implements IRTCusColorMgmtOperations{
	
	private static final Logger logger = Logger.getLogger(ImpRTCusColorMgmt.class);

	// new colours are appended after the highest existing index
	private final static String SQL_INSERT_RTUSCOLOR = "insert into RTCusColor " +
			"(CusColorName,ForeColor,BackgroundColor,CusColorIndex,DisplayType) " +
			"select ?,?,?,IFNULL(MAX(CusColorIndex),0)+1,? from RTCusColor";

	/**
	 * Returns every colour sorted by CusColorIndex, each with its rules already attached. An empty
	 * table yields an empty array, not null. Null text columns become empty strings, so callers
	 * need not check for null.
	 */
	@Override
	public RTCusColor[] getRTCusColors() throws ServException {
		List cusColors = new ArrayList();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement("select CusColorID,CusColorName,ForeColor,BackgroundColor,"
					+"CusColorIndex, DisplayType from RTCusColor order by CusColorIndex");
			logger.debug("select CusColorID,CusColorName,ForeColor,BackgroundColor,CusColorIndex, DisplayType from RTCusColor order by CusColorIndex");
			rs = stmt.executeQuery();
			while(rs.next()){
				RTCusColor cusColor = new RTCusColor();
				cusColor.cusColorID = rs.getInt("CusColorID");
				cusColor.cusColorName = rs.getString("CusColorName");
				cusColor.cusColorName = cusColor.cusColorName==null?"":cusColor.cusColorName;
				cusColor.foreColor = rs.getString("ForeColor");
				cusColor.foreColor = cusColor.foreColor==null?"":cusColor.foreColor;
				cusColor.backgroundColor = rs.getString("BackgroundColor");
				cusColor.backgroundColor = cusColor.backgroundColor==null?"":cusColor.backgroundColor;
				cusColor.cusColorIndex = rs.getInt("CusColorIndex");
				cusColor.displayType = rs.getInt("DisplayType");
				
				// The rules query runs on this connection while rs is still open, so the driver
				// must allow a second statement beside an open result set. The helper closes only
				// its own statement and result set, never conn.
				cusColor.cusColorRules = getRTCusColorRules(cusColor,conn);
				
				cusColors.add(cusColor);
			}
		}catch(SQLException e){
			logger.debug(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		// The list is untyped, so the typed zero-length array fixes the element type of the
		// returned array.
		return (RTCusColor[]) cusColors.toArray(new RTCusColor[0]);
	}
	
	/**
	 * delete RTCusColor and its CusColorRules
	 */
	@Override
	public void deleteRTCusColor(String cusColorID) throws ServException {
		// Rules point to their colour through CusColorID, so they are deleted before the colour.
		// Both deletes are committed together once auto-commit is off. The ID is bound as a
		// string, which leaves any conversion to the driver and database.
		Connection conn = null;
		PreparedStatement statement = null;
		
		try{
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			
			statement = conn.prepareStatement("delete from RTCusColorRule where CusColorID=?");
			statement.setString(1, cusColorID);
			statement.executeUpdate();
			// The first statement is closed here because the variable is then reused, and the
			// finally block closes only the second statement.
			DatabaseUtil.safeCloseStatement(statement);
			statement = conn.prepareStatement("delete from RTCusColor where CusColorID=?");
			statement.setString(1, cusColorID);
			statement.executeUpdate();
			
			conn.commit();
			// Auto-commit is switched back on before the connection returns to the pool.
			conn.setAutoCommit(true);
		}catch(SQLException e){
			logger.debug(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
	}

	/**
	 * A cusColorID of -1 inserts a new colour, which is placed after all existing ones. Any other
	 * ID updates the name, both colours and the display type, and leaves CusColorIndex unchanged.
	 * This runs as a single auto-committed statement.
	 */
	@Override
	public void updateRTCusColor(RTCusColor cusColor) throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try{
			conn = ConnectionPool.getConnection();
			if(cusColor.cusColorID==-1){
				// The four placeholders are name, fore colour, background colour and display type.
				// The SELECT computes the index as IFNULL(MAX(CusColorIndex),0)+1, so an empty
				// table gives 1 and a current maximum of 5 gives 6. The logged text only
				// approximates this statement.
				stmt = conn.prepareStatement(SQL_INSERT_RTUSCOLOR);
				logger.debug("insert into RTCusColor (CusColorName,ForeColor,BackgroundColor,cusColorIndex,DisplayType) values ('"
						+cusColor.cusColorName+"','"+cusColor.foreColor+"','"+cusColor.backgroundColor+"',"+"max(CusColorIndex)+1,"+cusColor.displayType+")");
				stmt.setString(1,cusColor.cusColorName);
				stmt.setString(2,cusColor.foreColor);
				stmt.setString(3,cusColor.backgroundColor);
				stmt.setInt(4,cusColor.displayType);
			}else{
				stmt = conn.prepareStatement("update RTCusColor set CusColorName=?,ForeColor=?,BackgroundColor=?,DisplayType=? where CusColorID=?");
				logger.debug("update RTCusColor set CusColorName='"+cusColor.cusColorName+"',ForeColor='"+ cusColor.foreColor+"',"
						+"BackgroundColor='"+cusColor.backgroundColor+"',DisplayType="+cusColor.displayType+" where CusColorID="+cusColor.cusColorID);
				stmt.setString(1,cusColor.cusColorName);
				stmt.setString(2,cusColor.foreColor);
				stmt.setString(3, cusColor.backgroundColor);
				stmt.setInt(4,cusColor.displayType);
				stmt.setInt(5,cusColor.cusColorID);
			}
			stmt.executeUpdate();
		}catch(SQLException e){
			logger.debug(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
	}

	/**
	 * Renumbers CusColorIndex so that a colour's position in the array becomes its index, starting
	 * at 1. For example, [A,B,C] gives A=1, B=2 and C=3. All updates share one transaction, and a
	 * failure rolls all of them back. Colours that are missing from the array keep their old
	 * index.
	 */
	@Override
	public void updateRTCusColorIndex(RTCusColor[] cusColors) throws ServException {
		Connection conn = null;
		Statement stmt = null;
		
		try{
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			// The loop is 1-based, so i is the stored index value and i-1 is the array position.
			for(int i=1;i<=cusColors.length;i++){
				logger.debug("update RTCusColor set cusColorIndex="+i+" where CusColorID="+cusColors[i-1].cusColorID);
				// Both the index and cusColorID are ints, so they are concatenated straight into
				// the statement text.
				stmt.executeUpdate("update RTCusColor set cusColorIndex="+i+" where CusColorID="+cusColors[i-1].cusColorID);
			}
			conn.commit();
		}catch(SQLException e){
			try {
				conn.rollback();
			} catch (SQLException e1) {
				logger.error(e1.getMessage(),e1);
			}
			logger.debug(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			// Auto-commit is restored in finally after either a commit or a rollback, before the
			// connection is closed.
			DatabaseUtil.safeSetAutoCommit(conn,true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
	}
	

	/**
	 * Loads one colour's rules using the caller's connection and does not close it. Each rule's
	 * cusColorID is copied from the colour instead of being read from the row. Null name, value
	 * and operator columns all become empty strings, the operator through defaultString.
	 */
	private RTCusColorRule[] getRTCusColorRules(RTCusColor cusColor,Connection conn) throws ServException{
		List cusColorRules = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			
			stmt = conn.prepareStatement("select CusColorRuleID,CusColorRuleName,CusColorRuleValue,CusColorRuleOperator"
					+" from RTCusColorRule where CusColorID=?");
			logger.debug("select CusColorRuleID,CusColorRuleName,CusColorRuleValue,CusColorRuleOperator from RTCusColorRule");
			stmt.setInt(1, cusColor.cusColorID);
			rs = stmt.executeQuery();
			while(rs.next()){
				RTCusColorRule cusColorRule = new RTCusColorRule();
				cusColorRule.cusColorRuleID = rs.getInt("CusColorRuleID");
				cusColorRule.cusColorID = cusColor.cusColorID;
				cusColorRule.cusColorRuleName = rs.getString("CusColorRuleName");
				cusColorRule.cusColorRuleName = cusColorRule.cusColorRuleName==null?"":cusColorRule.cusColorRuleName;
				cusColorRule.cusColorRuleValue = rs.getString("CusColorRuleValue");
				cusColorRule.cusColorRuleValue = cusColorRule.cusColorRuleValue==null?"":cusColorRule.cusColorRuleValue;
				cusColorRule.cusColorRuleOperator = StringUtils.defaultString(rs.getString("CusColorRuleOperator"));
				cusColorRules.add(cusColorRule);
			}
		}catch(SQLException e){
			logger.debug(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return (RTCusColorRule[]) cusColorRules.toArray(new RTCusColorRule[0]);
	}

	/**
	 * This public wrapper gives callers outside getRTCusColors their own connection and closes it
	 * afterwards.
	 */
	@Override
	public RTCusColorRule[] getRTCusColorRules(RTCusColor cusColorRule) throws ServException {
		// The connection is fetched before the try, so the finally block only applies once a
		// connection exists.
		Connection conn = ConnectionPool.getConnection();
		try{
			return getRTCusColorRules(cusColorRule, conn);
		}catch(ServException e){
			logger.debug(e.getMessage(),e);
			throw e;
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Both IDs are parsed as ints, and a non-numeric string throws NumberFormatException. That
	 * exception is not a SQLException, so it reaches the caller unwrapped. Because both IDs must
	 * match, a rule ID that belongs to a different colour deletes nothing.
	 */
	@Override
	public void deleteRTCusColorRule(String cusColorId, String cusColorRuleID)
			throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement("delete from RTCusColorRule where CusColorID=? and CusColorRuleID=?");
			logger.debug("delete from RTCusColorRule where CusColorID="+cusColorId+" and CusColorRuleID="+cusColorRuleID);
			stmt.setInt(1, Integer.parseInt(cusColorId));
			stmt.setInt(2, Integer.parseInt(cusColorRuleID));
			stmt.executeUpdate();
		}catch(SQLException e){
			logger.debug(e.getMessage(),e);
			throw  new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
	}

	/**
	 * A cusColorRuleID of -1 inserts a rule under cusColorRule.cusColorID. Any other ID updates
	 * the name, value and operator of the row matched only by rule ID, so the rule's owning colour
	 * never changes here.
	 */
	@Override
	public void updateRTCusColorRule(RTCusColorRule cusColorRule) throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try{
			conn = ConnectionPool.getConnection();
			
			if(cusColorRule.cusColorRuleID==-1){
				stmt = conn.prepareStatement("insert into RTCusColorRule "
						+ "(CusColorID,CusColorRuleName,CusColorRuleValue,CusColorRuleOperator) values (?,?,?,?)");
				logger.debug("insert into RTCusColorRule (CusColorID,CusColorRuleName,CusColorRuleValue,CusColorRuleOperator) values ("
						+cusColorRule.cusColorID+",'"+cusColorRule.cusColorRuleName+"','"+cusColorRule.cusColorRuleValue+"','"+cusColorRule.cusColorRuleOperator+"')");
				stmt.setInt(1, cusColorRule.cusColorID);
				stmt.setString(2,cusColorRule.cusColorRuleName);
				stmt.setString(3,cusColorRule.cusColorRuleValue);
				stmt.setString(4,cusColorRule.cusColorRuleOperator);
			}else{
				stmt = conn.prepareStatement("update RTCusColorRule set CusColorRuleName=?,CusColorRuleValue=?,CusColorRuleOperator=? where cusColorRuleID=?");
				logger.debug("update RTCusColor set CusColorName='"+cusColorRule.cusColorRuleName+"',ForeColor='"+ cusColorRule.cusColorRuleValue+"' where cusColorRuleID="+cusColorRule.cusColorRuleID);
				stmt.setString(1,cusColorRule.cusColorRuleName);
				stmt.setString(2, cusColorRule.cusColorRuleValue);
				stmt.setString(3,cusColorRule.cusColorRuleOperator);
				stmt.setInt(4, cusColorRule.cusColorRuleID);
			}
			stmt.executeUpdate();
		}catch(SQLException e){
			logger.debug(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	
	}

}
