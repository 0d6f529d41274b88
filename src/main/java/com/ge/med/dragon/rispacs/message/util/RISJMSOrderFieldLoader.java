package com.ge.med.dragon.rispacs.message.util;

import com.ge.med.util.TagHelper;

import java.io.FileInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>Title: RISJMSOrderFieldLoader</p>
 * <p>Description: This class is responsible for loading the order fields
 * and checking if a given tag is one of them.</p>
 */
public final class RISJMSOrderFieldLoader {

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************

    /** Logging for this class */
    private static final Logger LOGGER =
        Logger.getLogger(RISJMSOrderFieldLoader.class);

    /** Loaded order fields */
    private static Properties orderFields;

    //***********************************************************************
    // Constructors
    //***********************************************************************

    private RISJMSOrderFieldLoader() {
        super();
    }

    //***********************************************************************
    // Public Static Methods
    //***********************************************************************

    /**
     * Return true if the tag passed in is one of the loaded order fields.
     * Return false if it is not.
     * @param inTag The field tag to check.
     * @return True if valid, False if not.
     */
    public static boolean isOrderField(String inTag) {
        // Matching is against the property values, not the keys, and ignores case. The tag is
        // first passed through TagHelper. Every value must be a String, or the cast below throws
        // ClassCastException.
        String value = TagHelper.getTagValue(inTag);
        Collection orderFields = getOrderFields().values();
        Iterator iter = orderFields.iterator();

        while (iter.hasNext()) {
            String orderTag = (String) iter.next();
            if (orderTag.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return actual solid reference to loaded order Fields list.
     * @return The Properties solid reference to the loader order Fields.
     */
    public static synchronized Properties getOrderFields() {
        // Synchronized so the file is read at most once. Later calls return the cached instance.
        if (orderFields != null) {
            return orderFields;
        }

        FileInputStream fileInputStream = null;
        try {
            // The instance is created before the load. A missing or unreadable file therefore
            // still leaves a non-null, possibly empty set, and that set is cached and never
            // reloaded.
            orderFields = new Properties();
            // The path is relative to the process working directory.
            fileInputStream = new FileInputStream(
                "./config/OrderFields.properties");

            orderFields.load(fileInputStream);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception f) {
                LOGGER.debug(f.getMessage(), f);
            }
        }

        return orderFields;
    }

} // END Class RISJMSOrderFieldLoader
