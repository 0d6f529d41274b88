/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.dict;

/** DICOM UIDs used by the C-FIND SCU. */
public final class UIDs {
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String ApplicationContext = "1.2.840.10008.3.1.1.1";

	private UIDs() {
	}
}
