package com.ge.med.util;

import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

/**
 * Reads the global configuration (globe.properties) through {@link PropertyUtil}
 * and reloads it when the file changes.
 */
public final class GlobeConfigUtil {
    /**
     * Interval of the file change monitor, in milliseconds.
     */
    public static final int MONITOR_INTERVAL = 30000;

    /**
     * Absolute path of the global property file.
     */
    public static final String GLOBE_PROPERTY_FILE_PATH = System.getProperty("user.home") + "/rispacsconf/globe.properties";

    /**
     * Static initialisation watches the file and loads it; a failure is only logged, which leaves
     * globalProperties null.
     */
    private static final Logger LOGGER = Logger.getLogger(GlobeConfigUtil.class);

    private static FileAlterationMonitor monitor;
    private static FileAlterationObserver observer;

    private static Properties globalProperties;

    static {
        // watch globe.properties and reload it on change
        File globalFile = new File(GLOBE_PROPERTY_FILE_PATH);
        // The observer watches the parent directory, filtered to this one file name, so that a
        // file that is replaced or created is still noticed.
        observer = new FileAlterationObserver(globalFile.getParentFile(), FileFilterUtils.nameFileFilter(globalFile.getName()));
        observer.addListener(new FileAlterationListenerAdaptor() {

            @Override
            public synchronized void onFileChange(File file) {
                try {
                    globalProperties = PropertyUtil.readPropertiesFile(GLOBE_PROPERTY_FILE_PATH);
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }

        });

        // start the monitor and load the initial properties
        monitor = new FileAlterationMonitor(MONITOR_INTERVAL, new FileAlterationObserver[] { observer });
        try {
            // The monitor is started before the first read, so if the read fails the file is still
            // reloaded on its next change.
            monitor.start();
            globalProperties = PropertyUtil.readPropertiesFile(globalFile);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

    }

    private GlobeConfigUtil() {
        // Do nothing
    }

    /**
     * @param key
     *            property key
     * @return property value which key is defined.
     */
    public static String getGlobalPropertyValue(String key) {
        // Throws NullPointerException if the file could not be loaded at startup and has not
        // changed since.
        return globalProperties.getProperty(key);
    }

    /**
     * @param propFile
     *            property file path
     * @param propKey
     *            property key
     * @return String
     * @see PropertyUtil#getPropertyValue(String, String)
     * @deprecated
     */
    @Deprecated
    public static String getPropertyValue(String propFile, String propKey) {
        return PropertyUtil.getPropertyValue(propFile, propKey);
    }

    /**
     * @param key
     *            property key
     * @param value
     *            property value
     * @return result of {@link PropertyUtil#setPropertyValue(String, String, String)}.
     */
    public static Object setGlobalPropertyValue(String key, String value) {
        // account lockout times are also passed to the PACS
        if ("lockoutTimes".equals(key)) {
            try {
                RXServerFactory rxServFactory = RXServerFactory.instance();
                IConfigSystem configSys = rxServFactory.createConfigSystem();
                configSys.toSetAccountLockdown(value);
            } catch (PacsException e) {
                LOGGER.error(e.getMessage(), e);
            }

            // account expiration days are also passed to the PACS
        } else if ("accountTimeoutTime".equals(key)) {
            try {
                RXServerFactory rxServFactory = RXServerFactory.instance();
                IConfigSystem configSys = rxServFactory.createConfigSystem();
                configSys.toSetAccountExpirationDays(value);
            } catch (PacsException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        // The in-memory copy is refreshed only when the monitor sees the change, so for up to
        // MONITOR_INTERVAL (30 s) getGlobalPropertyValue may return the old value.
        return PropertyUtil.setPropertyValue(GLOBE_PROPERTY_FILE_PATH, key, value);
    }

    /**
     * @param propFile
     *            property file path
     * @param propKey
     *            property key
     * @param propValue
     *            property value
     * @return String
     * @see PropertyUtil#setPropertyValue(String, String, String)
     * @deprecated
     */
    @Deprecated
    public static Object setPropertyValue(String propFile, String propKey, String propValue) {
        return PropertyUtil.setPropertyValue(propFile, propKey, propValue);
    }

}
