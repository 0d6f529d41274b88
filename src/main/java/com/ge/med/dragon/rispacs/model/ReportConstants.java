package com.ge.med.dragon.rispacs.model;

/**
 * Names of the job roles (JobRole.JobRoleName) taking part in reporting.
 */
public final class ReportConstants {

	/** The physician who writes reports. */
	public static final String REPORTER = "报告医师";

	/** The physician who reviews reports. */
	public static final String REVIEWER = "审核医师";

	/** The technician who does the post-processing of the images. */
	public static final String PPM_TECHNICAL = "后处理技师";

	private ReportConstants() {
	}
}
