package com.ge.med.dragon.rispacs.ps;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PSControllerRetrieveImagePool {

    private static final Logger LOGGER = 
            Logger.getLogger(PSControllerRetrieveImagePool.class);

    private static PSControllerPoolCoordinator coordinator = 
            PSControllerPoolCoordinator.getInstance();

    /**
     * Seconds; multiplied by 1000 for Thread.sleep.
     */
    private static final long RETRIEVE_CONTEXT_SLEEP = 3;

    private static PSControllerRetrieveImagePool instance;

    private PSControllerRetrieveImagePool() {
    }

    public static PSControllerRetrieveImagePool getInstance() {
        if (instance == null) {
            instance = new PSControllerRetrieveImagePool();
        }
        return instance;
    }

    public PSControllerContext getRetrieveImagePSControllerContext(FilmPrintTask task) throws InterruptedException {
        LOGGER.debug("Get context for task: " + task.getFilmPrintID());
        PSControllerContext context;
        // Order of preference: the task's own valid context, then a lookup by the task's IP, then
        // a round-robin pick.
        if (task.getPSControllerContext() != null && task.getPSControllerContext().valid) {
            context = task.getPSControllerContext();
        } else if (StringUtils.isNotEmpty(task.getPrintServerIP())) {
            context = coordinator
                    .getPSControllerContext(task.getPrintServerIP());
        } else {
            context = coordinator.getPSControllerContext();
        }
        // When the chosen context is busy, round-robin contexts are taken every 3 s until one is
        // not retrieving images. There is no limit on how long this waits. An interrupt ends the
        // wait and goes to the caller; other exceptions inside the loop are logged and the loop
        // continues.
        if (context != null && context.getIsRetrievingImage()) {
            while (true) {
                try {
                    context = coordinator.getPSControllerContext();
                    if (!context.getIsRetrievingImage()) {
                        LOGGER.debug("Successful to get retrieve context: " + context.getIp() + " for task: " + task.getFilmPrintID());
                        break;
                    }
                    LOGGER.debug("The context: " + context.getIp() + " is busy, get next context after " + RETRIEVE_CONTEXT_SLEEP + " seconds.");
                    Thread.sleep(RETRIEVE_CONTEXT_SLEEP*1000);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        return context;
    }

}
