/*
 * Runs the backup server matcher's autoMatch on a timer under the thread monitor. The constructor
 * registers and starts the thread itself. The thread gets its work from create, which hands out a
 * new StudyQueryTask that reports it is alive before each match.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.management.TimerMonitoredThread;

import org.apache.log4j.Logger;

public class StudyQueryThread extends TimerMonitoredThread<IAliveNotifyRunnable> implements IRunnableFactory<IAliveNotifyRunnable>{

    private static final String STUDY_QUERY_THREAD = "Study Query Thread";
    private static final Logger LOGGER = Logger.getLogger(StudyQueryThread.class);
    /**
     * Ten minutes in milliseconds, returned by getMaxPeriod.
     */
    private static final long TIMEOUTINTERVAL = 10 * 60 * 1000L;
    private final BackupServerMatcher backupServerMatcher;
	
	public StudyQueryThread(int seconds){
		// The constructor cannot pass this in the super call, so null goes in first and the
		// factory is set right after. The matcher is assigned before start so that no task finds
		// it unset. The period is given in seconds and converted to milliseconds.
		super(STUDY_QUERY_THREAD, (IRunnableFactory<IAliveNotifyRunnable>) null, 0, seconds * 1000L);
		setRunnableFactory(this);
		backupServerMatcher = new BackupServerMatcher();
		ThreadMonitor.getInstance().addThread(this);
		this.start();
        LOGGER.info("Study Query Thread starts successful.");
	}
	
	public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
		return new StudyQueryTask();
	}
	
	
	class StudyQueryTask extends AbstractAliveNotifyRunnable{
		
		@Override
        public void run()
        {
			LOGGER.debug("Study Query Thread runs.");
			notifyThreadIsAlive();
			backupServerMatcher.autoMatch();
			
        }		

		@Override
		public long getMaxPeriod() {
			return TIMEOUTINTERVAL;
		}		
	}
}
