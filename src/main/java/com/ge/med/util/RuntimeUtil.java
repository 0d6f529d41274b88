/*
 * Runs an external command with a five-second deadline and reports whether it exited with 0, and
 * formats the current date and time as strings. The command runner polls the process in a loop
 * instead of blocking on it.
 */
package com.ge.med.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class RuntimeUtil {
	private static final Logger logger = Logger.getLogger(RuntimeUtil.class);
	
	/**
     * Executor the commands
     * @param cmds the commands
     * @return whether the process terminate with exit value 0
     */
    public static boolean runCommand(String[] cmds) {
    	traceCommand(cmds);
    	
    	final long TIMEOUT = 5000;
    	// Deadline for the child process; once it passes, the process is killed.
    	long end = System.currentTimeMillis() + TIMEOUT;
    	int exitValue = -1;
    	try {
    		// cmds[0] is used in every log message, so the array must be non-empty; an IOException
    		// is logged and the method returns false.
    		Process process = Runtime.getRuntime().exec(cmds);
			InputStream in = process.getInputStream();
			
    		while (true) {
				in.skip(in.available());
				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// running; the loop polls again at once, logging a warning each time.
					exitValue = process.exitValue();
					if (exitValue != 0) {
						logger.error("Process " + cmds[0] + " terminated abnormally with exit value " + exitValue);
						// This logs the stream object's toString, not the process output; the
						// output is skipped while waiting.
						logger.error("Output info:\r\n" + in.toString());
					} else {
						logger.info("Process " + cmds[0] + " terminated normally with exit value " + exitValue);
						logger.info("Output info:\r\n" + in.toString());
					}
					
					break;
				} catch (IllegalThreadStateException ex) {
					logger.warn(ex.getMessage(), ex);
					
					// Check if timeout
					if (System.currentTimeMillis() > end) {
						logger.warn("Process " + cmds[0] + " execute timeout!");
						// exitValue is still -1 here, so a timed-out command returns false.
						process.destroy();
						break;
					}
				}
    		}
    	} catch (IOException e) {
			logger.error("Error with Executor " + cmds[0], e);
		}
    	
		// True only if the process finished with exit value 0 before the deadline.
		return (exitValue == 0);
    }
    
    private static void traceCommand(String[] cmds) {
    	if (cmds != null) {
    		StringBuffer allCmds = new StringBuffer();
    		for (int i = 0; i < cmds.length; i++) {
    			allCmds.append(cmds[i]);
    			allCmds.append(";");
    		}
    		
    		logger.debug(allCmds.toString());
    	}
    }
    
    /**
     * 获取系统时间
     * @return
     */
    public static String[] getSystemTime() {
    	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        String dateTem=format.format(new Date());
        // Two elements: the date as yyyy-MM-dd and the time as HH:mm:ss.
        return dateTem.split(" ");
     }
    
    /**
     * 获取系统时间
     * @return
     */
    public static String getSystemDate() {
    	return new SimpleDateFormat("yyyy-MM-dd").format(
				Calendar.getInstance().getTime());
     }
}
