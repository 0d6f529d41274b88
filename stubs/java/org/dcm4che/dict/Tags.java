/*
 * Stand-in for the DICOM toolkit dcm4che 1.x (org.dcm4che), which no public registry serves.
 * A small working replacement of the members EAFindSCU calls: a study-root C-FIND SCU over a
 * plain socket (DICOM upper layer PDUs, Implicit or Explicit VR Little Endian), synchronous.
 */
package org.dcm4che.dict;

/** DICOM attribute tags used by the C-FIND keys. */
public final class Tags {
	public static final int QueryRetrieveLevel = 0x00080052;
	public static final int StudyDate = 0x00080020;
	public static final int StudyTime = 0x00080030;
	public static final int AccessionNumber = 0x00080050;
	public static final int StationName = 0x00081010;
	public static final int PatientID = 0x00100020;
	public static final int StudyInstanceUID = 0x0020000D;

	private Tags() {
	}
}
