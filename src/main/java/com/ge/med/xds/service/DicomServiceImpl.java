/*
 * Converts uploaded JPEG images into DICOM Secondary Capture files, sends them over DICOM to a
 * configured remote node, and withdraws documents through a SOAP call. init must run once with the
 * xds.dicom.* parameters before getInstance. It builds the single instance, which owns one
 * DcmSender and one Jpg2Dcm. convertImage2Dicom merges caller tags with generated UIDs, dates and
 * fixed values, checks the required patient and study tags, and writes a temporary .dcm file.
 * submitDicomFile sends that file, starting the sender on first use, and reads back its Study
 * Instance UID.
 */
package com.ge.med.xds.service;

import com.ge.med.ServException;
import com.ge.med.xds.util.Constants;
import com.ge.med.xds.util.DcmSender;
import com.ge.med.xds.util.DicomServiceUtil;
import com.ge.med.xds.util.Jpg2Dcm;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.util.CloseUtils;
import org.dcm4che2.util.DateUtils;
import org.dcm4che2.util.UIDUtils;

/**
 * Implements IDicomService interface.
 */
public class DicomServiceImpl implements IDicomService {
    private static final Logger LOGGER = Logger.getLogger(DicomServiceImpl.class);
    /**
     * Prefix and suffix for File.createTempFile, giving names like tmpD<random>.dcm in the system
     * temp directory.
     */
    private static final String DCM_PREFIX = "tmpD";
    private static final String DCM_SUFFIX = ".dcm";
    /**
     * Used as Specific Character Set only when the caller supplies none.
     */
    private static final String DEFAULT_CHARSET = "ISO_IR 100";
    /**
     * Always written as Image Type, replacing any caller value.
     */
    private static final String DEFAULT_IMAGE_TYPE = "ORIGINAL\\PRIMARY";
    /**
     * Instance Number and Series Number are both set to this value, and each conversion also gets
     * a new Series Instance UID.
     */
    private static final int DEFAULT_SERIAL_START = 1;
    private static DicomServiceImpl instance;
    /**
     * Set by init and cleared only by reset; a second init without a reset throws.
     */
    private static boolean isInitialized;

    /**
     * UID root passed to every createUID call in this class.
     */
    private final transient String uidPrefix;
    private transient DcmSender sender;
    private transient Jpg2Dcm jpg2Dcm;
    /**
     * False until the first submit call starts the sender.
     */
    private transient boolean senderStarted;

    /**
     * Integer.parseInt throws NumberFormatException when xds.dicom.localPort or
     * xds.dicom.remotePort is missing or not numeric. In that case init fails before the instance
     * is stored and before isInitialized is set.
     */
    private DicomServiceImpl(Map<String, String> params) {
        logParams(params);
        // The default 2.25 is used when xds.dicom.uidPrefix is absent, and the same root is also
        // given to UIDUtils.setRoot.
        uidPrefix = StringUtils.defaultString(params.get("xds.dicom.uidPrefix"), "2.25");
        UIDUtils.setRoot(uidPrefix);

        // The called AE title, host and port describe the remote node; the calling ones describe
        // this side. All are taken from params unchanged.
        String calledAETitle = params.get("xds.dicom.calledAETitle");
        String remoteHost = params.get("xds.dicom.remoteHost");
        String remotePort = params.get("xds.dicom.remotePort");

        String callingAETitle = params.get("xds.dicom.callingAETitle");
        String localHost = params.get("xds.dicom.localHost");
        String localPort = params.get("xds.dicom.localPort");

        jpg2Dcm = new Jpg2Dcm();

        sender = new DcmSender();
        sender.setCalledAETitle(calledAETitle);
        sender.setCallingAETitle(callingAETitle);
        sender.setLocalHost(localHost);
        sender.setLocalPort(Integer.parseInt(localPort));
        sender.setRemoteHost(remoteHost);
        sender.setRemotePort(Integer.parseInt(remotePort));
        sender.setStorageCommitment(false);
    }

    private void logParams(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            LOGGER.debug(entry.getKey() + " : " + entry.getValue());
        }
    }

    /**
     * Throws if already initialized. The instance is created only when none exists, and then the
     * flag is set, so the constructor runs at most once per init and reset cycle.
     */
    public static void init(Map<String, String> params) throws ServException {
        if (isInitialized) {
            throw new ServException(Constants.ERROR_INTERNAL, "Already initialized!");
        } else {
            synchronized (DicomServiceImpl.class) {
                if (null == instance) {
                    instance = new DicomServiceImpl(params);
                }
                isInitialized = true;
            }
        }
    }

    /**
     * Drops the instance and the flag so init can run again. It does not touch the old instance's
     * sender.
     */
    public static void reset() {
        isInitialized = false;
        instance = null;
    }

    /**
     * Throws instead of creating an instance, because construction needs the parameters that are
     * passed to init.
     */
    public static DicomServiceImpl getInstance() throws ServException {
        if (instance == null) {
            throw new ServException(Constants.ERROR_INTERNAL,
                    "Please call DicomServiceImpl.init() prior to getInstance() method.");
        }
        return instance;
    }

    /**
     * The checks run in order: the IMAGE_FILE entry must be a File, its extension must match
     * Constants.JPG ignoring case, and the file must exist. Each failure throws ServException
     * before any temporary file is made.
     */
    @Override
    public File convertImage2Dicom(Map<String, Object> uploadFileInfoMap, boolean isDeleteImageFile)
            throws ServException {
        File imageFile = null;
        File dcmFile = null;
        try {
            if (!uploadFileInfoMap.containsKey(Constants.IMAGE_FILE)
                    || !(uploadFileInfoMap.get(Constants.IMAGE_FILE) instanceof File)) {
                throw new ServException("IllegalArgumentException: not contain image file.");
            }

            imageFile = (File) uploadFileInfoMap.get(Constants.IMAGE_FILE);
            LOGGER.debug(imageFile.getAbsolutePath());

            String extension = FilenameUtils.getExtension(imageFile.getName());
            if (!Constants.JPG.equalsIgnoreCase(extension)) {
                throw new ServException("The image file is not invalid, and it should be jpg.");
            }

            if (!imageFile.exists()) {
                throw new ServException("File not found: " + imageFile.getAbsolutePath());
            }

            Map<String, String> tagsMap = parseTagsOfImage(uploadFileInfoMap);

            long startTime = System.currentTimeMillis();
            jpg2Dcm.setNoAPPn(false);
            // The temporary file is created only after tag parsing and validation, so a
            // ServException from those steps leaves dcmFile null. An IOException during conversion
            // can still find the file and delete it.
            dcmFile = File.createTempFile(DCM_PREFIX, DCM_SUFFIX);
            jpg2Dcm.convert(imageFile, tagsMap, dcmFile);
            long endTime = System.currentTimeMillis();
            LOGGER.debug("Encapsulated  " + imageFile + "  to  " + dcmFile + "  in  " + (endTime - startTime) + " ms. ");

            return dcmFile;
        } catch (IOException e) {
            FileUtils.deleteQuietly(dcmFile);
            LOGGER.error(e.getMessage(), e);
            throw new ServException(Constants.ERROR_INTERNAL);
        } finally {
            // Runs on success and on every failure, including the validation throws. So with
            // isDeleteImageFile the JPEG is removed even when no DICOM file was made. imageFile
            // may still be null here, which deleteQuietly accepts.
            if (isDeleteImageFile) {
                FileUtils.deleteQuietly(imageFile);
            }
        }
    }

    @Override
    public String submitDicomFile(File dcmFile) throws ServException {
        LOGGER.debug("Submit dicom file to EA server.");

        try {
            // Lazy start DcmSender
            if (!senderStarted) {
                sender.start();
                // The flag is set only after start returns, so a start that throws IOException is
                // tried again on the next submit.
                senderStarted = true;
            }
            sender.send(dcmFile);
            // The UID is read back from the sent file rather than from the tag map, so it reflects
            // what was written, including a generated one. A read failure is reported as
            // ERROR_NETWORK like a send failure.
            return getStudyInstanceUidFromDcmFile(dcmFile);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(Constants.ERROR_NETWORK);
        }
    }

    /**
     * Sends all files in one call but returns the Study Instance UID of the first file only, so
     * the files are expected to belong to one study. With an empty list, get(0) throws
     * IndexOutOfBoundsException if send returns normally.
     */
    public String submitDicomFile(List<File> dcmFilesSameStudyInstanceUID) throws ServException {
        LOGGER.debug("Submit dicom file list to EA server.");

        try {
            // Lazy start DcmSender
            if (!senderStarted) {
                sender.start();
                senderStarted = true;
            }
            sender.send(dcmFilesSameStudyInstanceUID);
            return getStudyInstanceUidFromDcmFile(dcmFilesSameStudyInstanceUID.get(0));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(Constants.ERROR_NETWORK);
        }
    }

    /**
     * The finally block deletes every file, whether sending succeeded or threw.
     */
    public String submitDicomFiles(List<File> dcmFiles, boolean isDeleteDicomFile) throws ServException {
        try {
            return submitDicomFile(dcmFiles);
        } finally {
            if (isDeleteDicomFile) {
                for (File dcmFile : dcmFiles) {
                    FileUtils.deleteQuietly(dcmFile);
                }
            }
        }
    }

    public void stopDcmSender() {
        sender.stop();
    }

    /**
     * Order matters. Caller tags come first, then the generated defaults overwrite the same keys.
     * Transfer syntax and charset are filled only if absent, then SOP Class, Acquisition Context
     * Sequence and Image Type are forced. Validation runs last on the merged map. Example: a
     * caller's SOP Instance UID is replaced, while a caller's Study Instance UID and Transfer
     * Syntax are kept.
     */
    private Map<String, String> parseTagsOfImage(Map<String, Object> uploadFileInfoMap) throws ServException {
        Map<String, String> tagsMap = getTags(uploadFileInfoMap);
        appendDefaultTags(tagsMap);

        // JPEG Baseline (UID.JPEGBaseline1) is used when the caller gives no transfer syntax.
        String transferSyntax = StringUtils.defaultString(tagsMap.get(DicomServiceUtil
                .toTagString(Tag.TransferSyntaxUID)), UID.JPEGBaseline1);
        tagsMap.put(DicomServiceUtil.toTagString(Tag.TransferSyntaxUID), transferSyntax);

        String charset = StringUtils.defaultString(tagsMap.get(DicomServiceUtil
                .toTagString(Tag.SpecificCharacterSet)), DEFAULT_CHARSET);
        tagsMap.put(DicomServiceUtil.toTagString(Tag.SpecificCharacterSet), charset);

        tagsMap.put(DicomServiceUtil.toTagString(Tag.SOPClassUID), UID.SecondaryCaptureImageStorage);
        tagsMap.put(DicomServiceUtil.toTagString(Tag.AcquisitionContextSequence), "");
        tagsMap.put(DicomServiceUtil.toTagString(Tag.ImageType), DEFAULT_IMAGE_TYPE);
        // Check tags
        validateTags(tagsMap);

        return tagsMap;
    }

    /**
     * Keeps only keys that start with TAG_PREFIX and strips the prefix, so the key TAG_PREFIX + K
     * is stored as K. Values are cast to String, so a non-String value under such a key throws
     * ClassCastException. The TreeMap orders keys as strings.
     */
    private Map<String, String> getTags(Map<String, Object> uploadFileInfoMap) {
        Map<String, String> tagProperties = new TreeMap<>();
        for (Map.Entry<String, Object> entry : uploadFileInfoMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(Constants.TAG_PREFIX)) {
                String value = (String) uploadFileInfoMap.get(key);
                tagProperties.put(key.substring(Constants.TAG_PREFIX.length()), value);
            }
        }
        return tagProperties;
    }

    /**
     * Each of the five tags must be present with a non-empty value after defaults are merged.
     * Otherwise ServException names the first missing tag in this check order.
     */
    private void validateTags(Map<String, String> properties) throws ServException {
        // 0010, 0020 Patient ID
        assertTagExist(properties, DicomServiceUtil.toTagString(Tag.PatientID));
        // 0010, 0010 Patient Name
        assertTagExist(properties, DicomServiceUtil.toTagString(Tag.PatientName));
        // 0008, 0020 Study Date
        assertTagExist(properties, DicomServiceUtil.toTagString(Tag.StudyDate));
        // 0008, 0030 Study Time
        assertTagExist(properties, DicomServiceUtil.toTagString(Tag.StudyTime));
        // 0008, 0060 Modality
        assertTagExist(properties, DicomServiceUtil.toTagString(Tag.Modality));
    }

    private void assertTagExist(Map<String, String> properties, String tag) throws ServException {
        // Covers both an absent key and a key mapped to null or empty text.
        if (!properties.containsKey(tag) || StringUtils.isEmpty(properties.get(tag))) {
            throw new ServException("The tag[" + tag + "] is empty");
        }
    }

    /**
     * Overwrites any caller value for every key it writes except Study Instance UID. All date and
     * time tags come from one Date, so they agree. Study ID is the last 16 characters of a freshly
     * generated UID, and StringUtils.right returns the whole UID if it is shorter.
     */
    private void appendDefaultTags(Map<String, String> properties) {
        // 0010, 0022 Type of Patient ID
        properties.put(DicomServiceUtil.toTagString(Tag.TypeOfPatientID), "TEXT");
        // 0008, 0018 SOP Instance UID
        properties.put(DicomServiceUtil.toTagString(Tag.SOPInstanceUID), UIDUtils.createUID(uidPrefix));
        // 0020, 0010 Study ID
        properties.put(DicomServiceUtil.toTagString(Tag.StudyID), StringUtils.right(UIDUtils.createUID(uidPrefix), 16));
        // 0020, 000D Study Instance UID
        if (StringUtils.isBlank(properties.get(DicomServiceUtil.toTagString(Tag.StudyInstanceUID)))) {
            // Generated only when the caller's value is missing, empty or whitespace.
            properties.put(DicomServiceUtil.toTagString(Tag.StudyInstanceUID), UIDUtils.createUID(uidPrefix));
        }
        LOGGER.info("study instance uid: " + properties.get(DicomServiceUtil.toTagString(Tag.StudyInstanceUID)));
        // 0020, 000E Series Instance UID
        properties.put(DicomServiceUtil.toTagString(Tag.SeriesInstanceUID), UIDUtils.createUID(uidPrefix));
        // 0020, 0013 Instance Number
        properties.put(DicomServiceUtil.toTagString(Tag.InstanceNumber), String.valueOf(DEFAULT_SERIAL_START));
        // 0020, 0011 Series Number
        properties.put(DicomServiceUtil.toTagString(Tag.SeriesNumber), String.valueOf(DEFAULT_SERIAL_START));

        // 0008, 0012 Instance Creation Date
        // 0008, 0013 Instance Creation Time
        Date now = new Date();
        properties.put(DicomServiceUtil.toTagString(Tag.InstanceCreationDate), DateUtils.formatDA(now));
        properties.put(DicomServiceUtil.toTagString(Tag.InstanceCreationTime), DateUtils.formatTM(now));
        // 0008, 0021 Series Date
        // 0008, 0031 Series Time
        properties.put(DicomServiceUtil.toTagString(Tag.SeriesDate), DateUtils.formatDA(now));
        properties.put(DicomServiceUtil.toTagString(Tag.SeriesTime), DateUtils.formatTM(now));
        // 0008, 0023 Content Date
        // 0008, 0033 Content Time
        properties.put(DicomServiceUtil.toTagString(Tag.ContentDate), DateUtils.formatDA(now));
        properties.put(DicomServiceUtil.toTagString(Tag.ContentTime), DateUtils.formatTM(now));
    }

    /**
     * The stream is closed in the finally block even when reading throws. The IOException
     * propagates to the submit methods, which turn it into ERROR_NETWORK.
     */
    public String getStudyInstanceUidFromDcmFile(File dcmFile) throws IOException {
        DicomInputStream input = null;
        try {
            input = new DicomInputStream(dcmFile);
            DicomObject dcmObj = input.readDicomObject();
            return dcmObj.getString(Tag.StudyInstanceUID);
        } finally {
            CloseUtils.safeClose(input);
        }
    }

    /**
     * Builds a SOAP request from the patient and document IDs, posts it to Constants.REGISTER_URL
     * and hands the reply to DicomServiceUtil.parseResponse. It uses none of the instance's
     * fields.
     */
    public void withdrawDocuments(String patientID, String documentUID) throws ServException {
        LOGGER.debug("Withdraw documents with patientID[" + patientID + "]; documentUID[" + documentUID + "]");

        String soapRequest = DicomServiceUtil.getSoapRequest(patientID, documentUID);
        String soapResponse = DicomServiceUtil.withdrawDocuments(Constants.REGISTER_URL, soapRequest);
        DicomServiceUtil.parseResponse(soapResponse);
    }

    /**
     * Replaces the converter built by the constructor.
     */
    public void setJpg2Dcm(Jpg2Dcm jpg2Dcm) {
        this.jpg2Dcm = jpg2Dcm;
    }

    /**
     * Replaces the sender built by the constructor, along with its AE titles, hosts and ports;
     * senderStarted is left as it is.
     */
    public void setSender(DcmSender sender) {
        this.sender = sender;
    }
}
