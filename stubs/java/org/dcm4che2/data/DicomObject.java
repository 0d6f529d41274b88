/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.data;

import java.util.Date;
import java.util.Iterator;

/** A DICOM data set: attributes ordered by tag. */
public interface DicomObject extends Iterable<DicomElement> {

	DicomElement get(int tag);

	DicomElement add(DicomElement element);

	DicomElement remove(int tag);

	boolean contains(int tag);

	/** Whether the attribute is present with a non-empty value. */
	boolean containsValue(int tag);

	VR vrOf(int tag);

	String getString(int tag);

	String getString(int[] tagPath);

	String[] getStrings(int tag);

	int getInt(int tag);

	Date getDate(int tag);

	DicomElement putString(int tag, VR vr, String value);

	DicomElement putString(int[] tagPath, VR vr, String value);

	DicomElement putInt(int tag, VR vr, int value);

	DicomElement putDate(int tag, VR vr, Date value);

	DicomElement putDate(int[] tagPath, VR vr, Date value);

	DicomElement putBytes(int tag, VR vr, byte[] value);

	DicomElement putSequence(int tag);

	DicomElement putSequence(int[] tagPath);

	/** Sets the file meta information (group 0002) from the SOP class and instance of this object. */
	void initFileMetaInformation(String tsuid);

	/** The group 0002 attributes. */
	DicomObject fileMetaInfo();

	/** The attributes after group 0002. */
	DicomObject dataset();

	/** Character set of string values, from Specific Character Set. */
	String charset();

	Iterator<DicomElement> iterator();

	int size();
}
