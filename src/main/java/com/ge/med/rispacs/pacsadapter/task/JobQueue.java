package com.ge.med.rispacs.pacsadapter.task;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * @desciption JobQueue.
 */
public final class JobQueue {
	private static final Logger logger = Logger.getLogger(JobQueue.class);
	private LinkedList queue;
	private static JobQueue instance;
	// identify the job if available.
	// if available,populating queue an job,otherwise,consuming the job.
	private boolean available;

	/**
	 * private constructor.
	 */
	private JobQueue() {
		queue = new LinkedList();
	}

	/**
	 * getInstance of JobQueue.
	 * 
	 * @return JobQueue
	 */
	public synchronized static JobQueue getInstance() {
		if (instance == null) {
			instance = new JobQueue();
		}
		return instance;
	}

	/**
	 * getSize.
	 * 
	 * @return int
	 */
	public synchronized int getSize() {
		return queue.size();
	}

	/**
	 * add job to queue.
	 * 
	 * @param jobWork
	 * @throws InterruptedException
	 */
	public synchronized void addJobToQueue(IJob jobWork) throws InterruptedException {
		// Producers block while an added job has not yet been taken. Only one unconsumed job is
		// signalled at a time.
		while (available) {
			wait();
		}

		queue.add(jobWork);
		logger.debug("JobQueue added an job." + "JobQueue size is:" + queue.size());
		available = true;
		notifyAll();
	}

	/**
	 * remove job from queue.
	 * 
	 * @return IJob
	 * @throws InterruptedException
	 */
	public synchronized IJob removeJobFromQueue() throws InterruptedException {
		logger.debug("JobQueue is starting to remove an job.");
		// Consumers wait until the queue is non-empty and a job is flagged available. Clearing the
		// flag releases one blocked producer.
		while (getSize() == 0 || !available) {

			wait();
		}
		available = false;
		logger.debug("JobQueue is removed an job.");
		IJob answer = removeNoWait();

		notifyAll();

		return answer;
	}

	/**
	 * remove job early from queue.
	 * 
	 * @return IJob
	 */
	public synchronized IJob removeNoWait() {
		// Returns null on an empty queue instead of blocking. It does not touch the available
		// flag.
		if (!queue.isEmpty()) {
			return (IJob) queue.removeFirst();
		} else {
			return null;
		}
	}

}
