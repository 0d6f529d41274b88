/*
 * Mutable container that callers fill before a submission is sent. The submission set and the
 * document entries are set or filled by the caller, and documentPaths maps each entry's unique id
 * to the file its content comes from. The folder, referenced-folder and association lists have no
 * setters, so their getters return the live lists and callers add to them in place. A new task
 * starts PENDING, and its status and error message are set through setters once the outcome is
 * known.
 */
package com.ge.med.xds.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openehealth.ipf.commons.ihe.xds.core.metadata.Association;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;

/**
 * One submission to the XDS repository: the submission set, the document entries with the file
 * each one is read from (documentPaths, keyed by the entry's unique id), the new folders, the folders
 * already in the registry that the submission refers to, and the associations among them.
 */
public class SharingTask {

	private int id;
	private SharingTaskType type;
	/**
	 * Starts PENDING; nothing in this class changes it, so the caller sets SUCCEEDED or FAILED.
	 */
	private SharingTaskStatus status = SharingTaskStatus.PENDING;
	private String errorMessage;
	private SubmissionSet submissionSet;
	private List<DocumentEntry> documentEntries = new ArrayList<DocumentEntry>();
	/**
	 * LinkedHashMap iterates in insertion order, and a second put with the same unique id replaces
	 * the earlier path.
	 */
	private Map<String, String> documentPaths = new LinkedHashMap<String, String>();
	private List<Folder> folders = new ArrayList<Folder>();
	private List<Folder> referencedFolds = new ArrayList<Folder>();
	private List<Association> associations = new ArrayList<Association>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public SharingTaskType getType() {
		return type;
	}

	public void setType(SharingTaskType type) {
		this.type = type;
	}

	public SharingTaskStatus getStatus() {
		return status;
	}

	public void setStatus(SharingTaskStatus status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public SubmissionSet getSubmissionSet() {
		return submissionSet;
	}

	public void setSubmissionSet(SubmissionSet submissionSet) {
		this.submissionSet = submissionSet;
	}

	public List<DocumentEntry> getDocumentEntries() {
		return documentEntries;
	}

	public void setDocumentEntries(List<DocumentEntry> documentEntries) {
		// A null argument is replaced by a fresh empty list, so the field is never null and
		// callers may add to what getDocumentEntries returns.
		this.documentEntries = documentEntries == null ? new ArrayList<DocumentEntry>() : documentEntries;
	}

	public Map<String, String> getDocumentPaths() {
		return documentPaths;
	}

	public void setDocumentPaths(Map<String, String> documentPaths) {
		// As with the entries, null becomes a fresh empty LinkedHashMap, so the insertion order of
		// the paths is kept.
		this.documentPaths = documentPaths == null ? new LinkedHashMap<String, String>() : documentPaths;
	}

	public List<Folder> getFolders() {
		return folders;
	}

	public List<Folder> getReferencedFolds() {
		return referencedFolds;
	}

	public List<Association> getAssociations() {
		return associations;
	}
}
