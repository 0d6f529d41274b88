package com.ge.med.rispacs;
import com.ge.med.ExamInfo;
import com.ge.med.PatientIdentifierInfo;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.PatientIdentifierTM;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.TagHelper;
import com.ge.med.util.XmlParaParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.jws.WebService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * Description:    实现接口
 */
@WebService (name="RegistInfoService", endpointInterface="com.ge.med.rispacs.registerserver.RegistInfoOperations", targetNamespace="http://med.ge.com/rispacs/")
@SuppressWarnings({"findbugs:UPM_UNCALLED_PRIVATE_METHOD"})
public class ImpRegistInfo implements RegistInfoOperations {
	private static final Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);
	private static final String DB_ACCESS_ERROR = Messages.getString("ImpRegistInfo.DB_ACCESS_ERROR"); //$NON-NLS-1$
	
	
	
	private void appendIsNeedPostprocesss(XmlParaParser xmlPar,String examId,Connection conn) throws SQLException {
		boolean examIsNeedPostprocesss = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String stepId=(String) xmlPar.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0072"));
			if(!StringUtils.isEmpty(stepId)){
				String sql = "SELECT ProcedureStepID from ProcedureStepInfo where  is_need_postproces=1 and  ProcedureStepID=?";
				ps = conn.prepareStatement(sql);
				ps.setInt(1, Integer.parseInt(stepId));
				rs = ps.executeQuery();
				if(rs.next()){
					examIsNeedPostprocesss = true;
				}
			}
			LOGGER.info("examIsNeedPostprocesss="+examIsNeedPostprocesss);
			if (examIsNeedPostprocesss){
				xmlPar.getExamAttachedInfo().put(TagHelper.getTagValue("eai:WAIT,0674"), "1");
				
			}
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	private String getExamAttachedInfoSQL(Map<String, String> examAttachedInfo,boolean update,String examId){
		StringBuilder sql=new StringBuilder();
		if(update){
			sql.append("UPDATE exam_attach_info SET ");
			int index=0;
			for(Entry<String, String> item:examAttachedInfo.entrySet()){
				String field = item.getKey();
				String value = item.getValue();
				if (!"ExamID".equalsIgnoreCase(field)){
					if(index>=1) sql.append(", ");
					sql.append(FieldTagInfo.getExamAttachedInfo().get(field))
					.append("='").append(L10NBean.escapeForSql(value))
					.append("'");
				}
				index++;
			}
			sql.append(" WHERE ExamID = '").append(L10NBean.escapeForSql(examId)).append("'");
		}else{
			StringBuilder header = new StringBuilder("INSERT INTO exam_attach_info ( ExamID ");
			StringBuilder values = new StringBuilder(" VALUES ( '"+ L10NBean.escapeForSql(examId) + "'" );
			for(Entry<String, String> item:examAttachedInfo.entrySet()){
				String field = item.getKey();
				String value = item.getValue();
				if(!StringTools.isEmpty(value) && !"ExamID".equalsIgnoreCase(field)){
					header.append(",").append(FieldTagInfo.getExamAttachedInfo().get(field));
					values.append(",'").append(L10NBean.escapeForSql(value)).append("'");
				}
			}
			sql.append(header)
			.append(")")
			.append(values)
			.append(")");
		}
		LOGGER.debug("sql:"+sql.toString());
		return sql.toString();
	}
	
	/**
	 * 调用Hashtable获取WebService返回结果
	 * 
	 * @param xmlPar1
	 * @param patIntraID
	 * @param xmlPar2
	 * @param orderID
	 * @param con
	 * @return
	 * @throws ServException
	 */
	private DataInfo updateInfo(
			XmlParaParser xmlPar1,
			String patIntraID,
			XmlParaParser xmlPar2,
			String orderID,
			Connection con) throws ServException{
		
		Map<String, String> examHas = transferData(xmlPar2, xmlPar1);
		
		DataInfo dataInfo = new DataInfo();
		try{
			updatePatient(xmlPar1.getPatientInfo(), patIntraID, con);
			updatePatientIdentifier(xmlPar1,patIntraID,con);
			updateOrder(xmlPar1.getOrder(), orderID, con);
			String examId = processOrderInfo(examHas, patIntraID, orderID, con);
			
			maintainExamAttachedInfo(xmlPar1, examId, con);
			
			dataInfo.accessionID="";
			dataInfo.deptid="";
			if (examId != null) {
				dataInfo.examID=examId;
			}
						
			if (orderID != null) {
				dataInfo.orderID=orderID;
			}
			
			if (patIntraID != null) {
				dataInfo.patientIntraID=patIntraID;
			}
			
			dataInfo.schedule=new String[0];
			dataInfo.patientExamInfo=new String[][]{new String[0]};
			 
			String examHospitalID = null;
			if (xmlPar2 != null) {
				examHospitalID = (String) xmlPar2.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0581"));
			}
			if (examHospitalID != null) {
				dataInfo.hospitalID=examHospitalID;
			}

			return dataInfo;
			
		}catch (Exception t) {
			LOGGER.error(t.getMessage(), t);
			throw new ServException(t.getMessage());
		}
	}

	private String processOrderInfo(Map<String, String> examHas, String patIntraID, String orderID, Connection con)
			throws SQLException {
		String examId;
		List<ExamInfo> examList = getExamListByPatientIntraID(patIntraID);
		if (examList != null && examList.size() == 1 && "0".equals(examList.get(0).status)) {
			examHas.put("WAIT,0004", examList.get(0).examID);
			examHas.put("WAIT,0110", orderID);

			String upExam = updateSQL(examHas, "exam");
			modifyInfo(upExam, con);
			examId = examList.get(0).examID;
		} else {
			updateOrderInfo(examHas, "exam", patIntraID + ":" + orderID, con);
			examId = RegisterHelper.getRecordID(con);
		}
		return examId;
	}
	
	private List<ExamInfo> getExamListByPatientIntraID(String patientIntraID) throws SQLException {
		String sql = "select e.* from ExamInfo e, OrderInfo o, PatientInfo p where e.orderID=o.orderID and o.PatientIntraID=p.PatientIntraID and p.PatientIntraID=?";
		
		sql += " and e.ExamSatus != 4";
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = ConnectionPool.getConnection();
		List<ExamInfo> result = new ArrayList<ExamInfo>();
		try {

			ps = con.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(patientIntraID));
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();

			while (rs.next()) {
				ExamInfo exam = new ExamInfo();
				exam.accessionID = rs.getString("ExamAccessionID") == null ? "" : rs.getString("ExamAccessionID");
				exam.examID = rs.getInt("ExamID") + "";
				exam.orderID = rs.getInt("OrderID") + "";
				exam.status = rs.getString("ExamSatus") == null ? "" : rs.getString("ExamSatus");
				result.add(exam);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
		return result;
	}

	private boolean updatePatientIdentifierWithResult(XmlParaParser xmlPar1,String patIntraID,Connection con){
		boolean succ=true;
		
		try {
			updatePatientIdentifier(xmlPar1,patIntraID,con);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			succ=false;
		}
		return succ;
	}
	
	private void updatePatientIdentifier(XmlParaParser xmlPar1,String patIntraID,Connection con) throws SQLException {
		Map<String, String> patientIdentifiers = getPatientIdentifiers(xmlPar1);
		if (patientIdentifiers.size() == 0)
			return;
		String hospitalID = (String) xmlPar1.getOrder().get(TagHelper.getTagValue("o:WAIT,0582"));
		List<String> hospitalIds = PatientIdentifierTM.getInstance().getHospitalIdsByPatientIntraID(
				Integer.valueOf(patIntraID), con);
		PatientIdentifierInfo patientIdentifierInfo = assemblePatientIdentifier(patientIdentifiers, hospitalID, patIntraID);
		if(hospitalIds.contains(hospitalID)){
			PatientIdentifierTM.getInstance().updatePatientIdentifierByPatientIntraId(con,patientIdentifierInfo);
		}else{
			PatientIdentifierTM.getInstance().insertPatientIdentifier(con,patientIdentifierInfo);
		}
	}
	
	private PatientIdentifierInfo assemblePatientIdentifier(Map<String, String> patientIdentifiers, String hospitalID,String patIntraID) {
		return new PatientIdentifierInfo(0, patientIdentifiers.get("pid:WAIT,0595"), patientIdentifiers.get("pid:WAIT,0596"),
				patientIdentifiers.get("pid:WAIT,0597"), Integer.valueOf(patIntraID), Integer.valueOf(hospitalID));
	}
	
	

	private Map<String, String> getPatientIdentifiers(XmlParaParser xmlPar1) {
		String[] identifierTypes = new String[] { "pid:WAIT,0595", "pid:WAIT,0596", "pid:WAIT,0597" };
		Map<String, String> patientIdentifiers = new HashMap<String, String>();
		for (String identifierType : identifierTypes) {
			String idValue = (String) xmlPar1.getPatientIdentifier().get(TagHelper.getTagValue(identifierType));
			if (!StringUtils.isBlank(idValue)) {
				patientIdentifiers.put(identifierType, idValue);
			}
		}
		return patientIdentifiers;
	}
	
	
	
	private int updatePatient(Map<String, String> info,String patientIntraID,Connection con) throws ServException{
		int rowNum = -1;
		if(info.size()==0) return rowNum;
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("update PatientInfo set ");
		String question = "?,";
		for(Entry<String, String> entry:info.entrySet()){
			String value = entry.getValue()==null?"":entry.getValue();
			values.add(value);
			questionMark.append(FieldTagInfo.getPatientInfo().get(entry.getKey()));
			questionMark.append("=");
			questionMark.append(question);
		}
		
		String querySql = String.format("%s where PatientIntraID=?", 
				questionMark.substring(0,questionMark.length()-1));
		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(querySql);
			for(int i=0;i<values.size();i++){
				stmt.setString(1+i, values.get(i)+"");
			}
			stmt.setString(values.size()+1, patientIntraID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			rowNum = stmt.executeUpdate();
			LOGGER.debug("rowNum:"+rowNum);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
		return rowNum;
		
	}
	
	
	
	/**
	 * 更改OrderInfo表中的信息
	 * @param info
	 * @param orderid
	 * @param con
	 * @throws ServException
	 */
	public int updateOrder(Map<String, String> info,String orderid,Connection con) throws ServException{
		int rowNum = -1;
		if(info.size()==0) return rowNum;
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("update OrderInfo set ");
		String question = "?,";
		for(Entry<String, String> entry:info.entrySet()){
			String value = entry.getValue()==null?"":entry.getValue();
			values.add(value);
			questionMark.append(FieldTagInfo.getOrderInfo().get(entry.getKey()));
			questionMark.append("=");
			questionMark.append(question);
		}
		
		String querySql = String.format("%s where OrderID=?", 
				questionMark.substring(0,questionMark.length()-1));
		
		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(querySql);
			for(int i=0;i<values.size();i++){
				stmt.setString(1+i, values.get(i)+"");
			}
			stmt.setString(values.size()+1, orderid);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			rowNum = stmt.executeUpdate();
			LOGGER.debug("rowNum:"+rowNum);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
		return rowNum;
	}
	
	/**
	 * 更新ExamInfo表里数据
	 * @param has
	 * @param orderID
	 * @param con
	 * @return
	 * @throws ServException
	 */
	private int modifyOrder(Map<String, String> has,String orderID,Connection con) throws ServException{
		int rowNum = -1;
		if(has==null) return rowNum;
		
    	FileInputStream fileInputStream = null; 
    	Properties orderFields;
		try {
			fileInputStream = new FileInputStream("./config/OrderFields.properties");
			orderFields = new Properties();  
			orderFields.load(fileInputStream);  
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return rowNum;
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			return rowNum;
		}finally{
			IOUtils.closeQuietly(fileInputStream);
		}
		
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("update ExamInfo set ");
		String question = "?,";
		for (Object field1 : orderFields.values()) {
			String field = (String) field1;
			String value = has.get(field)==null?"":has.get(field);
			values.add(value);
			questionMark.append(FieldTagInfo.getExamInfo().get(field));
			questionMark.append("=");
			questionMark.append(question);
		}
				
		String querySql = String.format("%s where OrderID=?", 
				questionMark.substring(0,questionMark.length()-1));
		
		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(querySql);
			for(int i=0;i<values.size();i++){
				stmt.setString(1+i, values.get(i)+"");
			}
			stmt.setString(values.size()+1, orderID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			rowNum = stmt.executeUpdate();
			LOGGER.debug("rowNum:"+rowNum);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
				
		return rowNum;		
	}
	
	private String getUpdateSQLforOrder(Map<String, String> info,String orderid){
		Iterator iterator = info.entrySet().iterator();
		StringBuilder sql = new StringBuilder();
		if(!iterator.hasNext()){
			return "";
		}
		sql.append("update OrderInfo set ");
		for(Entry<String, String> entry:info.entrySet()){
			sql.append(FieldTagInfo.getOrderInfo().get(entry.getKey())).append("='")
			.append(L10NBean.escapeForSql(entry.getValue())).append("',");
		}
		sql.deleteCharAt(sql.length()-1);
		sql.append(" where OrderID = '").append(L10NBean.escapeForSql(orderid)).append("'");
		LOGGER.debug(sql.toString());
		return sql.toString();
	}
	

	/**
	 * 数据处理
	 * @param xmlParFr 带有检查信息的xml解析对象
	 * @param xmlParTo 带有患者信息的xml解析对象
	 * @return
	 */
	private Map<String, String> transferData(XmlParaParser xmlParFr,XmlParaParser xmlParTo) throws ServException {
		
		Map<String, String> examHas =  new Hashtable<String, String>();
		if (xmlParTo != null) {
			examHas = xmlParTo.getExamInfo();
		}
		
		Map<String, String> scheHas = new Hashtable<String, String>();
		Map<String, String> exaSchHas = new Hashtable<String, String>();
		if (xmlParFr != null) {
			scheHas = xmlParFr.getScheuleTemp();
			exaSchHas = xmlParFr.getExamInfo();
		}
			
		try {
			String time = scheHas.get("WAIT,0164");
			String date = scheHas.get("WAIT,0165");
			if(StringUtils.isNotEmpty(time)){
				examHas.put("0040,0003", time);
			}
			if(StringUtils.isNotEmpty(date)){
				examHas.put("0040,0002", date);
			}
			
			transferData(examHas,exaSchHas);
			if(!examHas.containsKey("WAIT,0014")){
				examHas.put("WAIT,0014", "0");
				examHas.put("WAIT,0581", "0");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException("error in handling data");
		}
		
		return examHas;
	}
	
	/**
	 * 数据合并，意思是把hash2放到hash1里面
	 * @param hash1
	 * @param hash2
	 */
	@SuppressWarnings("unchecked")
	private void transferData(Map<String, String> hash1,Map<String, String> hash2) throws Exception{
		if (hash2 == null){
			return;
		}
		for (Entry<String, String> entry : hash2.entrySet()) {
			hash1.put(entry.getKey(), entry.getValue());
		}
	}
	
	private String createOrder(String patientIntraID){
		return "insert into OrderInfo(PatientIntraID) values ( '" + L10NBean.escapeForSql(patientIntraID)+"')";
	}
	/**
	 * 插入一条记录
	 * @param hashInfo      带有信息的HashTable
	 * @param type			"exam":示检查表，其他：是患者表
	 * @param id			检查表时为"患者内部ID:订单ID"
	 * @param con			数据库连接
	 * @throws SQLException 
	 */
	public void updateOrderInfo(Map<String, String> hashInfo, String type,String id,Connection con) throws SQLException{
		
		StringBuilder field = new StringBuilder("(");
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("(");
		String question = "?,";
		
		boolean isSch=false;
		Entry<String, String> entry = null;
		Iterator iterator = hashInfo.entrySet().iterator();
		
		if("exam".equals(type)){
			while(iterator.hasNext()){
				String tag;
				entry = (Entry<String, String>)iterator.next();
				tag = entry.getKey();    		//标签
				if("0040,0003".equals(tag) || "0040,0002".equals(tag)){
					isSch= true;
				}
				field.append(FieldTagInfo.getExamInfo().get(tag)).append(",");
				values.add(L10NBean.escapeForSql(entry.getValue()));
				questionMark.append(question);
			}
		}else{
			while(iterator.hasNext()){
				String tag;
				entry = (Entry<String, String>)iterator.next();
				tag = entry.getKey();    		//标签
				field.append(FieldTagInfo.getPatientInfo().get(tag)).append(",");
				values.add(L10NBean.escapeForSql(entry.getValue()));
				questionMark.append(question);
			}
		}

		

		String sql = null;
		if("exam".equals(type)){			
			if(hashInfo.containsKey("WAIT,0014")){
				field.append("PatientIntraID,OrderID)");
			}else{
				field.append("PatientIntraID,OrderID,ExamSatus)");
			}
			String[] paOrdID = id.split(":");
			String patientIntralID = "";
			String orderid = "";
			if (paOrdID.length == 1) {
				patientIntralID = paOrdID[0];
			} else	if (paOrdID.length == 2) {
				patientIntralID = paOrdID[0];
				orderid = paOrdID[1];
			}
			
			
			values.add(patientIntralID);
			values.add(orderid);
			if(hashInfo.containsKey("WAIT,0014")){
				questionMark.append("?,?)");
			}else {
				if(isSch){
					questionMark.append("?,?,'1')");
				}else{
					questionMark.append("?,?,'0')");
				}
			}	
			sql = String.format("insert into ExamInfo %s values %s",field.toString(),questionMark);
		}else{
			field.deleteCharAt(field.length()-1);
			field.append(")");
			sql = String.format("insert into PatientInfo %s values %s)",field.toString() ,questionMark.substring(0,questionMark.length()-1));
		}

		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(sql);
			for(int i=0;i<values.size();i++){
				stmt.setString(1+i, values.get(i)+"");
			}
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			stmt.executeUpdate();
		} finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	private int addTableInfo(String sql,Connection connection) throws SQLException{
		if(StringUtils.isEmpty(sql)){
			return 1;
		}
		Statement stmt =null;
		try {
			stmt=connection.createStatement();
			return stmt.executeUpdate(sql);
		} finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}

	}
	
	public String GetSystemTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(Calendar.getInstance().getTime());
	}


	
}
