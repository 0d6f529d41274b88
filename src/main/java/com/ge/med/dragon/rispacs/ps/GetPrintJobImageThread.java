/*
 * Runs a monitored background loop that takes film print tasks waiting for images from
 * RetrieveImageTaskManager and pairs each one with a controller context from
 * PSControllerRetrieveImagePool. It then starts a new short-lived thread per task to do the
 * retrieval. The class is its own runnable factory, so the monitor framework gets a
 * GetPrintJobImageRunnable through create. All workers share one static
 * PSControllerHAProxyCoordinator. On success the task receives the image paths, and on failure it
 * is told to retry.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

import org.apache.log4j.Logger;

public class GetPrintJobImageThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable> implements IRunnableFactory<IAliveNotifyRunnable> {
    private static final String THREAD_NAME = "PS Get PJob Monitor";
    private static final Logger LOGGER = Logger.getLogger(GetPrintJobImageThread.class);
    private static final long RETRIEVEIMAGE_SLEEP = 10000L;
    private static final long MAX_PERIOD =  10000L * 10;
    /**
     * Static, so every worker thread started by the loop goes through the same coordinator
     * instance.
     */
    private static final PSControllerHAProxyCoordinator psControllerHAProxyCoordinator =  new PSControllerHAProxyCoordinator();
    private static GetPrintJobImageThread instance;


    public GetPrintJobImageThread() {
        // A constructor cannot pass this to its super call, so the factory is set to null there
        // and replaced with this object immediately afterwards.
        super(THREAD_NAME, (IRunnableFactory<IAliveNotifyRunnable>) null);
        this.setRunnableFactory(this);
    }



    /**
     * Synchronized lazy singleton: the first call creates the instance and registers it with
     * ThreadMonitor, and later calls return that same instance without registering it again.
     */
    public static synchronized IMonitoredThread getInstance() {
        if(instance == null){
            instance = new GetPrintJobImageThread();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;

    }



    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        // Hands out a new runnable on every call, so no state carries over when the monitor
        // creates a runnable again.
        return new GetPrintJobImageRunnable();
    }

    static class GetPrintJobImageRunnable extends AbstractAliveNotifyRunnable {

        GetPrintJobImageRunnable() {
        }

        public void run() {
            try {
                // Waits 10 s before the first poll.
                Thread.sleep(RETRIEVEIMAGE_SLEEP);
                while (true) {
                    // Sends a heartbeat on every pass, including passes that end in a 10 s sleep
                    // because the queue is empty.
                    this.notifyThreadIsAlive();
                    try {
                        FilmPrintTask task = RetrieveImageTaskManager.getInstance().getFirstTaskToRetrieveImage();
                        if (task == null) {
                            LOGGER.debug("Image Retrieval File Task is empty! Wait for 10 seconds");
                            Thread.sleep(RETRIEVEIMAGE_SLEEP);
                            continue;
                        }
                        // If no context is free, nothing is started and the loop polls again at
                        // once.
                        final PSControllerContext context = PSControllerRetrieveImagePool.getInstance().getRetrieveImagePSControllerContext(task);
                        if (context != null) {
                            // The flag is set before the worker starts and is cleared only after
                            // doRetrieveImages returns.
                            context.setIsRetrievingImage(true);
                            task.setPSControllerContext(context);
                            // The status is changed on the polling thread before the worker
                            // starts, so it is already set while retrieval runs.
                            task.setStsStatus(2);
                            (new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        doRetrieveImages(task);
                                        context.setIsRetrievingImage(false);
                                    } catch (Exception e) {
                                        LOGGER.error(e.getMessage(), e);
                                    }

                                }
                            })).start();
                        }
                    } catch (InterruptedException e) {
                        // Rethrown so the outer catch ends the loop and the runnable returns.
                        throw e;
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        // Any other failure is logged and followed by the same 10 s pause, which
                        // keeps a repeating error from looping without delay.
                        Thread.sleep(RETRIEVEIMAGE_SLEEP);
                    }
                }
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
            }

        }

        /**
         * doRetrieveImages catches every exception itself, so the worker's own catch block sees
         * none of them. On success the task gets the paths through imageReady, and on failure
         * retryFail gets the exception message.
         */
        private void doRetrieveImages(FilmPrintTask task) throws CEException {
            LOGGER.debug("Retrieve image for " + task.getFilmPrintID());
            String[][] imagesPath = null;

            try {
                imagesPath = psControllerHAProxyCoordinator.retrieveImage(task.getGsps(), task);
                task.imageReady(imagesPath);
                LOGGER.debug("Retrieve Images successfully.");
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                task.retryFail(e.getMessage());
            }

        }

        /**
         * Returns 100 000 ms, which is ten times the 10 s poll sleep.
         */
        @Override
        public long getMaxPeriod() {
            return MAX_PERIOD;
        }
    }
}
