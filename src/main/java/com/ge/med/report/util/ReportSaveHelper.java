/*
 * Removes entries from a tag-to-value map whose key matches no active tag listed in
 * ./config/ReportValidFields.xml. The tag list is parsed lazily into a static set on the first
 * lookup and reused afterwards. Each map key is compared with TagHelper.getTagValue of every
 * configured tag.
 */
package com.ge.med.report.util;

import com.ge.med.util.JdomUtils;
import com.ge.med.util.TagHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public final class ReportSaveHelper {
	private static final Logger LOGGER = Logger
	.getLogger(ReportSaveHelper.class);
	private static Set<ValidReportField> reportFieldSet;
	private static final String REPORT_FIELD_FILE =  "./config/ReportValidFields.xml";
	private static final String SUBNODE_NAME = "Tag";

	private ReportSaveHelper() {}
	
	private static Set<ValidReportField> getReportFieldSet() {
		// The set counts as unloaded when it is null or empty. An empty load, caused by a parse
		// error or by no active tags, is therefore attempted again on the next call.
		if (reportFieldSet == null || reportFieldSet.size() == 0) {
			synchronized (ReportSaveHelper.class) {
				if (reportFieldSet == null || reportFieldSet.size() == 0) {
					LOGGER.debug(" loading config info............");
					reportFieldSet = new HashSet<ValidReportField>();
					try {
						LOGGER.debug("config file is : " + REPORT_FIELD_FILE);
						Document document = JdomUtils.parseXmlFile(REPORT_FIELD_FILE);
						Element root = document.getRootElement();
						List subNodeList = root.getChildren(SUBNODE_NAME);

						for (Object aSubNodeList : subNodeList) {
							Element e = (Element) aSubNodeList;

							String tag = e.getAttributeValue("name");
							String memo = e.getAttributeValue("memo");
							String active = e.getAttributeValue("active");
							// Only Tag elements whose active attribute is "true", in any case, are
							// kept, so every stored field has active set to true.
							if ("true".equalsIgnoreCase(active)) {
								ValidReportField field = new ValidReportField(
										tag, memo, "true".equalsIgnoreCase(active) ?
											true : false);
								reportFieldSet.add(field);
							}
						}
					} catch (Exception e) {
						LOGGER.error("Error happend when parser config file! "
								+ "Exception is : \n" + e, e);
						// On any failure, the partly filled set is discarded and an empty one
						// takes its place.
						reportFieldSet = new HashSet<ValidReportField>();
					}
					LOGGER.debug(" finish load extend config info............");
				}
			}
		}
		return reportFieldSet;
	}
	
	public static Map<String, String> filterValidReportField(Map<String, String> values) {
		List<String> removeTags = new ArrayList<String>();

		for (String tag : values.keySet()) {
			if (!validTag(tag)) {				
				removeTags.add(tag);
			}
		}

		// Keys are removed only after the scan, because removing from the map while iterating its
		// keySet can throw ConcurrentModificationException. The caller's map is changed in place
		// and returned.
		for (String tag : removeTags) {
			values.remove(tag);
		}

		return values;
	}

	/**
	 * A linear scan over all configured fields, repeated for each key checked.
	 */
	private static boolean validTag(String tag) {
		Set<ValidReportField> fieldSet = getReportFieldSet();
		for (ValidReportField field : fieldSet) {
			if (TagHelper.getTagValue(field.getTag()).equals(tag)) {
				return true;
			}
		}
		return false;
	}
}
