/*
 * Parses the given XML config file and returns the listenerClass attribute of each
 * ExamStatusChangeListener element directly under the root, in document order. Any exception
 * during parsing or traversal is logged and produces an empty list, so callers never see a
 * failure.
 */
package com.ge.med.extend.util;

import com.ge.med.util.JdomUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

 /*
 az xml fájl feldolgozást segíti,ez kwr másfeledlgozza az xml fájlt
 segíti az statuszváltozás utáni végrehajtandó extenndek megtalálását
 így a statuszváltozásra régesztráltt kiterjesztési (extend) pontok
 */
 
public class ExamStatusChangeExtendXMLReader {

    private final static Logger logger = Logger.getLogger(ExamStatusChangeExtendXMLReader.class);
    private final static String SUBNODE_NAME = "ExamStatusChangeListener";
    private final static String ATTRIBUTE_NAME = "listenerClass";

    /**
     * Returns a raw List whose entries are Strings; an element without the attribute adds a null
     * entry rather than being skipped.
     */
    public static List getExtendListenerConfig(String extendConfigXml) {
        logger.info(" loading extend config info............");
        List<String> extendNames = new ArrayList<String>();
        Document document = null;
        try {
            logger.info("extend config file is : " + extendConfigXml);
            document = JdomUtils.parseXmlFile(extendConfigXml);
            Element root = document.getRootElement();
            List elementList = root.getChildren(SUBNODE_NAME);
            Iterator it = elementList.iterator();
            while (it.hasNext()) {
                Element e = (Element)it.next();
                logger.debug(" **** extend class is : " + e.getAttributeValue(ATTRIBUTE_NAME));
                extendNames.add(e.getAttributeValue(ATTRIBUTE_NAME));
            }
        } catch (Exception e) {
            logger.error("Error happend when parser extend config file! Exception is : \n" + e, e);
            // Replacing the list drops any names already collected, so a failure midway yields no
            // listeners at all.
            extendNames = new ArrayList<String>();
        }
        logger.info(" finish load extend config info............");
        return extendNames;
    }

}
