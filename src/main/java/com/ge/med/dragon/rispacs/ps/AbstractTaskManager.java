/*
 * Keeps a bounded, insertion-ordered list of film print tasks and registers itself as an Observer
 * of each task it accepts, so subclasses react to task changes in update. Every access to the list
 * in this class holds the list's own monitor. getFilmTasks hands out the live list, so outside
 * callers must lock it the same way. Once the list holds more than 500 entries, the oldest is
 * dropped.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public abstract class AbstractTaskManager implements Observer
{
    /**
     * Read once from the global configuration when the class loads.
     */
    public static final String AUTO_RETRIEVE_IMAGE = ConfigUtil.getGlobalPropertyValue("PSController.autoRetrieveImage");

    private static final Logger LOGGER = Logger.getLogger(AbstractTaskManager.class);

    private static final int SIZE_LIMIT = 500;

    private final List<FilmPrintTask> filmTasks = new ArrayList<FilmPrintTask>();

    /**
     * Ignores a task whose film print ID is already listed. getTask locks the same monitor, which
     * Java allows because intrinsic locks are reentrant.
     */
    public void addTask(FilmPrintTask task)
    {
        synchronized (filmTasks)
        {
            if (getTask(task.getFilmPrintID()) != null)
            {
                LOGGER.warn("The new task " + task.getFilmPrintID() + " is existed in list!");
                return;
            }

            task.addObserver(this);
            LOGGER.debug("Added new task " + task.getFilmPrintID());

            //remove FilmPrintTask from memory
            filmTasks.add(task);
            // With 500 entries already present, adding a 501st evicts index 0, the earliest added
            // task, so the size returns to 500.
            if (filmTasks.size() > SIZE_LIMIT)
            {
                FilmPrintTask taskToMove = filmTasks.get(0);
                filmTasks.remove(0);
                LOGGER.debug("Remove FilmTasks from queue, id " + taskToMove.getFilmPrintID() + ", Request datetime " + taskToMove.getRequestDateTime());
            }
        }
    }

    public abstract void update(Observable observable, Object obj);

    public void addTasks(List<FilmPrintTask> tasks)
    {
        for (FilmPrintTask task : tasks)
        {
            addTask(task);
        }
    }

    public FilmPrintTask getTask(int filmPrintID)
    {
        synchronized (filmTasks)
        {
            for (FilmPrintTask task : filmTasks)
            {
                if (task.getFilmPrintID() == filmPrintID)
                {
                    return task;
                }
            }

            return null;
        }
    }

    public List<FilmPrintTask> getFilmTasks()
    {
        return filmTasks;
    }

    /**
     * Matches by film print ID rather than by identity and removes by position. It returns at
     * once, so the loop never advances its iterator after the list has changed, which would throw
     * ConcurrentModificationException.
     */
    public void remove(FilmPrintTask task)
    {
        int index = 0;
        synchronized (filmTasks)
        {
            for (FilmPrintTask iterTask : filmTasks)
            {
                if (iterTask.getFilmPrintID() == task.getFilmPrintID())
                {
                    filmTasks.remove(index);
                    task.deleteObserver(this);
                    return;
                }
                index++;
            }
        }
    }
}
