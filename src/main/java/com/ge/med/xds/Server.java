/*
 * Starts the process: it redirects error output and sets the default locale from the global
 * language and country properties. It then opens the database pool, loads table field info and
 * initializes the DICOM service. When the global XDSSource property is true, ignoring case, it
 * builds one SharingTaskMgr and gives it to both the report and PJob sharing job monitors. Those
 * constructors start their own polling threads.
 */
package com.ge.med.xds;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.RedirectErrorThread;
import com.ge.med.xds.loader.RISSharingTaskLoaderFactory;
import com.ge.med.xds.service.DicomServiceImpl;
import com.ge.med.xds.util.DicomServiceUtil;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * This server class is used to start the report and PJob sharing job monitors
 * 
 */
public final class Server {

	private static final Logger LOGGER = Logger.getLogger(Server.class);

	private Server() {
	}

	public static void main(String[] args) {
		RedirectErrorThread.getInstance().start();
		System.setProperty("rispacs.model", "local");
		ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
		String language = globalInfo.getGlobalProperty("language");
		String country = globalInfo.getGlobalProperty("country");
		Locale.setDefault(new Locale(language, country));

		// The main pool is opened here; the XDS branch below opens a separate pool through
		// initXDSConnectionPool.
		ConnectionPool.initConnectionPool();

		AllTableFieldInfo.getInstance();
		try {
			// A DICOM init failure is only logged as a warning, so sharing still starts.
			DicomServiceImpl.init(DicomServiceUtil.getParams());
		} catch (ServException e1) {
			LOGGER.warn(e1.getMessage(), e1);
		}

		// Start Report Sharing Process
		if ("true".equalsIgnoreCase(globalInfo
				.getGlobalProperty("XDSSource"))) {
			// Both monitors read the same period and retry settings. A missing or non-numeric
			// value throws and is logged; if the PJob monitor fails, the report monitor that
			// already started keeps running.
			try {
				SharingTaskMgr sharingTaskMgr = new SharingTaskMgr(Long
						.parseLong(ConfigUtil
								.getGlobalPropertyValue(XDSConfiguration.SHARING_TASK_MONITOR_PERIOD)),
						ConfigUtil
								.getGlobalPropertyValue(XDSConfiguration.XDS_REPOSITORY_SERVICE_URL),
						ConfigUtil
								.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL),
						ConnectionPool.initXDSConnectionPool(), new RISSharingTaskLoaderFactory());
				new ReportSharingJobMonitor(sharingTaskMgr, Long
						.valueOf(ConfigUtil
								.getGlobalPropertyValue(XDSConfiguration.SHARING_JOB_MONITOR_PERIOD)),
						Long.valueOf(ConfigUtil
								.getGlobalPropertyValue(XDSConfiguration.SHARING_JOB_MONITOR_RETRY_INTERVAL_TIME)));
				new PJobSharingJobMonitor(sharingTaskMgr, Long
						.valueOf(ConfigUtil
								.getGlobalPropertyValue(XDSConfiguration.SHARING_JOB_MONITOR_PERIOD)),
						Long.valueOf(ConfigUtil
								.getGlobalPropertyValue(XDSConfiguration.SHARING_JOB_MONITOR_RETRY_INTERVAL_TIME)));
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

	}
}
