package com.ge.med.dragon.rispacs.domain.reporting;

import com.ge.med.dragon.rispacs.domain.Exam;

import java.util.ArrayList;
import java.util.List;

/**
 * A report with the exams it is written for and the events done to it, oldest first.
 */
public class Report {

	private int reportID;

	/**
	 * The exam status that the report gives its exams.
	 */
	private int status;

	/**
	 * The user who holds the report's exams, 0 when nobody does.
	 */
	private int lock;

	private String icdCode;

	private String acrCode;

	private List exams = new ArrayList();

	private List events = new ArrayList();

	public int getReportID() {
		return reportID;
	}

	public void setReportID(int reportID) {
		this.reportID = reportID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	public void setLock(int lock) {
		this.lock = lock;
	}

	public String getIcdCode() {
		return icdCode;
	}

	public void setIcdCode(String icdCode) {
		this.icdCode = icdCode;
	}

	public String getAcrCode() {
		return acrCode;
	}

	public void setAcrCode(String acrCode) {
		this.acrCode = acrCode;
	}

	public List getExams() {
		return exams;
	}

	public void setExams(List exams) {
		this.exams = exams == null ? new ArrayList() : exams;
	}

	public List getEvents() {
		return events;
	}

	public void setEvents(List events) {
		this.events = events == null ? new ArrayList() : events;
	}

	/**
	 * The exam now belongs to this report.
	 */
	public void addExam(Exam exam) {
		// The current reportID is copied. If the report gets its ID later, the exam keeps the old
		// value.
		exam.setReportID(reportID);
		exams.add(exam);
	}

	/**
	 * The exam leaves this report: it has no report any more and nobody holds it.
	 */
	public void removeExam(Exam exam) {
		// Matching uses Exam.equals (the exam ID), and only the first match is removed. The fields
		// are reset on the object passed in, and only when something was removed.
		if (exams.remove(exam)) {
			exam.setReportID(0);
			exam.setLocked(0);
		}
	}

	/**
	 * The exam of this report with the given ID, or null.
	 */
	public Exam getExam(int examID) {
		for (Object object : exams) {
			Exam exam = (Exam) object;
			if (exam.getExamID() == examID) {
				return exam;
			}
		}
		return null;
	}

	public List<String> getExamIDs() {
		List<String> examIDs = new ArrayList<String>();
		for (Object object : exams) {
			// IDs are returned as strings, in the order of the exam list.
			examIDs.add(String.valueOf(((Exam) object).getExamID()));
		}
		return examIDs;
	}

	/**
	 * The events that came after the given one, which is the latest one already archived: the
	 * events from the end of the list back to the last one that is the same action as it, in their
	 * order. All events when nothing is archived yet.
	 */
	public List<ReportEvent> getEventAfter(ReportEvent archivedEvent) {
		// Example: events submit, approve, sign with archived approve; the search from the end
		// finds index 1, so first is 2 and only sign is returned. If no event matches, first stays
		// 0 and all events are returned.
		int first = 0;
		if (archivedEvent != null) {
			for (int i = events.size() - 1; i >= 0; i--) {
				if (((ReportEvent) events.get(i)).isSameAction(archivedEvent)) {
					first = i + 1;
					break;
				}
			}
		}
		List<ReportEvent> laterEvents = new ArrayList<ReportEvent>();
		for (int i = first; i < events.size(); i++) {
			laterEvents.add((ReportEvent) events.get(i));
		}
		return laterEvents;
	}
}
