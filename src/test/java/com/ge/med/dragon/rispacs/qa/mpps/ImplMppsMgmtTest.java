/*
 * Inserts an exam in status 3 under a fresh accession number and sends handleNCreateMsg a list of
 * DICOM tag/value pairs for it. It then checks the returned state and the stored mpps_state row.
 * Both rows are deleted by accession number afterwards.
 */
package com.ge.med.dragon.rispacs.qa.mpps;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.Pair;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * An MPPS N-CREATE for an exam's accession number is stored through MPPSMgmt as an mpps_state row.
 */
public class ImplMppsMgmtTest {
	private final String acc = unique("ACC");

	@After
	public void removeRows() throws Exception {
		update("delete from mpps_state where accession_num=?", acc);
		update("delete from ExamInfo where ExamAccessionID=?", acc);
	}

	@Test
	public void anNCreateIsStoredAsInProgress() throws Exception {
		// Only the accession number and status are set, so the pairs below reach this exam only
		// through that accession number.
		update("insert into ExamInfo (ExamAccessionID, ExamSatus) values (?, '3')", acc);
		MPPSMgmtOperations mpps = (MPPSMgmtOperations) ServiceFactory.getService("MPPSMgmt");
		MPPSState state = mpps.handleNCreateMsg(new Pair[] { new Pair("00080050", acc), new Pair("00400253", "PPS1"),
				new Pair("00400252", "IN PROGRESS"), new Pair("00080018", acc + ".1"), new Pair("00400242", "CT01"),
				new Pair("00400244", "20240301"), new Pair("00400245", "080000"), new Pair("00400241", "CTAE") });
		assertEquals("IN PROGRESS", state.ppsStatus);
		assertEquals("IN PROGRESS", queryString("select pps_status from mpps_state where accession_num=?", acc));
		// The row is found by the SOP instance UID that was sent (acc + ".1"), which also shows
		// that UID was stored.
		assertEquals("CT01", queryString("select station_name from mpps_state where sop_instance_uid=?", acc + ".1"));
	}
}
