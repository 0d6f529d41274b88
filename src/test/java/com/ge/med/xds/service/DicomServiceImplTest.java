/*
 * Tests DicomServiceImpl, a singleton that init configures from a map of xds.dicom properties and
 * that reset clears before and after each test. An upload map holds the image under imageFile and
 * DICOM values under TAG plus the tag string. convertImage2Dicom turns a JPG into a Secondary
 * Capture file carrying those values. It throws ServException for a non-JPG image or a missing
 * Modality. submitDicomFile to a port with no listener fails with the message ERROR_NETWORK.
 */
package com.ge.med.xds.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.ServException;
import com.ge.med.xds.util.DicomServiceUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.io.DicomInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DICOM jobs of the print job sharing: a JPG image becomes a DICOM Secondary Capture file
 * with the RIS tags, and sending it to an unreachable store fails as a network error.
 */
public class DicomServiceImplTest {

    /**
     * A port the operating system chose and that was then closed, so a C-STORE to it is refused.
     */
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        closedPort = socket.getLocalPort();
        socket.close();
        Map<String, String> params = new HashMap<String, String>();
        // SOP instance UIDs are generated under this prefix, as the conversion test checks.
        params.put("xds.dicom.uidPrefix", "1.2.826.0.1.3680043.2.1125");
        params.put("xds.dicom.calledAETitle", "EA");
        params.put("xds.dicom.remoteHost", "127.0.0.1");
        params.put("xds.dicom.remotePort", String.valueOf(closedPort));
        params.put("xds.dicom.callingAETitle", "RIS");
        params.put("xds.dicom.localHost", "127.0.0.1");
        params.put("xds.dicom.localPort", "0");
        // Reset comes before init so that no configuration from an earlier test carries over.
        DicomServiceImpl.reset();
        DicomServiceImpl.init(params);
    }

    @After
    public void tearDown() {
        DicomServiceImpl.reset();
    }

    private static Map<String, Object> upload(File image) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("imageFile", image);
        info.put("TAG" + DicomServiceUtil.toTagString(Tag.PatientID), "P0001");
        info.put("TAG" + DicomServiceUtil.toTagString(Tag.PatientName), "Li^Si");
        info.put("TAG" + DicomServiceUtil.toTagString(Tag.StudyDate), "20261212");
        info.put("TAG" + DicomServiceUtil.toTagString(Tag.StudyTime), "101500");
        info.put("TAG" + DicomServiceUtil.toTagString(Tag.Modality), "OT");
        info.put("TAG" + DicomServiceUtil.toTagString(Tag.StudyInstanceUID), "1.2.3.4.5.6");
        return info;
    }

    private static File jpg(int width, int height) throws Exception {
        File file = File.createTempFile("xdstest", ".jpg");
        // A blank RGB image of the given size written as JPEG; its width and height must reappear
        // as Columns and Rows.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", file);
        return file;
    }

    @Test
    public void convertImage2DicomKeepsTagsAndImageSize() throws Exception {
        File dcm = DicomServiceImpl.getInstance().convertImage2Dicom(upload(jpg(40, 30)), true);
        try {
            DicomInputStream in = new DicomInputStream(dcm);
            DicomObject object = in.readDicomObject();
            in.close();
            assertEquals("P0001", object.getString(Tag.PatientID));
            assertEquals("1.2.3.4.5.6", object.getString(Tag.StudyInstanceUID));
            assertEquals(UID.SecondaryCaptureImageStorage, object.getString(Tag.SOPClassUID));
            // The JPEG is kept encapsulated as Baseline, so PixelData holds two items: the basic
            // offset table and one fragment.
            assertEquals(UID.JPEGBaseline1, object.getString(Tag.TransferSyntaxUID));
            // Rows is the image height (30) and Columns its width (40).
            assertEquals(30, object.getInt(Tag.Rows));
            assertEquals(40, object.getInt(Tag.Columns));
            assertTrue(object.getString(Tag.SOPInstanceUID).startsWith("1.2.826.0.1.3680043.2.1125."));
            assertEquals(2, object.get(Tag.PixelData).countItems());
            // Study ID is SH: at most 16 characters
            String studyID = object.getString(Tag.StudyID);
            assertTrue(studyID, studyID.length() > 0 && studyID.length() <= 16);
        } finally {
            dcm.delete();
        }
    }

    @Test
    public void imageThatIsNotJpgIsRefused() throws Exception {
        // An empty file named .png; the ServException message must mention jpg.
        File png = File.createTempFile("xdstest", ".png");
        try {
            DicomServiceImpl.getInstance().convertImage2Dicom(upload(png), false);
            fail("a png must be refused");
        } catch (ServException e) {
            assertTrue(e.message.contains("jpg"));
        } finally {
            png.delete();
        }
    }

    @Test
    public void missingModalityIsRefused() throws Exception {
        // A valid JPG, so the only fault is the removed Modality entry, which the message must
        // name by its tag string.
        File image = jpg(8, 8);
        Map<String, Object> info = upload(image);
        info.remove("TAG" + DicomServiceUtil.toTagString(Tag.Modality));
        try {
            DicomServiceImpl.getInstance().convertImage2Dicom(info, true);
            fail("a missing modality must be refused");
        } catch (ServException e) {
            assertTrue(e.message.contains(DicomServiceUtil.toTagString(Tag.Modality)));
        }
    }

    @Test
    public void unreachableStoreIsANetworkError() throws Exception {
        // The file is converted first, so any failure that follows can only come from the network
        // step.
        File dcm = DicomServiceImpl.getInstance().convertImage2Dicom(upload(jpg(8, 8)), true);
        try {
            DicomServiceImpl.getInstance().submitDicomFile(dcm);
            fail("nothing listens on port " + closedPort);
        } catch (ServException e) {
            // The message must equal ERROR_NETWORK exactly, not merely contain it.
            assertEquals("ERROR_NETWORK", e.message);
        } finally {
            dcm.delete();
        }
    }
}
