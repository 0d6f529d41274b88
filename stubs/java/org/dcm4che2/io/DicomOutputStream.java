/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Writes DICOM Part 10 files and data sets in Explicit VR Little Endian (or Implicit VR Little
 * Endian when that is the transfer syntax); sequences and items are written with undefined length.
 */
public class DicomOutputStream extends FilterOutputStream {
	private boolean explicitVR = true;

	public DicomOutputStream(OutputStream out) {
		super(out);
	}

	public DicomOutputStream(File file) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(file)));
	}

	/** Whether data set elements are written with explicit VR. */
	public boolean isExplicitVR() {
		return explicitVR;
	}

	public void setExplicitVR(boolean explicitVR) {
		this.explicitVR = explicitVR;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/**
	 * Writes the preamble, "DICM", the group 0002 attributes of attrs (with their group length,
	 * explicit VR) and then its other attributes in the transfer syntax named there.
	 */
	public void writeDicomFile(DicomObject attrs) throws IOException {
		DicomObject meta = attrs.fileMetaInfo();
		String tsuid = meta.getString(Tag.TransferSyntaxUID);
		if (tsuid == null) {
			throw new IllegalArgumentException("Missing Transfer Syntax UID (0002,0010)");
		}
		write(new byte[128], 0, 128);
		write(new byte[] { 'D', 'I', 'C', 'M' }, 0, 4);
		writeFileMetaInformation(meta);
		writeDataset(attrs.dataset(), tsuid);
	}

	public void writeFileMetaInformation(DicomObject meta) throws IOException {
		explicitVR = true;
		int groupLength = 0;
		for (DicomElement e : meta) {
			if (e.tag() != Tag.FileMetaInformationGroupLength) {
				groupLength += headerLength(e.vr()) + e.getBytes().length;
			}
		}
		writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
		writeInt(groupLength);
		for (DicomElement e : meta) {
			if (e.tag() != Tag.FileMetaInformationGroupLength) {
				writeElement(e);
			}
		}
	}

	public void writeDataset(DicomObject attrs, String tsuid) throws IOException {
		// Any syntax other than Implicit VR Little Endian is written as Explicit VR Little Endian.
		// Unlike dcm4che2, this stub neither writes Big Endian nor deflates the data set.
		explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
		for (DicomElement e : attrs) {
			if ((e.tag() >>> 16) > 2) {
				writeElement(e);
			}
		}
	}

	private int headerLength(VR vr) {
		return explicitVR && vr.hasLongHeader() ? 12 : 8;
	}

	private void writeElement(DicomElement e) throws IOException {
		if (e.hasItems()) {
			writeHeader(e.tag(), VR.SQ, -1);
			for (int i = 0; i < e.countItems(); i++) {
				writeHeader(Tag.Item, null, -1);
				for (DicomElement child : e.getDicomObject(i)) {
					writeElement(child);
				}
				writeHeader(Tag.ItemDelimitationItem, null, 0);
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} else if (e.hasFragments()) {
			writeHeader(e.tag(), e.vr(), -1);
			for (byte[] fragment : e.getFragments()) {
				writeHeader(Tag.Item, null, (fragment.length + 1) & ~1);
				write(fragment, 0, fragment.length);
				if ((fragment.length & 1) != 0) {
					write(0);
				}
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} else {
			byte[] b = e.getBytes();
			writeHeader(e.tag(), e.vr(), b.length);
			write(b, 0, b.length);
		}
	}

	/**
	 * Writes an element header: tag, then (explicit VR, not for items and delimiters) the VR, then
	 * the length; -1 is undefined length.
	 */
	public void writeHeader(int tag, VR vr, int len) throws IOException {
		writeShort(tag >>> 16);
		writeShort(tag);
		if (vr == null || (tag >>> 16) == 0xFFFE) {
			writeInt(len);
			return;
		}
		if (!explicitVR) {
			writeInt(len);
			return;
		}
		int code = vr.code();
		write(code >> 8);
		write(code);
		if (vr.hasLongHeader()) {
			write(0);
			write(0);
			writeInt(len);
		} else {
			if (len < 0 || len > 0xFFFF) {
				throw new IOException("Value too long for " + vr + ": " + len);
			}
			writeShort(len);
		}
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private void writeInt(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
		out.write((v >> 16) & 0xff);
		out.write((v >> 24) & 0xff);
	}
}
