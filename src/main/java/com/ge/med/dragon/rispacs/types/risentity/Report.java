package com.ge.med.dragon.rispacs.types.risentity;

/**
 * The text of a report (table Report) as its history compares it: the finding and the diagnosis
 * without formatting.
 */
public class Report {

	/**
	 * A primitive int, so id reads 0 until it is set. The plain texts stay null until set.
	 */
	private int id;

	private String plainFinding;

	private String plainDiagnosis;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPlainFinding() {
		return plainFinding;
	}

	public void setPlainFinding(String plainFinding) {
		this.plainFinding = plainFinding;
	}

	public String getPlainDiagnosis() {
		return plainDiagnosis;
	}

	public void setPlainDiagnosis(String plainDiagnosis) {
		this.plainDiagnosis = plainDiagnosis;
	}
}
