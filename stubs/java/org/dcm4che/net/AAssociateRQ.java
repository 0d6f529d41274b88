/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

import java.util.ArrayList;
import java.util.List;

/** Association request. */
public class AAssociateRQ {
	String callingAET = "ANY-SCU";
	String calledAET = "ANY-SCP";
	int maxPDULength = 16352;
	final List<PresContext> presContexts = new ArrayList<PresContext>();

	public void setCallingAET(String aet) {
		this.callingAET = aet;
	}

	public void setCalledAET(String aet) {
		this.calledAET = aet;
	}

	public void setMaxPDULength(int length) {
		this.maxPDULength = length;
	}

	public void addPresContext(PresContext pc) {
		presContexts.add(pc);
	}
}
