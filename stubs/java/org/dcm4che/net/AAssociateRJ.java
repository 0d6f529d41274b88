/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

/** Association rejected (or aborted) by the peer. */
public class AAssociateRJ implements PDU {
	final int result;
	final int reason;

	AAssociateRJ(int result, int reason) {
		this.result = result;
		this.reason = reason;
	}

	@Override
	public String toString() {
		return "A-ASSOCIATE-RJ result=" + result + " reason=" + reason;
	}
}
