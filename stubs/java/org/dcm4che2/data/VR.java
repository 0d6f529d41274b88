/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.data;

/** DICOM value representations. */
public enum VR {
	AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB(true), OF(true), OW(true), PN, SH, SL, SQ(true), SS, ST, TM, UI,
	UL, UN(true), US, UT(true);

	private final boolean longHeader;

	VR() {
		this(false);
	}

	VR(boolean longHeader) {
		this.longHeader = longHeader;
	}

	/** Whether explicit VR encoding uses 2 reserved bytes and a 4 byte length. */
	public boolean hasLongHeader() {
		return longHeader;
	}

	/** Padding byte for odd-length values. */
	public int padding() {
		return this == UI || this == OB || this == UN ? 0 : ' ';
	}

	public int code() {
		return (name().charAt(0) << 8) | name().charAt(1);
	}

	public static VR valueOf(int code) {
		String s = new String(new char[] { (char) ((code >> 8) & 0xff), (char) (code & 0xff) });
		for (VR vr : values()) {
			if (vr.name().equals(s)) {
				return vr;
			}
		}
		return UN;
	}
}
