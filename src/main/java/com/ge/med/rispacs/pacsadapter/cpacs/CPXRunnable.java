package com.ge.med.rispacs.pacsadapter.cpacs;

import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * class implementing performing patient sync and examine sync.
 */
public class CPXRunnable implements Runnable {
    /** the LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(CPXRunnable.class);

    /** the maximun number of retires. */
    private static final int MAX_RETRIES = ServerSettings.MAX_RETRIES;

    /** the interval of retires in seconds. */
    private static final int RETRY_INTERVAL = ServerSettings.RETRY_INTERVAL;

    /** the parameters map to repalce their tokens. */
    private Map<String, String> hashParams;

    /** the request name. */
    private String request;

    /** whether to retry doing the request(in case of 1205). */
    private boolean retryRequest = true;

    /** the number of retries. */
    private int numRetries;
    
    /** whether the full request has been executed. */
    private boolean requestDone;

    /**
     * Instantiates a new cPX runnable.
     * 
     * @param request
     *            the request name
     * @param hashParams
     *            the parameters patient sync hashparams
     */
    public CPXRunnable(String request, Map<String, String> hashParams) {
        this.hashParams = hashParams;
        this.request = request;
    }

    /**
     * contain job to be performed as an asynchronous action run.
     * code: runRequest
     */
    @Override
    public void run() {
        // Runnable cannot throw checked exceptions, so failures are only logged here.
        try {
            execute();
            // The pause runs after both success and a logged failure. It holds the executor
            // thread, so the next queued job is delayed by SLEEP_INTERVAL seconds.
            Thread.sleep(ServerSettings.SLEEP_INTERVAL * 1000);
        } catch (PacsException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }
            
    }

    /**
     * execute a request .
     * 
     * @return  the result
     * @throws PacsException
     *             the pacs exception
     * @throws InterruptedException
     *          the interrupted exception
     */
    private boolean execute() throws PacsException, InterruptedException {
        // The retry state lives in fields and is never reset. A second run on the same instance
        // skips the loop and returns the earlier result.
        while (retryRequest && numRetries <= MAX_RETRIES) {
            try {
                PacsUtil.getInstance().doRequest(request, hashParams);
                retryRequest = false;
                requestDone = true;
            } catch (PacsException ex) {
                int errorCode = ex.getErrorCode();
                // This follows the same retry rule as executeCPXCommand, but a final failure is
                // logged and reported through the return value instead of thrown.
                if (numRetries >= MAX_RETRIES || !(errorCode == PacsException.DEADLOCKERROR)) {
                    LOGGER.error(ex.getMessage(), ex);
                    retryRequest = false;
                } else {
                    // error occurred, but we will retry the operation
                    ++numRetries;
                    Thread.sleep(RETRY_INTERVAL * 1000);
                    retryRequest = true;
                }
            }
        }
        // This is true only when a call completed without an exception.
        return requestDone;
    }

}
