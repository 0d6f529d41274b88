/*
 * Tracks the tasks currently in the print pipeline, as a lazily created singleton built on
 * AbstractTaskManager. It hands out the next task ready to print and drops tasks whose print state
 * reaches 3, 4, 5 or 8. On a CANCEL_IMAGE_READY notification, or through doCancelImageReady, it
 * moves the task over to RetrieveImageTaskManager.
 */
package com.ge.med.dragon.rispacs.ps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Observable;

import org.apache.log4j.Logger;

public class ActiveFilmTasksManager extends AbstractTaskManager
{
    private static final Logger logger = Logger.getLogger(ActiveFilmTasksManager.class);
    private static ActiveFilmTasksManager instance;

    public static ActiveFilmTasksManager getInstance()
    {
        if (instance == null)
        {
            instance = new ActiveFilmTasksManager();
        }

        return instance;
    }

    /**
     * Copies the list under its lock and scans the copy without the lock, so concurrent adds or
     * removes cannot break the scan. Returns the earliest added task with sts status 1 and print
     * state 9, or null when no task qualifies.
     */
    public FilmPrintTask getFirstTaskToPrint()
    {
        Iterator iter;
        synchronized (getFilmTasks())
        {
            iter = Arrays.asList(getFilmTasks().toArray()).iterator();
        }
        while (iter.hasNext())
        {
            FilmPrintTask task = (FilmPrintTask) iter.next();
            if (task.getStsStatus() == 1 && task.getPrintStat() == 9)
            {
                return task;
            }
        }

        return null;
    }

    /**
     * arg must be non-null, since equals is called on it first. For print state 3, 4, 5 or 8 the
     * task leaves the list and loses all of its observers, not only this manager. The
     * CANCEL_IMAGE_READY branch casts o without a type check, so that notification must come from
     * a FilmPrintTask.
     */
    public void update(Observable o, Object arg)
    {
        if (arg.equals(FilmPrintTask.STATUS_CHANGE))
        {
            if (o instanceof FilmPrintTask)
            {
                FilmPrintTask task = (FilmPrintTask) o;
                if (task.getPrintStat() == 4 || task.getPrintStat() == 8
                        || task.getPrintStat() == 5 || task.getPrintStat() == 3)
                {
                    logger.info("Remove task " + task.getFilmPrintID() + ", status " + task.getPrintStat() + " from ActiveFilmTasksManager");
                    remove(task);
                    task.deleteObservers();
                }
            }
        }
        else if (arg.equals(FilmPrintTask.CANCEL_IMAGE_READY))
        {
            FilmPrintTask task = (FilmPrintTask) o;
            remove(task);
            logger.info("Remove task " + task.getFilmPrintID() + ", status " + task.getPrintStat() + " from ActiveFilmTasksManager");
            RetrieveImageTaskManager.getInstance().addTask(task);
            logger.info("Add task " + task.getFilmPrintID() + ", status " + task.getPrintStat() + " to RetrieveImageTaskManager");
        }
    }

    /**
     * Performs the same move as a CANCEL_IMAGE_READY notification, but is called directly.
     */
    public void doCancelImageReady(FilmPrintTask task)
    {
        remove(task);
        logger.info("Remove task " + task.getFilmPrintID() + ", status " + task.getPrintStat() + " from ActiveFilmTasksManager");
        RetrieveImageTaskManager.getInstance().addTask(task);
        logger.info("Add task " + task.getFilmPrintID() + ", status " + task.getPrintStat() + " to RetrieveImageTaskManager");
    }
}
