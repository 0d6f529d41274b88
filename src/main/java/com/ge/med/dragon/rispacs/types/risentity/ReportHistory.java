package com.ge.med.dragon.rispacs.types.risentity;

/**
 * One archived version of a report's text (table ReportHistory); id 0 for a version not stored
 * yet.
 */
public class ReportHistory {

	/**
	 * A primitive int, so a version built without setId reads 0, the mark of a version not stored
	 * yet.
	 */
	private int id;

	private String finding;

	private String diagnosis;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFinding() {
		return finding;
	}

	public void setFinding(String finding) {
		this.finding = finding;
	}

	public String getDiagnosis() {
		return diagnosis;
	}

	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}
}
