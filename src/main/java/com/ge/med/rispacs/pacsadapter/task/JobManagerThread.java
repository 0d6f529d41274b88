/*
 * Runs one monitored background thread that drains the shared JobQueue and hands each job to
 * JobWorker. The thread is created once, registered with ThreadMonitor, and builds its loop body
 * through its own create method. Each pass reports liveness, idles on a backup server, waits
 * briefly for jobs, then runs however many were queued at that moment.
 */
package com.ge.med.rispacs.pacsadapter.task;

import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import org.apache.log4j.Logger;

public final class JobManagerThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable>
		implements IRunnableFactory<IAliveNotifyRunnable> {
	private static final int TEN = 10;
	private static final String JOB_MANAGER_MONITOR = "Job Manager Monitor";

	private static final Logger LOGGER = Logger.getLogger(JobManagerThread.class);
	private static JobManagerThread instance;

	private JobManagerThread() {
		// Java forbids passing this to the super call, so null is given and the factory is set
		// right after.
		super(JOB_MANAGER_MONITOR, (IRunnableFactory<IAliveNotifyRunnable>) null);
		setRunnableFactory(this);
	}

	public static synchronized JobManagerThread getInstance() {
		if (instance == null) {
			instance = new JobManagerThread();
			ThreadMonitor.getInstance().addThread(instance);
		}

		return instance;
	}

	@Override
	public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {

		return new JobManagerRunnable();
	}

	static class JobManagerRunnable extends AbstractAliveNotifyRunnable {
		private JobQueue jobQueue = JobQueue.getInstance();

		/**
		 * Constructor.
		 */
		public JobManagerRunnable() {
			super();
		}

		@Override
		public void run() {
			int size = 0;

			LOGGER.debug("Thread Interval:" + ServerSettings.SLEEP_INTERVAL);
			try {
				while (true) {
					notifyThreadIsAlive();
					// A backup server only reports liveness every 10 seconds and never touches the
					// queue.
					if (HAServerTypeHelper.isBackupServer()) {
						Thread.sleep(10 * 1000);
						continue;
					}

					// block when hasn't read the job.if read,wake up and poll the job.
					size = jobQueue.getSize();
					if (size <= 0) {
						// wait needs the queue's monitor; JobQueue.addJobToQueue calls notifyAll
						// on it, which ends this wait of up to 1 second early.
						synchronized (jobQueue) {

							jobQueue.wait(1000);
						}

					}

					size = jobQueue.getSize();
					if (size <= 0) {
						Thread.sleep((long) ServerSettings.SLEEP_INTERVAL * 1000);
						continue;
					}

					// Only the count read above is processed; jobs added meanwhile are left for
					// the next pass.
					for (int i = 0; i < size; i++) {
						JobWorker.getInstance().work(jobQueue.removeJobFromQueue());
					}

				}
			} catch (InterruptedException ie) {
				LOGGER.debug(ie.getMessage(), ie);
				return;
			}

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable#getMaxPeriod()
		 */
		@Override
		public long getMaxPeriod() {
			// Example: SLEEP_INTERVAL 5 gives (5 + 10) * 1000 = 15000 ms.
			return (long) (ServerSettings.SLEEP_INTERVAL + TEN) * 1000;
		}
	}

}
