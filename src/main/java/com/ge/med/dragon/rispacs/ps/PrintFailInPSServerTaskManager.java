/*
 * Defines a task manager whose update callback ignores every notification it observes; its lazily
 * created instance is reachable only through the private getInstance.
 */
package com.ge.med.dragon.rispacs.ps;

import java.util.Observable;

import org.apache.log4j.Logger;

public class PrintFailInPSServerTaskManager extends AbstractTaskManager {

    private static PrintFailInPSServerTaskManager instance;

	private static final Logger logger =
			Logger.getLogger(PrintFailInPSServerTaskManager.class);
	
	private static PrintFailInPSServerTaskManager getInstance() {
        if (instance == null) {
            instance = new PrintFailInPSServerTaskManager();
        }
        return instance;
    }

    @Override
    public void update(Observable o, Object arg) {
    }

}
