/*
 * Checks the ScanProcess service from ServiceFactory against the catalog database. setImagePath
 * stores an order's image folder and getImagePath reads it back unchanged. setReportPath, given an
 * exam id, writes the path into the Report row that the exam points to. Each test inserts its own
 * rows, takes the newest id as its own, and deletes the rows in finally.
 */
package com.ge.med.scan;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.Test;

/**
 * The folder of an order's scanned images is kept on the order through ScanProcess.
 */
public class ImpScanProcessTest {

	@Test
	public void anOrdersImagePathIsStoredAndReadBack() throws Exception {
		update("insert into OrderInfo (PatientIntraID) values (-21)");
		// max(OrderID) among rows with PatientIntraID -21 is taken as the order just inserted.
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=-21");
		try {
			ScanProcessOperations scan = (ScanProcessOperations) ServiceFactory.getService("ScanProcess");
			scan.setImagePath(order, "20261201/" + order + "/");
			assertEquals("20261201/" + order + "/", scan.getImagePath(order));
		} finally {
			update("delete from OrderInfo where OrderID=?", order);
		}
	}

	@Test
	public void aReportsPathIsStoredAsGiven() throws Exception {
		update("insert into Report (ReportDiagnose) values ('')");
		String report = queryString("select max(ReportID) from Report");
		update("insert into ExamInfo (ReportID) values (?)", report);
		String exam = queryString("select max(ExamID) from ExamInfo where ReportID=?", report);
		try {
			ScanProcessOperations scan = (ScanProcessOperations) ServiceFactory.getService("ScanProcess");
			// The path is set through the exam id but read from Report.reportpath by ReportID, so
			// the service must follow ExamInfo.ReportID to the report.
			scan.setReportPath(exam, "D:\\reports\\" + exam + ".doc");
			assertEquals("D:\\reports\\" + exam + ".doc", queryString("select reportpath from Report where ReportID=?", report));
		} finally {
			// The ExamInfo row that refers to the report is deleted before the Report row.
			update("delete from ExamInfo where ExamID=?", exam);
			update("delete from Report where ReportID=?", report);
		}
	}
}
