package com.ge.med.xds.service;

import com.ge.med.ServException;

import java.io.File;
import java.util.Map;

/**
 * Interface for DICOM service.
 */
public interface IDicomService {

    /**
     * Convert jpg image into Dicom.
     *
     * @param uploadFileInfoMap
     *            contain jpg image and tags info
     * @param isDeleteImageFile
     *            whether to delete jpg image file
     * @return Dicom file
     * @throws ServException
     *             exception for convert
     */
    File convertImage2Dicom(Map<String, Object> uploadFileInfoMap, boolean isDeleteImageFile) throws ServException;

    /**
     * Submit dicom file to EA server.
     *
     * @param dcmFile
     *            DICOM file
     * @throws ServException
     *             exception for submission
     * @return studyInstanceUid DICOM instance UID
     */
    String submitDicomFile(File dcmFile) throws ServException;

}
