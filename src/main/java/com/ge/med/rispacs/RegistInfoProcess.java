/*
 * Builds OR clauses from colon-separated values and looks up exam status through a connection
 * supplied by the caller; the methods close only their own statements and result sets.
 */
package com.ge.med.rispacs;

import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RegistInfoProcess {
	
	private static final Logger LOGGER = Logger.getLogger(RegistInfoProcess.class);
	
	private Connection con;
	
	
	public RegistInfoProcess(Connection con){
		this.con=con;
		
	}
	
	
	/**
	 * A null object gives {""} and "a:b" gives {"a","b"}; an object that is not a String throws
	 * ClassCastException.
	 */
	public static String [] getValue(Object obj){
		String [] val ;
		if(obj==null){
			val=new String []{""};
		}else{
			String valTem=(String) obj;
			val=valTem.split(":");
		}
		return val;
	}
	
	/**
	 * With field "ID" and data {"a","b"}, the loop builds "(ID='a' or ID='b' or ", and cutting at
	 * the last "or" gives "(ID='a' or ID='b' )". An empty array leaves only "(" and returns "";
	 * null data or an empty field also gives "".
	 */
	public static String orgnizeString(String field,String [] data){
		if(data!=null&&!StringUtils.isEmpty(field)){
			StringBuilder builder=new StringBuilder("(");
			for(String aData : data){
				builder.append(field);
				builder.append("='");
				builder.append(quoteLiteral(aData));
				builder.append("' or ");
			}
			
			if(builder.length()==1){
				return "";
			}else{
				String con=builder.toString();
				con=con.substring(0, con.lastIndexOf("or"))+")";
				return con;
			}
			
			
			
		}else {
			return "";
		}
		
	}

	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes, so the added escapes are not escaped again;
		// O'Neil becomes O''Neil. A null return is appended by the builder as "null".
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	
	
	/**
	 * An empty id is logged and returns null; when no row matches, "" is returned.
	 */
	public String getExamStatus(String examID) throws SQLException{
		if(StringUtils.isEmpty(examID)){
			LOGGER.error("examID is empty and can't return the status of exam");
			return null;
		}
		

		
		String sql="select ExamSatus from ExamInfo where ExamID=?";
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String status="";
		
		try{
			stmt=this.con.prepareStatement(sql);
			stmt.setString(1, examID);
			rs=stmt.executeQuery();
			if(rs!=null&&rs.next()){
				status=rs.getString("ExamSatus");
				
			}
			
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return status;
	
		
	}
	
	/**
	 * Returns {ExamID, status} from the first row only. No matching row gives two nulls, and an
	 * empty id gives null.
	 */
	public String[] getExamIDandStatus(String patientIntraID) throws SQLException{
		
		String [] statAndID=new String[2];
		if(StringUtils.isEmpty(patientIntraID)){
			LOGGER.error("examID is empty and can't return the status of exam");
			return null;
		}
			
		String sql="select e.ExamID,e.ExamSatus   "+  
				  
				   "from ExamInfo e,OrderInfo o,PatientInfo p"+
				  
				   "  where e.OrderID=o.OrderID"+
				   " and o.PatientIntraID=p.PatientIntraID"+
				   "    and p.PatientIntraID=?";
		
		LOGGER.debug(sql);
		PreparedStatement  stmt=null;
		ResultSet rs=null;
		
		try{
			stmt=con.prepareStatement(sql);
			stmt.setString(1, patientIntraID);
			rs=stmt.executeQuery();
			if(rs!=null&&rs.next()){
				
				statAndID[0]=rs.getString(1);
				statAndID[1]=rs.getString(2);
			}
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return statAndID;
	}

	
	
}
