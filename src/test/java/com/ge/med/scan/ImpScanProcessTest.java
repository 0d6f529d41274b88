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
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=-21");
		try {
			ScanProcessOperations scan = (ScanProcessOperations) ServiceFactory.getService("ScanProcess");
			scan.setImagePath(order, "20261201/" + order + "/");
			assertEquals("20261201/" + order + "/", scan.getImagePath(order));
		} finally {
			update("delete from OrderInfo where OrderID=?", order);
		}
	}
}
