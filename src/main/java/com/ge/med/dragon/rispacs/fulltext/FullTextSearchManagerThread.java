/*
 * Runs an endless polling loop that rebuilds the full-text index at a configured time of day.
 * While HAServerTypeHelper reports a backup server, the loop only sleeps WAIT_INTERVAL seconds and
 * checks again. Otherwise it reads the global property FullTextSearchTime, asks
 * FullTextManagerUtils.shallExecute whether to run now, and may call
 * FullTextSearchManager.rebuildIndex, then sleeps CHECK_INTERVAL seconds. The single thread object
 * comes from getInstance.
 */
package com.ge.med.dragon.rispacs.fulltext;

import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.util.ConfigUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class FullTextSearchManagerThread extends Thread {

	/**
	 * Seconds to sleep between role checks while this server is a backup.
	 */
	private static final int WAIT_INTERVAL = 10;
	/**
	 * Seconds between schedule checks; the same value is passed to shallExecute together with the
	 * configured time.
	 */
	private static final int CHECK_INTERVAL = 60;
	private static final Logger LOGGER = Logger
			.getLogger(FullTextSearchManagerThread.class);

	private static FullTextSearchManagerThread instance = null;

	private FullTextSearchManagerThread() {

	}

	/**
	 * Returns the shared thread, creating it on the first call.
	 */
	public static FullTextSearchManagerThread getInstance() {
		if (instance == null) {
			instance = new FullTextSearchManagerThread();
		}

		return instance;
	}

	
	public void run() {
		LOGGER.debug("FullTextSearchThread started");
		while (true) {
			
			// When this server stops being a backup, the next pass goes on to the schedule check.
			if (HAServerTypeHelper.isBackupServer()) {
				try {
					Thread.sleep(WAIT_INTERVAL * 1000l);
				} catch (InterruptedException e) {
					LOGGER.warn(e.getMessage(), e);
				}

				continue;
			}

			String executeTime = ConfigUtil
					.getGlobalPropertyValue("FullTextSearchTime");
			// A missing or empty FullTextSearchTime turns rebuilding off. The rebuild runs on this
			// thread, so the next check waits until it returns.
			if (!StringUtils.isEmpty(executeTime)
					&& FullTextManagerUtils.shallExecute(executeTime,
							CHECK_INTERVAL))
				FullTextSearchManager.getInstance().rebuildIndex();
			
			// An interrupt is logged and does not end the loop.
			try {
				Thread.sleep(1000l * CHECK_INTERVAL);
			} catch (InterruptedException e) {
				LOGGER.error("Sleep Time", e);
			}
		}
	}

	
}
