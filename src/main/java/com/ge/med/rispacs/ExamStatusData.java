package com.ge.med.rispacs;

import com.ge.med.dragon.rispacs.model.ExamStatus;

import java.util.Observable;

/**
 * ExamStatusData is the observable object for exam state, it is implemented in Observer / Observable design pattern
 */
public class ExamStatusData extends Observable {
	private ExamStatus status;

	/**
	 * Every set notifies observers, even if the status did not change.
	 */
	public void setStatus(ExamStatus status) {
		this.status = status;
		setChanged();
		notifyObservers();
	}

	public ExamStatus getStatus() {
		return status;
	}

}
