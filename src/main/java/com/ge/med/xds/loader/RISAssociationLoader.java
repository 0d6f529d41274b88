/*
 * Builds XDS associations for RIS sharing and answers the registry and image-repository lookups
 * they need. Before a folder is linked to a study document, an ITI-18 GetFolderAndContents query
 * checks that the link does not already exist. Study document entry UUIDs come from a form POST to
 * the image repository, whose JSON reply is parsed into a ReturnState. For a replacement report,
 * the previous sharing task for the report gives the old document entry, and a REPLACE association
 * is made only if the registry reports that entry as APPROVED.
 */
package com.ge.med.xds.loader;

import com.ge.med.ServException;
import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.RISSharingInfoMgr;
import com.ge.med.xds.ReturnState;
import com.ge.med.xds.XDSConfiguration;
import com.ge.med.xds.common.iti18.Iti18Client;
import com.ge.med.xds.dao.SharingTaskDAO;
import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Association;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AssociationLabel;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AssociationType;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AvailabilityStatus;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.ObjectReference;
import org.openehealth.ipf.commons.ihe.xds.core.requests.QueryRegistry;
import org.openehealth.ipf.commons.ihe.xds.core.requests.query.GetDocumentsQuery;
import org.openehealth.ipf.commons.ihe.xds.core.requests.query.GetFolderAndContentsQuery;
import org.openehealth.ipf.commons.ihe.xds.core.requests.query.QueryReturnType;
import org.openehealth.ipf.commons.ihe.xds.core.responses.QueryResponse;
import org.openhealthtools.ihe.utils.UUID;

public class RISAssociationLoader {

	private static final Logger logger = Logger.getLogger(RISAssociationLoader.class);

	/**
	 * Studies whose document entry can't be resolved are dropped by getStudyEntryUUID. Targets the
	 * folder already contains are skipped, so the result can be shorter than the input or empty.
	 */
	public List<Association> loadImageFolderAssociation(String sourceUuid,
			List<String> studyInstanceUIDs) throws Exception {

		List<Association> associations = new ArrayList<Association>();
		List<String> targetUUIDs = getStudyEntryUUID(studyInstanceUIDs);
		for (String targetUUID : targetUUIDs) {
			if(!queryExistingAssociations(sourceUuid,targetUUID))
				associations.add(new Association(AssociationType.HAS_MEMBER, UUID.generateURN(), sourceUuid, targetUUID));
		}
		return associations;
	}

	/**
	 * Returns null, not an association, when the registry already lists the document under the
	 * folder. Callers must check for null.
	 */
	public Association loadImageFolderAssociation(String folderEntryUUID, String documentEntryUUID) throws Exception {
		Association association = null;
		if(!queryExistingAssociations(folderEntryUUID,documentEntryUUID)){
			association = new Association(AssociationType.HAS_MEMBER, UUID.generateURN(), folderEntryUUID, documentEntryUUID);
		}
		return association;
	}
	
	/**
	 * A new registry client is built from the configured registry URL on each call. The source
	 * UUID is queried as a folder, and true is returned as soon as any returned reference id
	 * equals the target.
	 */
	protected boolean queryExistingAssociations(String sourceUuid,String targetUUID){
		
		Iti18Client client = new Iti18Client(
				ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL));
		GetFolderAndContentsQuery query  = new GetFolderAndContentsQuery();
		query.setUuid(sourceUuid);
		
		QueryRegistry request = new QueryRegistry(query);

		QueryResponse response = client.registryStoredQuery(request);
		List<ObjectReference> references = response.getReferences();
		for (ObjectReference objectReference : references) {
			if(objectReference.getId().equals(targetUUID)){
				return true;
			}
		}

		return false;
	}

	
	public Association loadSubmissionSetAssociation(String sourceUuid, String targetUuid, boolean isOrignal) {
		Association association = new Association(AssociationType.HAS_MEMBER, UUID.generateURN(), sourceUuid,
				targetUuid);
		// Only when isOrignal is true is the ORIGINAL label set, and otherwise the association has
		// no label.
		if (isOrignal) {
			association.setLabel(AssociationLabel.ORIGINAL);
		}
		return association;
	}
	
	public Association loadFolderAssociation(String sourceUuid,
			String targetUuid) {
		return new Association(AssociationType.HAS_MEMBER, UUID.generateURN(), sourceUuid,targetUuid);
	}
	

	/**
	 * Each study is resolved with its own HTTP call. For example, replies of SUCCESS with a UUID,
	 * ILLEGAL_ARGUMENT, and SUCCESS with an empty message for three studies give a list holding
	 * just the one UUID. Any exception from the call stops the whole loop as a ServException.
	 */
	protected List<String> getStudyEntryUUID(List<String> studyInstanceUIDs) throws ServException {
		List<String> entryUUIDs = new ArrayList<String>();
		for (String studyInstanceUID : studyInstanceUIDs) {
			try {
				String documentEntryUUID = null;
				ReturnState returnState = doSearchStudyDocumentEntryUUID(studyInstanceUID);
				if (ReturnState.ILLEGAL_ARGUMENT.equals(returnState.getCode())) {
					logger.error("Fail to query study document entry uuid. studyInstanceUID[" + studyInstanceUID + "]");
				} else if (ReturnState.SUCCESS.equals(returnState.getCode()) && StringUtils.isNotEmpty(returnState.getMessage())) {
					documentEntryUUID = returnState.getMessage();
				}
				// Both a failed lookup and a success with an empty message end here, and the study
				// is skipped.
				if (StringUtils.isEmpty(documentEntryUUID)) {
					logger.warn("Cannot find document entry uuid for study:" + studyInstanceUID);
					continue;
				}
				entryUUIDs.add(documentEntryUUID);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			}

		}
		return entryUUIDs;
	}


	
  /**
   * The new entry REPLACEs the previous entry only when the registry lists that entry as APPROVED.
   * A null status, meaning no entry was found, also leads to the exception.
   */
  public Association loadDocumentAssociation(int reportID, String sourceEntryUuid) throws Exception{
		
		String previousDocumentEntryUUID = loadPreviousDocumentEntryUUID(reportID);
		AvailabilityStatus documentEntryStatus = getDocumentEntryStatusByEntryUUID(previousDocumentEntryUUID);
		if (documentEntryStatus != null && documentEntryStatus.equals(AvailabilityStatus.APPROVED)) {
			return new Association(AssociationType.REPLACE, UUID.generateURN(), sourceEntryUuid, previousDocumentEntryUUID);
		}else {
			throw new Exception("Previous document entry status is not approved, can't set document association");
		}
	}
	
	public String loadPreviousDocumentEntryUUID(int reportID) throws Exception {
		SharingTask task = getLastSharingTaskByReportID(reportID);
		// Only a SUCCEEDED earlier task counts as shared. The first of its document entries is
		// taken as the previous entry.
		if (task.getStatus() != SharingTaskStatus.SUCCEEDED) {
			throw new Exception("Previous task is not shared, can't get document entry uuid");
		}
		if (task.getDocumentEntries().size() > 0) {
			return task.getDocumentEntries().get(0).getEntryUuid();
		} else
			throw new Exception("Can't load document entry, has no document entry uuid");
	}
	
	private AvailabilityStatus getDocumentEntryStatusByEntryUUID(String documentEntryUUID) throws Exception {

		if (StringUtils.isEmpty(documentEntryUUID)) {
			throw new IllegalArgumentException("documentEntryUUID must not be null or empty.");
		}
		List<String> documentEntryUUIDs = new ArrayList<String>();
		documentEntryUUIDs.add(documentEntryUUID);
		GetDocumentsQuery query = new GetDocumentsQuery();
		query.setUuids(documentEntryUUIDs);
		QueryRegistry queryRegistry = new QueryRegistry(query);
		// LEAF_CLASS is requested so the response holds full document entries with their
		// availability status, not just references.
		queryRegistry.setReturnType(QueryReturnType.LEAF_CLASS);
		QueryResponse response = new Iti18Client(ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL))
				.registryStoredQuery(queryRegistry);
		List<DocumentEntry> documentEntries = response.getDocumentEntries();
		if (documentEntries.size() > 0) {
			return documentEntries.get(0).getAvailabilityStatus();
		}
		return null;
	}
	


	/**
	 * The message is returned whatever the return code is. Exceptions are logged and turned into
	 * null, unlike getStudyEntryUUID, which throws.
	 */
	protected String getStudyDocumentEntryUUID(String studyInstanceUID) throws Exception {
		try {
			ReturnState returnState = doSearchStudyDocumentEntryUUID(studyInstanceUID);
			return returnState.getMessage();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public ReturnState doSearchStudyDocumentEntryUUID(String studyInstanceUID) throws Exception {
		// A new HTTP client is created for every lookup. The single studyInstanceUID parameter is
		// sent URL-encoded in the POST body.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(ConfigUtil.getGlobalPropertyValue(XDSConfiguration.IMAGE_REPOSITORY_URL));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("studyInstanceUID", studyInstanceUID));
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpClient.execute(httpPost);
		String responseBody = EntityUtils.toString(response.getEntity());
		
		return ReturnState.fromJsonString(responseBody);
	}
	
	protected SharingTask getLastSharingTaskByReportID(int reportID) throws Exception {
		// The report's last task ID is looked up first, and then the full task is loaded with its
		// status and document entries.
		int taskID = new RISSharingInfoMgr().getLastSharingTaskIDByReportID(reportID);
		return new SharingTaskDAO().getSharingTaskByTaskID(taskID);
	}
	
}
