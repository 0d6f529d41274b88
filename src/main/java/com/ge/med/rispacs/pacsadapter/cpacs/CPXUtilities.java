package com.ge.med.rispacs.pacsadapter.cpacs;

import EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;

import org.apache.log4j.Logger;

/**
 * This class defines utility methods for running CPX jobs asynchronously.
 */
public final class CPXUtilities {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(CPXUtilities.class);

    /** The static self instance. */
    private static CPXUtilities instance = new CPXUtilities();

    /**
     * Private empty constructor.
     */
    private CPXUtilities() {
    }

    /** The executor. */
    private QueuedExecutor executor = new QueuedExecutor();

    /**
     * Queues the job for asynchronous execution.
     * 
     * @param job
     *            the job
     */
    public static void invokeLater(Runnable job) {
        try {
            // QueuedExecutor runs jobs one at a time, in submission order, on one background
            // thread. If the caller is interrupted while queueing, the job is dropped after
            // logging.
            instance.executor.execute(job);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

}
