/*
 * Routes print-server operations to a PS controller chosen from the shared
 * PSControllerPoolCoordinator, and records outcome statistics on the chosen PSControllerContext.
 * Each operation resolves a context, checks that it is alive through isPSControllerAlive, and
 * times the remote call. On success it bumps a success counter and updates a running average. On
 * failure it bumps a fail counter. The query, retrieve and submit paths mark a context invalid
 * once its fail count exceeds four and the liveness check fails. Retrieve and submit also move the
 * task to the next context. Task-bound calls first run initPSControllerContext to replace an
 * invalid context or resolve one from the task's print server IP.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.ServException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * PS Controller HAProxy Implement Coordinator
 */
public class PSControllerHAProxyCoordinator {

    private static final Logger logger = Logger.getLogger(PSControllerHAProxyCoordinator.class);

    /**
     * Static and fetched when the class is loaded, so every coordinator instance and every thread
     * uses the same pool.
     */
    private static PSControllerPoolCoordinator coordinator = PSControllerPoolCoordinator.getInstance();

    /**
     * Query Printers.
     *
     * @param paramNames paramNames
     * @param values values
     * @return FilmPrintCameraInfoOB
     * @throws ServException
     */
    public FilmPrintCameraInfoOB[] queryPrinters(String[] paramNames, String[] values) throws ServException {
        logger.debug("begin query Printers!");
        // Printer queries are not tied to a task and always go to the pool's first context.
        PSControllerContext context = coordinator.getFirstPSControllerContext();
        // If the context is null or the liveness check fails, the call skips to the end and throws
        // a ServException without touching any counters.
        if (context != null && isPSControllerAlive(context)) {
            FilmPrintCameraInfoOB[] infos = null;
            long time = System.currentTimeMillis();
            try {
                // The inner catch stores a fixed error message and the failure text on the
                // context. The outer catch applies the invalidation threshold and wraps the
                // failure in a ServException.
                try {
                    logger.debug("begin to query printers ");
                    infos = coordinator.getPSController(context).queryPrinters(paramNames, values);
                    // An empty array counts as a failure, but null passes this check and is
                    // returned to the caller as is.
                    if (infos != null && infos.length == 0) {
                        throw new Exception("Query Printers Fail!");
                    }
                    logger.debug("complete to query printers ");
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    context.status.queryPrintersFailTimes++;
                    context.errorMessage = "PS-HA : 未知异常!";
                    context.errorReason = e.getMessage();
                    throw e;
                }

            } catch (Exception e) {
                logger.error("query Printers Fail! time=" + (time + 1) + ", SuccessTimes=" + context.status.queryPrintersSuccessTimes + ",FailTimes=" + context.status.queryPrintersFailTimes);
                context.status.queryPrintersFailTimes++;
                // Only after the fail count passes four (so at five or more) is liveness probed
                // again. If that probe fails too, the counter is reset and the context is flagged
                // invalid, which makes initPSControllerContext replace it for later task-bound
                // calls.
                if (context.status.queryPrintersFailTimes > 4 && !isPSControllerAlive(context)) {
                    context.status.queryPrintersFailTimes = 0;
                    context.valid = false;
                }
                throw new ServException(e.getMessage());

            }

            time = System.currentTimeMillis() - time;
            // A success clears the consecutive-failure count, so the threshold above only counts
            // failures with no success between them.
            context.status.queryPrintersFailTimes = 0;
            context.status.queryPrintersSuccessTimes++;
            // The running average starts at the first timing and then halves the sum with each new
            // sample. With a stored value of 0 and a call of 300 ms the divisor is 1, giving 300.
            // A later 100 ms call gives (300 + 100) / 2 = 200.
            context.status.queryPrintersAverageTime = (context.status.queryPrintersAverageTime + time) / (context.status.queryPrintersAverageTime > 1 ? 2 : 1);
            logger.info("query Printers Success! time=" + (time + 1) + ", SuccessTimes=" + context.status.queryPrintersSuccessTimes + ",FailTimes=" + context.status.queryPrintersFailTimes);
            return infos;

        }

        // Reached when there is no context or the liveness check returned false.
        logger.error("No PSControllers! when query queryPrinters");
        throw new ServException("no PS Server  is running!");


    }

    /**
     * Query Details Layouts.
     *
     * @param layouts layouts
     * @return String[]
     * @throws ServException
     */
    public String[] queryDetailsLayouts(String layouts) throws ServException {
        logger.debug("begin query Details Layouts!");
        // Like queryPrinters, this uses the pool's first context rather than a task's context.
        PSControllerContext context = coordinator.getFirstPSControllerContext();
        if (context != null && isPSControllerAlive(context)) {
            String[] infos = null;
            long time = System.currentTimeMillis();

            try {
                logger.debug("begin to query detail layout ");
                infos = coordinator.getPSController(context).queryDetailsLayouts(layouts);
                // An empty result is turned into a failure, while null is passed through as a
                // successful result.
                if (infos != null && infos.length == 0) {
                    throw new Exception("Query Details Layouts Fail!");
                }
                logger.debug("complete query detail layout");
            } catch (Exception e2) {

                logger.error("query Details Layouts Fail! time=" + (System.currentTimeMillis() - time) + ", SuccessTimes=" + context.status.queryDetailsLayoutsSuccessTimes + ",FailTimes=" + context.status.queryDetailsLayoutsFailTimes + "<br>" + e2.getMessage());
                context.status.queryDetailsLayoutsFailTimes++;
                // The context is invalidated only when the count exceeds four and a fresh liveness
                // probe also fails. The counter is reset at the same time.
                if (context.status.queryDetailsLayoutsFailTimes > 4 && !isPSControllerAlive(context)) {
                    context.status.queryDetailsLayoutsFailTimes = 0;
                    context.valid = false;
                }
                throw new ServException(e2.getMessage());
            }
            // Success resets the fail count and folds the elapsed time into the running average,
            // as in queryPrinters.
            time = System.currentTimeMillis() - time;
            context.status.queryDetailsLayoutsSuccessTimes++;
            context.status.queryDetailsLayoutsFailTimes = 0;
            context.status.queryDetailsLayoutsAverageTime = (context.status.queryDetailsLayoutsAverageTime + time) / (context.status.queryDetailsLayoutsAverageTime > 1 ? 2 : 1);
            logger.info("query Details Layouts Success! time=" + time + ", SuccessTimes=" + context.status.queryDetailsLayoutsSuccessTimes + ",FailTimes=" + context.status.queryDetailsLayoutsFailTimes);
            return infos;

        }

        logger.error("No PSControllers! wher queryDetailsLayouts ");
        throw new ServException("no PS Server  is running!");


    }

    /**
     * Retrieve the images for the task.
     *
     * @param gspsxml GSPS xml
     * @param task task
     * @return image
     * @throws Exception
     */
    public String[][] retrieveImage(String gspsxml, FilmPrintTask task) throws Exception {
        logger.debug("begin retrieve Images! Thread id is " + Thread.currentThread().getId());
        // Uses the context already bound to the task, which GetPrintJobImageThread sets from the
        // retrieve-image pool before calling this method.
        PSControllerContext context = task.getPSControllerContext();
        if (context != null && isPSControllerAlive(context)) {

            String[][] infos = null;
            long time = System.currentTimeMillis();
            try {
                logger.debug("begin to retrieve image for task " + task.getFilmPrintID());
                logger.debug("job isdl is " + task.getIsdl());
                // A new RetrieveImageThread is made for each call, and its retrieveImage result is
                // used directly as the returned paths.
                infos = new RetrieveImageThread().retrieveImage(gspsxml, task);
                // Unlike the queries, a null result is also a failure here, so callers never
                // receive null or an empty array.
                if (infos == null || infos.length == 0) {
                    throw new ServException("Retrieve Image Fail!");
                }
                logger.debug("complete to retrieve image for task " + task.getFilmPrintID() + ", image patch is " + ArrayUtils.toString(infos));
            } catch (Exception e) {
                logger.error("query retrieve Images Fail! time=" + (System.currentTimeMillis() - time) + ", SuccessTimes=" + context.status.retrieveImageSuccessTimes + ",FailTimes=" + context.status.retrieveImageFailTimes + "<br>" + e.getMessage());

                context.status.retrieveImageFailTimes++;
                // The error message is recorded, and liveness re-probed, only once failures exceed
                // four. Fewer failures just raise the counter.
                if (context.status.retrieveImageFailTimes > 4) {
                    context.errorMessage = e.getMessage();

                    if (!isPSControllerAlive(context)) {
                        context.valid = false;
                        context.status.retrieveImageFailTimes = 0;
                        logger.error("PS Server:" + context.serviceName + " crash! when retrieve image  " + task.getFilmPrintID());
                    }
                }
                // On any failure the task is moved to the next context before the exception is
                // rethrown, so the task's next retry targets a different controller.
                task.setPSControllerContext(coordinator.getNextPSControllerContext(context));

                // Rethrows the original exception unwrapped, so a ServException or any other type
                // reaches doRetrieveImages as it is.
                throw e;
            }
            time = System.currentTimeMillis() - time;
            context.status.retrieveImageSuccessTimes++;
            context.status.retrieveImageFailTimes = 0;
            context.status.retrieveImageAverageTime = (context.status.retrieveImageAverageTime + time) / (context.status.retrieveImageAverageTime > 1 ? 2 : 1);
            // Records the serving controller's IP on the task. initPSControllerContext uses it to
            // find the context again when a task has none.
            task.setPrintServerIP(context.ip);

            logger.info("query retrieve Images Success! time=" + time + ", SuccessTimes=" + context.status.retrieveImageSuccessTimes + ",FailTimes=" + context.status.retrieveImageFailTimes);
            return infos;
        }

        // The message uses the task's stored print server IP, which may be empty if the task was
        // never served.
        logger.error("No PSControllers! " + task.getFilmPrintID() + " please check " + task.getPrintServerIP());
        throw new Exception("PS Server " + task.getPrintServerIP() + " is crash!");


    }

    /**
     * Submit Print Job.
     *
     * @param filmPrintID filmPrintID
     * @param printxml printxml
     * @param task     task
     * @return String
     * @throws ServException
     */
    public String submitPrintJob(int filmPrintID, String printxml, FilmPrintTask task) throws ServException {
        // Must run before the null check below, because it may swap an invalid context or resolve
        // one from the task's print server IP.
        initPSControllerContext(task);

        // Only null is checked here, and liveness is not probed before submitting. A dead
        // controller shows up as a failed call instead.
        if (task.getPSControllerContext() == null) {
            logger.error("No PSControllers! Filem Print ID:" + task.getFilmPrintID() + ", please check " + task.getPrintServerIP());
            throw new ServException("PS Server:" + task.getPrintServerIP() + " is crash!");
        }
        PSControllerContext context = task.getPSControllerContext();


        String jobQueueUID = null;
        long time = System.currentTimeMillis();

        try {
            try {
                logger.debug("begin to submit print job, file print ID is " + filmPrintID);
                logger.debug("job isdl is " + task.getIsdl());
                jobQueueUID = coordinator.getPSController(context).submitPrintJob(filmPrintID, printxml);
                // The string -1 returned by the controller is treated as a failure. A null UID is
                // returned to the caller unchanged.
                if (jobQueueUID != null && "-1".equals(jobQueueUID)) {
                    throw new Exception("Submit Print Job Fail!");
                }
                logger.debug("complete to submit print job, file print ID is " + filmPrintID + ", job queue UID is " + jobQueueUID);
            } catch (PSSQLException e2) {
                logger.error(e2.getMessage(), e2);
                context.status.submitPrintJobFailTimes++;
                context.errorMessage = "PS-HA : SQL 异常!";
                context.errorReason = e2.message;
                throw e2;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                context.status.submitPrintJobFailTimes++;
                context.errorMessage = "PS-HA : 未知异常!";
                context.errorReason = e.getMessage();
                throw e;
            }

        } catch (Exception e2) {

            logger.error("submit Print Jobs Fail! time=" + (System.currentTimeMillis() - time) + ", SuccessTimes=" + context.status.submitPrintJobSuccessTimes + ",FailTimes=" + context.status.submitPrintJobFailTimes);


            // Same rule as the other paths: more than four failures plus a failed liveness probe
            // invalidate the context and reset its counter.
            if (context.status.submitPrintJobFailTimes > 4 && !isPSControllerAlive(context)) {
                context.valid = false;
                context.status.submitPrintJobFailTimes = 0;
                logger.error("PS Server:" + context.serviceName + " crash! when  submit " + task.getFilmPrintID());
            }
            // The task moves to the next context on every failure, whether or not the current
            // context was invalidated.
            task.setPSControllerContext(coordinator.getNextPSControllerContext(context));
            throw new ServException(e2.getMessage());
        }
        // The elapsed time is measured only on success and folded into the running average the
        // same way as in queryPrinters.
        time = System.currentTimeMillis() - time;
        context.status.submitPrintJobSuccessTimes++;
        context.status.submitPrintJobFailTimes = 0;
        context.status.submitPrintJobAverageTime = (context.status.submitPrintJobAverageTime + time) / (context.status.submitPrintJobAverageTime > 1 ? 2 : 1);

        logger.info("Submit Print Jobs Success! time=" + time + ", SuccessTimes=" + context.status.submitPrintJobSuccessTimes + ",FailTimes=" + context.status.submitPrintJobFailTimes);
        return jobQueueUID;


    }

    /**
     * Resubmit Job Queue.
     *
     * @param jobQueueUID jobQueueUID
     * @param task task
     * @return boolean
     * @throws ServException
     */
    public boolean resubmitJobQueue(String jobQueueUID, FilmPrintTask task) throws ServException {

        return false;


    }

    /**
     * Suspend Queue.
     *
     * @param jobQueueUID jobQueueUID
     * @param task task
     * @return boolean
     * @throws ServException
     */
    public boolean suspendQueue(String jobQueueUID, FilmPrintTask task) throws ServException {
        // After context resolution a null or dead context leads to the ServException at the end of
        // the method.
        initPSControllerContext(task);
        PSControllerContext context = task.getPSControllerContext();
        if (context != null && isPSControllerAlive(context)) {
            boolean info = false;
            long time = System.currentTimeMillis();

            try {
                logger.debug("begin to suspend Queue  for " + task.getFilmPrintID());
                info = coordinator.getPSController(context).suspendQueue(jobQueueUID);
                logger.debug("complete to suspend Queue  for " + task.getFilmPrintID());
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
                context.status.suspendQueueFailTimes++;
                // Call failures return false instead of throwing, and they never invalidate the
                // context or move the task. On success only the success counter grows, and the
                // fail counter is left as it was.
                return false;
            }

            time = System.currentTimeMillis() - time;

            context.status.suspendQueueSuccessTimes++;
            context.status.suspendQueueAverageTime = (context.status.suspendQueueAverageTime + time) / (context.status.suspendQueueAverageTime > 1 ? 2 : 1);
            return info;
        }

        logger.error("when suspend for task " + task.getFilmPrintID() + "PS Server:" + task.getPrintServerIP() + " is crash!");
        throw new ServException("PS Server:" + task.getPrintServerIP() + " is crash!");
    }

    /**
     * Change Priority.
     *
     * @param jobQueueUID  jobQueueUID
     * @param newpriority newpriority
     * @param task   task
     * @return boolean
     * @throws ServException
     */
    public boolean changePriority(String jobQueueUID, int newpriority, FilmPrintTask task) throws ServException {
        // Same pattern as suspendQueue: resolve the context, check liveness, and return false if
        // the remote call fails.
        initPSControllerContext(task);
        PSControllerContext context = task.getPSControllerContext();
        if (context != null && isPSControllerAlive(context)) {
            boolean info = false;
            long time = System.currentTimeMillis();

            try {
                logger.debug("begin to change Priority  for " + task.getFilmPrintID());
                info = coordinator.getPSController(context).changePriority(jobQueueUID, newpriority);
                logger.debug("complete to change Priority  for " + task.getFilmPrintID());
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
                // Counted only. No threshold check or context switch follows a failed priority
                // change.
                context.status.changePriorityFailTimes++;
                return false;
            }

            time = System.currentTimeMillis() - time;

            context.status.changePrioritySuccessTimes++;
            context.status.changePriorityAverageTime = (context.status.changePriorityAverageTime + time) / (context.status.changePriorityAverageTime > 1 ? 2 : 1);
            return info;
        }

        logger.error("when change Priority for task " + task.getFilmPrintID() + "PS Server:" + task.getPrintServerIP() + " is crash!");
        throw new ServException("PS Server:" + task.getPrintServerIP() + " is crash!");
    }

    /**
     * Delete Job Queue.
     *
     * @param jobQueueUID jobQueueUID
     * @param task task
     * @return boolean
     * @throws ServException
     */
    public boolean deleteJobQueue(String jobQueueUID, FilmPrintTask task) throws ServException {
        // Same pattern as suspendQueue for deleting a job queue.
        initPSControllerContext(task);
        PSControllerContext context = task.getPSControllerContext();
        if (context != null && isPSControllerAlive(context)) {
            boolean info = false;
            long time = System.currentTimeMillis();

            try {
                logger.debug("begin to delete job queue  for " + task.getFilmPrintID());
                info = coordinator.getPSController(context).deleteJobQueue(jobQueueUID);
                logger.debug("complete to delete job queue  for " + task.getFilmPrintID());
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
                // A failed delete adds to the fail counter and returns false without changing the
                // task's context.
                context.status.deleteJobQueueFailTimes++;
                return false;
            }

            time = System.currentTimeMillis() - time;

            context.status.deleteJobQueueSuccessTimes++;
            context.status.deleteJobQueueAverageTime = (context.status.deleteJobQueueAverageTime + time) / (context.status.deleteJobQueueSuccessTimes > 1 ? 2 : 1);
            return info;
        }

        logger.error("when delete JobQueue for task " + task.getFilmPrintID() + "PS Server:" + task.getPrintServerIP() + " is crash!");
        throw new ServException("PS Server:" + task.getPrintServerIP() + " is crash!");
    }

    /**
     * Delete Image.
     *
     * @param imagePath imagePath
     * @param task task
     * @return boolean
     * @throws ServException
     */
    public boolean deleteImage(String[] imagePath, FilmPrintTask task) throws ServException {
        // Same pattern as suspendQueue for deleting images, with the path array passed through
        // unchanged.
        initPSControllerContext(task);
        PSControllerContext context = task.getPSControllerContext();
        if (context != null && isPSControllerAlive(context)) {
            boolean info = false;
            long time = System.currentTimeMillis();

            try {
                logger.debug("begin to delete image  for " + task.getFilmPrintID());
                info = coordinator.getPSController(context).deleteImage(imagePath);
                logger.debug("complete to delete image  for " + task.getFilmPrintID());
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
                // A failed image delete is counted and reported as false rather than thrown.
                context.status.deleteImageFailTimes++;
                return false;
            }

            time = System.currentTimeMillis() - time;

            context.status.deleteImageSuccessTimes++;
            context.status.deleteImageAverageTime = (context.status.deleteImageAverageTime + time) / (context.status.deleteImageAverageTime > 1 ? 2 : 1);
            return info;
        }

        logger.error("when delete image for task " + task.getFilmPrintID() + "PS Server:" + task.getPrintServerIP() + " is crash!");
        throw new ServException("PS Server:" + task.getPrintServerIP() + " is crash!");
    }

    /**
     * Change Camera.
     *
     * @param jobQueueUID jobQueueUID
     * @param camera camera
     * @param task task
     * @return boolean
     */
    public boolean changeCamera(String jobQueueUID, FilmPrintCameraInfoOB camera, FilmPrintTask task) {
        // Resolves and probes the context like the other task-bound operations.
        initPSControllerContext(task);
        PSControllerContext context = task.getPSControllerContext();
        if (context != null && isPSControllerAlive(context)) {
            boolean info = false;
            long time = System.currentTimeMillis();

            try {
                logger.debug("begin to change camera for " + task.getFilmPrintID());
                info = coordinator.getPSController(context).changeCamera(jobQueueUID, camera);
                logger.debug("complete to change camera for " + task.getFilmPrintID());
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
                // A failed camera change is counted and returns false, like the other queue
                // operations.
                context.status.changeCameraFailTimes++;
                return false;
            }

            time = System.currentTimeMillis() - time;

            context.status.changeCameraSuccessTimes++;
            context.status.changeCameraAverageTime = (context.status.changeCameraAverageTime + time) / (context.status.changeCameraAverageTime > 1 ? 2 : 1);
            return info;
        }

        // Unlike the other task-bound operations, a missing or dead context gives false here
        // instead of a ServException.
        logger.error("when change Camera for task " + task.getFilmPrintID() + "PS Server:" + task.getPrintServerIP() + " is crash!");
        return false;
    }

    /*
     * Init PSController Context
     */
    private void initPSControllerContext(FilmPrintTask task) {
        // An invalid context is replaced by whatever the pool returns; otherwise a task without a
        // context and with a non-empty print server IP picks the context for that IP; otherwise the
        // task keeps its current context.
        if (task.getPSControllerContext() != null && !task.getPSControllerContext().valid) {
            // The replacement may itself be null. Each caller checks for null before using the
            // context.
            task.setPSControllerContext(coordinator.getPSControllerContext());
        } else if (task.getPSControllerContext() == null && StringUtils.isNotEmpty(task.getPrintServerIP())) {
            // A task whose context is null and whose IP is empty is left without a context, so
            // callers take their no-server path.
            task.setPSControllerContext(coordinator.getPSControllerContext(task.getPrintServerIP()));
        }
    }

    /**
     * If PS Controller is alive.
     *
     * @param context context
     * @return boolean
     */
    public boolean isPSControllerAlive(PSControllerContext context) {
        // Any exception while getting the controller or probing it is logged with the context's IP
        // and reported as false, so callers see a failed probe as not alive and never as an
        // exception.
        try {
            return coordinator.getPSController(context).isRunningOfPsController();
        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
            logger.error(" PSController crash, IP:" + context.ip);
            return false;
        }
    }

}
