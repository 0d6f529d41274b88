package com.ge.med.dragon.rispacs.jms;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Turns the message documents into the XML text sent over JMS.
 */
public final class XMLOptionsHelper {

	private XMLOptionsHelper() {
	}

	/**
	 * The document's namespace becomes the default namespace, so its elements are written without
	 * a prefix: &lt;PSJMSMessage xmlns="..." filmPrintID="3"&gt; rather than &lt;ps:PSJMSMessage
	 * xmlns:ps="..."&gt;.
	 */
	public static String getNoPrefixXMLText(XmlObject document) {
		XmlOptions options = new XmlOptions();
		// Together these write the elements unprefixed and declare the namespace on the outer
		// element rather than repeating it inside.
		options.setUseDefaultNamespace();
		options.setSaveAggressiveNamespaces();
		return document.xmlText(options);
	}
}
