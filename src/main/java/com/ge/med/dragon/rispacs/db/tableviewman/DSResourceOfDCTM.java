/*
 * Links duty categories to resources in ds_dutycategory_resource; each link row holds a category
 * id, a resource type and a resource id. addResources inserts a batch over one statement.
 * getResourceByDCID reads links back with a display name chosen by resource type.
 * removeAllResourceOfDC deletes every link of one category. A single shared instance is created on
 * first use, and every method works on the connection the caller passes.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.deptschedule.DCResource;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class DSResourceOfDCTM extends TVMbase {
	
	private static final String DELETE_DSRESOURCE_OF_DC_ERROR = Messages.getString("DSResourceOfDCTM.DeleteDSResourceOfDCError");
	
	private static final String CANNOT_GET_RESOURCES_BY_DCID = Messages.getString("DSResourceOfDCTM.getResourceByDCID");
	
	private static final String CANNOT_ADD_DC_RESOURCE = Messages.getString("DSResourceOfDCTM.CannotAddDCResource");
	
	private static final String DB_ERROR_WHEN_CREATING_STATEMENT = Messages.getString("DSUserGroupOfDCTM.DBErrorWhenCreatingStatement.");

	private static final Logger LOGGER = Logger.getLogger(DSResourceOfDCTM.class);
	
	private static DSResourceOfDCTM inst = null;

	private DSResourceOfDCTM() {
	}

	/**
	 * The instance is created on the first call with its table name, which addResource reads back
	 * through getTableName.
	 */
	public static synchronized DSResourceOfDCTM instance() {
		if (inst == null) {
			synchronized(DSResourceOfDCTM.class) {
				if(inst == null) {
					inst = new DSResourceOfDCTM();
					inst.setTableName("ds_dutycategory_resource");
				}
			}
		}
		return inst;
	}

	/**
	 * Adds resources to a DC
	 */
	public void addResources(DCResource[] dcResource, Connection conn) throws ServException {
		Statement st = null;
		try {
			st = conn.createStatement();
			// All inserts share one Statement. The first failing insert ends the loop with a
			// ServException, and rows already inserted are not removed here.
			for (DCResource aDcResource : dcResource) {
				addResource(aDcResource, st);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ERROR_WHEN_CREATING_STATEMENT);
		} finally {
			DatabaseUtil.safeCloseStatement(st);
		}
	}

	void addResource(DCResource resource, Statement st) throws ServException {
		// A null resource or statement is skipped silently.
		if (resource != null && st != null) {
			String sqlPattern = "insert into {0} (DCID,resource_type,resource_id) values ({1},{2},{3})";
			// Values are turned into Strings first so MessageFormat inserts them verbatim; an
			// Integer argument would be locale-formatted, e.g. 1234 written as 1,234 in an English
			// locale.
			String sql = MessageFormat.format(sqlPattern, new String[]{super.getTableName(),
					resource.dcID+"", resource.resourceType+"", resource.resourceID+""});
			try {
				LOGGER.debug(sql);
				st.executeUpdate(sql);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(CANNOT_ADD_DC_RESOURCE);
			}
		}
	}
	
	/**
	 * Get all resources for a specific DC
	 */
	public DCResource[] getResourceByDCID(int dcID, short resourceType,
			Connection conn) throws ServException {

		StringBuilder sql = new StringBuilder(
				"select distinct dr.dc_resource_id,dr.DCID, dr.resource_type,dr.resource_id, ");

		// The name comes from the join matching the type: 1 reads md.deptname, 2 mi.ModalityName,
		// 3 dg.DiagGroupName; any other type gives NULL.
		sql.append("case dr.resource_type ");
		sql.append("when 1 then md.deptname ");
		sql.append("when 2 then mi.ModalityName ");
		sql.append("when 3 then dg.DiagGroupName ");
		sql.append("end as ");
		sql.append("ResourceName ");

		sql.append("from DSDutyCategory dc ");

		// Each resource row is paired with its own duty category only.
		sql.append(" join ds_dutycategory_resource dr on dr.DCID=dc.DCID ");

		// modality dept
		sql.append(" left join modalitydept as md on dr.resource_id=md.deptid ");
		// modality
		sql.append(" left join ModalityInfo mi on dr.resource_id=mi.ModalityID ");
		// diagnosis group
		sql.append(" left join DiagnosisGroupInfo as dg on dr.resource_id=DiagGroupID");

		// -1 for either argument means no filter on it. For example, dcID -1 and resourceType 2
		// give " where dr.resource_type=2", while dcID 5 and type 2 give " where dr.DCID=5 and
		// dr.resource_type=2".
		if (dcID != -1) {
			sql.append(" where dr.DCID=");
			sql.append(dcID);
		}
		
		if(resourceType != -1) {
			sql.append(dcID != -1 ? " and dr.resource_type=" : " where dr.resource_type=");
			sql.append(resourceType);
		}

		// Rows come back grouped by category and, within each category, in link id order.
		sql.append(" order by dr.DCID, dr.dc_resource_id");

		Statement pst = null;
		ResultSet rs = null;
		List<DCResource> ret = new ArrayList<DCResource>();

		try {
			pst = conn.createStatement();
			LOGGER.debug(sql.toString());
			rs = pst.executeQuery(sql.toString());
			while (rs.next()) {
				DCResource resource = new DCResource();
				resource.drID = rs.getInt("dr.dc_resource_id");
				resource.dcID = rs.getInt("dr.DCID");
				resource.resourceType = rs.getShort("dr.resource_type");
				resource.resourceID = rs.getInt("dr.resource_id");

				String resourceName = rs.getString("ResourceName");
				// A NULL name leaves resourceName at whatever value a new DCResource holds.
				if (resourceName != null) {
					resource.resourceName = resourceName;
				}

				ret.add(resource);
			}
		} catch (SQLException sqle) {
			LOGGER.error(sqle.getMessage(), sqle);
			throw new ServException(MessageFormat.format(
					CANNOT_GET_RESOURCES_BY_DCID, dcID));
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pst);
		}
		return ret.toArray(new DCResource[ret.size()]);
	}
	
	/**
	 * Removes all resources of a specific DC
	 */
	public void removeAllResourceOfDC(int dcID, Connection conn) throws ServException {
		// A null connection makes this a silent no-op.
		if(conn != null) {
			String sql = "delete from ds_dutycategory_resource where DCID=?";
	        LOGGER.debug(sql);
	        
			PreparedStatement pst = null;
	        try {
	        	pst = conn.prepareStatement(sql);
	        	pst.setInt(1, dcID);
	        	// A category with no links deletes nothing and is not treated as an error.
	        	pst.executeUpdate();
	        	LOGGER.debug("dcID=" + dcID);
	        } catch (SQLException e) {
	            LOGGER.error(e.getMessage(), e);
	            throw new ServException(DELETE_DSRESOURCE_OF_DC_ERROR);
	        } finally {
           		DatabaseUtil.safeCloseStatement(pst);
	        }
		}
	}
}
