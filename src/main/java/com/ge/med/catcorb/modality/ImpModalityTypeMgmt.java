/*
 * Serves modality type lookups as a web service, with most methods opening a pooled connection,
 * running one query and closing result set, statement and connection in a finally block.
 * disModalityType builds a query by example: it reflects over the value object's public fields,
 * maps each to a column through AttriToValModalityType, and filters on the non-empty ones. Other
 * methods fetch type names, the types used in a hospital, procedure steps reachable from a type,
 * and permission-filtered types via ModalityTypeDao. SQL failures are logged and rethrown as
 * ServException.
 */
package com.ge.med.catcorb.modality;

import com.ge.med.ServException;
import com.ge.med.catcorb.AttributesToValuesInterface;
import com.ge.med.catcorb.ModalityTypeInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.catcorb.procedurestep.AttriToValProcedureStep;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "ModalityTypeMgmtService", endpointInterface = "com.ge.med.catcorb.modality.ModalityTypeMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpModalityTypeMgmt implements ModalityTypeMgmtOperations {

	private static final Logger LOGGER = Logger.getLogger(ImpModalityTypeMgmt.class);

	/**
	 * Loaded once at class initialisation; disModalityType and getModalityType send this text to
	 * callers in place of the raw SQL error.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	
	@Override
	public ModalityTypeInfoOB[] disModalityType(ModalityTypeInfoOB modalityTypeInfoOB) throws ServException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Class cla = modalityTypeInfoOB.getClass();
			// Only public fields are returned, and each is read with a String cast, so a
			// non-String public field fails with ClassCastException, which the generic catch turns
			// into a ServException carrying its message.
			Field[] field = cla.getFields();
			String fieldVal;
			String fieldName;
			String fieldSql="";
			String sql;
			StringBuilder builder=new StringBuilder(); 
			List<String> params = new ArrayList<String>();
			AttributesToValuesInterface atv = new AttriToValModalityType("");
			// Placeholders and params are appended in the same pass, so the nth ? binds the nth
			// param. Example: id="3" with every other field empty gives "a.ModalityTypeID=? and "
			// and params ["3"].
			for (Field aField : field) {
				fieldVal = (String) aField.get(modalityTypeInfoOB);
				fieldName = aField.getName();
				String realField;
				// A skipped field is neither selected nor filtered; the joined template name is
				// handled through the w_72 field instead.
				if("reporttemplateName".equals(fieldName))
				{
					continue;
				}		
				realField = atv.getFieldInfo(fieldName);
				// the report template name comes from the joined reporttemplate table
				boolean isReportTemplateNameField;
				isReportTemplateNameField=fieldName.startsWith("w_72");
				fieldSql += (isReportTemplateNameField ? " b." : " a.") + realField + ",";
				// An empty or null value means no condition, so a field can only be filtered on a
				// non-empty exact match.
				if (StringUtils.isNotEmpty(fieldVal)) {
					if(isReportTemplateNameField){
						builder.append("b.");
					}else{
						builder.append("a.");
					}
					builder.append(realField)
						   .append("=? and ");
					params.add(fieldVal);
				}
			}
			sql = builder.toString();
			// Drops the trailing comma left by the loop, e.g. " a.ModalityTypeID,
			// a.ModalityTypeName," becomes " a.ModalityTypeID, a.ModalityTypeName".
			fieldSql =fieldSql.substring(0, fieldSql.lastIndexOf(","));
		    // With no non-empty field the whole joined table is returned; otherwise the trailing
		    // "and " is cut at its last occurrence, turning "a.X=? and a.Y=? and " into "a.X=? and
		    // a.Y=? ".
		    if (StringUtils.isEmpty(sql)) {
		        sql = "select " + fieldSql + " from (ModalityTypeInfo a left join reporttemplate b on a.reporttemplate_id=b.reporttemplate_id)";
		    } else {
		        sql = "select " + fieldSql + " from (ModalityTypeInfo a left join reporttemplate b on a.reporttemplate_id=b.reporttemplate_id)" + "where " + sql.substring(0, sql.lastIndexOf("and"));
		    }
		    LOGGER.debug("ModalityType sel=" + sql);
			con = ConnectionPool.getConnection();
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			Object[] itemObjTem;
			// The same mapper that built the select list is handed over so each result column can
			// be matched back to its field.
			itemObjTem = TypeConvert.resultToOBArr(rs,new ModalityTypeInfoOB(), atv);
			ModalityTypeInfoOB[] modalityTypeInfoOBs = new ModalityTypeInfoOB[itemObjTem.length];
			for (int j = 0; j < itemObjTem.length; j++) {
				modalityTypeInfoOBs[j] = (ModalityTypeInfoOB) itemObjTem[j];
			}
			return modalityTypeInfoOBs;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(SERVER_ERROR);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
	}


	/**
	 * Returns every ModalityTypeName in the order the query yields them; rows come back as string
	 * arrays and only the first column of each is kept, so an empty table gives an empty array.
	 */
	public String[] getModalityType() throws ServException {

		Connection connection = null;
		String[] typeArry = null;
		try {
			connection = ConnectionPool.getConnection();
			String sql = "select ModalityTypeName from ModalityTypeInfo";
			QueryStatement qs = new QueryStatement(connection);
			String[][] typeData = qs.executeQueryExt("select ModalityTypeName from ModalityTypeInfo");
			int len = typeData.length;
			typeArry = new String[len];
			for(int i=0; i<len; i++){
				typeArry[i] = typeData[i][0];
			}
		}catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(SERVER_ERROR);
		}finally{
			DatabaseUtil.safeCloseConnection(connection);
		}

		return typeArry;
	}

	/**
	 * Finds the steps of procedures whose ProcedureIDType equals the ModalityID of any modality of
	 * the given type, with each step's report template name; the left join keeps steps that have
	 * no template.
	 */
	public ProcedureStepInfoOB[] getProcedureStepbyModalityTypeId(
			String modalityTypeId) throws ServException {
		
		String sql = "select psi.*,r.reporttemplate_name from ProcedureStepInfo psi left join  reporttemplate r ";
		sql +=" on psi.reporttemplate_id = r.reporttemplate_id where psi.ProcedureID in ( ";
		sql +="select p.ProcedureID from ProcedureInfo p where ProcedureIDType in ( ";
		sql +="select m.ModalityID from  ModalityTypeInfo mt, ModalityInfo m where ";
		sql +="mt.ModalityTypeID = m.ModalityTypeID and mt.ModalityTypeID=?  ) )";
		
		LOGGER.debug("modalityTypeId=" + modalityTypeId);
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, modalityTypeId);
			rs = stmt.executeQuery();
			AttriToValProcedureStep atv = new AttriToValProcedureStep();
			Object[] itemObjTem = TypeConvert.resultToOBArr(rs, new ProcedureStepInfoOB(), atv);
			int len = itemObjTem.length;
			ProcedureStepInfoOB[] stepOb = new ProcedureStepInfoOB[len];
			for (int i = 0; i < len; i++) {
				stepOb[i] = (ProcedureStepInfoOB) itemObjTem[i];
				// Body parts are not loaded here, so every returned step carries an empty,
				// non-null array rather than null.
				stepOb[i].bodyPartIDArray = new String[0];
			}
			return stepOb;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}

	}

	/**
	 * Asks ImpPermissionGain for the user's condition for the given application, module and
	 * feature, converts it to a map and lets ModalityTypeDao build the filtered query; only a
	 * SQLException from that query is converted here.
	 */
	public ModalityTypeInfoOB[] getModalityTypeWithPermission(
			String userLoginName, String applcationName, String moduleName,
			String featureName) throws ServException {
		PermissionControllerOperations permissionController = new ImpPermissionGain();
		Map<String, String> conditionMap = MapConverter.tranduceToMap(permissionController.getConditionInPermission(userLoginName, applcationName, moduleName, featureName));
		try {
			return new ModalityTypeDao().getModalityTypeWithPermission(conditionMap);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Lists the distinct modality types that have at least one modality in a department of the
	 * given hospital; only id and name are set on each result.
	 */
	public ModalityTypeInfoOB[] getModalityTypes(int hospitalId) throws ServException {

		String sql = "select * from ModalityTypeInfo where ModalityTypeID in ( ";
		sql += "select distinct mtype.ModalityTypeID  from modalitydept dep, ModalityInfo m, ModalityTypeInfo mtype " ;
		sql += "where dep.groupHospital_id =? and dep.deptid = m.deptid and m.ModalityTypeID = mtype.ModalityTypeID ";
		sql += ")";
		
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			List<ModalityTypeInfoOB> modalityTypeList = new ArrayList<ModalityTypeInfoOB>();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql);
			ps.setInt(1,hospitalId);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			while (rs.next()) {
				ModalityTypeInfoOB modType = new ModalityTypeInfoOB();
				modType.id = rs.getString("ModalityTypeID");
				modType.name = rs.getString("ModalityTypeName");
				modalityTypeList.add(modType);
			}
			return modalityTypeList.toArray(new ModalityTypeInfoOB[modalityTypeList.size()]);
		}catch(SQLException e){
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}


	/**
	 * Inner joins mean a step is returned only if its procedure belongs to a modality of this type
	 * in a department of this hospital; the schedule template is left-joined, and a missing one
	 * yields an empty id and name via defaultString.
	 */
	public ProcedureStepInfoOB[] getProcedureStepbyModalityTypeIdAndHospitalId(String modalitTypeId, String hospitalID) throws ServException{

		/**
		 sql语句串联：
		 1.modalitydept
		 2.ModalityInfo 
		 3.ModalityTypeInfo
		 4.ProcedureInfo 
		 5.ProcedureStepInfo
		 6.schedule_template
		
		 */
		String sql = "select psi.*,r.schedule_template_name from ( ( ( (  "; 
		sql += "(modalitydept md inner join ModalityInfo m on md.deptid=m.deptid) ";
		sql += "inner join ModalityTypeInfo mt on mt.ModalityTypeID=m.ModalityTypeID) ";
		sql += "inner join ProcedureInfo pd on pd.ProcedureIDType=m.ModalityID) ";
		sql += "inner join ProcedureStepInfo psi on pd.ProcedureID=psi.ProcedureID) ";
		sql += "left join  schedule_template r on psi.schedule_template_id = r.schedule_template_id) ";
		sql += "where md.grouphospital_id=? and mt.ModalityTypeID=?";
		
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProcedureStepInfoOB> procedureStepList = new ArrayList<ProcedureStepInfoOB>();
		try {
			stmt = con.prepareStatement(sql);
			// Binding follows placeholder order: hospital id first, then type id, both as strings.
			stmt.setString(1, hospitalID);
			stmt.setString(2, modalitTypeId);
			LOGGER.debug(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProcedureStepInfoOB ob = new ProcedureStepInfoOB();
				ob.procedureStepId = rs.getString("ProcedureStepID"); 
				ob.procedureStepName = rs.getString("ProcedureStepName");
				ob.w_91scheduleTemplateId = StringUtils.defaultString(rs.getString("schedule_template_id"));
				ob.w_92scheduleTemplateName = StringUtils.defaultString(rs.getString("schedule_template_name"));
				ob.bodyPartIDArray = new String[0];
				procedureStepList.add(ob);
			}
			return procedureStepList.toArray(new ProcedureStepInfoOB[procedureStepList.size()]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
	
	}

}
