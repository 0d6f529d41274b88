/*
 * Collects shared constants for the DICOM and XDS code: a property file name, key prefixes, error
 * codes, a file type and a file-count limit. The private constructor keeps the class from being
 * instantiated.
 */
package com.ge.med.xds.util;

import com.ge.med.util.ConfigUtil;

public final class Constants {

    /**
     * constant value.
     */
    public static final String CONFIG_FILE = "dicom-adaptor.properties";
    public static final String CONFIG_PREFIX = "xds.";
    public static final String DICOM_PROP_PRRFIX = "xds.dicom.";
    public static final String TAG_PREFIX = "TAG";
    public static final String XDS_REGISTRY_SERVICE_URL = "XDSRegistryServiceURL";
    public static final int MAX_FILE_NUM = 1024;
    public static final String ERROR_NETWORK = "ERROR_NETWORK";
    public static final String ERROR_INTERNAL = "ERROR_INTERNAL";
    public static final String IMAGE_FILE = "imageFile";
    public static final String JPG = "jpg";
    /**
     * Read once from global configuration when this class is initialized, so later configuration
     * changes are not seen here.
     */
    public static final String REGISTER_URL = ConfigUtil.getGlobalPropertyValue(XDS_REGISTRY_SERVICE_URL);
    public static final String EA_SOURCE_ID = "EA_SOURCEID";
    
    /**
     * constructor, as it is just an utility, the constructor is private type.
     */
    private Constants() {
        
    }

}
