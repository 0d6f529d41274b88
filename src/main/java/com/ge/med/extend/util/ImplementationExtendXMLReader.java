package com.ge.med.extend.util;

import com.ge.med.util.JdomUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads the replacement implementations of extension interfaces from
 * config/extends/ImplementationExtend.xml:
 * {@code <ImplementationExtend><Implementation interface="a.Interface" class="a.Class"/></ImplementationExtend>}.
 * A file that is missing or cannot be parsed is logged and configures nothing, so callers use their
 * built-in implementation.
 */
public class ImplementationExtendXMLReader {

	private final static Logger logger = Logger.getLogger(ImplementationExtendXMLReader.class);
	private final static String SUBNODE_NAME = "Implementation";
	private final static String INTERFACE_ATTRIBUTE = "interface";
	private final static String CLASS_ATTRIBUTE = "class";

	private final Map<String, String> implementations = new HashMap<String, String>();

	private ImplementationExtendXMLReader() {
	}

	/**
	 * Parses the file at extendConfigXml; never returns null, and any Exception while reading
	 * leaves an empty reader.
	 */
	public static ImplementationExtendXMLReader newInstanceFromFile(String extendConfigXml) {
		ImplementationExtendXMLReader reader = new ImplementationExtendXMLReader();
		try {
			Document document = JdomUtils.parseXmlFile(extendConfigXml);
			// Only direct children of the root named Implementation count; other elements are
			// ignored.
			List elementList = document.getRootElement().getChildren(SUBNODE_NAME);
			Iterator it = elementList.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				String interfaceName = e.getAttributeValue(INTERFACE_ATTRIBUTE);
				String className = e.getAttributeValue(CLASS_ATTRIBUTE);
				// Entries lacking either attribute are skipped; names are trimmed here, but
				// lookups are not.
				if (interfaceName != null && className != null) {
					// A later entry for the same interface replaces an earlier one.
					reader.implementations.put(interfaceName.trim(), className.trim());
				}
			}
		} catch (Exception e) {
			logger.error("Error happend when parser extend config file " + extendConfigXml + "! Exception is : \n" + e, e);
			// A file that fails partway configures nothing, rather than the entries read before
			// the failure.
			reader.implementations.clear();
		}
		return reader;
	}

	/**
	 * The class configured for the interface, or null when none is.
	 */
	public String getImplementationClassOf(String interfaceName) {
		// Exact, case-sensitive match on the trimmed interface name from the file.
		return implementations.get(interfaceName);
	}
}
