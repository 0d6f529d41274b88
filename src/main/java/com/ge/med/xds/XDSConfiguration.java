/*
 * Names of global configuration properties that the sharing classes read through
 * ConfigUtil.getGlobalPropertyValue; callers parse the period, retry interval and delay values as
 * numbers.
 */
package com.ge.med.xds;

public class XDSConfiguration {

	public static final String XDS_REGISTRY_SERVICE_URL = "XDSRegistryServiceURL";
	public static final String XDS_REPOSITORY_SERVICE_URL = "XDSRepositoryServiceURL";
	public static final String SHARING_TASK_MONITOR_PERIOD = "SharingTaskMonitor.Period";
	public static final String IMAGE_REPOSITORY_URL = "EA4ImageRepositoryURL";
	public static final String SHARING_JOB_MONITOR_RETRY_INTERVAL_TIME = "ReportSharingJobMonitor.RetryIntervalTime";
	public static final String SHARING_JOB_MONITOR_PERIOD = "ReportSharingJobMonitor.Period";
	/**
	 * Delay added to an event's date and time to set a new report sharing job's send time.
	 */
	public static final String XDS_SOURCE_SHARE_DELAY_TIME="ReportSharingJob.DelayTime";
}
