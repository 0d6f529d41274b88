package com.ge.med.dragon.rispacs.common;

import com.ge.med.dragon.rispacs.examinfoextend.ExamInfoExtendDao;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * An exam is braked while its ExamInfoExtend row names the user who braked it; cancelling the
 * brake empties that name. Only the user who put the brake on may still act on a braked exam.
 */
public final class ExamBrakeHelper {

	private static final Logger LOGGER = Logger.getLogger(ExamBrakeHelper.class);

	private ExamBrakeHelper() {
	}

	public static boolean isBrakedExam(String examID) {
		return StringUtils.isNotEmpty(getBrakeUserName(examID));
	}

	/**
	 * True when the exam is braked by a user other than userName (compared ignoring case).
	 */
	public static boolean isBrakedExamAndNoPermission(String examID, String userName) {
		String brakeUserName = getBrakeUserName(examID);
		// Both names are trimmed before comparing. A null userName on a braked exam gives true.
		return StringUtils.isNotEmpty(brakeUserName) && !brakeUserName.equalsIgnoreCase(StringUtils.trim(userName));
	}

	/**
	 * Returns "" when the exam has no brake or the ID is not a number; a database error is logged
	 * and also gives "", so a failed check never blocks an operation.
	 */
	private static String getBrakeUserName(String examID) {
		// isNumeric accepts digits only, so IDs like "-1" or "1.0" count as not braked.
		if (StringUtils.isBlank(examID) || !StringUtils.isNumeric(examID.trim())) {
			return "";
		}
		try {
			// A new DAO is created on every check, so each call queries the database.
			return StringUtils.trimToEmpty(new ExamInfoExtendDao().getExamInfoExtendByExamID(Integer.parseInt(examID.trim())).brakeUserName);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return "";
		}
	}
}
