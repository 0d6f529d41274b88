/*
 * Inserts an order for PatientIntraID -22 with two exams at status 1, then uses the
 * ExamInfoExtendMgmt service to check the second exam before and after only the first is marked
 * printed. The finally block deletes print rows, then exams, then the order, children before
 * parent.
 */
package com.ge.med.dragon.rispacs.examinfoextend;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.Test;

/**
 * Once the schedule sheet of one exam of an order is printed, every exam of that order knows it.
 */
public class ImplExamInfoExtendMgmtTest {

	@Test
	public void aPrintedScheduleShowsForTheOtherExamsOfTheOrder() throws Exception {
		update("insert into OrderInfo (PatientIntraID) values (-22)");
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=-22");
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus) values (?, -22, '1'), (?, -22, '1')", order, order);
		// The order was just created, so the min and max ExamID under it are the two exams
		// inserted above.
		String first = queryString("select min(ExamID) from ExamInfo where OrderID=?", order);
		String second = queryString("select max(ExamID) from ExamInfo where OrderID=?", order);
		try {
			ExamInfoExtendMgmtOperations mgmt = (ExamInfoExtendMgmtOperations) ServiceFactory.getService("ExamInfoExtendMgmt");
			// This is checked before marking, so the later true result can only come from
			// setSchedulePrinted on the first exam.
			assertFalse(mgmt.isExistSchedulePrintedUnderSameOrder(second));
			mgmt.setSchedulePrinted(new String[] { first });
			assertTrue(mgmt.isExistSchedulePrintedUnderSameOrder(second));
		} finally {
			update("delete from ExamPrintInfo where ExamID in (?, ?)", first, second);
			update("delete from ExamInfo where OrderID=?", order);
			update("delete from OrderInfo where OrderID=?", order);
		}
	}
}
