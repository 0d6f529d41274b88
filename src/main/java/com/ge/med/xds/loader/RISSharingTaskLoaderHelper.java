/*
 * Fills one SharingTask, given at construction, with the XDS metadata for a single report id, one
 * loading step per public method. Steps write into the shared task, and later steps read what
 * earlier ones stored: document, folder and image steps use the submission set's entry UUID, and
 * folder links are made only for document entries already on the task. Callers therefore run
 * loadSubmissionSet or loadCanceledSubmissionSet first, then a document step, then folders and
 * associations. Associations are only ever appended to the task's list.
 */
package com.ge.med.xds.loader;

import com.ge.med.ServException;
import com.ge.med.rispacs.ImpPacsStudyMgmt;
import com.ge.med.xds.XDSCodeMgr;
import com.ge.med.xds.XDSUtils;
import com.ge.med.xds.assembler.document.DocumentEntryField;
import com.ge.med.xds.assembler.submissionset.SubmissionSetField;
import com.ge.med.xds.model.SharingTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openehealth.ipf.commons.ihe.xds.core.metadata.Association;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;
import org.openhealthtools.ihe.utils.UUID;

public class RISSharingTaskLoaderHelper {
	/**
	 * Target of every load step, changed in place.
	 */
	private SharingTask sharingTask;
	private int reportID;

	public RISSharingTaskLoaderHelper(int reportID, SharingTask sharingTask) {
		this.reportID = reportID;
		this.sharingTask = sharingTask;
	}

	public void loadSubmissionSet() throws Exception {
		SubmissionSet submissionSet = new RISSubmissionSetLoader().loadSubmissionSet(this.reportID);
		sharingTask.setSubmissionSet(submissionSet);
	}

	/**
	 * Keeps only the first entry returned for the report. The path map is keyed by that entry's
	 * unique id, and the association with flag true links the submission set to the document, so
	 * loadSubmissionSet must have run first.
	 */
	public void loadDocument() throws Exception {
		DocumentEntry documentEntry = new RISDocumentEntryLoader().loadDocumentEntry(reportID).get(0);
		List<DocumentEntry> documentEntries = new ArrayList<DocumentEntry>();
		documentEntries.add(documentEntry);
		sharingTask.setDocumentEntries(documentEntries);
		Map<String, String> documentPaths = new RISXDSDocumentLoader().loadXDSDocumentPath(documentEntries.get(0).getUniqueId());
		sharingTask.setDocumentPaths(documentPaths);
		Association submissionSetAssociation = new RISAssociationLoader().loadSubmissionSetAssociation(sharingTask.getSubmissionSet().getEntryUuid(),
					documentEntries.get(0).getEntryUuid(), true);
		sharingTask.getAssociations().add(submissionSetAssociation);
	}

	private List<String> loadStudyInstanceIDs() throws Exception {
		return new ImpPacsStudyMgmt().getStudyInstanceUUIDsByReportID(String.valueOf(reportID));
	}

	/**
	 * Covers both the task's own folders and its referenced folders, so it must follow loadFolder
	 * and loadEncounterFolder, which fill those lists. An empty or null study list is an error,
	 * not a no-op.
	 */
	public void loadImageRelation() throws Exception {
		List<String> studyInstanceIDs = loadStudyInstanceIDs();
		if (studyInstanceIDs != null && studyInstanceIDs.size() != 0) {
			List<Folder> folders = sharingTask.getFolders();
			loadImageRelationsForFolders(studyInstanceIDs, folders);
			List<Folder> referencedFolders = sharingTask.getReferencedFolds();
			loadImageRelationsForFolders(studyInstanceIDs, referencedFolders);
		} else {
			throw new Exception("study instance uids shouldn't be null when load report and image sharing task");
		}
	}

	/**
	 * Each image association for a folder is followed by one linking the submission set to it
	 * (flag false). Example: two folders with three image associations each add twelve
	 * associations.
	 */
	private void loadImageRelationsForFolders(List<String> studyInstanceIDs, List<Folder> folders) throws Exception{
		for (Folder folder : folders) {
			RISAssociationLoader associationLoader = new RISAssociationLoader();
			List<Association> imageAssociations = associationLoader.loadImageFolderAssociation(
					folder.getEntryUuid(), studyInstanceIDs);
			for (Association imageAssociation : imageAssociations) {
				sharingTask.getAssociations().add(imageAssociation);
				Association folderSubmissionAssociation = associationLoader.loadSubmissionSetAssociation(sharingTask.getSubmissionSet().getEntryUuid(), imageAssociation.getEntryUuid(),
						false);
				sharingTask.getAssociations().add(folderSubmissionAssociation);
			}
		}
	}

	/**
	 * Throws unless loadDocument or loadBlankDocument has already put a document entry on the
	 * task.
	 */
	public void loadDocumentAssociation() throws Exception {
		List<DocumentEntry> documentEntries = sharingTask.getDocumentEntries();
		if (documentEntries == null || documentEntries.size() == 0) {
			throw new Exception("documentEntries is empty");
		}
		Association reportAssociation = new RISAssociationLoader().loadDocumentAssociation(reportID, documentEntries.get(0).getEntryUuid());
		sharingTask.getAssociations().add(reportAssociation);
		
	}

	/**
	 * Reuses the first previous entry object itself, giving it a new unique id and a fresh URN
	 * entry UUID, so the caller's entry changes too. Path and submission-set association then
	 * follow as in loadDocument.
	 */
	public void loadBlankDocument(List<DocumentEntry> previousDocumentEntries) throws Exception {
		if (previousDocumentEntries == null || previousDocumentEntries.size() == 0) {
			throw new ServException("document entries should not be empty");
		}
		DocumentEntry documentEntry = previousDocumentEntries.get(0);
		// Uses whichever prefix code the map yields first; an empty code map makes next() throw
		// NoSuchElementException.
		documentEntry.setUniqueId(XDSUtils.getDocumentEntryUniqueId(XDSCodeMgr.getInstance().getCode(DocumentEntryField.DOCUMENTENTRY_UNIQUEID_PREFIX.name())
				.values().iterator().next().getCode()));
		documentEntry.setEntryUuid(UUID.generateURN());
		List<DocumentEntry> documentEntries = new ArrayList<DocumentEntry>();
		documentEntries.add(documentEntry); 
		sharingTask.setDocumentEntries(documentEntries);
		Map<String, String> documentPaths = new RISXDSDocumentLoader().loadXDSDocumentPath(documentEntry.getUniqueId());
		sharingTask.setDocumentPaths(documentPaths);
		Association submissionSetAssociation = new RISAssociationLoader().loadSubmissionSetAssociation(sharingTask.getSubmissionSet().getEntryUuid(),
				documentEntries.get(0).getEntryUuid(), true);
		sharingTask.getAssociations().add(submissionSetAssociation);
		
	}

	/**
	 * Same in-place pattern as loadBlankDocument: the previous set object gets a new unique id and
	 * entry UUID and becomes this task's set.
	 */
	public void loadCanceledSubmissionSet(SubmissionSet previousSubmissionSet)
			throws Exception {
		SubmissionSet canceledSubmissionSet = previousSubmissionSet;
		canceledSubmissionSet.setUniqueId(XDSUtils.getSubmissionSetUniqueId(XDSCodeMgr.getInstance().getCode(
				SubmissionSetField.SUBMISSIONSET_UNIQUEID_PREFIX.name()).values().iterator().next().getCode()));
		canceledSubmissionSet.setEntryUuid(UUID.generateURN());
		sharingTask.setSubmissionSet(canceledSubmissionSet);
	}

	/**
	 * Titled folders become the task's own folders with their own submission-set association;
	 * untitled ones are only added as referenced folders. Both kinds are then linked to each
	 * document entry already on the task.
	 */
	public void loadEncounterFolder() throws Exception {
		RISEncounterFolderLoader risEncounterFolderLoader = new RISEncounterFolderLoader();
		Map<String,Folder> existingFolders = risEncounterFolderLoader.queryExistingEncounterFolder(reportID);
		Set<Map.Entry<String,Folder>> entrySet = existingFolders.entrySet();
		Iterator<Map.Entry<String,Folder>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Folder> entry = iterator.next();
			Folder folder = entry.getValue();
			if (folder.getTitle() != null) {
				loadFolderAssociations(folder);
			} else {
				sharingTask.getReferencedFolds().add(folder);
				RISAssociationLoader associationLoader = new RISAssociationLoader();
				loadSubmissionSetAssociations(folder, associationLoader);
			}
		}
		
	}
	
   /**  
    * loads study folder information
    */ 
	RISFolderLoader risFolderLoader = new RISFolderLoader();
	
	/**
	 * Same title split as loadEncounterFolder, with folders from the study folder query.
	 */
	public void loadFolder() throws Exception{
		Map<String,Folder> existingFolders = risFolderLoader.queryExistingFolder(reportID);
		Set<Map.Entry<String,Folder>> entrySet = existingFolders.entrySet();
		Iterator<Map.Entry<String,Folder>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Folder> entry = iterator.next();
			Folder folder = entry.getValue();
			if (folder.getTitle() != null) {
				loadFolderAssociations(folder);
			} else {
				sharingTask.getReferencedFolds().add(folder);
				RISAssociationLoader associationLoader = new RISAssociationLoader();
				loadSubmissionSetAssociations(folder, associationLoader);
			}
		}
		
	}
	
	private void loadFolderAssociations(Folder folder) {
		sharingTask.getFolders().add(folder);
		RISAssociationLoader associationLoader = new RISAssociationLoader();
		Association submissionSetAssociation = associationLoader
				.loadSubmissionSetAssociation(sharingTask
						.getSubmissionSet().getEntryUuid(),
						folder.getEntryUuid(), false);
		sharingTask.getAssociations().add(
				submissionSetAssociation);
		loadSubmissionSetAssociations(folder, associationLoader);
	}

	/**
	 * Adds two associations per document entry: folder to document, then submission set to that
	 * folder association. With no document entries nothing is added.
	 */
	private void loadSubmissionSetAssociations(
			Folder folder, RISAssociationLoader associationLoader) {
		for (DocumentEntry documentEntry : sharingTask
				.getDocumentEntries()) {
			Association folderAssociation = associationLoader.loadFolderAssociation(
					folder.getEntryUuid(),
					documentEntry.getEntryUuid());
			sharingTask.getAssociations().add(folderAssociation);
			Association folderSubmissionAssociation = associationLoader
					.loadSubmissionSetAssociation(sharingTask
							.getSubmissionSet().getEntryUuid(),
							folderAssociation.getEntryUuid(),
							false);
			sharingTask.getAssociations().add(
					folderSubmissionAssociation);
		}
	}

	/**
	 * Takes folders from an earlier task and skips referenced folders; new associations still go
	 * into this helper's task.
	 */
	public void loadImageRelation(SharingTask previousTask) throws Exception {
		List<String> studyInstanceIDs = loadStudyInstanceIDs();
		if (studyInstanceIDs != null && studyInstanceIDs.size() != 0) {
			List<Folder> folders = previousTask.getFolders();
			loadImageRelationsForFolders(studyInstanceIDs, folders);
		} else {
			throw new Exception("study instance uids shouldn't be null when load report and image sharing task");
		}
		
	}

	/**
	 * Reads the document entry from the earlier task but adds the association to this task.
	 */
	public void loadDocumentAssociation(SharingTask previousTask) throws Exception {
		List<DocumentEntry> documentEntries = previousTask.getDocumentEntries();
		if (documentEntries == null || documentEntries.size() == 0) {
			throw new Exception("documentEntries is empty");
		}
		Association reportAssociation = new RISAssociationLoader().loadDocumentAssociation(reportID, documentEntries.get(0).getEntryUuid());
		sharingTask.getAssociations().add(reportAssociation);
	}
}
