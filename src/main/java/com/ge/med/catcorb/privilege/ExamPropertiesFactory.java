/*
 * Collects, for one exam, the value of each active data category as Properties keyed by the
 * category's dbfieldname. getActiveExamInfo runs eight fixed queries, each joining ExamInfo to one
 * source table and to pdatacategory limited to an active category. getData turns the first row of
 * each query into a CategoryInfoOB, and getPropertiesForExam copies the first data name of each
 * into the Properties. Being abstract with a private constructor, the class offers only its static
 * methods.
 */
package com.ge.med.catcorb.privilege;

import com.ge.med.CategoryInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class ExamPropertiesFactory {
    private static final Logger LOGGER = Logger.getLogger(ExamPropertiesFactory.class);

    private ExamPropertiesFactory() {
    }

    /**
     * A SQLException yields empty Properties. Categories whose query returned no row are absent,
     * and a row whose value is null maps to an empty string.
     */
    public static Properties getPropertiesForExam(String examID) {
        Properties examInfo = new Properties();
        CategoryInfoOB[] categoryInfoOB = null;

        try {
            categoryInfoOB = getActiveExamInfo(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return examInfo;
        }

        String dataName;
        for (int i = 0; i < categoryInfoOB.length; i++) {
            dataName = "";
            if ((categoryInfoOB[i].w2dataName != null) && (categoryInfoOB[i].w2dataName.length > 0)
                    && (categoryInfoOB[i].w2dataName[0] != null)) {
                dataName = categoryInfoOB[i].w2dataName[0];
            }
            examInfo.setProperty(categoryInfoOB[i].dbFieldName, dataName);
        }

        return examInfo;
    }

    private static CategoryInfoOB[] getActiveExamInfo(String examID) throws SQLException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        CategoryInfoOB cat;
        try {
            conn = ConnectionPool.getConnection();
            // Every query binds the exam ID as its only parameter and returns the columns data and
            // dbfieldname. The pdc.flag condition returns no row for an inactive category. Doubled
            // quotes inside the literals are SQL escapes for a single quote.
            String[] sql = new String[8];
            sql[0] = "select distinct m.ModalityName as data,pdc.dbfieldname from ExamInfo e,ModalityInfo m,pdatacategory pdc where e.ExamID=? and e.ModalityID=m.ModalityID and pdc.dbfieldname='ModalityInfo;ModalityName' and pdc.flag='active'";
            sql[1] = "select distinct mt.ModalityTypeName as data,pdc.dbfieldname from ExamInfo e,ModalityInfo m,ModalityTypeInfo mt,pdatacategory pdc where e.ExamID=? and e.ModalityID=m.ModalityID and m.ModalityTypeID=mt.ModalityTypeID and pdc.dbfieldname='ModalityTypeInfo;ModalityTypeName' and pdc.flag='active'";
            sql[2] = "select distinct e.PreExamDepartment as data,pdc.dbfieldname from ExamInfo e,pdatacategory pdc where e.ExamID=? and pdc.dbfieldname='GUI;Item;where Property=''e:WAIT,0043''' and pdc.flag='active'";
            sql[3] = "select distinct e.PreExamFrom as data,pdc.dbfieldname from ExamInfo e,pdatacategory pdc where e.ExamID=? and pdc.dbfieldname='GUI;Item;where Property=''e:WAIT,0046''' and pdc.flag='active'";
            sql[4] = "select distinct PatientInfo.PatientPathologyID as data,pdc.dbfieldname from ExamInfo e,OrderInfo,PatientInfo,pdatacategory pdc where e.ExamID=? and pdc.dbfieldname='GUI;Item;where Property=''p:WAIT,0119''' and e.OrderID=OrderInfo.OrderID and OrderInfo.PatientIntraID=PatientInfo.PatientIntraID and pdc.flag='active'";
            sql[5] = "select distinct pi.ProcedureName as data,pdc.dbfieldname from ExamInfo e,ProcedureStepInfo psi,ProcedureInfo pi,pdatacategory pdc where e.ExamID=? and e.ProcedureStepID=psi.ProcedureStepID and psi.ProcedureID=pi.ProcedureID and pdc.dbfieldname='ProcedureInfo;ProcedureName' and pdc.flag='active'";
            sql[6] = "select distinct psi.ProcedureStepName as data,pdc.dbfieldname from ExamInfo e,ProcedureStepInfo psi,pdatacategory pdc where e.ExamID=? and e.ProcedureStepID=psi.ProcedureStepID and pdc.dbfieldname='ProcedureStepInfo;ProcedureStepName' and pdc.flag='active'";
            sql[7] = "select distinct gh.grouphospital_id as data,pdc.dbfieldname from ExamInfo e,grouphospital gh,pdatacategory pdc where e.ExamID=? and e.hospital_id = gh.grouphospital_id and pdc.dbfieldname='grouphospital;grouphospital_id' and pdc.flag='active'";
            List<CategoryInfoOB> catList = new ArrayList<CategoryInfoOB>();
            for (int i = 0; i < sql.length; i++) {
                // The inner finally closes each statement and result set before the next query, so
                // only the connection stays open across all eight. A SQLException stops the
                // remaining queries and propagates.
                try {
                    pstmt = conn.prepareStatement(sql[i]);

                    pstmt.setString(1, examID);
                    rs = pstmt.executeQuery();
                    cat = getData(rs);
                    if (cat != null) {
                        catList.add(cat);
                    }
                } finally {
                    DatabaseUtil.safeCloseResultSet(rs);
                    DatabaseUtil.safeCloseStatement(pstmt);
                }
            }
            return catList.toArray(new CategoryInfoOB[catList.size()]);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Reads only the first row. Every column other than dbfieldname is written into the
     * one-element dataName array, so with these two-column queries w2dataName ends up holding the
     * data value. w1dataCategoryID stays empty, and the method returns null when there is no row.
     */
    private static CategoryInfoOB getData(ResultSet rs) throws SQLException {
        CategoryInfoOB cat = new CategoryInfoOB();
        cat.w1dataCategoryID = new String[0];
        cat.w2dataName = new String[0];
        ResultSetMetaData metaData = rs.getMetaData();
        int colLen = metaData.getColumnCount();
        String colName;
        String[] dataName = new String[1];
        if (rs.next()) {
            for (int i = 1; i <= colLen; i++) {
                colName = metaData.getColumnLabel(i);
                if (colName.equals("dbfieldname")) {
                    cat.dbFieldName = rs.getString("dbfieldname");
                } else {
                    dataName[0] = rs.getString(i);
                    cat.w2dataName = dataName;
                }
            }
            return cat;
        } else {
            return null;
        }
    }

}
