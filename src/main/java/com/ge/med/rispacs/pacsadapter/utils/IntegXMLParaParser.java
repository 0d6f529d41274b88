/*
 * Turns an XML text into a map of integration parameters, one entry per column element, keyed by
 * its name attribute. Each value attribute passes through the RIS-to-PACS converter that
 * ValueConverterManager holds for that column name before it is stored.
 */
package com.ge.med.rispacs.pacsadapter.utils;

import com.ge.med.dragon.rispacs.common.util.ValueConverterManager;
import com.ge.med.util.XmlUtils;
import com.ge.med.util.converter.IValueConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML parameters parser.
 * 
 *
 */
public class IntegXMLParaParser {

	/**
	 * 
	 * @param xmlText
	 * @return integration parameters.
	 * @throws ParserConfigurationException
	 * @throws UnsupportedEncodingException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Map<String, String> parse(String xmlText)
			throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		Map<String, String> integParams = new HashMap<String, String>();
		Document document = XmlUtils.parseXmlString(xmlText);

		Element root = document.getDocumentElement();

		// Matches column elements at any depth below the root, in document order.
		NodeList nlsColumn = root.getElementsByTagName("column");
		IValueConverter valueConverter;
		ValueConverterManager converterMag = ValueConverterManager.getInstance();
		for (int i = 0; i < nlsColumn.getLength(); i++) {
			Element nd = null;
			nd = (Element) nlsColumn.item(i);
			// The converter is chosen per column name, so each column may be converted
			// differently.
			valueConverter = converterMag.getConverter("RIS", nd.getAttribute("name"));
			String value = valueConverter.risToPacs(nd.getAttribute("value"));
			// A repeated name overwrites the earlier entry, so the last column with that name
			// wins.
			integParams.put(nd.getAttribute("name"), value);
		}
		return integParams;
	}

}
