/*
 * Reads and writes employment relations that link a person to an organization, each with a job
 * title and start and end dates, as rows of the EmpRelation table. Callers take the shared
 * instance from getInstance and pass in an open Connection; the methods never commit, roll back or
 * close that connection. Each method closes only the statements and result sets it opens, in a
 * finally block, so they are released even when a SQLException propagates. Both read methods build
 * their EmploymentRelation arrays through convertRStoList.
 */
package com.ge.med.dragon.rispacs.staff;

import com.ge.med.dragon.rispacs.db.tableviewman.TVMbase;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.PrestmtUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class EmployRelationTM
  extends TVMbase
{
  private static final Logger LOGGER = Logger.getLogger(EmployRelationTM.class);
  
  private static final String INSERT_FIELDS_NAME_EMPLOYRELATION = "PersonID, OrgID, JobTitle, EmpStartTime, EmpEndTime ";
  
  private static final String UPDATE_FIELDS_NAME_EMPLOYRELATION = "JobTitle, EmpStartTime, EmpEndTime ";
  
  private static final String UPDATE_FIELDS_WHERE_EMPLOYRELATION = "EmpRelationID ";
  

  /**
   * Creates the single instance lazily under a class lock, checking the field again inside the
   * lock so that two racing callers still create only one; the table name is set before the
   * instance is returned. The insert and update SQL use this table name, while the other queries
   * name EmpRelation directly.
   */
  public static EmployRelationTM getInstance()
  {
    if (employRelationTM == null) {
      synchronized (EmployRelationTM.class) {
        if (employRelationTM == null) {
          employRelationTM = new EmployRelationTM();
          employRelationTM.setTableName("EmpRelation");
        }
      }
    }
    return employRelationTM;
  }
  
  private static EmployRelationTM employRelationTM;
  

  /**
   * The five bind indexes follow the order of the column list: PersonID, OrgID, JobTitle, start,
   * end. The returned id comes from SqlUtil.getInsertId, read on the same connection after the
   * insert runs.
   */
  public int addPersonOrg(Connection conn, EmploymentRelation empRelation)
    throws SQLException
  {
    PreparedStatement prestmt = null;
    
    SqlUtil sqlUtil = new SqlUtil(getTableName());
    String sql = sqlUtil.getInsertSQL("PersonID, OrgID, JobTitle, EmpStartTime, EmpEndTime ");
    LOGGER.debug(sql);
    try {
      prestmt = conn.prepareStatement(sql);
      prestmt.setInt(1, empRelation.personID);
      prestmt.setInt(2, empRelation.orgID);
      prestmt.setString(3, empRelation.jobTitle);
      PrestmtUtil.setDateToPreparedStatement(prestmt, 4, empRelation.startDate);
      PrestmtUtil.setDateToPreparedStatement(prestmt, 5, empRelation.endDate);
      prestmt.executeUpdate(); 
      return SqlUtil.getInsertId(conn);
    }
     finally { 
      DatabaseUtil.safeCloseStatement(prestmt); 
    }
  }
  

  public void updatePersonOrg(Connection conn, EmploymentRelation empRelation)
    throws SQLException
  {
    PreparedStatement prestmt = null;
    
    SqlUtil sqlUtil = new SqlUtil(getTableName());
    // Binds 1 to 3 fill the SET columns in list order, and bind 4 is the EmpRelationID in the
    // WHERE clause.
    String sql = sqlUtil.getUpdateSQL("JobTitle, EmpStartTime, EmpEndTime ", "EmpRelationID ");
    LOGGER.debug("Add Person to org sql: " + sql);
    try {
      prestmt = conn.prepareStatement(sql);
      
      prestmt.setString(1, empRelation.jobTitle);
      PrestmtUtil.setDateToPreparedStatement(prestmt, 2, empRelation.startDate);
      PrestmtUtil.setDateToPreparedStatement(prestmt, 3, empRelation.endDate);
      prestmt.setInt(4, empRelation.empRelationID);
      
      prestmt.executeUpdate(); 

    }
    finally
    {

      DatabaseUtil.safeCloseStatement(prestmt);
    }
  }
  
  /**
   * Removes the row with this id outright; no row is an error when the id matches nothing.
   */
  public void deletePersonOrg(Connection conn, int empRelationID)
    throws SQLException
  {
    PreparedStatement prestmt = null;
    StringBuffer buffer = new StringBuffer();
    buffer.append("DELETE FROM " + getTableName());
    buffer.append(" WHERE EmpRelationID=?");
    try {
      prestmt = conn.prepareStatement(buffer.toString());
      prestmt.setInt(1, empRelationID);
      prestmt.execute();
    } finally {
      DatabaseUtil.safeCloseStatement(prestmt);
    }
  }
  

  /**
   * Closes a relation by setting its end to today's date, sent as text of the form yyyy-MM-dd, so
   * the time of day is dropped; the other columns are left unchanged.
   */
  public void terminatePersonOrg(Connection conn, int empRelationID)
    throws SQLException
  {
    PreparedStatement prestmt = null;
    StringBuffer buffer = new StringBuffer();
    buffer.append("UPDATE " + getTableName());
    buffer.append(" SET EmpEndTime=?");
    buffer.append(" WHERE EmpRelationID=?");
    try {
      prestmt = conn.prepareStatement(buffer.toString());
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      prestmt.setString(1, format.format(new Date()));
      prestmt.setInt(2, empRelationID);
      prestmt.executeUpdate();
    } finally {
      DatabaseUtil.safeCloseStatement(prestmt);
    }
  }
  

  /**
   * The inner join with OrgInfo drops relations whose OrgID has no OrgInfo row, and the rows come
   * back ordered by start time. A person with no relations yields an empty array, not null.
   */
  public EmploymentRelation[] getPersonOrg(Connection conn, int personID)
    throws SQLException
  {
    PreparedStatement prestmt = null;
    ResultSet rs = null;
    StringBuffer buffer = new StringBuffer();
    buffer.append("SELECT er.EmpRelationID, er.PersonID, er.OrgID, er.JobTitle, er.EmpStartTime, er.EmpEndTime, o.OrgName ");
    buffer.append("FROM EmpRelation er, OrgInfo o WHERE er.PersonID=? AND er.OrgID=o.OrgID ORDER BY er.EmpStartTime");
    ArrayList personOrgList;
    try { prestmt = conn.prepareStatement(buffer.toString());
      prestmt.setInt(1, personID);
      rs = prestmt.executeQuery();
      personOrgList = convertRStoList(rs, true);
    }
    
    finally
    {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(prestmt);
    }
    return (EmploymentRelation[])personOrgList.toArray(new EmploymentRelation[0]);
  }
  
  /**
   * The flag must be false for queries that do not select OrgName, because reading that column
   * would fail; orgName is then the empty string. Dates are read as strings, and every string
   * column is passed through NotNullFilter.assertNotNull.
   */
  private ArrayList convertRStoList(ResultSet rs, boolean isContainOrgName) throws SQLException
  {
    ArrayList personOrgList = new ArrayList();
    while (rs.next()) {
      EmploymentRelation personOrg = new EmploymentRelation();
      personOrg.personID = rs.getInt("PersonID");
      personOrg.empRelationID = rs.getInt("EmpRelationID");
      personOrg.orgID = rs.getInt("OrgID");
      personOrg.orgName = (isContainOrgName ? NotNullFilter.assertNotNull(rs.getString("OrgName")) : "");
      personOrg.jobTitle = NotNullFilter.assertNotNull(rs.getString("JobTitle"));
      personOrg.startDate = NotNullFilter.assertNotNull(rs.getString("EmpStartTime"));
      personOrg.endDate = NotNullFilter.assertNotNull(rs.getString("EmpEndTime"));
      personOrgList.add(personOrg);
    }
    return personOrgList;
  }
  


  /**
   * Returns relations still in force: an end time at or after the current moment, a null end, or
   * the zero date. Org names are not joined here, so orgName is left empty.
   */
  public EmploymentRelation[] getEmpRelations(Connection conn)
    throws SQLException
  {
    PreparedStatement prestmt = null;
    ResultSet rs = null;
    StringBuffer buffer = new StringBuffer();
    buffer.append("SELECT EmpRelationID,PersonID,OrgID,JobTitle,EmpStartTime,EmpEndTime ");
    buffer.append("FROM EmpRelation WHERE EmpEndTime>=? or EmpEndTime is null or EmpEndTime = '0000-00-00'");
    ArrayList personOrgList;
    try { prestmt = conn.prepareStatement(buffer.toString());
      prestmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
      rs = prestmt.executeQuery();
      personOrgList = convertRStoList(rs, false);
    }
    
    finally
    {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(prestmt);
    }
    return (EmploymentRelation[])personOrgList.toArray(new EmploymentRelation[0]);
  }
  
    
  
  /**
   * True when at least one row pairs this org with this person; only the first row is looked at,
   * and the dates are ignored.
   */
  public boolean isExistRelation(Connection conn, EmploymentRelation empRelation)
		    throws SQLException
  {
    boolean isExistRelation = false;
    PreparedStatement prestmt = null;
    ResultSet rs = null;
    String sql = "SELECT EmpRelationID FROM EmpRelation WHERE OrgID = ? and PersonID = ? ";
    LOGGER.debug("sql: " + sql);
    try {
      prestmt = conn.prepareStatement(sql);
      prestmt.setInt(1, empRelation.orgID);
      prestmt.setInt(2, empRelation.personID);
      rs = prestmt.executeQuery();
      if (rs.next()) {
        isExistRelation = true;
      }
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(prestmt);
    }
    return isExistRelation;
  }
}
