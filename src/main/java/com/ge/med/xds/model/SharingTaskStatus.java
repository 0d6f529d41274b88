package com.ge.med.xds.model;

/**
 * The state of a sharing task: made and waiting to be sent, sent and accepted by the repository,
 * or sent and refused (or not reached).
 */
public enum SharingTaskStatus {
	/**
	 * SharingTask sets PENDING on every new task.
	 */
	PENDING, SUCCEEDED, FAILED
}
