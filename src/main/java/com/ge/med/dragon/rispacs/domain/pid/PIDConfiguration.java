package com.ge.med.dragon.rispacs.domain.pid;

import com.ge.med.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Settings of the patient domain IDs (PatientInfo.OtherID), from the global properties: whether
 * RIS gives patients a domain ID, the domain name that starts each ID and the first number after
 * it.
 */
public final class PIDConfiguration {

	private static final Logger LOGGER = Logger.getLogger(PIDConfiguration.class);

	private static final String INTEGRATED_WITH_PID = "IntegratedWithPID";

	private static final String DOMAIN_NAME = "PIDDomainName";

	private static final String BEGIN_DOMAIN_ID = "PIDBeginDomainID";

	private PIDConfiguration() {
	}

	/**
	 * True only when IntegratedWithPID is "true", in any case.
	 */
	public static boolean isIntegatePID() {
		// The property is read on each call, and nothing is cached here.
		return "true".equalsIgnoreCase(StringUtils.trimToEmpty(ConfigUtil.getGlobalPropertyValue(INTEGRATED_WITH_PID)));
	}

	/**
	 * "" when not set.
	 */
	public static String getDomainName() {
		return StringUtils.trimToEmpty(ConfigUtil.getGlobalPropertyValue(DOMAIN_NAME));
	}

	/**
	 * 0 when not set or not a number.
	 */
	public static int getBeginDomainID() {
		String value = StringUtils.trimToEmpty(ConfigUtil.getGlobalPropertyValue(BEGIN_DOMAIN_ID));
		try {
			// The value is trimmed first, so " 100 " gives 100. "-5" is accepted as -5, and a
			// value past the int range fails the parse and gives 0.
			return value.length() == 0 ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LOGGER.error(BEGIN_DOMAIN_ID + " is not a number: " + value);
			return 0;
		}
	}
}
