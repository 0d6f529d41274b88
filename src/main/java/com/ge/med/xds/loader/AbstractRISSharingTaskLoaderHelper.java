/*
 * Base for the helpers that fill one SharingTask, which subclasses and the helper methods here
 * change in place. Subclasses load the submission set, documents, folders and image links. The
 * shared methods add associations that link folders to the submission set, to document entries and
 * to PACS studies. For each link, they also record an association that ties that link to the
 * submission set. The submission set, and for document links the document entries, must already be
 * present on the task when these methods run.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.model.SharingTask;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Association;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;

abstract public class  AbstractRISSharingTaskLoaderHelper 

{
    private static final Logger LOGGER = Logger.getLogger(AbstractRISSharingTaskLoaderHelper.class);
    
    /**
     * The task being built. Every load method appends its folders and associations to the lists
     * this task returns.
     */
    protected SharingTask sharingTask;

    public AbstractRISSharingTaskLoaderHelper(SharingTask sharingTask) 
    {
        this.sharingTask = sharingTask;
    }
    
    /**
     * Each step fills its part of sharingTask and may throw on a failed lookup.
     */
    abstract void loadSubmissionSet() throws Exception;
    
    abstract void loadDocument() throws Exception;
    
    abstract void loadFolder() throws Exception;
    
    abstract void loadEncounterFolder() throws Exception;
    
    abstract void loadImageAssociations() throws Exception;

    /**
     * Adds the folder and a submission-set-to-folder association, then links the folder to every
     * document entry already on the task. Entries added after this call are not linked.
     */
    protected void loadFolderAssociations(Folder folder) 
    {
        this.sharingTask.getFolders().add(folder);

        RISAssociationLoader associationLoader = new RISAssociationLoader();
        
        Association submissionSetAssociation = associationLoader.loadSubmissionSetAssociation(sharingTask.getSubmissionSet().getEntryUuid(), folder.getEntryUuid(), false);
        sharingTask.getAssociations().add(submissionSetAssociation);

        loadSubmissionSetAssociations(folder, associationLoader);

    }

    /**
     * Produces two associations per document entry: one from the folder to the entry, and one from
     * the submission set to that folder association. Three entries therefore add six associations.
     */
    protected void loadSubmissionSetAssociations(Folder folder, RISAssociationLoader associationLoader)
    {
        // add DocumentEntry
        for (DocumentEntry documentEntry : this.sharingTask.getDocumentEntries()) 
        {
            Association folderAssociation = associationLoader.loadFolderAssociation(folder.getEntryUuid(), documentEntry.getEntryUuid());
            this.sharingTask.getAssociations().add(folderAssociation);
                
            Association folderSubmissionAssociation = associationLoader.loadSubmissionSetAssociation(
                    this.sharingTask.getSubmissionSet().getEntryUuid(),
                    folderAssociation.getEntryUuid(),
                    false);
            this.sharingTask.getAssociations().add(folderSubmissionAssociation);
        }
    }
    
    /**
     * Each folder gets the image associations built for all the given study instance IDs. Every
     * image association is followed by a submission-set association that refers to it. An empty
     * folder list adds nothing.
     */
    protected void loadPACSStudyRelationsForFolders(List<String> studyInstanceIDs, List<Folder> folders) throws Exception 
    {
        for (Folder folder : folders) 
        {
            // add pacs study folder relation
            LOGGER.debug("Load pacs study relations for folder. studyInstanceIDs["
                    + StringUtils.join(studyInstanceIDs, ";") + "]."
                    + " folder[" + folder.getTitle() + "," + folder.getEntryUuid() + "].");
            RISAssociationLoader associationLoader = new RISAssociationLoader();
            List<Association> imageAssociations = associationLoader.loadImageFolderAssociation(folder.getEntryUuid(), studyInstanceIDs);
            for (Association imageAssociation : imageAssociations) 
            {
                this.sharingTask.getAssociations().add(imageAssociation);

                Association folderSubmissionAssociation = associationLoader.loadSubmissionSetAssociation(
                        this.sharingTask.getSubmissionSet().getEntryUuid(),
                        imageAssociation.getEntryUuid(),
                        false);
                this.sharingTask.getAssociations().add(folderSubmissionAssociation);
            }
            
        }
    }

}
