/*
 * Provides exam data from two sources: a SQL query that groups exam ids by order and by patient,
 * and a search service that returns exam data rows for a set of exam ids. The tag list from the
 * tag registrar fixes the columns the search returns, so callers must read result rows with that
 * same list to keep column positions aligned. Grouping results are written into maps the caller
 * supplies, and the caller reads them afterwards.
 */
package com.ge.med.dragon.rispacs.message.loader;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.jms.TagRegistrarOperations;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RISExamDAO {
	
	private static final Logger LOGGER = Logger.getLogger(RISExamDAO.class);
	
	/**
	 * Finds every patient that owns one of the given exams, then lists all of that patient's
	 * orders and their exams. Column 1 is the patient, column 2 the order and column 3 the exam.
	 * Because of the left joins, an order with no exams gives a row with a null exam id.
	 */
	private static final String QUERY_EXAM_IDS_IN_SAME_ORDER_OR_PATIENT = "select DISTINCT p.PatientIntraID, o.OrderID, e.ExamID "
			+ " from PatientInfo p"
			+ " left join OrderInfo o on p.PatientIntraID= o.PatientIntraID"
			+ " left join ExamInfo e on o.OrderID = e.OrderID"
			+ " inner join ExamInfo ee on p.PatientIntraID = ee.PatientIntraID"
			+ " where ee.ExamID in ({0})";

	private SearchEngineerOperations searchEngineer = 
			(SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
	
	private TagRegistrarOperations tagRegistrarOperations = 
			(TagRegistrarOperations) ServiceFactory.getService("TagRegistrar");

	private void converterRS2SameOrderMap(ResultSet rs,	Map<String, List<String>> examIDsInSameOrder) throws SQLException {
		// Rewinds the result set so the patient pass can read the same rows again after the order
		// pass.
		rs.beforeFirst();
		while (rs.next()) {
			String orderID = rs.getString(2);
			String examID = rs.getString(3);
			// Rows with a null order id are grouped under the null key, which HashMap accepts.
			if (!examIDsInSameOrder.containsKey(orderID)) {
				examIDsInSameOrder.put(orderID, new ArrayList<String>());
			}
			examIDsInSameOrder.get(orderID).add(examID);
		}
	}

	private void converterRS2SamePatientMap(ResultSet rs, Map<String, List<String>> examIDsInSamePatient)
			throws SQLException {
		rs.beforeFirst();
		while (rs.next()) {
			String patientIntraID = rs.getString(1);
			String examID = rs.getString(3);
			if (!examIDsInSamePatient.containsKey(patientIntraID)) {
				examIDsInSamePatient.put(patientIntraID, new ArrayList<String>());
			}
			examIDsInSamePatient.get(patientIntraID).add(examID);
		}
	}
	
	public List<String> getTagList(){
		return Arrays.asList(tagRegistrarOperations.getTags("RISTag"));
	}

	public void queryAndConverterRS2Maps(String examIDS, final Map<String, List<String>> examIDsInSameOrder, 
			final Map<String, List<String>> examIDsInSamePatient) {
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// Bind each comma separated exam id as a parameter
			String[] examIDArray = examIDS.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < examIDArray.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			String sql = MessageFormat.format(QUERY_EXAM_IDS_IN_SAME_ORDER_OR_PATIENT, placeholders.toString());
			statement = connection.prepareStatement(sql);
			for (int i = 0; i < examIDArray.length; i++) {
				statement.setString(i + 1, examIDArray[i]);
			}
			rs = statement.executeQuery();
			converterRS2SameOrderMap(rs, examIDsInSameOrder);
			converterRS2SamePatientMap(rs, examIDsInSamePatient);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	public String[][] searchExamDataByExamIDs(List<? extends RISExamContext> jmsObjectList) {

		StringBuffer xml = new StringBuffer("<?xml" + " version='1.0'"
				+ " encoding='utf-8' ?><fields><column" + " name='e:WAIT,0004'" + " value='");
		for (RISExamContext risjmsObject : jmsObjectList) {
			xml.append(risjmsObject.getExamID()).append(";");
		}
		// Drops the trailing ";", so ids A and B give value='A;B'.
		xml = xml.deleteCharAt(xml.length() - 1).append("'/></fields>");
		
		String[][] result = searchEngineer.search(xml.toString(), getTagList().toArray(new String[getTagList().size()]));
		return result;
	}

}
