package com.ge.med.dragon.rispacs.model;

import com.ge.med.util.FieldTagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The statuses of an exam (column ExamInfo.ExamSatus, tag e:WAIT,0014) and the milestones they
 * mark. An exam moves registered, scheduled, arrived, examed, then through the report: a
 * submitted report can be refused back to the reporter, then it is approved and completed.
 * Deleted lies outside this course.
 * <p>
 * Each milestone status stamps its own date and time columns of ExamInfo when it is reached; the
 * tags of those columns are taken from the tag table (t_tag) loaded by AllTableFieldInfo.
 */
public enum ExamStatus {
	/**
	 * The code is the stored value; the sort is the place in the course. Example: REFUSED (code 7,
	 * sort 5) sorts before REPORTED (code 5, sort 6).
	 */
	REGISTERED(0, 1, "PreRegisteDate", "PreRegisteTime"),
	SCHEDULED(1, 2, "PreExamScheduleDate", "PreExamScheduleTime"),
	ARRIVED(2, 3, "ExamArrivalDate", "ExamArrivalTime"),
	EXAMED(3, 4, "PreExamExamDate", "PreExamExamTime"),
	/**
	 * Sort 0 puts a deleted exam below every other status, and no columns means it stamps nothing.
	 */
	DELETED(4, 0, null, null),
	REPORTED(5, 6, "PostExamReportDate", "PostExamReportTime"),
	APPROVED(6, 7, "PostExamApproveDate", "PostExamApproveTime"),
	/**
	 * A refused report stamps nothing; the report columns keep their earlier values.
	 */
	REFUSED(7, 5, null, null),
	COMPLETED(8, 8, "PostExamCompleteDate", "PostExamCompleteTime");

	/**
	 * Sort of a status that is not one of the above.
	 */
	private static final int UNKNOWN_SORT = -1;

	private static final String EXAM_TAG_SIGN = "e:";

	private final int code;

	private final int sort;

	private final String dateColumn;

	private final String timeColumn;

	private ExamStatus(int code, int sort, String dateColumn, String timeColumn) {
		this.code = code;
		this.sort = sort;
		this.dateColumn = dateColumn;
		this.timeColumn = timeColumn;
	}

	/**
	 * The place of a status in the course of an exam, so that a later status sorts higher: a
	 * refused report sorts before a submitted one, and a deleted exam before all others. A status
	 * that is empty, not a number or unknown gives -1.
	 */
	public static int getSort(String status) {
		ExamStatus examStatus = valueOfCode(status);
		// The text is trimmed before parsing. For example, getSort(" 7 ") gives 5, and
		// getSort("x") gives -1.
		return examStatus == null ? UNKNOWN_SORT : examStatus.sort;
	}

	/**
	 * The tag of the date column the status stamps, or null for a status that stamps none (deleted,
	 * refused, unknown) or whose column has no tag.
	 */
	public static String getMilestoneTag(int status) {
		ExamStatus examStatus = valueOfCode(status);
		// An unknown code and a status without a column both give null.
		return examStatus == null ? null : getExamTag(examStatus.dateColumn);
	}

	/**
	 * The tag of the time column the status stamps, or null as for getMilestoneTag.
	 */
	public static String getMilestoneTimeTag(int status) {
		ExamStatus examStatus = valueOfCode(status);
		return examStatus == null ? null : getExamTag(examStatus.timeColumn);
	}

	/**
	 * The milestone date tags of all statuses, in the course of an exam.
	 */
	public static List<String> getMilestoneTagList() {
		List<String> tags = new ArrayList<String>();
		for (ExamStatus examStatus : inCourseOrder()) {
			String tag = getExamTag(examStatus.dateColumn);
			if (tag != null) {
				tags.add(tag);
			}
		}
		return tags;
	}

	/**
	 * The milestone time tags of all statuses, in the course of an exam.
	 */
	public static List<String> getMilestoneTimeTagList() {
		List<String> tags = new ArrayList<String>();
		for (ExamStatus examStatus : inCourseOrder()) {
			String tag = getExamTag(examStatus.timeColumn);
			if (tag != null) {
				tags.add(tag);
			}
		}
		return tags;
	}

	private static List<ExamStatus> inCourseOrder() {
		List<ExamStatus> statuses = new ArrayList<ExamStatus>();
		// Walks sorts 0 to 8, so the result follows the course rather than the code or declaration
		// order. Each sort is used by exactly one status.
		for (int sort = 0; sort <= COMPLETED.sort; sort++) {
			for (ExamStatus examStatus : values()) {
				if (examStatus.sort == sort) {
					statuses.add(examStatus);
				}
			}
		}
		return statuses;
	}

	/**
	 * Codes must be unique; the first match wins.
	 */
	private static ExamStatus valueOfCode(int code) {
		for (ExamStatus examStatus : values()) {
			if (examStatus.code == code) {
				return examStatus;
			}
		}
		return null;
	}

	private static ExamStatus valueOfCode(String code) {
		if (code == null) {
			return null;
		}
		try {
			// Surrounding spaces are ignored, so "3" and " 3 " give the same status.
			return valueOfCode(Integer.parseInt(code.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Finds the tag of an ExamInfo column in the tags loaded from t_tag, e.g. "e:WAIT,0014" for
	 * ExamSatus; null when the column has none.
	 */
	private static String getExamTag(String column) {
		if (column == null) {
			return null;
		}
		// Looked up on every call, and the column name is matched without regard to case.
		for (Map.Entry<String, String> entry : FieldTagInfo.getExamInfo().entrySet()) {
			if (column.equalsIgnoreCase(entry.getValue())) {
				// If two tags name the same column, which one is returned depends on the map's
				// iteration order.
				return EXAM_TAG_SIGN + entry.getKey();
			}
		}
		return null;
	}
}
