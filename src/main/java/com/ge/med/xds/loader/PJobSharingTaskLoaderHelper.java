/*
 * Fills one sharing task for a RIS exam. The submission set comes from PJobSubmissionSetLoader,
 * and the order and encounter folders come from the folder loaders. Folders that have a title go
 * to loadFolderAssociations, and those without one are kept as referenced folders. The last step
 * asks RISAssociationLoader to link the study's image document to every folder, unless the
 * registry already has that link. All steps write into the shared sharingTask, so the submission
 * set and folders must be loaded before loadImageAssociations runs.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.PJobSharingJobMgr;
import com.ge.med.xds.dao.PJobSharingJobRisDAOImpl;
import com.ge.med.xds.model.SharingTask;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Association;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;

public class PJobSharingTaskLoaderHelper extends AbstractRISSharingTaskLoaderHelper {

	private static final Logger LOGGER = Logger.getLogger(PJobSharingTaskLoaderHelper.class);

	private int examID;
	
	public PJobSharingTaskLoaderHelper(int examID, SharingTask sharingTask) {
		super(sharingTask);
		this.examID = examID;
	}


	@Override
	void loadSubmissionSet() throws Exception {
		SubmissionSet submissionSet = new PJobSubmissionSetLoader(examID).loadSubmissionSet();
		sharingTask.setSubmissionSet(submissionSet);
	}

	@Override
	void loadDocument()  throws Exception{
	}

	@Override
	void loadFolder() throws Exception {
		// The map's keys are only used in logging. A folder's title decides which branch it takes,
		// not the key.
		Map<String,Folder>existingFolders = new PJobFolderLoader(examID).queryExistingFolder();
		for (Map.Entry<String, Folder> entry : existingFolders.entrySet()) {
			
			Folder folder = entry.getValue();
			if(folder.getTitle()!=null){
				loadFolderAssociations(folder);
				LOGGER.debug("new his order folder. title[" + folder.getTitle() + "].entryUUID["+folder.getEntryUuid()+"]");
			}else{
				// A folder without a title is kept only as a reference, yet image and PACS
				// relations are still built for it later.
				sharingTask.getReferencedFolds().add(folder);
				LOGGER.debug("old his order folder. entryUUID["
						+ folder.getEntryUuid() + "].");
			}
		}
	}

	@Override
	void loadEncounterFolder() throws Exception {
		// Encounter folders are handled in the same way as order folders. The full folder is
		// logged through reflection to help trace its fields.
		Map<String,Folder>existingFolders = new PJobEncounterFolderLoader(examID).queryExistingEncounterFolder();
		for (Map.Entry<String, Folder> entry : existingFolders.entrySet()) {
			
			Folder folder = entry.getValue();
			LOGGER.debug("folder: " +entry.getKey()+"|"+ ToStringBuilder.reflectionToString(entry.getValue()));
			if(folder.getTitle()!=null){
				loadFolderAssociations(folder);
				LOGGER.debug("new encounter order folder. title[" + folder.getTitle() + "].");
			}else{
				sharingTask.getReferencedFolds().add(folder);
				LOGGER.debug("older encounter order folder. title[" + folder.getTitle() + "].");
			}
		}
		
	}

	@Override
	void loadImageAssociations() throws Exception {
		PJobSharingJobMgr pJobSharingJobMgr = new PJobSharingJobMgr();
		// The study UID is resolved through the exam's current PJob study. That UID then finds the
		// study's document entry, which every folder is linked to.
		String studyInstanceUID = pJobSharingJobMgr.getPJobCurrentStudyInstanceUID(examID);
		
		LOGGER.debug("Query studyDocumentEntryUUID by [" + studyInstanceUID+"]");
		String studyDocumentEntryUUID = pJobSharingJobMgr.queryStudyDocumentEntryUUID(studyInstanceUID);
		loadImageAssociations(studyDocumentEntryUUID,sharingTask);
		
		// PACS study relations are built after the image associations, from the exam's own list of
		// study instance UIDs.
		loadPACSStudyFolderRelations();
	}
	
	private void loadPACSStudyFolderRelations() throws Exception {
		List<String> studyInstanceIDs = new PJobSharingJobRisDAOImpl().loadStudyInstanceIDs(examID);
		// A null or empty study list only logs an error. The task is still returned without PACS
		// relations.
		if(studyInstanceIDs==null || studyInstanceIDs.size()==0){
			LOGGER.error("study instance uids shouldn't be null when load pjob sharing task. examID["+examID+"]");
		}else{
			// Both folder lists are processed, so referenced (untitled) folders get study
			// relations as well as new ones.
			loadPACSStudyRelationsForFolders(studyInstanceIDs,sharingTask.getFolders());
			loadPACSStudyRelationsForFolders(studyInstanceIDs,sharingTask.getReferencedFolds());
		}
		
	}



	private void loadImageAssociations(String studyDocumentEntryUUID, SharingTask task) throws Exception {
		loadImageAssociations(studyDocumentEntryUUID, task.getFolders());
		loadImageAssociations(studyDocumentEntryUUID, task.getReferencedFolds());
	}
	

	
	/**
	 * A single RISAssociationLoader is reused for all folders. Each call to it still queries the
	 * registry on its own.
	 */
	private void loadImageAssociations(String studyDocumentEntryUUID, List<Folder> folders) throws Exception {
		RISAssociationLoader associationLoader = new RISAssociationLoader();
		for (Folder folder : folders) {
			LOGGER.debug("Load image relations for folder. studyDocumentEntryUUID[" + studyDocumentEntryUUID + "]"
					+ ". folder[" + folder.getTitle() + "," + folder.getEntryUuid() + "].");
			Association imageAssociation = associationLoader.loadImageFolderAssociation(
					folder.getEntryUuid(), studyDocumentEntryUUID);
			// A null result means the registry already lists the document in this folder, so
			// nothing is added for that folder.
			if (imageAssociation != null){
				sharingTask.getAssociations().add(imageAssociation);
				// Every new folder-to-document association is itself wrapped by a submission-set
				// HAS_MEMBER association without the ORIGINAL label. For each folder, either two
				// associations are added or none.
				Association folderSubmissionAssociation = associationLoader.loadSubmissionSetAssociation(
						sharingTask.getSubmissionSet().getEntryUuid(), imageAssociation.getEntryUuid(),false);
				sharingTask.getAssociations().add(folderSubmissionAssociation);
			}
		}
	}
}
