/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

import java.util.HashMap;
import java.util.Map;

/** Association accepted: the transfer syntax accepted for each presentation context. */
public class AAssociateAC implements PDU {
	final Map<Integer, String> acceptedTS = new HashMap<Integer, String>();
	int maxPDULength = 16384;

	public String getTransferSyntax(int pcid) {
		return acceptedTS.get(pcid);
	}
}
