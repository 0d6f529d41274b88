/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.net;

/** A proposed presentation context: id, abstract syntax and transfer syntaxes. */
public class PresContext {
	final int pcid;
	final String asuid;
	final String[] tsuids;

	PresContext(int pcid, String asuid, String[] tsuids) {
		this.pcid = pcid;
		this.asuid = asuid;
		this.tsuids = tsuids;
	}
}
