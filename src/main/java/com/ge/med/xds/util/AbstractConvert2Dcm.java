package com.ge.med.xds.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.DateUtils;
import org.dcm4che2.util.UIDUtils;

/**
 * Base for converters that wrap an encoded image stream as DICOM encapsulated pixel data. The
 * shared buffer makes one instance unsafe for concurrent conversions.
 */
public abstract class AbstractConvert2Dcm {
    
    /**
     * buffer for convert.
     */
    private final transient byte[] buffer = new byte[8192]; 
    
    /**
     * convert the raw image file to dicom file.
     * 
     * @param srcFile image file
     * @param attrMap map of attr which need to replace
     * @param dcmFile dicom file
     * @throws IOException
     */
    public abstract void convert(final File srcFile, 
            final Map<String, String> attrMap, 
            final File dcmFile) throws IOException;
    
    /**
     * convert the dataset to dicom file.
     * 
     * @param header header
     * @param len len
     * @param data data
     * @param attrs attr collection
     * @param dcmFile result
     * @throws IOException thrown exception
     */
    protected void convert(final byte[] header, final int len,
            final DataInputStream data, final DicomObject attrs, 
            final File dcmFile) throws IOException {
        // The transfer syntax must already be in attrs; the file meta information is built from
        // it, so an absent value leaves it unset.
        String transferSyntax = attrs.getString(Tag.TransferSyntaxUID);
        attrs.initFileMetaInformation(transferSyntax);
        DicomOutputStream dos = new DicomOutputStream(dcmFile);
        try {
            dos.writeDicomFile(attrs);
            // Length -1 is undefined length, which encapsulated pixel data requires; the item
            // sequence is closed by the delimitation item written at the end.
            dos.writeHeader(Tag.PixelData, VR.OB, -1);
            // The first item is an empty Basic Offset Table, which a single-frame stream may leave
            // empty.
            dos.writeHeader(Tag.Item, null, 0);
            // Item lengths must be even, so an odd length rounds up, e.g. len 1001 gives 1002. len
            // must equal header length plus all bytes read from data, or the item length will not
            // match.
            dos.writeHeader(Tag.Item, null, (len + 1) & ~1); // pad
            if (header != null) {
                dos.write(header, 0, header.length);
            }
            // Copies until read returns -1 at end of stream; an empty stream writes nothing after
            // the header.
            for (int c = data.read(buffer); c > 0; c = data.read(buffer)) {
                dos.write(buffer, 0, c);
            }
            // Writes the one padding byte promised by the rounded item length above.
            if ((len & 1) != 0) // pad
            {
                dos.write(0);
            }
            dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
        } finally {
            // Closing in finally releases the file even when a write fails, though a partly
            // written file is left behind.
            dos.close();
        }
    }
    
    /**
     * map object of type (String, String) is converted in DicomObject.
     * 
     * @param attrMap
     *            the original map
     * @return the converted object
     */
    protected static DicomObject mapToDicomObject(
            final Map<String, String> attrMap) {
        // Each key is a tag path string understood by Tag.toTagPath; the VR of the last tag comes
        // from the dictionary, not from the value.
        BasicDicomObject object = new BasicDicomObject();
        for (Map.Entry<String, String> entry : attrMap.entrySet()) {
            String key = entry.getKey();
            int[] tagPath = Tag.toTagPath(key);
            VR tagVr = object.vrOf(tagPath[tagPath.length - 1]);
            if (tagVr == VR.SQ) {
                // Sequence entries only create an empty sequence; the map value is ignored.
                object.putSequence(tagPath);
            } else if (tagVr == VR.DT) {
                // DT and TM values are parsed into dates so they are stored in DICOM format rather
                // than as raw text.
                object.putDate(tagPath, tagVr, DateUtils.parseDT(
                        entry.getValue(), false));
            } else if (tagVr == VR.TM) {
                object.putDate(tagPath, tagVr, DateUtils.parseTM(
                        entry.getValue(), false));
            } else {
                object.putString(tagPath, tagVr, entry.getValue());
            }
        }
        return object;
    }
    
    /**
     * ensure the object has selector, if not, generate it.
     * 
     * @param attrs
     *            object which to operate
     * @param tag
     *            the tag of the selactor
     */
    protected static void ensureUID(
            final DicomObject attrs, final int tag) {
        // Only an absent or empty value is replaced, so a supplied UID is never overwritten.
        if (!attrs.containsValue(tag)) {
            attrs.putString(tag, VR.UI, UIDUtils.createUID());
        }
    }
    
    /**
     * ensure the object has selector, if not, generate it.
     * 
     * @param attrs
     *            object which to operate
     * @param tag
     *            the tag of the selector
     * @param val
     *            selector
     */
    protected static void ensureCS(
            final DicomObject attrs, final int tag, final String val) {
        // Keeps an existing value and writes val only when the tag has no value.
        if (!attrs.containsValue(tag)) {
            attrs.putString(tag, VR.CS, val);
        }
    }
}
