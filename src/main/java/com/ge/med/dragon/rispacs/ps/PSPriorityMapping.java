package com.ge.med.dragon.rispacs.ps;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the print priority of a film print task (FilmPrint.PrintPriority) to the name that the
 * print server takes in a job description (the DICOM print priority: HIGH, MED, LOW) and to the
 * name that the RIS shows in its audit trail. An unknown priority counts as the medium one.
 */
public final class PSPriorityMapping {

	/**
	 * These are the stored FilmPrint.PrintPriority values, and both maps are keyed by them.
	 */
	public static final int HIGH = 1;
	public static final int MEDIUM = 2;
	public static final int LOW = 3;

	private static final PSPriorityMapping INSTANCE = new PSPriorityMapping();

	private final Map<Integer, String> psNames = new HashMap<Integer, String>();

	private final Map<Integer, String> risNames = new HashMap<Integer, String>();

	private PSPriorityMapping() {
		psNames.put(HIGH, "HIGH");
		psNames.put(MEDIUM, "MED");
		psNames.put(LOW, "LOW");
		risNames.put(HIGH, "High");
		risNames.put(MEDIUM, "Medium");
		risNames.put(LOW, "Low");
	}

	public static PSPriorityMapping getInstance() {
		return INSTANCE;
	}

	/**
	 * The print server's name of the priority, e.g. 1 gives "HIGH".
	 */
	public String getPSName(int priority) {
		String name = psNames.get(priority);
		// An unknown priority, such as 0 or 4, gives the MEDIUM name "MED".
		return name == null ? psNames.get(MEDIUM) : name;
	}

	/**
	 * The RIS name of the priority, e.g. 3 gives "Low".
	 */
	public String getRISName(int priority) {
		String name = risNames.get(priority);
		// The RIS name falls back the same way, so 0 gives "Medium".
		return name == null ? risNames.get(MEDIUM) : name;
	}
}
