package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The settings of the report worklist (my worklist) and of its automatic distribution, read from
 * the global configuration. Values are read once and kept until initAllConfiguration() is called
 * again (the client calls it when IsIntegMyWorklist is changed).
 */
public final class MyWlConfig {
	private static final Logger LOGGER = Logger.getLogger(MyWlConfig.class);

	public static final String KEY_INTEG_MYWL = "IsIntegMyWorklist";
	public static final String KEY_INTEG_PPM_MYWL = "IsIntegPPMMyWorklist";
	public static final String KEY_DIST_REPORTER_APPROVER = "myworklist.distributeReporterAndApprover";
	public static final String KEY_SAME_ORDER_TYPE = "myworklist.distributeSameOrderType";
	public static final String KEY_MONITOR_INTERVAL = "myworklist.monitorInterval";
	public static final String KEY_DUTY_BOTTOM_LINE = "myworklist.dutyBottomLine";
	public static final String KEY_SUBSCRIBE_BOTTOM_LINE = "myworklist.subscribeBottomLine";
	public static final String KEY_DUTY_QUERY_INTERVAL = "myworklist.dutyQueryDateInterval";
	public static final String KEY_SUBSCRIBE_QUERY_INTERVAL = "myworklist.subscribeQueryDateInterval";
	public static final String KEY_TIMEOUT_REDIST_INTERVAL = "myworklist.timeoutRedistInterval";
	public static final String KEY_DISTRIBUTE_METHOD = "ReportDistributeMethod";
	public static final String KEY_PRIORITY_MODALITY_ID = "myworklist.priorityModalityId";
	public static final String KEY_PRIORITY_PATIENT_FROM = "myworklist.priorityPatientFrom";

	/**
	 * This stays false until the first getter call or initAllConfiguration. Every getter calls
	 * ensureLoaded before reading its field.
	 */
	private static boolean loaded;
	private static boolean integWithMyWl;
	private static boolean integWithPPMMyWl;
	private static boolean distributeReporterAndApprover;
	private static int distributeSameOrderType;
	private static int monitorInterval;
	private static int dutyBottomLine;
	private static int subscribeBottomLine;
	private static int dutyQueryDateInterval;
	private static int subscribeQueryDateInterval;
	private static int timeoutRedistInterval;
	private static String reportDistributeMethod;
	private static String[] priorityConfigModalityId;
	private static String[] priorityConfigPatientFrom;

	private MyWlConfig() {
	}

	/**
	 * Reads every setting again from the global configuration.
	 */
	public static synchronized void initAllConfiguration() {
		// All values are replaced in one pass under the class lock. loaded is set last, after
		// every field has its value.
		integWithMyWl = readBoolean(KEY_INTEG_MYWL, false);
		integWithPPMMyWl = readBoolean(KEY_INTEG_PPM_MYWL, false);
		distributeReporterAndApprover = readBoolean(KEY_DIST_REPORTER_APPROVER, false);
		distributeSameOrderType = readInt(KEY_SAME_ORDER_TYPE, 0);
		// the monitor runs at least once a minute
		monitorInterval = Math.max(1, readInt(KEY_MONITOR_INTERVAL, 1));
		// Defaults: 10 unfinished reports per doctor on duty or subscribing, 1 day of look-back
		// for each kind, and 30 minutes before redistribution. Apart from the monitor interval, no
		// range is enforced.
		dutyBottomLine = readInt(KEY_DUTY_BOTTOM_LINE, 10);
		subscribeBottomLine = readInt(KEY_SUBSCRIBE_BOTTOM_LINE, 10);
		dutyQueryDateInterval = readInt(KEY_DUTY_QUERY_INTERVAL, 1);
		subscribeQueryDateInterval = readInt(KEY_SUBSCRIBE_QUERY_INTERVAL, 1);
		timeoutRedistInterval = readInt(KEY_TIMEOUT_REDIST_INTERVAL, 30);
		// An unset method is "", never null.
		reportDistributeMethod = read(KEY_DISTRIBUTE_METHOD, "");
		// The lists are sorted here so callers can binary-search them. An unset key gives an empty
		// array.
		priorityConfigModalityId = readSortedList(KEY_PRIORITY_MODALITY_ID);
		priorityConfigPatientFrom = readSortedList(KEY_PRIORITY_PATIENT_FROM);
		loaded = true;
		LOGGER.info("my worklist configuration loaded, integrated: " + integWithMyWl);
	}

	private static synchronized void ensureLoaded() {
		// Only the first call loads, and later calls find loaded set and return. Both methods lock
		// the class, so two concurrent first calls do not load twice.
		if (!loaded) {
			initAllConfiguration();
		}
	}

	public static boolean isIntegWithMyWl() {
		ensureLoaded();
		return integWithMyWl;
	}

	public static boolean isIntegWithPPMMyWl() {
		ensureLoaded();
		return integWithPPMMyWl;
	}

	public static boolean isDistributeReporterAndApprover() {
		ensureLoaded();
		return distributeReporterAndApprover;
	}

	/**
	 * 1: keep exams of one order ID together, 2: keep exams of one patient and modality type
	 * together, anything else: no grouping.
	 */
	public static int getDistributeSameOrderType() {
		ensureLoaded();
		return distributeSameOrderType;
	}

	/** minutes between two distribution runs */
	public static int getMonitorInterval() {
		ensureLoaded();
		return monitorInterval;
	}

	/** how many unfinished reports a doctor on duty may hold */
	public static int getDutyBottomLine() {
		ensureLoaded();
		return dutyBottomLine;
	}

	/** how many unfinished reports a subscribing doctor may hold */
	public static int getSubscribeBottomLine() {
		ensureLoaded();
		return subscribeBottomLine;
	}

	/** days back from today that duty distribution looks for exams */
	public static int getDutyQueryDateInterval() {
		ensureLoaded();
		return dutyQueryDateInterval;
	}

	/** days back from today that subscribe distribution looks for exams */
	public static int getSubscribeQueryDateInterval() {
		ensureLoaded();
		return subscribeQueryDateInterval;
	}

	/** minutes after which a distributed, unwritten report is distributed again */
	public static int getTimeoutRedistInterval() {
		ensureLoaded();
		return timeoutRedistInterval;
	}

	/** "Performance", "Average" or empty */
	public static String getReportDistributeMethod() {
		ensureLoaded();
		return reportDistributeMethod;
	}

	/** modality IDs whose exams are distributed first, sorted (callers binary-search it) */
	public static String[] getPriorityConfigModalityId() {
		ensureLoaded();
		// A copy, so a caller that sorts or changes the array cannot alter the shared one.
		return priorityConfigModalityId.clone();
	}

	/** patient sources whose exams are distributed first, sorted (callers binary-search it) */
	public static String[] getPriorityConfigPatientFrom() {
		ensureLoaded();
		return priorityConfigPatientFrom.clone();
	}

	private static String read(String key, String defaultValue) {
		String value = ConfigUtil.getGlobalPropertyValue(key);
		// A blank value counts as unset, and set values are trimmed.
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return value.trim();
	}

	private static boolean readBoolean(String key, boolean defaultValue) {
		String value = read(key, null);
		if (value == null) {
			return defaultValue;
		}
		// "true", "yes" (in any case) and "1" are true. Any other set value, such as "0" or "on",
		// is false and does not fall back to the default.
		return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
	}

	private static int readInt(String key, int defaultValue) {
		String value = read(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// A value that is not a whole number falls back to the default with a warning. For
			// example, "1.5" gives the default.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LOGGER.warn("invalid number for " + key + ": " + value);
			return defaultValue;
		}
	}

	private static String[] readSortedList(String key) {
		String value = read(key, "");
		List<String> items = new ArrayList<String>();
		// Commas and semicolons both separate items, and empty items are dropped. For example, "b;
		// a,,c" gives [a, b, c].
		for (String item : value.split("[,;]")) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		String[] result = items.toArray(new String[items.size()]);
		// This is natural String order, which is case-sensitive. A binary search must use the same
		// order.
		Arrays.sort(result);
		return result;
	}
}
