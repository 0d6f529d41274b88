/*
 * Runs a runnable repeatedly on a java.util.Timer and judges whether it is alive from the time of
 * its last heartbeat. start builds a fresh Timer and task around a runnable from createRunnable,
 * which registers this object as the runnable's alive notifier. notifyThreadIsAlive records the
 * current time, and isSurvival compares the time since then with the runnable's maximum period.
 * stop cancels the task and the timer and clears the timestamp, so start can then build a new
 * Timer.
 */
package com.ge.med.dragon.rispacs.management;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class TimerMonitoredThread<T extends IAliveNotifyRunnable> extends AbstractMonitoredThread<T> implements
		IThreadAliveNotify {
	/**
	 * Atomic because notifyThreadIsAlive writes it without taking the monitor lock that isSurvival
	 * and stop hold.
	 */
	private AtomicLong lastNotifyTime = new AtomicLong();

	private Timer timer;

	private RunnableTimerTask timerTask;

	// 定时启动的延时时间ms
	private long delay;

	// 定时重复执行的时间间隔ms
	private long period;

	public TimerMonitoredThread(String threadID, T runnable, long scheduleDelay, long schedulePeriod) {
		super(threadID, runnable);
		this.delay = scheduleDelay;
		this.period = schedulePeriod;
	}

	public TimerMonitoredThread(String threadID, IRunnableFactory<T> runnableFactory, long scheduleDelay,
			long schedulePeriod) {
		super(threadID, runnableFactory);
		this.delay = scheduleDelay;
		this.period = schedulePeriod;
	}

	@Override
	public synchronized boolean isSurvival() {
		if (isTimerStarted()) {
			// Example: with getMaxPeriod of 5000 and the last heartbeat 3000 ms ago, 3000 < 5000
			// gives true; 6000 ms ago gives false.
			return (System.currentTimeMillis() - lastNotifyTime.get() < timerTask.runnable.getMaxPeriod());
		}
		return false;
	}

	@Override
	public synchronized void start() {
		if (!isTimerStarted()) {
			// Timer(String) names the timer's background thread after the ID, which makes it easy
			// to spot in thread dumps.
			this.timer = (getID() == null ? new Timer() : new Timer(getID()));
			this.timerTask = new RunnableTimerTask(createRunnable());
			// Timer.schedule with a period uses fixed-delay runs, and it throws
			// IllegalArgumentException for a negative delay or a period that is not positive.
			this.timer.schedule(this.timerTask, this.delay, this.period);
			// 为了防止线程在第一次运行时有可能的超时石检测策略不准确的问题，用start及各种更新时间
			notifyThreadIsAlive();
		}
	}

	@Override
	public synchronized void stop() {
		if (isTimerStarted()) {
			// The task is cancelled before the timer so that any run in progress has its runnable
			// closed and its thread stopped first.
			timerTask.cancel();
			timerTask = null;
			timer.cancel();
			timer = null;
			lastNotifyTime.set(0);
		}
	}

	@Override
	public void notifyThreadIsAlive() {
		lastNotifyTime.set(System.currentTimeMillis());
	}

	@Override
	protected T createRunnable() {
		T currentTimerRunnable = super.createRunnable();
		// Each new runnable reports its heartbeats to this object, which keeps lastNotifyTime
		// current across restarts.
		currentTimerRunnable.setThreadAliveNotify(this);
		return currentTimerRunnable;
	}

	/**
	 * A non-null timerTask marks the started state; start and stop set and clear timer and
	 * timerTask together.
	 */
	protected boolean isTimerStarted() {
		return this.timerTask != null;
	}

	private static class RunnableTimerTask extends TimerTask {
		IAliveNotifyRunnable runnable;

		Thread runningThread;

		public RunnableTimerTask(IAliveNotifyRunnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			try {
				runningThread = Thread.currentThread();
				runnable.run();
			} finally {
				// Clearing this in finally, even when run throws, means cancel sees a thread only
				// while a run is actually in progress.
				runningThread = null;
			}
		}

		@Override
		public boolean cancel() {
			// TimerTask.cancel stops future runs but does not interrupt the current one, so an
			// active run is handled below.
			boolean result = super.cancel();
			if (runningThread != null) {
				// 如果有正在运行的任务，关闭runnable及对应线程
				safeCloseClosable(runnable);
				// Only when a run is active is the runnable closed and its thread forced to stop,
				// with STOP_WAIT_TIME passed as the limit.
				forceStopThread(runningThread, STOP_WAIT_TIME);
			}
			return result;
		}
	}

}
