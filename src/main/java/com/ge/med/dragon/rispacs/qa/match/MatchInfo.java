/*
 * Plain holder for one MPPS match (exam ID, accession number, study instance UID and match time),
 * used both as a table row and as a filter pattern.
 */
package com.ge.med.dragon.rispacs.qa.match;

import java.util.Date;

public class MatchInfo {
	/**
	 * Zero is the unset value, and MPPSDAO skips the ExamID condition when it is 0.
	 */
	private int examID = 0;
	private String accNum;
	private String studyInstanceUID;
	/**
	 * A null value leaves MatchTime out of MPPSDAO filters, but insertMPPS needs it set.
	 */
	private Date matchTime;

	public MatchInfo() {

	}

	public MatchInfo(int examID, String accNum, String studyInstanceUID,
			Date matchTime) {
		this.examID = examID;
		this.accNum = accNum;
		this.studyInstanceUID = studyInstanceUID;
		this.matchTime = matchTime;
	}

	public int getExamID() {
		return examID;
	}

	public void setExamID(int examID) {
		this.examID = examID;
	}

	public String getAccNum() {
		return accNum;
	}

	public void setAccNum(String accNum) {
		this.accNum = accNum;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public void setStudyInstanceUID(String suID) {
		studyInstanceUID = suID;
	}

	public Date getMatchTime() {
		return matchTime;
	}

	public void setMatchTime(Date matchTime) {
		this.matchTime = matchTime;
	}
}
