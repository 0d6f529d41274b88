/*
 * Runs a background cleanup loop. Once a day, at a configured HH:mm time, it removes worklist
 * files, database backup files and exception log files whose names carry a yyyyMMdd date older
 * than a configured number of days, and it passes cutoff dates for three exam stages to
 * ImplExamProcess. The run loop reloads configuration into static fields on every pass, then
 * compares the current minute with the configured start time. The static age fields are shared
 * between the loop and the public static name checks. Those checks therefore use whatever values
 * the last initData pass loaded, or the defaults of 30 before the first pass.
 */
package com.ge.med.rispacs;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.rispacs.worklist.WorklistContentManager;
import com.ge.med.util.ConfigUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class TrashMonitorThread extends Thread
{
    private static final Logger LOGGER = Logger.getLogger(TrashMonitorThread.class);
    /**
     * Poll interval in seconds while this node is a backup server; the loop only waits this long
     * before checking the server role again.
     */
    private static final int    WAIT_INTERVAL = 10;//wait 10 sec
    private static final String EXCEPTION_RISSERVER_LOG_PREFIX = "exceptionLog_";
    private static final String WORKLIST_REMOVED_DIRECTORY_NAME   = "removed";
    private static final String WORKLIST_NAME_PREFIX              = "WL";
    /**
     * Pause between passes in seconds, so the start-time check is made about once a minute and
     * clearing depends on a pass falling within the configured minute.
     */
    private static final int    SLEEP_INTERVAL                    = 60; // 60s

    private static TrashMonitorThread instance;
    /**
     * Daily start time as HH:mm, compared as text with the current time, so it must use the same
     * two-digit 24-hour form, e.g. 23:00 rather than 11:00 PM or an unpadded 9:05.
     */
    private static String startTime = "23:00";
    /**
     * Age limits in days for each kind of item; initData reloads them on every pass and the static
     * checks below read them.
     */
    private static int theLatestDayOfWorklist = 30;
    private static int theLatestDayOfDBBackupFile = 30;
    private static int theLatestDayOfRegistered = 30;
    private static int theLatestDayOfScheduled = 30;
    private static int theLatestDayOfArrived = 30;
    private static int theLatestDayOfLog = 30;
    private ImplExamProcess examProcess;
    
    private TrashMonitorThread()
    {
        this.examProcess = new ImplExamProcess();
    }

    /**
     * Lazily creates the single instance on first call; the thread is not started here, so the
     * caller must call start().
     */
    public static TrashMonitorThread getInstance()
    {
        if (instance == null)
        {
            instance = new TrashMonitorThread();
        }
        return instance;
    }

    public void run()
    {
        LOGGER.debug("TrashMonitorThread started");
        while (true)
        {
            // On a backup server nothing is cleared; the thread waits and rechecks, so clearing
            // resumes soon after this node stops being a backup.
            if (HAServerTypeHelper.isBackupServer())
            {
                try
                {
                    Thread.sleep(WAIT_INTERVAL * 1000);
                }
                catch (InterruptedException ie)
                {
                    LOGGER.warn(ie.getMessage(), ie);
                }
                continue;
            }
            
            try
            {
                // Configuration is reloaded before each check so property changes take effect
                // without a restart; a non-numeric day value makes parseInt throw, which skips
                // clearing for this pass with the fields before it already updated.
                initData();
                doClearOperation();
            }
            catch (Exception exp)
            {
                //here catch the exception because of the reason of
                //if there are some exception on this thread
                //which will not allow this thread keeps alive 
                LOGGER.error(exp.getMessage(), exp);
            }
            
            try 
            {
                Thread.sleep(SLEEP_INTERVAL * 1000);  
            } 
            catch (InterruptedException ie) 
            {
                LOGGER.error(ie.getMessage(), ie);
            }
        }
    } 
    
    private void doClearOperation()
    {
        //check if matched the clear trash start time
        if (startTime.equals(getStartTime()))
        {
            // The six clear steps run in sequence and each catches only its own checked
            // exceptions; an unchecked exception in one step stops the remaining steps for this
            // pass and is logged by run.
            clearOvertimeWorklistFiles();  
                  
            clearOvertimeDBBackupFiles(); 
            
            clearOverTimeRegisteredExams();
            
            clearOverTimeScheduledExams();
            
            clearOverTimeArrivedExams();
            
            clearOverTimeExceptionLogs();
        }
    }
    
    private String getStartTime()
    {
        // Formats the current local time as two-digit 24-hour HH:mm, e.g. 23:00, to match the
        // configured start time text.
        SimpleDateFormat timeFormat =  new SimpleDateFormat("HH:mm");  
        
        return timeFormat.format(new Date());
    }
    
    private static void initData()
    {
        startTime = getGlobalPropertyValue("trashMonitor.clearTrashStartTime", "23:00");
        
        String worklistDay = getGlobalPropertyValue("trashMonitor.theLatestDayOfWorklist", "30");
        theLatestDayOfWorklist = Integer.parseInt(worklistDay);
        
        String dbBackupDay = getGlobalPropertyValue("trashMonitor.theLatestDayOfDBBackupFile", "30");
        theLatestDayOfDBBackupFile = Integer.parseInt(dbBackupDay);
        
        String registeredDay = getGlobalPropertyValue("trashMonitor.theLatestDayOfRegistered", "30");
        theLatestDayOfRegistered = Integer.parseInt(registeredDay);
        
        String scheduledDay = getGlobalPropertyValue("trashMonitor.theLatestDayOfScheduled", "30");
        theLatestDayOfScheduled = Integer.parseInt(scheduledDay);
        
        String arrivedDay = getGlobalPropertyValue("trashMonitor.theLatestDayOfArrived", "30");
        theLatestDayOfArrived = Integer.parseInt(arrivedDay);
        
        String logDay = getGlobalPropertyValue("trashMonitor.theLatestDayOfLog", "30");
        theLatestDayOfLog = Integer.parseInt(logDay);
    }
    
    private static String getGlobalPropertyValue(String key, String defaultValue)
    {
        String result = ConfigUtil.getGlobalPropertyValue(key);
        // Falls back to the default when the global property is missing or empty.
        return StringUtils.isEmpty(result) ? defaultValue : result;
    }
    
    private void clearOvertimeWorklistFiles()
    {
        // The root is expected to hold one subdirectory per SCP AE title, each containing worklist
        // files; the directory named removed is skipped.
        String worklistDBRoot = WorklistContentManager.getWorklistDBRoot();
        
        File rootFile = new File(worklistDBRoot);
        if (rootFile.exists())
        {
            File[] scpAETitleFiles = rootFile.listFiles();
            for (File scpAETitle : scpAETitleFiles)
            {
                if (scpAETitle.isDirectory() && !WORKLIST_REMOVED_DIRECTORY_NAME.equals(scpAETitle.getName()))
                {
                    File[] worklistFiles = scpAETitle.listFiles();
                    for (File worklistFile : worklistFiles)
                    {
                        if (worklistFile.isFile() && isOvertimeWorklistFile(worklistFile.getName()))
                        {
                            LOGGER.debug("Removed the trash worklist file : " + worklistFile.getName());
                            // Removal goes through WorklistContentManager with the absolute path
                            // rather than through File.delete.
                            WorklistContentManager.instance().removeWorklistFile(worklistFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }
    
    private void clearOvertimeDBBackupFiles()
    {
        String dbBackupFilePath = "/razorback/mysqlautobak";
        
        // Only files in this fixed directory whose names start with this host's short name are
        // candidates, so backups from other hosts stored there are left alone.
        File dbBackupFile = new File(dbBackupFilePath);
        if (dbBackupFile.exists() && dbBackupFile.isDirectory())
        {
            try
            {
                // Resolved once before the loop; if the local host name cannot be resolved, the
                // whole backup pass is skipped and logged.
                String hostNameAlias = getHostAliasName();
                
                File[] dbFiles = dbBackupFile.listFiles();
                for (File dbFile : dbFiles)
                {
                    if (dbFile.isFile() && isOvertimeDBBackupFile(dbFile.getName(), hostNameAlias))
                    {
                        LOGGER.debug("Removed the trash db backup file : " + dbFile.getName());
                        dbFile.delete();
                    }
                }
            }
            catch (UnknownHostException uhe)
            {
                 LOGGER.error(uhe.getMessage(), uhe);
            }
        }
    }
    
    private String getHostAliasName() throws UnknownHostException
    {
        String hostName = InetAddress.getLocalHost().getHostName();
        LOGGER.debug("hostName : " + hostName);
        
        String hostNameAlias = "";
        // Keeps only the part before the first dot, e.g. node1.lan gives node1; a name without
        // dots is returned unchanged.
        if (hostName.split("[.]").length > 0)
        {
            hostNameAlias = hostName.split("[.]")[0];
        }     
        LOGGER.debug("hostNameAlias : " + hostNameAlias);
        
        return hostNameAlias;
    }
    
    /**
     * To clear the registerred exam order which is over time and 
     * its status is new order (registered)
     */
    private void clearOverTimeRegisteredExams()
    {
        String registeredOvertimeDate = getOvertimeExamDate(theLatestDayOfRegistered);
        
        try
        {
            // Passes status code 0 with a yyyy-MM-dd cutoff theLatestDayOfRegistered days before
            // today; what gets changed is decided inside ImplExamProcess.updateOvertimeExam.
            examProcess.updateOvertimeExam(0, registeredOvertimeDate);
        }
        catch (ServException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    /**
     * To clear the arrived exam order which is over time and 
     * its status is arrived order (arrived)
     */
    private void clearOverTimeArrivedExams()
    {
        String arrivedOvertimeDate = getOvertimeExamDate(theLatestDayOfArrived);
        
        try
        {
            // Same as the registered pass, with status code 2 and the theLatestDayOfArrived
            // cutoff.
            examProcess.updateOvertimeExam(2, arrivedOvertimeDate);
        }
        catch (ServException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    /**
     * To clear the scheduled exam order which is over time and 
     * its status is scheduled order (schedule)
     */
    private void clearOverTimeScheduledExams()
    {
        String scheduledOvertimeDate = getOvertimeExamDate(theLatestDayOfScheduled);
        
        try
        {
            // Same as the registered pass, with status code 1 and the theLatestDayOfScheduled
            // cutoff.
            examProcess.updateOvertimeExam(1, scheduledOvertimeDate);
        }
        catch (ServException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    private void clearOverTimeExceptionLogs()
    {
        // Only names starting with exceptionLog_ followed by a date are removed, so other logs in
        // this fixed directory stay.
        String risserverLogPath = "/usr/local/GE/razorback/RISServer/log";
        
        File risServerLog = new File(risserverLogPath);
        if (risServerLog.exists() && risServerLog.isDirectory())
        {
            File[] logFiles = risServerLog.listFiles();
            for(File logFile : logFiles)
            {
                if (logFile.isFile() && isOvertimeExceptionLogFile(logFile.getName()))
                {
                    LOGGER.debug("Removed the trash exception log file : " + logFile.getName());
                    logFile.delete();
                }
            }
        }
    }
    
    public static boolean isOvertimeExceptionLogFile(String fileName)
    {
        if (!StringUtils.isEmpty(fileName) && fileName.startsWith(EXCEPTION_RISSERVER_LOG_PREFIX))
        {
            try
            {
                // Everything after the prefix is handed on as the date text, so a suffix after the
                // eight date digits is allowed; any failure is logged and the file is kept.
                String fileDate = fileName.substring(EXCEPTION_RISSERVER_LOG_PREFIX.length());
                return isOvertimeFileDate(fileDate, theLatestDayOfLog);
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isOvertimeWorklistFile(String fileName)
    {
        if (!StringUtils.isEmpty(fileName) && fileName.startsWith(WORKLIST_NAME_PREFIX))
        {
            try
            {
                // Reads exactly the eight characters after WL as yyyyMMdd; a name shorter than ten
                // characters makes substring throw, which is caught and yields false.
                String fileDate = fileName.substring(WORKLIST_NAME_PREFIX.length(), WORKLIST_NAME_PREFIX.length() + 8);
                return isOvertimeFileDate(fileDate,  theLatestDayOfWorklist);
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Checks whether a db backup file, named with the host name followed
     * by a yyyyMMdd date, is older than the configured number of days.
     */
    public static boolean isOvertimeDBBackupFile(String fileName, String hostName)
    {
        // The host prefix is matched case-insensitively and the name must be longer than it, e.g.
        // host node1 and a file named NODE1 followed by an eight-digit date checks that date.
        if (!StringUtils.isEmpty(fileName) && (fileName.length() > hostName.length()) && fileName.substring(0, hostName.length()).equalsIgnoreCase(hostName))
        {
            try
            {
                // Fewer than eight characters after the host prefix makes substring throw; that is
                // caught and the file is kept.
                String fileDate = fileName.substring(hostName.length(), hostName.length() + 8);     
                
                return isOvertimeFileDate(fileDate, theLatestDayOfDBBackupFile);
            }
            catch (Exception e)
            {
                 LOGGER.error(e.getMessage(), e);
                return false;
            }
        }
        else
        {
            return false;
        }
    }
      
    public static boolean isOvertimeFileDate(String fileDate, int overtimeDay)
    {
        if (StringUtils.isEmpty(fileDate))
        {
            return false;
        }
        else
        {
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                // The parsed date is local midnight of that day, and parse ignores any text after
                // the date; text that cannot be parsed is logged and treated as not overtime.
                Date date = dateFormat.parse(fileDate);
                
                // Counts whole days elapsed, truncated: with a limit of 30, a file dated 30 days
                // ago gives 30 and is kept, while one dated 31 days ago gives 31 and counts as
                // overtime.
                long betweenDays = (new Date().getTime() - date.getTime()) / (1000 * 3600 * 24);
                if (betweenDays <= overtimeDay)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            catch (ParseException e)
            {
                LOGGER.error(e.getMessage(), e);
                return false;
            }
        }
    }
    
    public static String getOvertimeExamDate(int overtimeDay)
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            // Calendar subtraction crosses month and year boundaries, e.g. 30 gives the day 30
            // days before today as yyyy-MM-dd, with the time of day dropped by the format.
            calendar.add(Calendar.DAY_OF_MONTH, -overtimeDay);
            
            return format.format(calendar.getTime());
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }
}
