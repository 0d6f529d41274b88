/*
 * Reads the given XML config file and collects the listenerClass attribute of each
 * PatientChangeListener element directly under the root, in document order. Unlike the exam-status
 * reader, a failure is only logged: the list is not reset, so names gathered before the exception
 * are still returned.
 */
package com.ge.med.extend.util;

import com.ge.med.util.JdomUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class PatientChangeExtendXMLReader {

	private final static Logger logger = Logger.getLogger(PatientChangeExtendXMLReader.class);
	private final static String SUBNODE_NAME = "PatientChangeListener";
	private final static String ATTRIBUTE_NAME = "listenerClass";

	public static List<String> getExtendListeners(final String extendConfigXml) {
		logger.info(" loading extend config info............");
		final List<String> extendNames = new ArrayList<String>();
		try {
			logger.info("extend config file is : " + extendConfigXml);
			final Document document = JdomUtils.parseXmlFile(extendConfigXml);
			final Element root = document.getRootElement();
			final List elementList = root.getChildren(SUBNODE_NAME);
			final Iterator iterator = elementList.iterator();
			while (iterator.hasNext()) {
				final Element element = (Element)iterator.next();
				// Null when the attribute is absent; that null is still added to the list.
				final String attributeValue = element.getAttributeValue(ATTRIBUTE_NAME);
				logger.debug(" **** extend class is : " + attributeValue);
				extendNames.add(attributeValue);
			}
		} catch (Exception e) {
			// The list is kept as is, so a partial result reaches the caller.
			logger.error("Error happend when parser extend config file! Exception is : \n" + e, e);
		}

		logger.info(" finish load extend config info............");
		return extendNames;
	}

}
