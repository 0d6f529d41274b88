package com.ge.med.catcorb.scpinfo;

import com.ge.med.catcorb.ScpInfoOB;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.xds.connection.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is mainly for assemble or parse SQL clause.
 *
 */
public class ScpInfoProcess {
	
    private static final String NO_CORRECT_CONDITION = Messages.getString("ScpInfoProcess.NoCorrectCondition");
	private static final Logger LOGGER = Logger.getLogger(ScpInfoProcess.class);
	private String type = "";

	/**
	 * Default construct function.
	 */
	public ScpInfoProcess(){
		this("sel");
	}
	
	public ScpInfoProcess(String type){
		this.type = type;
	}

	/**
	 * Get SQL clause for the operation type of this instance.
	 * 
	 * @param scpOb
	 *            business entity data of scp info
	 * @return SQL clause, or null if it could not be built
	 */
	public String parseScpInfo(ScpInfoOB scpOb) {
		// getFields returns public fields only, in no guaranteed order, so column order in the
		// generated SQL can vary.
		Class cla = scpOb.getClass();
		Field[] field = cla.getFields();
		String sql = null;
		try {
			if ("sel".equals(this.type)) {
				sql = disScpInfo(field, scpOb);
			} else if ("add".equals(this.type)) {
				sql = addScpInfo(field, scpOb);
			} else if ("up".equals(this.type)) {
				sql = updateScpInfo(field, scpOb);
			} else if ("del".equals(this.type)) {
				sql = delScpInfo(scpOb);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return sql;
	}

	/**
	 * Get delete SQL clause.
	 * 
	 * @param scpOb
	 *            business entity data of scp info
	 * @return String delete SQL clause.
	 */
	private String delScpInfo(ScpInfoOB scpOb) throws Exception {

		String scpid = scpOb.scpId;
		// An empty id is refused so a delete can never lack its where clause.
		if (StringUtils.isNotEmpty(scpid)) {
			String sql = "delete from " + "scpinfo where " + "scpid='" + L10NBean.escapeForSql(scpid)
					+ "'";
			return sql;
		} else {
			LOGGER.error(NO_CORRECT_CONDITION);
			throw new Exception(NO_CORRECT_CONDITION);
		}

	}

	/**
	 * Get update SQL clause.
	 * 
	 * @param field
	 *            attributes array
	 * @param scpOb
	 *            business entity data of scp info
	 * @return String update SQL clause
	 */
	private String updateScpInfo(Field[] field, ScpInfoOB scpOb)
			throws Exception {
		String fildVal;
		StringBuilder sqlField = new StringBuilder();
		AttriToValScp atv = new AttriToValScp();
		for (Field aField : field) {
			// Every public field is cast to String, so a non-String public field on the object
			// throws ClassCastException.
			fildVal = (String) aField.get(scpOb);
			if (StringUtils.isNotEmpty(fildVal)) {
				String fildName = aField.getName();
				sqlField.append(atv.getFieldInfo(fildName)).append("='").append(L10NBean.escapeForSql(fildVal))
						.append("',");
			}
		}
		// With no non-empty field this removes nothing and the SQL is invalid; the exception is
		// logged by parseScpInfo, which then returns null.
		sqlField.deleteCharAt(sqlField.length() - 1);

		// scpId is non-empty in practice, so it is also written in the set list as scpid equal to
		// itself.
		return "update " + "scpinfo set " + sqlField + " where " + "scpid='"
				+ L10NBean.escapeForSql(String.valueOf(scpOb.scpId)) + "'";
	}

	/**
	 * Get insert SQL clause.
	 * 
	 * @param field
	 *            attributes array
	 * @param scpOb
	 *            business entity overview data of scp info
	 * @return String insert SQL clause
	 */
	private String addScpInfo(Field[] field, ScpInfoOB scpOb) throws Exception {
		String fildVal;
		StringBuilder sqlField = new StringBuilder();
		sqlField.append("(");
		StringBuilder sqlValue = new StringBuilder();
		sqlValue.append("(");
		AttriToValScp atv = new AttriToValScp();
		for (Field aField : field) {
			fildVal = (String) aField.get(scpOb);
			if (StringUtils.isNotEmpty(fildVal)) {
				String fildName = aField.getName();
				sqlField.append(atv.getFieldInfo(fildName)).append(",");
				sqlValue.append("'").append(L10NBean.escapeForSql(fildVal)).append("',");
			}
		}

		// An object with all fields empty yields "insert into scpinfo() values()".
		if ("(".equals(sqlField.toString())) {
			sqlField.append(")");
			sqlValue.append(")");
		} else {
			sqlField.deleteCharAt(sqlField.length() - 1);
			sqlField.append(")");
			sqlValue.deleteCharAt(sqlValue.length() - 1);
			sqlValue.append(")");
		}

		String sql = "insert into " + "scpinfo" + sqlField + " values"
				+ sqlValue;
		LOGGER.debug(sql);
		return sql;
	}

	/**
	 * Get display SQL clause.
	 * 
	 * @param field
	 *            attributes array
	 * @param scpOb
	 *            business entity overview data of scp info
	 * @return String query SQL clause
	 */
	private String disScpInfo(Field[] field, ScpInfoOB scpOb) throws Exception {
		String fildVal;
		StringBuilder builder = new StringBuilder();
		AttriToValScp atv = new AttriToValScp();
		for (Field aField : field) {
			fildVal = (String) aField.get(scpOb);
			if (StringUtils.isNotEmpty(fildVal)) {
				String fildName = aField.getName();
				// aetitle is matched partially, other fields exactly
				if("aetitle".equals(fildName)) {
					// Partial matches on aetitle use a LIKE-specific escape so that user wildcards
					// match literally.
					builder.append(atv.getFieldInfo(fildName)).append(" like '%")
					.append(L10NBean.escapeForSqlLikeField(fildVal)).append("%' and ");
				} else {
					builder.append(atv.getFieldInfo(fildName)).append("='")
					.append(L10NBean.escapeForSql(fildVal)).append("' and ");
				}
			}
		}

		String sql = builder.toString();
		if (StringUtils.isEmpty(sql)) {
			sql = "select * from " + "scpinfo";
		} else {
			sql = "select * from " + "scpinfo where "
					+ sql.substring(0, sql.lastIndexOf("and"));
		}
		LOGGER.debug(sql);
		return sql;
	}
	
	
    /**
     * Check the scp info under update is redundant. It may have redundant
     * aetitle or port.
     * 
     * @param con
     *            database connection
     * @param scp
     *            business entity data of scp info
     * @return 1 if the aetitle is occupied, -2 if the port is occupied, otherwise 0.
     */
    public int checkRedundant(Connection con, ScpInfoOB scp) {
        if (aeTitleOccupied(con, scp)) {
            return 1;
        }
        
        if (portOccupied(con, scp.scpId, scp.port)) {
            return -2;
        }
        return 0;
    }
    
    /**
     * Check whether another scp uses the same aetitle.
     * 
     * true means occupied, false means unoccupied.
     */
    public boolean aeTitleOccupied(Connection con, ScpInfoOB scp) {
        String sql = "select scpid from scpinfo where aetitle=? and scpid !=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sql);
            if (stmt == null)
            {
                // On failure these checks report occupied, so an error blocks the change instead
                // of allowing a duplicate.
                return true;
            }
            
            stmt.setString(1, scp.aetitle);
            // String.valueOf turns a null id into "null", so a new SCP with no id is compared
            // against every row.
            stmt.setString(2, String.valueOf(scp.scpId));
            rs = stmt.executeQuery();
            return (rs != null && rs.next()) ;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return true;
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }
    
    /**
     * Check the port is whether occupied
     * true means occupied, false means unoccupied.
     * 
     * @param con
     * @param id
     * @param port
     * @return true if another scp uses the port or the check failed
     */
    public boolean portOccupied(Connection con, String id, String port) {
        String sql = "select scpid, aetitle from scpinfo where scpid !=? and port=?";
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sql);
            stmt.setString(1, String.valueOf(id));
            stmt.setString(2, String.valueOf(port));
            rs = stmt.executeQuery();
            if (rs != null && rs.next()) {
                LOGGER.debug("Port '" + port + "' is listened by a certain worklist server instance.");
                return true;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return true;
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
        return false;
    }
}
