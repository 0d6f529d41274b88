/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One attribute: its value bytes (little endian, even length), or its items when it is a
 * sequence, or its fragments when it is encapsulated pixel data.
 */
public class DicomElement {
	private final int tag;
	private final VR vr;
	private byte[] value;
	private List<DicomObject> items;
	private List<byte[]> fragments;

	public DicomElement(int tag, VR vr, byte[] value) {
		this.tag = tag;
		this.vr = vr;
		this.value = value == null ? new byte[0] : value;
	}

	public static DicomElement sequence(int tag) {
		DicomElement e = new DicomElement(tag, VR.SQ, null);
		e.items = new ArrayList<DicomObject>();
		return e;
	}

	public static DicomElement fragments(int tag, VR vr) {
		DicomElement e = new DicomElement(tag, vr, null);
		e.fragments = new ArrayList<byte[]>();
		return e;
	}

	public int tag() {
		return tag;
	}

	public VR vr() {
		return vr;
	}

	public byte[] getBytes() {
		return value;
	}

	public boolean hasItems() {
		return items != null;
	}

	public boolean hasFragments() {
		return fragments != null;
	}

	public int countItems() {
		return items != null ? items.size() : fragments != null ? fragments.size() : 0;
	}

	public DicomObject getDicomObject(int index) {
		return items.get(index);
	}

	public DicomObject addDicomObject(DicomObject item) {
		items.add(item);
		return item;
	}

	public List<byte[]> getFragments() {
		return fragments;
	}

	public void addFragment(byte[] fragment) {
		fragments.add(fragment);
	}

	public boolean isEmpty() {
		if (items != null) {
			return items.isEmpty();
		}
		if (fragments != null) {
			return fragments.isEmpty();
		}
		return value.length == 0;
	}
}
