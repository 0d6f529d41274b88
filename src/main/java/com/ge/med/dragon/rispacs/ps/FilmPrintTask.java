/*
 * Holds one film print job and drives its life cycle: each step sets fields or runs an action
 * class, then saves the task with UpdateToDBAction. The class is an Observable. The copying
 * constructor registers PrintStatusDBHelper, setPrintStat notifies observers with the previous
 * status as an Integer, and several steps then notify again with the STATUS_CHANGE string, so an
 * observer can receive either argument type. The gsps, isdl and ldl setters record changed field
 * names in a dirty list that callers can read and clear. retryFail counts failed attempts and
 * calls error once RETRY_LIMIT retries are used up.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.action.CameraChangeAction;
import com.ge.med.dragon.rispacs.ps.action.CancelAction;
import com.ge.med.dragon.rispacs.ps.action.InsertToDBAction;
import com.ge.med.dragon.rispacs.ps.action.PrintAction;
import com.ge.med.dragon.rispacs.ps.action.PriorityChangeAction;
import com.ge.med.dragon.rispacs.ps.action.SubmitAction;
import com.ge.med.dragon.rispacs.ps.action.SuspendAction;
import com.ge.med.dragon.rispacs.ps.action.UpdateToDBAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FilmPrintTask extends Observable
{
    /**
     * Passed to notifyObservers by complete, error, suspend and cancel, each time after the task
     * has been saved.
     */
    public static final String STATUS_CHANGE = "StatusChange";
    public static final String IMAGE_READY = "ImageReady";
    public static final String CANCEL_IMAGE_READY = "CancelImageReady";

    /**
     * retryFail counts retries from 0. Once retryCount reaches this value, the next failure calls
     * error() instead of retrying.
     */
    public static final int RETRY_LIMIT = 5;

    private int filmPrintID;
    private int requestorUserID;
    private String requestorUserName = "";
    private int printStat;
    private FilmPrintCameraInfoOB camera;
    private String mediaSize;
    private int consumerUserID;
    private String consumerUserName = "";
    private int copies;
    private int printPriority;
    private String requestDateTime = "";
    private int portrait;
    private String consumeDateTime = "";
    private String completeDateTime = "";
    private int nrOfFilms;
    private String isdl = "";
    private String ldl = "";
    private String printServerIP;
    private String errorInfo = "";
    private String jobQueueUID = "";
    private int viewportAnnotation;
    private int imageAnnotation;
    private int header;
    private int report;
    private int trueSize;
    private int stsStatus;
    private String gsps = "";
    private int sheets;

    /**
     * Names of changed string fields. A name can appear more than once if its setter changes the
     * value again before clearDirty is called.
     */
    private List<String> dirtyAttributes = new ArrayList<String>();

    private PSControllerContext pSControllerContext;
    private int retryCount;
    /**
     * Kept as a private copy: both the setter and the getter clone the array, so later changes to
     * a caller's array do not reach this task.
     */
    private String[] examIDs;

    public FilmPrintTask(FilmPrintInfoOB nativeFilmPrint)
    {
        this.filmPrintID = nativeFilmPrint.filmPrintID;
        this.requestorUserID = nativeFilmPrint.requestorUserID;
        this.requestorUserName = nativeFilmPrint.requestorUserName;
        this.printStat = nativeFilmPrint.printStat;
        this.camera = nativeFilmPrint.camera;
        this.mediaSize = nativeFilmPrint.mediaSize;
        this.consumerUserID = nativeFilmPrint.consumerUserID;
        this.consumerUserName = nativeFilmPrint.consumerUserName;
        this.copies = nativeFilmPrint.copies;
        this.printPriority = nativeFilmPrint.printPriority;
        this.requestDateTime = nativeFilmPrint.requestDateTime;
        this.portrait = nativeFilmPrint.portrait;
        this.consumeDateTime = nativeFilmPrint.consumeDateTime;
        this.completeDateTime = nativeFilmPrint.completeDateTime;
        this.nrOfFilms = nativeFilmPrint.nrOfFilms;
        this.isdl = nativeFilmPrint.isdl;
        this.ldl = nativeFilmPrint.ldl;
        this.printServerIP = nativeFilmPrint.printServerIP;
        this.errorInfo = nativeFilmPrint.errorInfo;
        this.jobQueueUID = nativeFilmPrint.jobQueueUID;
        this.viewportAnnotation = nativeFilmPrint.viewportAnnotation;
        this.imageAnnotation = nativeFilmPrint.imageAnnotation;
        this.header = nativeFilmPrint.header;
        this.report = nativeFilmPrint.report;
        this.trueSize = nativeFilmPrint.trueSize;
        this.stsStatus = nativeFilmPrint.stsStatus;
        this.gsps = nativeFilmPrint.gsps;
        this.sheets = nativeFilmPrint.sheets;

        // Only this constructor registers the observer. A task built with the no-argument
        // constructor notifies nobody until an observer is added.
        this.addObserver(PrintStatusDBHelper.getInstance());
    }

    public FilmPrintTask()
    {
    }

    public FilmPrintCameraInfoOB getCamera()
    {
        return camera;
    }

    public void setCamera(FilmPrintCameraInfoOB camera)
    {
        this.camera = camera;
    }

    public String getCompleteDateTime()
    {
        return completeDateTime;
    }

    public void setCompleteDateTime(String completeDateTime)
    {
        this.completeDateTime = completeDateTime;
    }

    public String getConsumeDateTime()
    {
        return consumeDateTime;
    }

    public void setConsumeDateTime(String consumeDateTime)
    {

        this.consumeDateTime = consumeDateTime;
    }

    public int getConsumerUserID()
    {
        return consumerUserID;
    }

    public void setConsumerUserID(int consumerUserID)
    {
        this.consumerUserID = consumerUserID;
    }

    public String getConsumerUserName()
    {
        return consumerUserName;
    }

    public void setConsumerUserName(String consumerUserName)
    {

        this.consumerUserName = consumerUserName;
    }

    public int getCopies()
    {
        return copies;
    }

    public void setCopies(int copies)
    {
        this.copies = copies;
    }

    public String getErrorInfo()
    {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo)
    {

        this.errorInfo = errorInfo;
    }

    public int getFilmPrintID()
    {
        return filmPrintID;
    }

    public void setFilmPrintID(int filmPrintID)
    {
        this.filmPrintID = filmPrintID;
    }

    public String getGsps()
    {
        return gsps;
    }

    public void setGsps(String gsps)
    {
        // Only a real change is recorded, so setting the same value again leaves the dirty list
        // unchanged; isdl and ldl follow the same rule.
        if (!this.gsps.equals(gsps))
        {
            this.gsps = gsps;
            addDirtyAttribute("gsps");
        }
    }

    public int getHeader()
    {
        return header;
    }

    public void setHeader(int header)
    {
        this.header = header;
    }

    public int getImageAnnotation()
    {
        return imageAnnotation;
    }

    public void setImageAnnotation(int imageAnnotation)
    {
        this.imageAnnotation = imageAnnotation;
    }

    public String getIsdl()
    {
        return isdl;
    }

    public void setIsdl(String isdl)
    {
        if (!this.isdl.equals(isdl))
        {
            this.addDirtyAttribute("isdl");
            this.isdl = isdl;
        }
    }

    public String getJobQueueUID()
    {
        return jobQueueUID;
    }

    public void setJobQueueUID(String jobQueueUID)
    {
        this.jobQueueUID = jobQueueUID;
    }

    public String getLdl()
    {
        return ldl;
    }

    public void setLdl(String ldl)
    {
        if (!this.ldl.equals(ldl))
        {
            this.ldl = ldl;
            this.addDirtyAttribute("ldl");
        }
    }

    public int getNrOfFilms()
    {
        return nrOfFilms;
    }

    public void setNrOfFilms(int nrOfFilms)
    {
        this.nrOfFilms = nrOfFilms;
    }

    public int getPortrait()
    {
        return portrait;
    }

    public void setPortrait(int portrait)
    {
        this.portrait = portrait;
    }

    public int getPrintPriority()
    {
        return printPriority;
    }

    public void setPrintPriority(int printPriority)
    {
        this.printPriority = printPriority;
    }

    public String getPrintServerIP()
    {
        return printServerIP;
    }

    public void setPrintServerIP(String printServerIP)
    {
        this.printServerIP = printServerIP;
    }

    public int getPrintStat()
    {
        return printStat;
    }

    public void setPrintStat(int printStat)
    {
        // The old value is read first so observers learn the transition. setChanged is needed
        // because Observable only notifies while its changed flag is set, and it clears the flag
        // after each notification. The notification fires even when the new status equals the old
        // one.
        int oldStat = getPrintStat();
        this.printStat = printStat;
        this.setChanged();
        this.notifyObservers(Integer.valueOf(oldStat));
    }

    public int getReport()
    {
        return report;
    }

    public void setReport(int report)
    {
        this.report = report;
    }

    public String getRequestDateTime()
    {
        return requestDateTime;
    }

    public void setRequestDateTime(String requestDateTime)
    {
        this.requestDateTime = requestDateTime;
    }

    public int getRequestorUserID()
    {
        return requestorUserID;
    }

    public void setRequestorUserID(int requestorUserID)
    {
        this.requestorUserID = requestorUserID;
    }

    public String getRequestorUserName()
    {
        return requestorUserName;
    }

    public void setRequestorUserName(String requestorUserName)
    {
        this.requestorUserName = requestorUserName;
    }

    public int getSheets()
    {
        return sheets;
    }

    public void setSheets(int sheets)
    {
        this.sheets = sheets;
    }

    public int getStsStatus()
    {
        return stsStatus;
    }

    public void setStsStatus(int stsStatus)
    {
        this.stsStatus = stsStatus;
    }

    public int getTrueSize()
    {
        return trueSize;
    }

    public void setTrueSize(int trueSize)
    {
        this.trueSize = trueSize;
    }

    public int getViewportAnnotation()
    {
        return viewportAnnotation;
    }

    public void setViewportAnnotation(int viewportAnnotation)
    {
        this.viewportAnnotation = viewportAnnotation;
    }

    /**
     * Returns the live list, not a copy, so clearDirty and addDirty also change the list an
     * earlier caller holds.
     */
    public List getDirtyAttributes()
    {
        return dirtyAttributes;
    }

    public void clearDirty()
    {
        dirtyAttributes.clear();
    }

    private void addDirtyAttribute(String attribute)
    {
        dirtyAttributes.add(attribute);
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public String getMediaSize()
    {
        return mediaSize;
    }

    public void setMediaSize(String mediaSize)
    {
        this.mediaSize = mediaSize;
    }

    public void setDirtyAttributes(List dirtyAttributes)
    {
        this.dirtyAttributes = dirtyAttributes;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    /**
     * Marks all three tracked fields dirty whether or not their values changed.
     */
    public void addDirty()
    {
        addDirtyAttribute("ldl");
        addDirtyAttribute("isdl");
        addDirtyAttribute("gsps");
    }

    public String[] getExamIDs()
        {
           return (examIDs == null) ? null : examIDs.clone();
        }


        public void setExamIDs(String[] examIDs)
        {
           this.examIDs = (examIDs == null) ? null : examIDs.clone();
        }


    /**
     * getPSController
     *
     * @return PSControllerContext
     */
       public PSControllerContext getPSControllerContext()
       {
           return pSControllerContext;
       }

    /**
     * setPSController
     *
     * @param pSControllerContext PSControllerContext
     */
       public void setPSControllerContext(PSControllerContext pSControllerContext)
       {
           this.pSControllerContext = pSControllerContext;
           // The print server address follows the controller. A null controller sets printServerIP
           // to an empty string instead of keeping the previous address.
           if (pSControllerContext!=null)
           {
               this.printServerIP = pSControllerContext.ip;
           }
           else
           {
               this.printServerIP = "";
           }
       }


    public void InsertToDB() throws CEException
    {
        new InsertToDBAction(this).execute();
    }

    public void imageReady(String[][] imagesPath) throws CEException
    {
        this.setStsStatus(1);
        this.setIsdl(IsdlHelper.replaceIsdl(imagesPath, getIsdl()));
        // Saving comes before the hand-off, so the stored row already holds status 1 and the
        // rewritten isdl when RetrieveImageTaskManager is called.
        new UpdateToDBAction(this).execute();
        RetrieveImageTaskManager.getInstance().doImageReady(this);
    }

    public void cancelImageReady() throws CEException
    {
        this.setStsStatus(0);
        this.setPrintStat(9);
        // Clearing just before the restore leaves the dirty list holding at most the isdl change
        // made on the next line. The job queue id and controller setters below do not touch the
        // list.
        this.clearDirty();
        this.setIsdl(IsdlHelper.restoreIsdl(getIsdl()));
        this.setJobQueueUID("");
        // Detaching the controller also blanks printServerIP.
        this.setPSControllerContext(null);
        new UpdateToDBAction(this).execute();
        ActiveFilmTasksManager.getInstance().doCancelImageReady(this);
    }

    public void print() throws CEException
    {
        // The action runs before the save, so the database write includes whatever the action
        // changed on the task. submit, suspend, cancel and the change methods follow the same
        // order.
        new PrintAction(this).execute();
        new UpdateToDBAction(this).execute();
    }

    public void complete(int numberOfFilms, String completionTime) throws CEException
    {

        // Example of the notifications: a task at print status 2 sends observers Integer 2 from
        // setPrintStat(8), then the STATUS_CHANGE string after the save at the end.
        this.setNrOfFilms(numberOfFilms);
        this.setCompleteDateTime(completionTime);
        this.setPrintStat(8);
        this.setStsStatus(0);
        this.setErrorInfo("");
        // Passes the current isdl through IsdlHelper.restoreIsdl before the save, as
        // cancelImageReady and error also do.
        this.setIsdl(IsdlHelper.restoreIsdl(getIsdl()));
        this.setJobQueueUID("");
        new UpdateToDBAction(this).execute();

        this.setChanged();
        this.notifyObservers(STATUS_CHANGE);
    }

    public void error(String errorInfo) throws CEException
    {
        this.setPrintStat(4);
        this.setStsStatus(0);
        this.setErrorInfo(errorInfo);
        // Resetting the count means a later round of retries starts again from 0.
        this.setRetryCount(0);
        this.setIsdl(IsdlHelper.restoreIsdl(getIsdl()));
        new UpdateToDBAction(this).execute();

        this.setChanged();
        this.notifyObservers(STATUS_CHANGE);
    }

    public void submit() throws CEException
    {
        new SubmitAction(this).execute();
        new UpdateToDBAction(this).execute();
    }

    public void active() throws CEException
    {
        // Only the status is set and saved. Unlike suspend or cancel, no STATUS_CHANGE
        // notification follows, although setPrintStat still notifies with the old status.
        this.setPrintStat(2);
        new UpdateToDBAction(this).execute();
    }

    public void suspend() throws CEException
    {
        new SuspendAction(this).execute();
        new UpdateToDBAction(this).execute();

        this.setChanged();
        this.notifyObservers(STATUS_CHANGE);
    }

    public void cancel() throws CEException
    {
        new CancelAction(this).execute();
        new UpdateToDBAction(this).execute();

        this.setChanged();
        this.notifyObservers(STATUS_CHANGE);
    }

    public void changePriority(int priority) throws CEException
    {
        // The new priority goes to the action instead of being set on the task directly. The save
        // then stores the task as the action left it.
        new PriorityChangeAction(this).execute(priority);
        new UpdateToDBAction(this).execute();
    }

    public void changeCamera(FilmPrintCameraInfoOB camera) throws CEException
    {
        new CameraChangeAction(this).execute(camera);
        new UpdateToDBAction(this).execute();
    }

    public void retryFail(String erroInfo) throws CEException
    {
        // Example: with retryCount at 0, five failures are retried and raise it to 5. The sixth
        // failure finds 5 not below RETRY_LIMIT and calls error(), which resets the count to 0.
        if (this.getRetryCount() < RETRY_LIMIT)
        {
            this.setRetryCount(this.getRetryCount() + 1);

            // A task at status 2 is reset to 0, so the status-1 check below cannot match it and
            // cancelImageReady is not called.
            if (this.getStsStatus() == 2)
            {
                this.setStsStatus(0);
            }

            // The null check guards the equals call. Only the exact string "true" allows the
            // cancel below.
            if (this.getStsStatus() == 1
                && AbstractTaskManager.AUTO_RETRIEVE_IMAGE != null // in auto retrieve situation
                && AbstractTaskManager.AUTO_RETRIEVE_IMAGE.equals("true")) // in auto retrieve situation
            {
                cancelImageReady(); // can retry in auto retrieve status
            }
        }
        else
        {
            // With retries used up, the error text is stored and observers receive STATUS_CHANGE.
            error(erroInfo);
        }
    }
}
