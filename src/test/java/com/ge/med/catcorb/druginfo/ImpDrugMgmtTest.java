package com.ge.med.catcorb.druginfo;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.corbaEmpty;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.catcorb.DrugInfoOB;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.Test;

/**
 * A drug is added, found and changed through DrugMgmt with its quantity filled in, as a procedure
 * step's price list hands it out; the quantity is the step's, not the drug's.
 */
public class ImpDrugMgmtTest {

	@Test
	public void aDrugWithAQuantityIsAddedFoundAndChanged() throws Exception {
		String name = unique("dr");
		DrugMgmtOperations drugs = (DrugMgmtOperations) ServiceFactory.getService("DrugMgmt");
		DrugInfoOB drug = corbaEmpty(new DrugInfoOB());
		// Three fields carry the run's unique name, so the search and the cleanup meet only this
		// run's row.
		drug.priceType = name;
		drug.hISPriceID = name;
		drug.pyAbbr = name;
		drug.priceNumber = "120";
		drug.quantity = "2";
		try {
			assertEquals(0, drugs.addDrug(drug, auditCommon(19)));
			// The added struct serves as the search filter; exactly one row must match.
			DrugInfoOB[] found = drugs.DisDrug(drug);
			assertEquals(1, found.length);
			found[0].priceNumber = "130";
			found[0].quantity = "3";
			assertEquals(0, drugs.upDrug(found[0], auditCommon(19)));
			assertEquals("130", queryString("select PriceNumber from PriceInfo where PyAbbr=?", name));
		} finally {
			// Runs even when an assertion fails, so no row is left behind.
			update("delete from PriceInfo where PyAbbr=?", name);
		}
	}
}
