/*
 * Builds station-table SQL from a ScuInfoOB, choosing select, insert, update or delete by the mode
 * set at construction (default "sel"). Each builder reads the public fields by reflection, maps
 * names to columns with AttriToValScu and uses only non-empty strings as values or filters,
 * doubling single quotes. Any exception is logged and parseScuInfo returns null, as it does for an
 * unknown mode.
 */
package com.ge.med.catcorb.scuinfo;

import com.ge.med.catcorb.ScuInfoOB;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ScuProcess {
    private static final String NO_CORRECT_CONDITION = Messages.getString("ScuProcess.NoCorrectCondition");
    private static final Logger logger = Logger.getLogger(ScuProcess.class);
	
	private String type = "";
			
	public ScuProcess() {
		this("sel");
	}
	
	public ScuProcess(String type) {		
		this.type = type; 
	}
	
	public String parseScuInfo(ScuInfoOB scuOb) {
		@SuppressWarnings("rawtypes")
        Class cla = scuOb.getClass();
		Field[] field = cla.getFields();
		
		String sql = null;
		try {
		    if ("sel".equals(type))
		        sql = disScuInfo(field,scuOb);
		    else if ("add".equals(type))
		        sql = addScuInfo(field,scuOb);
		    else if ("up".equals(type))
		        sql = updateScuInfo(field,scuOb);
		    else if ("del".equals(type))
		        sql = delScuInfo (scuOb);
		} catch (Exception e) {
		    logger.error(e.getMessage(), e);
		}	
		
		return sql;
	}
	
	private String delScuInfo(ScuInfoOB scuOb) throws Exception {
		String scuid = scuOb.stationId;
		// Only StationID identifies the row; an empty or null ID throws rather than yielding a
		// delete with no where clause, and parseScuInfo then returns null.
		if (StringUtils.isNotEmpty(scuid))
		    return "delete from StationInfo where StationID='" + scuid.replaceAll("'", "''") + "'";
	    else {
	        logger.error(NO_CORRECT_CONDITION);
	        throw new Exception(NO_CORRECT_CONDITION);
	    }
	}

	private String updateScuInfo(Field[] field, ScuInfoOB scuOb) 
	    throws Exception {
		List<String> sqlField = new ArrayList<String>();
		
		AttriToValScu atv = new AttriToValScu();
		String fildVal = null,fieldName = null;
		for (Field aField : field) {
			fieldName = aField.getName();
			// Modality name and SCP AE title are read from ModalityInfo and scpinfo by the select,
			// so they are never written to StationInfo here.
			if ("w_12modalityName".equals(fieldName) || "w_22scpAETitle".equals(fieldName))		        
			    continue;
			fildVal = (String)aField.get(scuOb);		
			// Empty fields are left out, so this path cannot set a column to empty or null;
			// stationId picks the row and is also written when present.
			if (StringUtils.isNotEmpty(fildVal)) 				 
			    sqlField.add(atv.getFieldInfo(fieldName) + "='" + fildVal.replaceAll("'", "''")+ "'");
		}
		
		String sql = "update StationInfo set " + StringUtils.join(sqlField,',') + "where StationID='" + StringUtils.replace(scuOb.stationId, "'", "''") + "'";
		logger.debug(sql);
		return sql;		
	}

	private String addScuInfo(Field[] field, ScuInfoOB scuOb)
	    throws Exception {
		List<String> sqlField = new ArrayList<String>();
		List<String> sqlValue = new ArrayList<String>();
		
		String fieldVal = null;
		String fieldName = null;
		AttriToValScu atv = new AttriToValScu();
		for (Field aField : field) {
			fieldVal = (String)aField.get(scuOb);
			
			// The two lists grow together so each column lines up with its quoted value, e.g.
			// stationId "S1" and stationName "CT" give (StationID,StationName) and ('S1','CT').
			if (StringUtils.isNotEmpty(fieldVal)) {
				fieldName = aField.getName();				
				sqlField.add(atv.getFieldInfo(fieldName));
				sqlValue.add("'" + fieldVal.replaceAll("'", "''") + "'");
			}
		}

		// an added station is a worklist station unless the caller names its type
		if (!sqlField.isEmpty() && !sqlField.contains("StationType")) {
			sqlField.add("StationType");
			sqlValue.add("'worklist'");
		}
				
		// With no non-empty field both lists stay empty and no default type is added.
		String sql = "insert into StationInfo (" + StringUtils.join(sqlField,',') + ") values (" + StringUtils.join(sqlValue, ',') + ")";
		logger.debug(sql);
		return sql;
	}

	private String disScuInfo(Field[] field, ScuInfoOB scuOb)
	    throws Exception {
		String sql = "", fieldSql = "";
		String fieldVal = null, fieldName = null;
		String query = "";
		boolean isModalityIdField ,isScpIdField,isModalityNameField, isScpAETitleField; 
		for (Field aField : field) {
			fieldVal = (String)aField.get(scuOb);
			fieldName = aField.getName();
			AttriToValScu avp = new AttriToValScu();
			String realField = avp.getFieldInfo(fieldName);
			// Prefixes w_11 and w_21 mark ID fields that filter through the joined tables; w_12
			// and w_22 mark columns selected from those tables.
			isModalityIdField = fieldName.startsWith("w_11");
			isScpIdField = fieldName.startsWith("w_21");
			isModalityNameField = fieldName.startsWith("w_12");
			isScpAETitleField = fieldName.startsWith("w_22");
			
			// modality name comes from ModalityInfo (b), scp AE title from scpinfo (c), the rest from StationInfo (a)
			if (!isModalityNameField && !isScpAETitleField)
				fieldSql = fieldSql + " a." + realField + ",";
			else {
				if (isModalityNameField)
					fieldSql = fieldSql + " b." + realField + ",";
				else
					fieldSql = fieldSql + " c." + realField + ",";
			}

			// Each filter ends in " and " so the join condition appended last closes the chain; an
			// ID filter on b or c also ties that table to a.
			if (StringUtils.isNotEmpty(fieldVal)) {
				if ("StationName".equals(fieldName))
				    sql += "a." + realField + " like '%" + L10NBean.escapeForSqlLikeField(fieldVal) + "%' and ";
				else if (isModalityIdField)
					sql += "b." + realField + "='" + fieldVal.replaceAll("'", "''") + "' and a." + realField + "= b." + realField + " and ";
				else if (isScpIdField)
					sql += "c." + realField + "='" + fieldVal.replaceAll("'", "''") + "' and a." + realField + "= c." + realField + " and ";
				else
					sql = sql + "a." + realField + "='" + fieldVal.replaceAll("'", "''") + "' and ";				
			}
		}
		// Drops the trailing comma left by the select-list loop.
		fieldSql = fieldSql.substring(0, fieldSql.lastIndexOf(","));
		query = "select " + fieldSql + " from ";
		// scpinfo is left-joined so stations without an SCP still appear with null c columns. For
		// stationId "S1" alone the where reads a.StationID='S1' and a.ModalityID=b.ModalityID.
		query += " (StationInfo a left join scpinfo c on  a.scpid=c.scpid) , ModalityInfo b ";
		sql = query + " where " + sql + " a.ModalityID=b.ModalityID";		
		logger.debug(sql);
		return sql;
	}	
}
