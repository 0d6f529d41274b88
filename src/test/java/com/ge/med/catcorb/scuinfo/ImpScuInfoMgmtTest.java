/*
 * Adds two stations through the SCUInfoMgmt service, reusing one ScuInfoOB with only its name and
 * type changed, then reads StationType back from StationInfo with SQL to see what each add stored.
 */
package com.ge.med.catcorb.scuinfo;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.corbaEmpty;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.catcorb.ScuInfoOB;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.Test;

/**
 * A station (SCU) added through SCUInfoMgmt keeps the type it is given, and is a worklist station
 * when it is given none.
 */
public class ImpScuInfoMgmtTest {

	@Test
	public void anAddedStationKeepsItsTypeOrIsAWorklistStation() throws Exception {
		String name = unique("st");
		SCUInfoMgmtOperations scus = (SCUInfoMgmtOperations) ServiceFactory.getService("SCUInfoMgmt");
		ScuInfoOB scu = corbaEmpty(new ScuInfoOB());
		scu.stationName = name + "m";
		scu.stationAETitle = name;
		scu.stationType = "mpps";
		try {
			// Each add is expected to return 0.
			assertEquals(0, scus.addScuInfo(scu, auditCommon(19)));
			scu.stationName = name + "w";
			// The second add passes an empty type, and the last assertion expects it stored as
			// worklist.
			scu.stationType = "";
			assertEquals(0, scus.addScuInfo(scu, auditCommon(19)));
			assertEquals("mpps", queryString("select StationType from StationInfo where StationName=?", name + "m"));
			assertEquals("worklist", queryString("select StationType from StationInfo where StationName=?", name + "w"));
		} finally {
			// Both stations share the AE title held in name, so one delete by StationAETitle
			// removes whatever either add stored, even after a failed assertion.
			update("delete from StationInfo where StationAETitle=?", name);
		}
	}
}
