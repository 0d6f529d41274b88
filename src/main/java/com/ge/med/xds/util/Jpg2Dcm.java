package com.ge.med.xds.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Encapsulates a JPEG file as a DICOM Secondary Capture image: the image attributes (rows,
 * columns, samples, bits) come from the JPEG frame header, the other attributes from the given
 * tag map. The JPEG stream itself is copied unchanged, without its APPn segments when noAPPn is
 * set.
 */
public class Jpg2Dcm extends AbstractConvert2Dcm {

	private static final Logger LOGGER = Logger.getLogger(Jpg2Dcm.class);

	private static final int SOI = 0xD8;
	private static final int SOS = 0xDA;
	private static final int SOF0 = 0xC0;
	private static final int SOF15 = 0xCF;
	private static final int APP0 = 0xE0;
	private static final int APP15 = 0xEF;

	/**
	 * Leave the APPn segments (JFIF, EXIF, ...) out of the encapsulated stream.
	 */
	private transient boolean noAPPn;

	public void setNoAPPn(final boolean noAPPn) {
		this.noAPPn = noAPPn;
	}

	public boolean isNoAPPn() {
		return noAPPn;
	}

	@Override
	public void convert(final File srcFile, final Map<String, String> attrMap, final File dcmFile) throws IOException {
		// Images with four or more components are re-encoded as RGB JPEG first, since DICOM JPEG
		// photometric interpretations have at most three samples.
		File jpgFile = File.createTempFile("xdsjpg", ".jpg");
		try {
			DcmCompliant.makeJpgCompatible(srcFile, jpgFile);
			DicomObject attrs = mapToDicomObject(attrMap);
			DataInputStream data = new DataInputStream(new BufferedInputStream(new FileInputStream(jpgFile)));
			try {
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				// Reads the stream only up to the end of the SOS segment. The scan data left in
				// data is copied after the header by the convert call below, so nothing may read
				// from data in between.
				int[] frame = readHeader(data, header);
				// The item holds the header copied above plus the rest of the stream, so its length
				// is the file length less the APPn bytes left out.
				int len = (int) jpgFile.length() - frame[4];
				LOGGER.debug("JPEG " + frame[2] + "x" + frame[1] + ", " + frame[3] + " samples, " + frame[0]
						+ " bits, " + frame[4] + " bytes of APPn left out");
				fillImageAttributes(attrs, frame);
				convert(header.toByteArray(), len, data, attrs, dcmFile);
			} finally {
				// Closed here, before the outer finally deletes the temporary file it reads.
				data.close();
			}
		} finally {
			FileUtils.deleteQuietly(jpgFile);
		}
	}

	/**
	 * Reads the JPEG markers from SOI up to and including the SOS segment, copying them into
	 * header (without APPn segments when noAPPn is set). Returns {bits, rows, columns, samples,
	 * bytes left out, SOF marker}.
	 */
	private int[] readHeader(final DataInputStream in, final ByteArrayOutputStream header) throws IOException {
		int[] frame = new int[6];
		if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != SOI) {
			throw new IOException("The file is not in JPEG format.");
		}
		header.write(0xFF);
		header.write(SOI);
		boolean sofFound = false;
		while (true) {
			int ff = in.readUnsignedByte();
			if (ff != 0xFF) {
				throw new IOException("Invalid JPEG marker structure.");
			}
			int marker = in.readUnsignedByte();
			// Extra 0xFF bytes before a marker are fill bytes and are skipped.
			while (marker == 0xFF) {
				marker = in.readUnsignedByte();
			}
			int segLen = in.readUnsignedShort();
			// The segment length counts its own two bytes, so the body is two bytes shorter.
			byte[] seg = new byte[segLen - 2];
			in.readFully(seg);
			// C4 (DHT), C8 (JPG) and CC (DAC) share the SOF range but are not frame headers. A
			// frame header body starts with precision, height, width and component count.
			if (marker >= SOF0 && marker <= SOF15 && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				frame[0] = seg[0] & 0xff;
				frame[1] = ((seg[1] & 0xff) << 8) | (seg[2] & 0xff);
				frame[2] = ((seg[3] & 0xff) << 8) | (seg[4] & 0xff);
				frame[3] = seg[5] & 0xff;
				frame[5] = marker;
				sofFound = true;
			}
			if (noAPPn && marker >= APP0 && marker <= APP15) {
				// The two marker bytes plus segLen, e.g. an APP0 with segLen 16 takes 18 bytes of
				// the file.
				frame[4] += segLen + 2;
			} else {
				header.write(0xFF);
				header.write(marker);
				header.write(segLen >> 8);
				header.write(segLen);
				header.write(seg, 0, seg.length);
			}
			// SOS is the last segment copied; the entropy-coded data after it stays in the stream.
			if (marker == SOS) {
				break;
			}
		}
		if (!sofFound) {
			throw new IOException("No JPEG frame header found.");
		}
		return frame;
	}

	/** Sets the image pixel attributes, the SOP class and the UIDs an image needs. */
	private void fillImageAttributes(final DicomObject attrs, final int[] frame) {
		int samples = frame[3];
		attrs.putInt(Tag.SamplesPerPixel, VR.US, samples);
		if (samples == 3) {
			attrs.putString(Tag.PhotometricInterpretation, VR.CS, "YBR_FULL_422");
			attrs.putInt(Tag.PlanarConfiguration, VR.US, 0);
		} else {
			attrs.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		}
		attrs.putInt(Tag.Rows, VR.US, frame[1]);
		attrs.putInt(Tag.Columns, VR.US, frame[2]);
		int bits = frame[0];
		// Samples of more than 8 bits need 16 bits each, e.g. a 12-bit JPEG gives allocated 16,
		// stored 12, high bit 11.
		attrs.putInt(Tag.BitsAllocated, VR.US, bits > 8 ? 16 : 8);
		attrs.putInt(Tag.BitsStored, VR.US, bits);
		attrs.putInt(Tag.HighBit, VR.US, bits - 1);
		attrs.putInt(Tag.PixelRepresentation, VR.US, 0);
		// SOF3, SOF7, SOF11 and SOF15 are the lossless processes.
		boolean lossless = frame[5] == 0xC3 || frame[5] == 0xC7 || frame[5] == 0xCB || frame[5] == 0xCF;
		// A value given in the tag map wins over the one derived here, as for the transfer syntax
		// and SOP class below.
		if (!attrs.containsValue(Tag.LossyImageCompression)) {
			attrs.putString(Tag.LossyImageCompression, VR.CS, lossless ? "00" : "01");
		}
		if (!attrs.containsValue(Tag.TransferSyntaxUID)) {
			// Only SOF3 maps to lossless and only SOF0 to baseline; every other frame type is
			// written as JPEG extended.
			attrs.putString(Tag.TransferSyntaxUID, VR.UI, frame[5] == 0xC3 ? UID.JPEGLosslessNonHierarchical14
					: frame[5] == SOF0 ? UID.JPEGBaseline1 : UID.JPEGExtended24);
		}
		if (!attrs.containsValue(Tag.SOPClassUID)) {
			attrs.putString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		}
		ensureCS(attrs, Tag.ConversionType, "WSD");
		ensureUID(attrs, Tag.StudyInstanceUID);
		ensureUID(attrs, Tag.SeriesInstanceUID);
		ensureUID(attrs, Tag.SOPInstanceUID);
	}
}
