/*
 * Lazily created singleton that chooses the auto-match strategy. Each getMatcherExams call rereads
 * the extension XML file, creates the configured ICPXAutoMatchExtend class by reflection, and
 * delegates to it. It falls back to AutoMatchWithOrder when no class is configured or creating the
 * class fails.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.extend.util.ImplementationExtendXMLReader;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AutoMatcherCPXBuilder {

	private static final Logger LOGGER = Logger.getLogger(AutoMatcherCPXBuilder.class);

	private static AutoMatcherCPXBuilder builder;

	private AutoMatcherCPXBuilder() {

	}

	public static AutoMatcherCPXBuilder instance() {
		if (builder == null) {
			builder = new AutoMatcherCPXBuilder();
		}
		return builder;
	}

	public List<String> getMatcherExams(String examID) {
		return getAutoMatcher().getMatchExams(examID);
	}

	/**
	 * Uses the configured extension class if one is set, otherwise falls back
	 * to {@link AutoMatchWithOrder}.
	 */
	private ICPXAutoMatchExtend getAutoMatcher() {
		// A new reader is built from the file on every call rather than cached.
		ImplementationExtendXMLReader reader = ImplementationExtendXMLReader
				.newInstanceFromFile("./config/extends/ImplementationExtend.xml");

		String extendClass = reader.getImplementationClassOf(ICPXAutoMatchExtend.class.getName());

		if (StringUtils.isNotBlank(extendClass)) {
			try {
				// Requires an accessible no-argument constructor; a configured class that does not
				// implement the interface throws an unchecked ClassCastException, which is not
				// caught here.
				return (ICPXAutoMatchExtend) Class.forName(extendClass).newInstance();
			} catch (InstantiationException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		// Reached when the configured name is blank or one of the three reflection exceptions was
		// logged.
		return new AutoMatchWithOrder();
	}
}
