package com.ge.med.dragon.rispacs.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Tells the registered patient listeners about patient changes, on the caller's thread and in the
 * order the listeners were added. A failing listener is logged and does not keep the change from
 * the others or from the caller.
 */
public final class PatientNotifier {

	private static final Logger LOGGER = Logger.getLogger(PatientNotifier.class);

	private static final PatientNotifier INSTANCE = new PatientNotifier();

	/**
	 * Listeners may be added while an event is being fired: each loop iterates over the list as it
	 * was when the loop started.
	 */
	private final List<IPatientListener> listeners = new CopyOnWriteArrayList<IPatientListener>();

	private PatientNotifier() {
	}

	public static PatientNotifier getInstance() {
		return INSTANCE;
	}

	public void addPatientListener(IPatientListener listener) {
		// Null is ignored, but nothing stops the same listener being added twice; it is then
		// called twice per event.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void firePatientCreated(String patientIntraID) {
		for (IPatientListener listener : listeners) {
			try {
				listener.patientCreated(patientIntraID);
			} catch (RuntimeException e) {
				logFailure(listener, "created", patientIntraID, e);
			}
		}
	}

	public void firePatientRevised(String patientIntraID) {
		for (IPatientListener listener : listeners) {
			try {
				listener.patientRevised(patientIntraID);
			} catch (RuntimeException e) {
				logFailure(listener, "revised", patientIntraID, e);
			}
		}
	}

	public void firePatientMerged(String sourcePatientIntraID, String targetPatientIntraID) {
		for (IPatientListener listener : listeners) {
			try {
				listener.patientMerged(sourcePatientIntraID, targetPatientIntraID);
			} catch (RuntimeException e) {
				logFailure(listener, "merged", sourcePatientIntraID + " -> " + targetPatientIntraID, e);
			}
		}
	}

	private void logFailure(IPatientListener listener, String change, String patient, RuntimeException e) {
		LOGGER.error("Patient listener " + listener.getClass().getName() + " failed on patient " + change + " ("
				+ patient + "): " + e.getMessage(), e);
	}
}
