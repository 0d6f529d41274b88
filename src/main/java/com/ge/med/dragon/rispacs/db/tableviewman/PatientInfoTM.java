/*
 * Reads and writes the PatientInfo table through one shared, lazily created instance.
 * updatePatientStatus and patientExists use the caller's connection and leave it open, while the
 * other public methods borrow one from ConnectionPool and close it themselves. Map-based writes
 * turn each map key into a column through FieldTagInfo.getPatientInfo(). They then bind values in
 * the same iteration order used to build the SQL, so the map must not change between building and
 * binding. Searches either return PatientInfo objects or build a WHERE clause from a fixed set of
 * keys and turn each row into a map keyed by tag strings through toMap.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.PatientInfo;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;

import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.converter.GenderConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class PatientInfoTM extends TVMbase {
	private static final Logger LOGGER = Logger.getLogger(PatientInfoTM.class);
	
	private static final String GET_LAST_INSERT_ID = "select Last_insert_ID()";
	
	private static PatientInfoTM inst;
	
	/**
	 * Private, so instance() is the only way to get an object.
	 */
	private PatientInfoTM(){}
	
	public static synchronized PatientInfoTM instance(){
		if(inst==null){
			inst=new PatientInfoTM();
			inst.setTableName("PatientInfo");
		}
		return inst;
	}
	
	/**
	 * Update the PatientStatus of a patient, identified by the param 'patientIntraId'.
	 * Note: No pid is needed for this operation. You may optionally check the pid firstly
	 * and then invoke this method, either in your code or in a stored procedure.
	 * @param patientIntraId
	 * @param status
	 * @param con
	 * @return
	 */
	public boolean updatePatientStatus(String patientIntraId, String status,Connection con)throws SQLException{
		// A null status counts as success, and nothing is written.
		if(status == null){
			LOGGER.warn("Null Patient Status.");
			//in this case, don't update the patient info.
			return true; 
		}
		String sql = "update PatientInfo" +
				" set PatientStatus = ?" +
				" where PatientIntraId = ?";
		LOGGER.debug("Trying to " + sql + "; patientIntraId = " + patientIntraId + "; status = " + status);
		
		PreparedStatement ps = null;
		try{
			ps = con.prepareStatement(sql);
			ps.setString(1, status);
			// parseInt throws NumberFormatException for a null or non-numeric id before any update
			// runs. The method returns true only when exactly one row changed, so no such patient
			// gives false.
			ps.setInt(2, Integer.parseInt(patientIntraId));
			
			int rows = ps.executeUpdate();
			return rows == 1;
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	

	/**
	 * Verify if the input patient id exists in database
	 * @param patientIntraId
	 * @return
	 */
	public boolean patientExists(String patientIntraId, Connection con){
		String sql = "select PatientIntraId from PatientInfo where PatientIntraId=?";
		LOGGER.debug(sql + "; patientIntraId = " + patientIntraId);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = con.prepareStatement(sql);
			// Only SQLException is caught, so a NumberFormatException from parseInt propagates.
			// SQL errors are logged and return false, the same as a missing patient.
			ps.setInt(1, Integer.parseInt(patientIntraId));
			rs = ps.executeQuery();
			if(rs.next()){
				return true;
			}
		}catch(SQLException sqle){
			LOGGER.error("Error when verifying the patient exist.", sqle);
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		
		}
		return false;
	}
	
	
	
	
	/**
	 * Update the patient info according to its patinetIntraID
	 * 
	 * @param patientIntraID 
	 * @param patientInfo
	 * @throws SQLException 
	 */
	public void updatePatient(Map<String,String> patientInfo, String patientIntraID) throws SQLException {

		// The SQL text is built first, and the loop below binds values in the same entry order.
		// Example: entries a→x and b→y mapped to columns A and B give "update PatientInfo set
		// A=?,B=? where PatientIntraID=?", with x and y at indexes 1 and 2.
		String updatePatientSQL = updatePatientInfoSQL(patientInfo,patientIntraID);

		LOGGER.debug("Trying to " + updatePatientSQL);

		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(updatePatientSQL);
			int index = 1;
			for (Map.Entry<String, String> entry : patientInfo.entrySet()) {
				// String concatenation turns a null value into the four-character string "null".
				ps.setString(index++, "" + entry.getValue());
			}
			// After the loop, index equals the map size plus one, which is the WHERE placeholder.
			ps.setString(index, "" + patientIntraID);
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}

	}

	/**
	 * Create a patient in the database according to the patientInfo specified.
	 * 
	 * @param patientInfo
	 * @return
	 * @throws SQLException
	 */
	public int createPatient(Map<String,String> patientInfo) throws SQLException{

		String addPatientSQL = addPatientInfoSQL(patientInfo);
		
		LOGGER.debug("Trying to " + addPatientSQL);
		
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet set = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection
					.prepareStatement(addPatientSQL);
			// The inner finally closes the insert statement before ps is reassigned, so that
			// statement is not left open.
			try{
				int index = 1;
				for (Map.Entry<String, String> entry : patientInfo.entrySet()) {
					ps.setString(index++, "" + entry.getValue());
				}
				ps.executeUpdate();
			}finally{
				DatabaseUtil.safeCloseStatement(ps);
			}
			
			//Grab the patientIntraID generated by the insert on the same connection.
			ps = connection.prepareStatement(GET_LAST_INSERT_ID);
			
			try{
				set = ps.executeQuery();
				set.next();
				
				// The generated id is returned, and the outer finally still closes the pooled
				// connection afterwards.
				return set.getInt(1);
			}finally{
				DatabaseUtil.safeCloseResultSet(set);
				DatabaseUtil.safeCloseStatement(ps);
			}
				
		}finally{
			DatabaseUtil.safeCloseConnection(connection);
		}
		
	}

	/**
	 * An empty map leaves setClause empty, and the substring call then throws
	 * StringIndexOutOfBoundsException.
	 */
	private String updatePatientInfoSQL(Map<String, String> info, String patientIntraID){
		  String setClause = "";
          for (Map.Entry<String, String> entry : info.entrySet()) {
              setClause += FieldTagInfo.getPatientInfo().get(entry.getKey())+ "=?"+",";
             LOGGER.debug("@@@tag==="+entry.getKey()+"****value==="+entry.getValue());
          }

        // Drops the trailing comma left by the loop.
        String sql = "update PatientInfo set " + setClause.substring(0, setClause.length() - 1);

        sql += " where PatientIntraID=?";

        return sql;
	}
	
	/**
	 * Builds the column list and an equal number of placeholders in map iteration order. Example:
	 * two entries give "insert into  PatientInfo  ( A,B) values (?,?)". An empty map throws
	 * StringIndexOutOfBoundsException at the substring calls.
	 */
	private String addPatientInfoSQL(Map<String, String> info){
		 StringBuilder sql = new StringBuilder();
         String keys = "";
         String values = "";
         for (Map.Entry<String, String> entry : info.entrySet()) {
            keys += FieldTagInfo.getPatientInfo().get(entry.getKey()) + ",";
            values += "?" + ",";
         }
         LOGGER.debug("patientInfo is "+info.toString());
         sql.append("insert into  PatientInfo  ( ");
         sql.append(keys.substring(0, keys.length() - 1));
         sql.append(") values (");
         sql.append(values.substring(0, values.length() - 1));
         sql.append(")");
         return sql.toString();
	}

	/**
	 * 根据病人ID取得病人信息
	 * @param patientIdType
	 * @param patientID
	 * @return
	 */
	public List<PatientInfo> getPatientInfoByPatientID(String patientIdType,String patientID) throws SQLException {
		 List<PatientInfo> patients = new ArrayList<PatientInfo>();

	        Connection conn = null;
	        PreparedStatement ps = null;
	        ResultSet rs = null;

	        // An unsupported id type throws SQLException here, before any connection is borrowed.
	        String sql = getPatientSearchSQL(patientIdType);
	        try {
	            conn = ConnectionPool.getConnection();
	            ps = conn.prepareStatement(sql);
	            ps.setString(1, patientID);
	            rs = ps.executeQuery();

	            while (rs.next()) {
	                // These column names match the select list from getPatientSearchSQL. The last
	                // constructor argument is always an empty string.
	                int patientIntraID = rs.getInt("PatientIntraID");
	                String patientName = rs.getString("PatientNameChinese");
	                String gender = rs.getString("PatientGender");
	                String birthday = rs.getString("PatientBirtday");
	                String inHospitalID = rs.getString("PatientHospitalID");
	                PatientInfo patient = new PatientInfo(patientIntraID, patientName, gender, birthday, inHospitalID,"");
	                patients.add(patient);
	            }

	        } catch (SQLException ex) {
	            LOGGER.error("Error happened When Execute SQL : " + sql + ";\r\n Exception is : " + ex.getMessage(), ex);
	            throw ex;
	        } finally {
	            DatabaseUtil.safeCloseResultSet(rs);
	            DatabaseUtil.safeCloseStatement(ps);
	            DatabaseUtil.safeCloseConnection(conn);
	        }
	        return patients;
	}
	private String getPatientSearchSQL(String patientIDType) throws SQLException {
		// The first tag is compared case-sensitively and the second ignoring case. Both queries
		// inner-join OrderInfo, so a patient without orders is not returned, and DISTINCT
		// collapses a patient with several orders into one row.
		if ("p:WAIT,0351".equals(patientIDType)) {
			return " SELECT distinct PatientInfo.PatientIntraID, PatientNameChinese, " +
					" \t\tPatientBirtday, PatientGender, PatientHospitalID FROM PatientInfo inner join OrderInfo " +
					"\t\t\t\t  on PatientInfo.PatientIntraID = OrderInfo.PatientIntraID  WHERE PatientHISMPI = ?";
	    } else if ("p:0010,0020".equalsIgnoreCase(patientIDType)) {
	    	return " SELECT distinct PatientInfo.PatientIntraID, PatientNameChinese, " +
					" \t\tPatientBirtday, PatientGender, PatientHospitalID  FROM PatientInfo inner join OrderInfo " +
					"\t\t\t\t  on PatientInfo.PatientIntraID = OrderInfo.PatientIntraID  WHERE PatientID = ? ";
        }else{
        	throw new SQLException("unsupported patientid type : "+patientIDType);
        }
	}
	
	/**
	 * 根据病人病历号取得病人信息
	 * @param patientID
	 * @return PatientInfo
	 */
	public PatientInfo getPatientInfoByEMPID(String patientID) throws Exception {
		// There are three outcomes: an empty id returns null, no match returns an empty new
		// PatientInfo(), and one match returns that patient.
		if(StringTools.isEmpty(patientID))
		{
			LOGGER.warn("patientID is Empty!");
			return null;
		}
		 List<PatientInfo> patients = new ArrayList<PatientInfo>();
		 Connection conn = null;
	     PreparedStatement ps = null;
	     ResultSet rs = null;
	     String sql = " SELECT distinct PatientInfo.PatientIntraID, PatientNameChinese, " +
					  " PatientBirtday, PatientGender, PatientHospitalID  FROM PatientInfo WHERE PatientID = ? ";
	        try {
	            conn = ConnectionPool.getConnection();
	            ps = conn.prepareStatement(sql);
	            ps.setString(1, patientID);
	            rs = ps.executeQuery();
	            LOGGER.debug("sql="+sql+"; patientID="+ patientID);
	            while (rs.next()) {
	                int patientIntraID = rs.getInt("PatientIntraID");
	                String patientName = rs.getString("PatientNameChinese");
	                String gender = rs.getString("PatientGender");
	                String birthday = rs.getString("PatientBirtday");
	                String inHospitalID = rs.getString("PatientHospitalID");
	                PatientInfo patient = new PatientInfo(patientIntraID, patientName, gender, birthday, inHospitalID,"");
	                patients.add(patient);
	            }

	        } catch (SQLException ex) {
	            LOGGER.error("Error happened When Execute SQL : " + sql + ";\r\n Exception is : " + ex.getMessage(), ex);
	            throw ex;
	        } finally {
	            DatabaseUtil.safeCloseResultSet(rs);
	            DatabaseUtil.safeCloseStatement(ps);
	            DatabaseUtil.safeCloseConnection(conn);
	        }
	        // Checked after the finally, so the connection is released before this exception is
	        // thrown.
	        if(patients.size() > 1) throw new Exception("There are more than one patient which patientID is : "+patientID);
	        
	        if(patients.size() == 1)
	        	return patients.get(0);
	        else
	        	return new PatientInfo();
		}
	
	
	/**
	 * 根据条件取得病人的相似信息
	 * @param params
	 * @return List<Map<String,String>>
	 */

	public List<Map<String,String>> getPatientInfos(Map<String,String> params) throws SQLException {
        
		//根据参数生成相关的SQL语句
		String patientTableAlias = "p";

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT");
        // 查询列信息
        sb.append(createSelectSQL(patientTableAlias));
        // 基本表信息
        sb.append(" FROM PatientInfo ").append(patientTableAlias);
        // 查询条件信息
        List<String> args = new ArrayList<String>();
        // createWhereSQL appends each placeholder value to args in the order it writes the
        // conditions, and the binding loop below uses that position. It returns null when no
        // condition applies, and the WHERE is then omitted so every patient is returned.
        String patientWhereSQL = createWhereSQL(params, patientTableAlias, args);
        if( !StringUtils.isEmpty(patientWhereSQL)){
            sb.append(" WHERE ");
            sb.append(patientWhereSQL);
        }
        // 排序信息
        sb.append(" ORDER BY ").append(patientTableAlias).append(".PatientIntraID");
        String sql = sb.toString();
        //执行SQL取得结果
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
       
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < args.size(); i++) {
                ps.setString(i + 1, args.get(i));
            }
            rs = ps.executeQuery();
            
            while (rs.next()) {
            	
            	// Each row becomes a map keyed by tag strings rather than by column names.
            	Map<String, String> map = toMap(rs);
            	result.add(map);
            }
            
        } catch (SQLException ex) {
            LOGGER.error("Error happened When Execute SQL : " + sql + ";\r\n Exception is : " + ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        
        return result;
	}	
	
	/**
	 * 将查询出的结果集转换成Map返回
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
    private Map<String, String> toMap(ResultSet rs) throws SQLException{
    	
    	Map<String, String> result = new HashMap<String, String>();
    	
    	// Values are read by the AS aliases that createSelectSQL writes.
    	result.put("p:WAIT,0128", rs.getString("PatientIntraID"));
    	result.put("p:0010,0020", rs.getString("PatientID"));
    	result.put("p:0010,0010", rs.getString("PatientNameChinese"));
    	result.put("p:WAIT,0113", rs.getString("PatientNameEnglish"));
    	// RIS和PACS性别字段定义不同，因此需要转换
    	result.put("p:0010,0040", new GenderConverter().risToPacs(rs.getString("PatientGender")));
    	result.put("p:WAIT,0133", rs.getString("OutPatientID"));
    	result.put("p:WAIT,0120", rs.getString("PatientHospitalID"));
    	result.put("p:0010,0030", rs.getString("PatientBirtday"));
    	result.put("p:0010,1040", rs.getString("PatientHomeAddress"));
    	result.put("p:0010,2154", rs.getString("PatientTel"));
    			
		return result;
	}

    /**
     * 生成查询条件SQL，参数值按占位符顺序加入args
     * @param params
     * @param tableAlias
     * @param args
     * @return
     */
    private String createWhereSQL(Map<String, String> params, String tableAlias, List<String> args) {
    	StringBuilder sb = new StringBuilder();
    	// A null alias leaves the column names unqualified.
    	String tableAliasPrefix = tableAlias == null ? "" : tableAlias + ".";
    	int count = 0;
        if( containsKey(params, "PatientIntraID")){
            // count decides whether the separator is " AND " or a single space. Example:
            // PatientID=123 and PatientNameChinese=Li give " p.PatientID = ? AND
            // p.PatientNameChinese like ?" with args ["123", "%Li%"].
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientIntraID = ?");
            args.add(params.get("PatientIntraID"));
            count++;
        }
        if( containsKey(params, "PatientID") ){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientID = ?");
            args.add(params.get("PatientID"));
            count++;
        }
        if(containsKey(params, "PatientNameChinese") ){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientNameChinese like ?");
            // LIKE fields are wrapped in % so they match any substring, while the equality fields
            // are bound exactly as given.
            args.add("%" + params.get("PatientNameChinese") + "%");
            count++;
        }
        if( containsKey(params, "PatientNameEnglish") ){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientNameEnglish like ?");
            args.add("%" + params.get("PatientNameEnglish") + "%");
            count++;
        }
        if( containsKey(params, "PatientGender")){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientGender = ?");
            args.add(params.get("PatientGender"));
            count++;
        }
        if( containsKey(params, "OutPatientID")){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("OutPatientID like ?");
            args.add("%" + params.get("OutPatientID") + "%");
            count++;
        }  
        if( containsKey(params, "PatientHospitalID")){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientHospitalID like ?");
            args.add("%" + params.get("PatientHospitalID") + "%");
            count++;
        }
        
        if( containsKey(params, "PatientStatus")){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientStatus = ?");
            args.add(params.get("PatientStatus"));
            count++;
        }
        if( containsKey(params, "PatientIsTemp")){
            sb.append((count > 0 ? " AND " : " "));
            sb.append(tableAliasPrefix).append("PatientIsTemp = ?");
            args.add(params.get("PatientIsTemp"));
            count++;
        }

        // Returns null rather than an empty string when no key applied.
        return count > 0 ? sb.toString() : null;
	}

    /**
     * 验证查询条件参数是否有效
     * @param params
     * @param key
     * @return
     */
    private boolean containsKey(Map<String, String> params, String key){
        if( !params.containsKey(key) ){
            return false;
        }
        String value = params.get(key);
        // A null value, an empty value, or the text "null" in any case all count as absent, so the
        // condition is skipped.
        if( StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value)){
            return false;
        }
        return true;
    }

    /**
     * 生成查询返回值SQL
     * @param tableAlias
     * @return
     */
    private String createSelectSQL(String tableAlias) {
    	// Each column is aliased to its own bare name so toMap can read it by that name whatever
    	// table alias is used.
    	StringBuilder sb = new StringBuilder();
    	String tableAliasPrefix = tableAlias == null ? "" : tableAlias + ".";

        sb.append(" ").append(tableAliasPrefix).append("PatientIntraID").append(" AS ").append("PatientIntraID");
        sb.append(",").append(tableAliasPrefix).append("PatientID").append(" AS ").append("PatientID");
        sb.append(",").append(tableAliasPrefix).append("PatientNameChinese").append(" AS ").append("PatientNameChinese");        
        sb.append(",").append(tableAliasPrefix).append("PatientNameEnglish").append(" AS ").append("PatientNameEnglish");        
        sb.append(",").append(tableAliasPrefix).append("PatientGender").append(" AS ").append("PatientGender");        
        sb.append(",").append(tableAliasPrefix).append("PatientBirtday").append(" AS ").append("PatientBirtday");        
        sb.append(",").append(tableAliasPrefix).append("PatientIDChina").append(" AS ").append("PatientIDChina");        
        sb.append(",").append(tableAliasPrefix).append("PatientHomeAddress").append(" AS ").append("PatientHomeAddress");        
        sb.append(",").append(tableAliasPrefix).append("PatientTel").append(" AS ").append("PatientTel");        
        sb.append(",").append(tableAliasPrefix).append("OutPatientID").append(" AS ").append("OutPatientID");        
        sb.append(",").append(tableAliasPrefix).append("PatientHospitalID").append(" AS ").append("PatientHospitalID");        

		return sb.toString();
    }
    
}
