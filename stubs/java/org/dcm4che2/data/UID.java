/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.data;

/** DICOM unique identifiers used here. */
public final class UID {
	public static final String VerificationSOPClass = "1.2.840.10008.1.1";
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
	public static final String JPEGBaseline1 = "1.2.840.10008.1.2.4.50";
	public static final String JPEGExtended24 = "1.2.840.10008.1.2.4.51";
	public static final String JPEGLosslessNonHierarchical14 = "1.2.840.10008.1.2.4.57";
	public static final String DICOMApplicationContextName = "1.2.840.10008.3.1.1.1";
	public static final String StorageCommitmentPushModelSOPClass = "1.2.840.10008.1.20.1";
	public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";

	private UID() {
	}
}
