package com.ge.med.dragon.rispacs.modalityworklist;

import java.util.ArrayList;
import java.util.List;

/**
 * One attribute of a modality worklist: the DICOM tag written to the worklist file (pacsTag, e.g.
 * "0010,0010"), its VR, and where its value comes from in the RIS database (risTable, a table
 * abbreviation such as "p", and risTag, the tag of the column in that table, e.g. "0010,0010").
 * A sequence attribute (VR "SQ") holds child rules instead of a RIS column; its children make up
 * the one item of the sequence.
 */
public class WorklistRule {

	private String pacsTag;

	private String vr;

	private String risTable;

	private String risTag;

	/**
	 * Empty for a plain attribute; only sequences get children.
	 */
	private List<WorklistRule> childRules = new ArrayList<WorklistRule>();

	public WorklistRule(String pacsTag, String vr, String risTable, String risTag) {
		this.pacsTag = pacsTag;
		this.vr = vr;
		this.risTable = risTable;
		this.risTag = risTag;
	}

	public String getPacsTag() {
		return pacsTag;
	}

	public String getVr() {
		return vr;
	}

	public String getRisTable() {
		return risTable;
	}

	public String getRisTag() {
		return risTag;
	}

	public List<WorklistRule> getChildRules() {
		return childRules;
	}

	public void addChildRule(WorklistRule rule) {
		childRules.add(rule);
	}

	/**
	 * @return whether this rule is a sequence whose value is made of its child rules
	 */
	public boolean isSequence() {
		// Either test is enough. An "SQ" rule without children is still a sequence and writes
		// nothing.
		return "SQ".equalsIgnoreCase(vr) || !childRules.isEmpty();
	}

	public String toString() {
		// For example "(0010,0010) PN <- p:0010,0010". A default sequence prints as "(0040,0100)
		// SQ <- :".
		return "(" + pacsTag + ") " + vr + " <- " + risTable + ":" + risTag;
	}
}
