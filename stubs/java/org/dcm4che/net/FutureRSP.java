/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

import java.util.ArrayList;
import java.util.List;

/** Responses of one request: the pending ones and the final one. */
public class FutureRSP {
	private final List<Dimse> pending = new ArrayList<Dimse>();
	private Dimse rsp;

	void addPending(Dimse dimse) {
		pending.add(dimse);
	}

	void setResponse(Dimse dimse) {
		this.rsp = dimse;
	}

	/** The final response (the request completes before invoke returns). */
	public Dimse get() {
		return rsp;
	}

	public List<Dimse> listPending() {
		return pending;
	}
}
