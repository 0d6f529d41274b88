/*
 * Loads extra tag-to-statement mappings from an XML file once, on the first getInstance call, and
 * keeps them in a map that CompositeStatementHelper merges into its registry. Each active rrtag
 * element names a class that is created by reflection. Failures are logged instead of thrown, so
 * callers always receive a map, which may be partial or empty.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

import com.ge.med.util.JdomUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class CustomerRRTagConfig {
    private static final Logger LOGGER = Logger.getLogger(CustomerRRTagConfig.class);

    /**
     * A relative path, so which file gets read depends on how JdomUtils.parseXmlFile resolves it
     * against the running process.
     */
    private static final String RRTAG_CONFIG_FILE = "./config/extends/RRTagExtend.xml";


    private static CustomerRRTagConfig instance;
    private Map<String, ICompositeStatement> extendRRTagMap;

    public Map<String, ICompositeStatement> getExtendRRTagMap() {
        return extendRRTagMap;
    }

    private CustomerRRTagConfig() {
        initExtendRRTags();
    }

    /**
     * Synchronized, so concurrent first calls create and load the configuration once.
     */
    public static synchronized CustomerRRTagConfig getInstance() {
        if (instance == null) {
            instance = new CustomerRRTagConfig();
        }
        return instance;
    }


    private void initExtendRRTags() {
        // The map is created before the try, so getExtendRRTagMap never returns null even if
        // parsing fails.
        extendRRTagMap = new HashMap<String, ICompositeStatement>();

        try {

            LOGGER.info("RRTag Config file is : " + RRTAG_CONFIG_FILE);
            Document document = JdomUtils.parseXmlFile(RRTAG_CONFIG_FILE);
            Element root = document.getRootElement();
            List elementList = root.getChildren("rrtag");
            for (Object anElementList : elementList) {
                Element e = (Element) anElementList;
                // A missing name or classname attribute throws on trim. The outer catch then ends
                // the loop, keeping the tags loaded before it and skipping the rest.
                String tagName = e.getAttributeValue("name").trim();
                String className = e.getAttributeValue("classname").trim();
                String active = e.getAttributeValue("active");
                // Boolean.valueOf is true only for "true", ignoring case, so a missing or other
                // active value leaves the tag out.
                if (Boolean.valueOf(active)) {
                    ICompositeStatement statement = generateRRTagInstance(className);
                    if (statement != null) {
                        // A repeated name replaces the earlier entry, and keys are stored trimmed
                        // but not upper-cased.
                        extendRRTagMap.put(tagName, statement);
                        LOGGER.info("load RRTag : " + tagName + "; class name :" + className);
                    }
                }
            }
        } catch (Exception ex) {
            // Catches any failure, including a missing file, so loading the helper's static
            // registry does not fail because of this file.
            LOGGER.error("Error happened when initExtendRRTags()! Exception is : \n" + ex.getMessage(), ex);
        }
        LOGGER.info(" finish load extended RRTags ...........");
    }

    /**
     * Needs a class with an accessible no-argument constructor. The three reflection exceptions
     * are logged and give null. A class that does not implement ICompositeStatement throws
     * ClassCastException, which escapes to initExtendRRTags and ends its loop.
     */
    private ICompositeStatement generateRRTagInstance(String className) {
        try {
            Class clazz = Class.forName(className);
            return (ICompositeStatement) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage());
        } catch (InstantiationException e) {
            LOGGER.error(e.getMessage());
        } catch (IllegalAccessException e) {
            LOGGER.error(e.getMessage());
        }
        LOGGER.error(" Failed to Load RRTag Class : " + className);
        return null;
    }


}
