/*
 * Contract for finding the exams to be handled together with a given exam, read through a JDBC
 * connection.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface IOrderExamFetcher {

	public List<DistributeExamInfo> getSameOrderExams(Connection con, String examId) throws SQLException;
}
