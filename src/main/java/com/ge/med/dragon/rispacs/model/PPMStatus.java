package com.ge.med.dragon.rispacs.model;

/**
 * Texts shown for the post-processing state of an exam (table post_processing_info).
 */
public final class PPMStatus {

	/**
	 * Shown instead of the name of the last step once the post-processing is complete (state 1).
	 */
	public static final String COMPLETE_MSG = "已完成";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private PPMStatus() {
	}
}
