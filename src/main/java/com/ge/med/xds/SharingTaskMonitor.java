package com.ge.med.xds;

import com.ge.med.dragon.rispacs.management.GeneralMonitoredThread;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Thread that submits the pending sharing tasks to the XDS repository every period milliseconds.
 */
public class SharingTaskMonitor implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(SharingTaskMonitor.class);

	private static final String SHARING_TASK_MONITOR_NAME = "SharingTask Monitor";

	/**
	 * Passes a task may wait for its document files before it fails.
	 */
	private static final int MAX_WAITS = 10;

	private final SharingTaskMgr sharingTaskMgr;
	/**
	 * Wait counts by task id, kept across passes. Used only from run.
	 */
	private final Map<Integer, Integer> waits = new HashMap<Integer, Integer>();
	private long period;

	public SharingTaskMonitor(SharingTaskMgr sharingTaskMgr) {
		this.sharingTaskMgr = sharingTaskMgr;
	}

	/**
	 * Starts the monitor thread under the thread monitor.
	 */
	public void start(long period) {
		// Set before the thread starts, so run sees this value.
		this.period = period;
		IMonitoredThread monitoredThread = new GeneralMonitoredThread<>(SHARING_TASK_MONITOR_NAME, this);
		ThreadMonitor.getInstance().addThread(monitoredThread);
		monitoredThread.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				try {
					int count = sharingTaskMgr.submitPendingSharingTasks(waits, MAX_WAITS);
					if (count > 0) {
						LOGGER.debug(count + " sharing task(s) submitted.");
					}
				} catch (Exception e) {
					// A database failure ends only this pass; the next pass tries again.
					LOGGER.error(e.getMessage(), e);
				}
				// The period is counted from the end of a pass, so a long pass pushes the next one
				// back.
				Thread.sleep(period);
			}
		} catch (InterruptedException e) {
			// Only an interrupt ends the loop. Other exceptions are caught inside it.
			LOGGER.debug("SharingTask Monitor is interrupted.");
		}
	}
}
