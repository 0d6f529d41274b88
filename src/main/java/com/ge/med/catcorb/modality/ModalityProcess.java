/*
 * Builds SQL text for the ModalityInfo table from a ModalityInfoOB and checks it for duplicate
 * names and abbreviations. The mode string given to the constructor decides which builder
 * parseModalityInfo runs. "sel" builds a joined select, "add" builds an insert (or an update when
 * the ID already has a row), "up" builds an update, and "del" builds a soft delete. The builders
 * read the object's public fields by reflection and map each field name to a column through
 * AttriToValModality. checkRedundance runs its own queries on a connection that the caller
 * supplies and keeps open.
 */
package com.ge.med.catcorb.modality;

import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ModalityProcess {
	private static final Logger logger = Logger.getLogger(ModalityProcess.class);
	/**
	 * Mode chosen once at construction. The no-argument constructor uses "sel". Any value other
	 * than "sel", "add", "up" or "del" makes parseModalityInfo return null.
	 */
	private String type = "";
	public ModalityProcess(){
		this("sel");
	}
	public ModalityProcess(String type){
		this.type = type;
	}
	
	/**
	 * getFields returns only public fields, inherited ones included, and every builder casts each
	 * value to String. Exceptions from a builder are logged and swallowed, so a null result means
	 * either an unknown mode or a failed build.
	 */
	public String parseModalityInfo(ModalityInfoOB mdob){
		Class cla = mdob.getClass();
		Field[] field = cla.getFields();
		String sql = null;
		try {
			if("sel".equals(this.type)){
				sql = disModalityInfo(field, mdob);
			}else if("add".equals(this.type)){
				sql = addModalityInfo(field, mdob);
			}else if("up".equals(this.type)){
				sql = updateModalityInfo(field, mdob);
			}
			else if("del".equals(this.type)){
				sql = delModalityInfo(mdob);
			}
			
		} catch (Exception e) {
			
			logger.error( e.getMessage(), e);
		
		}
		return sql;
	}
	/**
	 * Marks the row invalid by setting is_valid to 0 instead of removing it. An empty or null
	 * modalityId throws, which parseModalityInfo turns into a null result.
	 */
	private String delModalityInfo(ModalityInfoOB mdob) throws Exception{
		String modid = mdob.modalityId;
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(modid)){
			return "update ModalityInfo set is_valid=0 where ModalityID='"+L10NBean.escapeForSql(modid)+"'";
		}
		else {
			throw new Exception("no correct condition");
		}
	}
	/**
	 * Writes col='value' only for non-empty fields, so an update never clears a column, except
	 * index, which is set to NULL when empty. The type name, department name and the two count
	 * fields are never written.
	 */
	private String updateModalityInfo(Field[] field, ModalityInfoOB mdob) throws Exception{
		List<String> sqlField = new ArrayList<String>();
		AttriToValModality atv = new AttriToValModality();
		for(Field aField : field){
			String fieldName = aField.getName();
			if("w_12modalityTypeName".equals(fieldName)||"w_22depName".equals(fieldName)||("modalityCount").equals(fieldName)||("modalityCountDate").equals(fieldName)){
				continue;
			}
			String fildVal = (String)aField.get(mdob);
			if(!StringTools.isEmpty(fildVal)){
				sqlField.add(atv.getFieldInfo(fieldName)+"='"+L10NBean.escapeForSql(fildVal)+"'");
			}
			//为空时则也置为空
			else {
				if("index".equals(fieldName)){
					sqlField.add(atv.getFieldInfo(fieldName)+"= NULL ");
				}
			}
		}
		String sqlf = StringUtils.join(sqlField, ',');
		// A null modalityId is concatenated as the text null, giving where ModalityID='null'.
		String modid = mdob.modalityId == null ? null : L10NBean.escapeForSql(mdob.modalityId);
		String sql = "update ModalityInfo set "+sqlf+" where ModalityID='"+modid+"'";
		logger.debug("modality up="+sql);
		return sql;
		
	}
	/**
	 * Works as an upsert: a non-empty ID that existsModalityIDInDB finds is routed to
	 * updateModalityInfo, and any other object becomes an insert. For example, with only
	 * modalityName "CT1" set and index empty, the lists hold those two mapped column names with
	 * the values 'CT1' and NULL, in reflection field order.
	 */
	private String addModalityInfo(Field[] field, ModalityInfoOB mdob) throws Exception{
		if(!StringTools.isEmpty(mdob.modalityId) && existsModalityIDInDB(mdob.modalityId)) {
			return this.updateModalityInfo(field, mdob);
		} else {
			AttriToValModality atv = new AttriToValModality();
			String sqlField;
			String sqlValue;
			List<String> fieldList = new ArrayList<String>();
			List<String> valueList = new ArrayList<String>();
			for(Field aField : field){
				if("w_12modalityTypeName".equals(aField.getName())||"w_22depName".equals(aField.getName())||("modalityCount").equals(aField.getName())||("modalityCountDate").equals(aField.getName())){
					continue;
				}
				String fildVal = (String)aField.get(mdob);
				if(!StringTools.isEmpty(fildVal)){
					String fildName = aField.getName();
					fieldList.add(atv.getFieldInfo(fildName));
					valueList.add("'"+L10NBean.escapeForSql(fildVal)+"'");
				}
				//为空时则也置为空
				else {
					String fildName = aField.getName();
					if("index".equals(fildName)){
						fieldList.add(atv.getFieldInfo(fildName));
						valueList.add("NULL");
					}
				}
			}
			sqlField = "("+StringUtils.join(fieldList, ',')+")";
			sqlValue = "("+StringUtils.join(valueList, ',')+")";
			String sql = "insert into ModalityInfo"+sqlField+" values"+sqlValue;
			logger.debug("add modality---"+sql);
			return sql;
		}
		
	}
	/**
	 * The ID is bound as an integer, so a non-numeric ID throws NumberFormatException. That
	 * exception, like any database error, is logged and answered with false, which sends
	 * addModalityInfo down the insert path. The finally block closes the result set, statement and
	 * pooled connection on every path.
	 */
	private boolean existsModalityIDInDB(String modId) {
		final String SQL = "SELECT ModalityInfo.ModalityID FROM ModalityInfo WHERE ModalityID = ?";
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			st = conn.prepareStatement(SQL);
			st.setInt(1, Integer.valueOf(modId));
			rs = st.executeQuery();
			if (rs.next()) {
				return true;
			}
			return false;
		} catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(st);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	/**
	 * Every field adds one select column, prefixed by an alias chosen from its name. w_12 maps to
	 * b (ModalityTypeInfo), w_22 to c (modalitydept), w_31 and w_32 to d (grouphospital), and all
	 * other names to a (ModalityInfo). Each non-empty field also adds a condition ending in "and
	 * ", and the trailing " 1=1" closes that chain.
	 */
	private String disModalityInfo (Field[] field, ModalityInfoOB mdob) throws Exception{
		String sql="";
		String fieldSql = "";
		for(Field aField : field){
			String fieldVal = (String)aField.get(mdob);
			String fieldName = aField.getName();
			AttriToValModality avp = new AttriToValModality("");
			String realField =  avp.getFieldInfo(fieldName);
			
			// Name prefixes decide the alias both for the select column and for the where
			// condition below.
			boolean isTypeIdField = fieldName.startsWith("w_11");
			boolean isDeptIdField = fieldName.startsWith("w_21");
			boolean isHospitalIdField = fieldName.startsWith("w_31");
			boolean isTypeNameField = fieldName.startsWith("w_12");
			boolean isDeptNameField = fieldName.startsWith("w_22");
			boolean isHospitalNameField = fieldName.startsWith("w_32");
			
			if(isTypeNameField){
				fieldSql+=" b."+realField+",";
			}
			else if(isDeptNameField){
				fieldSql+=" c."+realField+",";
			}
			else if(isHospitalNameField||isHospitalIdField ){
				fieldSql+=" d."+realField+",";
			}
			else {
				fieldSql+=" a."+realField+",";
			}
			
			
			if(StringUtils.isNotEmpty(fieldVal)){
				// modalityName is matched with LIKE and escapeForSqlLikeField, while every other
				// field uses equality with escapeForSql.
				if("modalityName".equals(fieldName)){
					sql+="a."+realField+" like '"+L10NBean.escapeForSqlLikeField(fieldVal)+"' "+"and ";
				}
				else if(isTypeIdField){
					// A type or department ID filter also restates the join equality in the where
					// clause, so rows without a matching b or c row drop out of the result.
					sql+="b."+realField+"='"+L10NBean.escapeForSql(fieldVal)+"' and a."+realField+"= b."+realField+" and ";
				}
				else if(isDeptIdField){
					sql+="c."+realField+"='"+L10NBean.escapeForSql(fieldVal)+"' and a."+realField+"= c."+realField+" and ";
				}else if(isTypeNameField){
					sql+="b."+realField+" = '"+L10NBean.escapeForSql(fieldVal)+"' and ";
				}
				else if(isDeptNameField){
					sql+="c."+realField+" = '"+L10NBean.escapeForSql(fieldVal)+"' and ";
				}
				else if(isHospitalNameField||isHospitalIdField){
					sql+="d."+realField+" = '"+L10NBean.escapeForSql(fieldVal)+"' and ";
				}
				else{
					sql+="a."+realField+"='"+L10NBean.escapeForSql(fieldVal)+"' and ";
				}
			}
			
		}
		//去掉最后一个逗号
		fieldSql = fieldSql.substring(0, fieldSql.lastIndexOf(","));
		
		// With no non-empty field, the where clause is left out and every joined row is selected.
		if(StringUtils.isEmpty(sql)){
			sql="select "+fieldSql
				+" from (ModalityInfo a left join ModalityTypeInfo b on a.ModalityTypeID=b.ModalityTypeID)"
				+"left join modalitydept c on a.deptid=c.deptid left join grouphospital d on c.grouphospital_id =d.grouphospital_id"
				;
		}
		else{
			sql="select "+fieldSql
			+" from (ModalityInfo a left join ModalityTypeInfo b on a.ModalityTypeID=b.ModalityTypeID)"
			+"left join modalitydept c on a.deptid=c.deptid left join grouphospital d on c.grouphospital_id =d.grouphospital_id "
			+"where "+sql+" 1=1";
		}
		// Rows are ordered by hospital, then department, then the ISNULL key on treeindex, which
		// keeps rows with and without a tree index apart before they are ordered by the index
		// itself and then by name.
		sql+=" Order By c.grouphospital_id, a.deptid, ISNULL(a.treeindex), a.treeindex, a.ModalityName";
		logger.debug("Modality sel="+sql);
		return sql;
	}
	
	/**
	 * Returns 0 when there is no clash, 1 when another modality has the same name, and 12 when
	 * another has the same abbreviation. 12 replaces 1 when both clash. An empty id becomes "0" so
	 * the test compares against every existing row. On an error the method logs it and returns
	 * whatever value num had reached.
	 */
	public int checkRedundance(Connection con, String name, String abbr, String station, String id) {
		int num=0;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		
		id = StringTools.isEmpty(id) ? "0" : id;
		
		String sqlName = "select * from ModalityInfo where ModalityName='"+L10NBean.escapeForSql(name)+"' and ModalityID !='"+ L10NBean.escapeForSql(id)+"'";
		String sqlAbbr= "select * from ModalityInfo where ModalityAbbr='"+L10NBean.escapeForSql(abbr)+"' and ModalityID !='"+L10NBean.escapeForSql(id)+"'";
		
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sqlName);
			if(rs != null && rs.next()) {
				num = 1;
			}
			
			// Running a second query on the same Statement closes rs under JDBC, but rs has
			// already been read by then.
			rs2 = stmt.executeQuery(sqlAbbr);
			if(rs2 != null && rs2.next()) {
				num = 12;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseResultSet(rs2);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return num;
	}
}
