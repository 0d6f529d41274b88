/*
 * Keeps the registry of print-server controller contexts and hands them out to callers, mostly in
 * round-robin order over those still counted as valid. Contexts enter through addPSController,
 * which also caches each server's camera-name-to-UID table keyed by IP, and the start and stop
 * methods switch them on or off rather than removing them. getValidPSControllerList is the common
 * filter: it probes any context that has reached the error threshold and drops those that fail, so
 * each lookup can change context state. Controller objects come from ServiceFactory by the
 * context's service name over "corba".
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 功能：Print Server姿态池协调器
 */
public final class PSControllerPoolCoordinator {

    private static final Logger LOGGER =
            Logger.getLogger(PSControllerPoolCoordinator.class);

    private static final String PSCONTROLLER_ERROR = 
            ServerPSMessages.getString("PSControllerPoolCoordinator.PSControllerError");
    
    /**
     * Error count at which getValidPSControllerList stops taking a context on trust and probes it
     * with isPSControllerAlive.
     */
    private static final int ERRORTIMES = 3;
    
    private static PSControllerPoolCoordinator instance;
    
    /**
     * Guards the lookups, the round-robin cursor and the start, stop and add methods, which all
     * walk or change psControllerList.
     */
    private final Object lockObject = new Object();
    
    private List<PSControllerContext> psControllerList =
            new ArrayList<PSControllerContext>();

    /**
     * For each print-server IP, a map from camera name to camera UID, filled by initCameraHT and
     * read by getCameraUIDByPSController.
     */
    private Map<String, Map<String, String>> cameraHT =
            new Hashtable<String, Map<String, String>>();
    
    /**
     * Round-robin cursor into the valid list; it can point past the end after the list shrinks,
     * and getPSControllerContext() wraps it back to 0.
     */
    private int index;
    
    private PSControllerPoolCoordinator() {}

    /**
     * Lazily creates the single coordinator; the method is synchronized so concurrent first calls
     * still see one instance.
     */
    public static synchronized PSControllerPoolCoordinator getInstance() {
        if (instance == null) {
            instance = new PSControllerPoolCoordinator();
        }
        return instance;
    }

    /**
     * 功能: 根据Print Server的上下文获取PSController对象
     */
    public PSControllerOperations getPSController(PSControllerContext context) {
        if (context != null) {
            // A null result means the service could not be reached; it is logged as a crash but
            // still returned. A null context gives null without any lookup.
            PSControllerOperations service = (PSControllerOperations) ServiceFactory
                    .getServiceWithHelper("PSController",
                            context.serviceName, "corba");
            if (service == null) {
                LOGGER.error("PS-HA: getPSController => ServiceName:"
                        + context.serviceName + " is crash!");
            } else {
                LOGGER.info("PS-HA: getPSController => ServiceName:"
                        + context.serviceName);
            }
            return service;
        } else {
            return null;
        }
    }
    
    /**
     * 功能: 检查PSController服务是否存活
     */
    public boolean isPSControllerAlive(PSControllerContext context) {
        try {
            // When getPSController returns null, calling isRunningOfPsController on it throws a
            // NullPointerException, which this catch turns into false along with any remote
            // failure.
            return getPSController(context).isRunningOfPsController();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.debug("stop PSController fail, IP:" + context.ip);
            return false;
        }
    }
    
    /**
     * 功能: 轮循获取可用的Print Server，并返回其PSController对象
     */
    public PSControllerOperations getPSController() {
        // Combines round-robin selection with lookup; when no valid context exists, the null
        // context yields a null controller.
        return getPSController(getPSControllerContext());
    }

    /**
     * 功能: 根据PrintServer的IP地址获取PSControllerContext对象
     */
    public PSControllerContext getPSControllerContext(String ip) {
        synchronized (lockObject) {
            // Matches the exact IP string among valid contexts only, so an invalid server's IP
            // gives null; the filtering may also invalidate contexts as a side effect.
            List<PSControllerContext> list = getValidPSControllerList();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                PSControllerContext context = (PSControllerContext) iterator.next();
                if (context.ip.equals(ip)) {
                    return context;
                }
            }
        }
        return null;
    }

    /**
     * 功能: 根据ServiceName获取PSControllerContext对象
     */
    public PSControllerContext getPSControllerContextByServiceName(String name) {
        synchronized (lockObject) {
            List<PSControllerContext> list = getValidPSControllerList();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                PSControllerContext context = (PSControllerContext) iterator.next();
                if (context.serviceName.equals(name)) {
                    return context;
                }
            }
        }
        return null;
    }

    /**
     * 功能: 查找可用的Print Server，以轮循方式实现。
     */
    public PSControllerContext getPSControllerContext() {
        synchronized (lockObject) {
            List<PSControllerContext> validPSControllerList = getValidPSControllerList();
            if (validPSControllerList.size() > 0) {
                // Wraps the cursor when the end was reached or the list shrank. Example with three
                // valid contexts: index 2 returns the third and moves to 3; the next call resets
                // to 0 and returns the first.
                if (index >= validPSControllerList.size()) {
                    index = 0;
                }
                PSControllerContext obj = validPSControllerList.get(index);
                if (index < validPSControllerList.size()) {
                    index++;
                }
                return obj;
            }
            return null;
        }
    }

    /**
     * 功能: 按顺序获取第一个可用的Print Server
     */
    public PSControllerContext getFirstPSControllerContext() {
        synchronized (lockObject) {
            List<PSControllerContext> validList = getValidPSControllerList();
            int size = validList.size();
            if (size > 0) {
                // Always the head of the valid list, and the round-robin cursor is left untouched.
                return validList.get(0);
            }
        }
        return null;
    }

    /**
     * 功能: 获得下一个可用的Print Server
     */
    public PSControllerContext getNextPSControllerContext(PSControllerContext context) {
        synchronized (lockObject) {
            // An invalid starting context falls back to normal round-robin selection.
            if (!context.valid) {
                return getPSControllerContext();
            }
            List<PSControllerContext> list = getValidPSControllerList();

            PSControllerContext context2;
            for (int i = 0; i < list.size(); i++) {
                context2 = list.get(i);
                // Finds the context with equals and returns the element after it, wrapping from
                // last to first: with valid list [A, B, C], C gives A. A context not in the valid
                // list is returned unchanged.
                if (context2.equals(context)) {
                    if (i < list.size() - 1) {
                        context2 = list.get(++i);
                    } else {
                        context2 = list.get(0);
                    }
                    return context2;
                }
            }
        }
        return context;
    }

    /**
     * 功能: 获取可用的Print Server列表
     */
    public List<PSControllerContext> getValidPSControllerList() {
        List<PSControllerContext> ret = new ArrayList<PSControllerContext>();
        for (PSControllerContext context : psControllerList) {
            // A context at 3 or more errors is probed; if the probe fails, its count is reset and
            // it is marked invalid, so it stays out until started or re-added. A context that
            // answers keeps its error count and stays in.
            if (context.errorTimes >= ERRORTIMES) {
                if (!isPSControllerAlive(context)) {
                    context.errorTimes = 0;
                    context.valid = false;
                }
            }
            if (context.valid) {
                ret.add(context);
            }
        }
        return ret;
    }

    /**
     * 功能: 根据FilmPrintTask获取任务的PSController对象
     */
    public PSControllerOperations getPSController(FilmPrintTask task) {
        // Unlike getPSController(context), this uses getService with no helper name and no
        // logging, and the task's context must be non-null.
        return (PSControllerOperations) ServiceFactory.getService(task
                .getPSControllerContext().serviceName, "corba");
    }

    /**
     * 功能: 暂停Print Server(假关闭，标注valid字段，当作刨除处理)
     */
    public void stopPSController(PSControllerContext psControllerContext) {
        synchronized (lockObject) {
            Iterator iterator = psControllerList.iterator();
            while (iterator.hasNext()) {
                PSControllerContext context = (PSControllerContext) iterator.next();
                // Only the valid flag is cleared; error fields and status stay as they are. When
                // no IP matches, a NullPointerException carrying PSCONTROLLER_ERROR is thrown.
                if (context.ip.equals(psControllerContext.ip)) {
                    context.valid = false;
                    LOGGER.info("PS-HA: stopPSController => ServiceName:"
                            + psControllerContext.serviceName);
                    return;
                }
            }
        }
        throw new NullPointerException(PSCONTROLLER_ERROR);
    }

    /**
     * 功能: 重启 Print Server
     */
    public void startPSController(PSControllerContext psControllerContext) {
        synchronized (lockObject) {
            Iterator iterator = psControllerList.iterator();
            while (iterator.hasNext()) {
                PSControllerContext context = (PSControllerContext) iterator.next();
                if (context.ip.equals(psControllerContext.ip)) {
                    // Restarting clears the error texts and counter and gives the context a fresh
                    // PSControllerStatus, so it rejoins the valid list at once.
                    context.valid = true;
                    context.errorMessage = "";
                    context.errorReason = "";
                    context.errorTimes = 0;
                    context.status = new PSControllerStatus();
                    LOGGER.info("PS-HA: startPSController => ServiceName:"
                            + psControllerContext.serviceName);
                    return;
                }
            }
        }
        throw new NullPointerException(PSCONTROLLER_ERROR);
    }

    /**
     * 功能: 根据serviceName暂停Print Server
     */
    public void stopPSController(String serviceName) {
        synchronized (lockObject) {
            Iterator iterator = psControllerList.iterator();
            while (iterator.hasNext()) {
                PSControllerContext context = (PSControllerContext) iterator.next();
                if (context.serviceName.equals(serviceName)) {
                    // The context is marked invalid only if the probe fails. A live server stays
                    // valid and the search goes on, and when nothing matches the method returns
                    // quietly with no exception.
                    if (!isPSControllerAlive(context)) {
                        context.valid = false;
                        LOGGER.debug("stop PSController succussfully, IP:" + context.ip);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 功能: 暂停Print Server后，重启Print Server
     */
    public void startPSController(String serviceName) {
        synchronized (lockObject) {
            Iterator iterator = psControllerList.iterator();
            while (iterator.hasNext()) {
                PSControllerContext context = (PSControllerContext) iterator.next();
                if (context.serviceName.equals(serviceName)) {
                    // Only the flag is set; error counters and status are kept, unlike in the
                    // context-based start.
                    context.valid = true;
                    return;
                }
            }
        }
    }

    /**
     * 功能: 注册新的Print Server到注册列表中
     */
    public void addPSController(PSControllerContext psControllerContext) {
        synchronized (lockObject) {
            Iterator iterator = psControllerList.iterator();
            while (iterator.hasNext()) {
                PSControllerContext context = (PSControllerContext) iterator.next();
                // An IP that is already registered keeps its stored object, which takes the new
                // valid flag and status with its errors cleared; otherwise the new object is
                // appended. Either way the camera table is rebuilt from the passed-in context.
                if (context.ip.equals(psControllerContext.ip)) {
                    context.valid = psControllerContext.valid;
                    context.status = psControllerContext.status;
                    context.errorMessage = "";
                    context.errorReason = "";
                    context.errorTimes = 0;
                    LOGGER.info("PS-HA: addPSController => ServiceName:"
                            + psControllerContext.serviceName);
                    initCameraHT(psControllerContext);
                    return;
                }
            }
            psControllerList.add(psControllerContext);
            initCameraHT(psControllerContext);
        }
    }

    private void initCameraHT(PSControllerContext psControllerContext) {
        String[] paraNames = { "UID",
                "Description",
                "Name",
                "Class",
                "State",
                "MediaSizes",
                "Layouts" };
        // Every one of the seven parameter names is sent with an empty value.
        String[] values = { "", "", "", "", "", "", "" };
        try {
            // The call throws if the lookup gave null, and Hashtable rejects null keys or values;
            // either failure is logged and marks the passed-in context invalid, leaving any
            // earlier camera table for that IP in place.
            FilmPrintCameraInfoOB[] queryPrinters = 
                    getPSController(psControllerContext).queryPrinters(paraNames, values);
            Map<String, String> uidHT = new Hashtable<String, String>();
            for (FilmPrintCameraInfoOB filmPrintCameraInfoOB : queryPrinters) {
                uidHT.put(filmPrintCameraInfoOB.cameraName,
                        filmPrintCameraInfoOB.cameraUID);
            }
            cameraHT.put(psControllerContext.ip, uidHT);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            psControllerContext.valid = false;
        }
    }

    /**
     * Replaces null service names and IPs with empty strings and clears the error texts on each
     * context, then returns the internal list itself rather than a copy.
     */
    public List getPsControllerList() {
        for (PSControllerContext context : psControllerList) {
            if (context.serviceName == null) {
                context.serviceName = "";
            }
            if (context.ip == null) {
                context.ip = "";
            }
            context.errorMessage = "";
            context.errorReason = "";
        }
        return psControllerList;
    }

    public String getCameraUIDByPSController(String printServerIP, String cameraName) {
        String camera = null;
        try {
            // An unknown IP gives a null map, and the resulting NullPointerException is logged;
            // null is returned then, and also for an unknown camera name.
            Map<String, String> map = cameraHT.get(printServerIP);
            camera = map.get(cameraName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return camera; 
    }
}
