/*
 * Builds SQL text for the ProcedureInfo table from a ProcedureInfoOB, and checks for duplicate
 * procedure names and codes. The type chosen at construction ("sel" by default) decides which
 * builder parseProcedureInfo calls. Each builder reads the object's public fields by reflection,
 * maps field names to column names through AttributesToValues or AttriToValProcedure, and skips
 * fields that have no mapping. Values are escaped through L10NBean and placed inside quotes in the
 * text. Any exception is logged and turns into a null result, and so do an unknown type or an
 * insert or update that has no mapped fields. The two static checks run prepared queries on a
 * connection owned by the caller and return a code: 0, 1 or 2.
 */
package com.ge.med.catcorb.procedure;

import com.ge.med.catcorb.AttributesToValues;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Generate final SQL string for included part  parameters <BR>
 */
public class ProcedureProcess {
    private static final Logger LOGGER = Logger.getLogger(ProcedureProcess.class);

    /**
     * Any value other than the four listed makes parseProcedureInfo return null without building
     * anything.
     */
    private String type = "";// "sel","add","up","del" allowed

    public ProcedureProcess() {
        this("sel");
    }

    public ProcedureProcess(String type) {
        this.type = type;
    }

    /*****************************************************************************************************
     * Accept parameter from user to generate SQL string<BR>
     *****************************************************************************************************/
    public String parseProcedureInfo(ProcedureInfoOB iif) {
        // getFields returns only public fields, inherited ones included, and in no fixed order.
        // The column order in the generated text can therefore vary between runs.
        Class<? extends ProcedureInfoOB> clazz = iif.getClass();
        Field[] field = clazz.getFields();
        String sql = null;

        try {
            if ("sel".equals(type)) {    // search procedures needed
                sql = disProcedureInfo(field, iif);
            } else if ("add".equals(type)) {
                sql = addProcedureInfo(field, iif);
            } else if ("up".equals(type)) {
                sql = updateProcedureInfo(field, iif);
            } else if ("del".equals(type)) {
                sql = delProcedureInfo(iif);
            }
        } catch (Exception e) {
            // Errors are swallowed here: an empty id on delete, a public field that is not a
            // String, or a reflection failure. The caller sees null in each case.
            LOGGER.error(e.getMessage(), e);
        }
        return sql;
    }  // end parseProcedureInfo

    /*****************************************************************************************************
     *  Generate SQL string for deleting a procedure<BR>
     *****************************************************************************************************/
    private String delProcedureInfo(ProcedureInfoOB pif) throws Exception {
        // Null and empty ids are both rejected, so no delete text is ever built with an empty
        // ProcedureID.
        if (StringUtils.isEmpty(pif.procedureId)) {
            LOGGER.error("no correct condition");
            throw new Exception("no correct condition");
        }
        return "delete from ProcedureInfo where ProcedureID='" + L10NBean.escapeForSql(pif.procedureId) + "'";
    }

    /*****************************************************************************************************
     * Generate SQL string for updating a procedure<BR>
     *****************************************************************************************************/
    private String updateProcedureInfo(Field field[], ProcedureInfoOB pif) throws Exception {
        StringBuilder sbFields = new StringBuilder();
        for (Field aField : field) {
            String fieldName = aField.getName();
            // These two names are skipped before their values are read, so they never reach the
            // SET list, even if a mapping exists for them.
            if ("priority".equals(fieldName) || "w_modality".equals(fieldName)) {  // continue when it is a temp field
                continue;
            }
            // The cast expects every other public field to hold a String. Any other type throws
            // ClassCastException, which ends as a null result.
            String fieldValue = (String) aField.get(pif);
            // Unlike insert, update also writes empty values. An empty or null procedureCode
            // becomes "<column>=null", while any other empty field becomes "<column>=''".
            if ("procedureCode".equalsIgnoreCase(fieldName) && StringTools.isEmpty(fieldValue)) {//When procedure code is empty, set field to null
                if (AttributesToValues.getProcedureInfoField(fieldName) != null) {
                    sbFields.append(AttributesToValues.getProcedureInfoField(fieldName));
                    sbFields.append("=null,");
                }
            } else {
                if (AttributesToValues.getProcedureInfoField(fieldName) != null) {
                    sbFields.append(AttributesToValues.getProcedureInfoField(fieldName));
                    sbFields.append("='");
                    sbFields.append(L10NBean.escapeForSql(fieldValue));
                    sbFields.append("',");
                }
            }
        }
        String sqlField = sbFields.toString();
        String updateString = null;
        if (StringUtils.isEmpty(sqlField)) {
            LOGGER.debug("SQL updateProcedureInfo: SQL is empty for the field transferred is blank");
        } else {
            // Drops the trailing comma, for example "A='x',B='y'," becomes "A='x',B='y'". The
            // WHERE clause reuses procedureId, so the row being updated is the one the object
            // names.
            sqlField = sqlField.substring(0, sqlField.length() - 1);
            updateString = "update ProcedureInfo set " + sqlField + " where ProcedureID='" + L10NBean.escapeForSql(pif.procedureId) + "'";
            LOGGER.debug("SQL updateProcedureInfo: " + updateString);
        }
        return updateString;
    }

    /*****************************************************************************************************
     * Generate SQL string for adding a procedure<BR>
     *****************************************************************************************************/
    private String addProcedureInfo(Field field[], ProcedureInfoOB pif) throws Exception {
        // Only fields that are non-empty and have a mapping become columns. Columns left out of
        // the insert get whatever the table assigns them.
        StringBuilder sbFields = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        for (Field aField : field) {
            String fieldValue = (String) aField.get(pif);
            if (StringUtils.isNotEmpty(fieldValue)) {
                String fieldName = aField.getName();
                if (AttributesToValues.getProcedureInfoField(fieldName) != null) {
                    sbFields.append(AttributesToValues.getProcedureInfoField(fieldName));
                    sbFields.append(",");
                    sbValues.append("'");
                    sbValues.append(L10NBean.escapeForSql(fieldValue));
                    sbValues.append("',");
                }
            }
        }
        String sqlField = sbFields.toString();
        String sqlValue = sbValues.toString();
        String insertString = null;
        if (StringUtils.isEmpty(sqlField)) {
            LOGGER.debug("SQL addProcedureInfo: SQL is empty for the field transferred is blank");
        } else {
            // Both builders append to their lists in the same iteration, so both end with exactly
            // one trailing comma and can be trimmed together.
            sqlField = sqlField.substring(0, sqlField.length() - 1);
            sqlValue = sqlValue.substring(0, sqlValue.length() - 1);
            insertString = "insert into ProcedureInfo(" + sqlField + ") values(" + sqlValue + ")";
            LOGGER.debug("SQL addProcedureInfo: " + insertString);
        }
        return insertString;
    }

    /*****************************************************************************************************
     * Generate SQL string for quering procedures<BR>
     *****************************************************************************************************/
    private String disProcedureInfo(Field field[], ProcedureInfoOB iif)
        throws Exception {
        String sql, fieldSql;
        sql = fieldSql = "";
        for (Field aField : field) {
            String fieldVal = (String) aField.get(iif);
            String fieldName = aField.getName();
            AttriToValProcedure avp = new AttriToValProcedure();
            String realField = avp.getFieldInfo(fieldName);
            if (realField != null) {
                boolean isModalityField = fieldName.startsWith("w_");
                boolean isPriorityField = fieldName.startsWith("pri");
                //temp fields are not selected from the procedure table
                if (!isModalityField && !isPriorityField) {
                    // Only columns of the procedure table are listed in the SELECT here. The
                    // modality and priority columns are added once, after the loop.
                    fieldSql += " a." + realField + ",";
                }
                if (StringUtils.isNotEmpty(fieldVal)) {
                    if ("procedureName".equals(fieldName)) {//fuzzy search
                        sql += "a." + realField + " like '"
                               + L10NBean.escapeForSqlLikeField(fieldVal) + "' and ";
                    } else {
                        if (isModalityField) {
                            sql += "b." + realField + "='"
                                   + L10NBean.escapeForSql(fieldVal) + "' and ";
                        } else if (isPriorityField) {
                            sql += "c." + realField + "='"
                                   + L10NBean.escapeForSql(fieldVal) + "' and ";
                        } else {
                            sql += "a." + realField + "='"
                                   + L10NBean.escapeForSql(fieldVal) + "' and ";
                        }
                    }
                } // end if(not empty)
            } // end if(not null)
        } // end for
        // add temp field to SQL
        fieldSql += " b.ModalityName,b.ModalityID,c.DefaultPriorityName,c.DefaultPriorityID ";
        //Add a field isempty to check if procedure treeindex is empty
        fieldSql += " ,IF(a.treeindex is null or a.treeindex='',1,0) AS isempty ";
        //Add a field isnull to check if modality treeindex is empty
        fieldSql += " ,IF(b.treeindex is null or b.treeindex='',1,0) AS isnull ";
        // The join conditions always come last, so the WHERE clause is never empty and always ends
        // with "and ". The next line cuts at that last "and".
        sql += " a.ProcedureIDType=b.ModalityID and a.DefaultPriorityID=c.DefaultPriorityID and b.deptid=d.deptid and ";
        // Example: the filter "a.X='1' and " followed by the joins becomes "a.X='1' and
        // a.ProcedureIDType=b.ModalityID and ... b.deptid=d.deptid ".
        sql = "select " + fieldSql + " from ProcedureInfo a,ModalityInfo b,DefaultPriorityInfo c,modalitydept d where " + sql.substring(0, sql.lastIndexOf("and"));
        // Sorts by hospital group, then department order, then modality order, then procedure
        // order. ProcedureID is the final tie-breaker, so the order of rows is fully fixed.
        sql = sql + " Order By d.grouphospital_id,d.treeindex,d.deptid,b.treeindex,b.ModalityID,a.TreeIndex,a.procedure_code,a.ProcedureID";
        LOGGER.debug("procedure sel=" + sql);
        return sql;
    }

    /*****************************************************************************************************
     * Check redundance procedure name before adding a new procedure or updating an existing procedure<BR>
     *****************************************************************************************************/
    static int checkRedundance(Connection con, String name, String id, String modalityID) {
        int num = 0;
        final String sql = "select * from ProcedureInfo where ProcedureName=? and ProcedureIDType=? and ProcedureID!=? and Status='active'";
        LOGGER.debug(sql);
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            preparedStatement = con.prepareStatement(sql);
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, modalityID);
            preparedStatement.setString(3, id);
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                num = 1;
                LOGGER.warn("The procedure name is redundant.");
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(preparedStatement);
        }
        return num;
    }

    /*****************************************************************************************************
     * Check redundance procedure code before adding a new procedure or updating an existing procedure<BR>
     ******************************************************************************************************/
    static int checkProceudreCodeRedundance(Connection con, String procedureCode, String procedureID, String modalityID) {
        int num = 0;
        if (StringTools.isEmpty(procedureCode)) {
            return num;
        }
        String sql = "select * from ProcedureInfo where procedure_code=? and ProcedureID!=? and Status ='active'";
        if (!StringTools.isEmpty(modalityID)) {
            sql = sql + " and ProcedureIDType =?";
        }
        LOGGER.debug(sql);
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            preparedStatement = con.prepareStatement(sql);
            preparedStatement.setString(1, procedureCode);
            preparedStatement.setString(2, procedureID);
            // The third parameter is bound only when the modality clause was appended, so the
            // number of placeholders always matches the number of bound values.
            if (!StringTools.isEmpty(modalityID)) {
                preparedStatement.setString(3, modalityID);
            }
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                num = 2;
                LOGGER.warn("The procedure code is redundant.");
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(preparedStatement);
        }
        return num;
    }
}
