package com.ge.med.dragon.rispacs.ps;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the state of a film print task (FilmPrint.PrintStat, as FilmPrintTask and the actions set
 * it) to the job state name that the print server takes in a job description. The states: 0 new,
 * 9 submitted (waiting for its images), 1 printing (handed to the print server), 2 active on the
 * print server, 3 suspended, 4 failed, 5 cancelled, 8 completed.
 */
public final class PSJobStateMapping {

	/**
	 * The map is filled once in the constructor and only read afterwards.
	 */
	private static final PSJobStateMapping INSTANCE = new PSJobStateMapping();

	private final Map<Integer, String> psNames = new HashMap<Integer, String>();

	private PSJobStateMapping() {
		psNames.put(0, "NEW");
		psNames.put(9, "PENDING");
		psNames.put(1, "PRINTING");
		psNames.put(2, "ACTIVE");
		psNames.put(3, "SUSPENDED");
		psNames.put(4, "FAILURE");
		psNames.put(5, "CANCELED");
		psNames.put(8, "DONE");
	}

	public static PSJobStateMapping getInstance() {
		return INSTANCE;
	}

	/**
	 * The print server's name of the state; a state it does not know is sent as "PENDING", the
	 * state of a job waiting to be printed.
	 */
	public String getPSName(int printStat) {
		String name = psNames.get(printStat);
		// The fallback is whatever state 9 maps to. For example, 6 or 7 give "PENDING".
		return name == null ? psNames.get(9) : name;
	}
}
