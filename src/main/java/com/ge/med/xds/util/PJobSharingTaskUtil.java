/*
 * Static helpers for an XDS workflow: one resolves a document entry UUID to its document unique id
 * with an ITI-18 registry stored query, and the other mints a new DICOM UID under a configured
 * prefix. Each call reads its settings from configuration.
 */
package com.ge.med.xds.util;

import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.XDSConfiguration;
import com.ge.med.xds.common.iti18.Iti18Client;
import com.ge.med.xds.dao.IPJobSharingJobDAO;
import com.ge.med.xds.dao.IPJobSharingJobRisDAO;
import com.ge.med.xds.dao.PJobSharingJobDAOImpl;
import com.ge.med.xds.dao.PJobSharingJobRisDAOImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dcm4che2.util.UIDUtils;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.requests.QueryRegistry;
import org.openehealth.ipf.commons.ihe.xds.core.requests.query.GetDocumentsQuery;
import org.openehealth.ipf.commons.ihe.xds.core.requests.query.QueryReturnType;
import org.openehealth.ipf.commons.ihe.xds.core.responses.QueryResponse;

public final class PJobSharingTaskUtil {
	private static final Logger LOGGER = Logger.getLogger(PJobSharingTaskUtil.class);

	private static IPJobSharingJobDAO pJobSharingJobDAO = new PJobSharingJobDAOImpl();
	private static IPJobSharingJobRisDAO pJobSharingJobRisDAO = new PJobSharingJobRisDAOImpl();
	
	private PJobSharingTaskUtil(){}

	/**
	 * Get Document Unique Id by Entry UUID
	 * @param documentEntryUUID
	 * @return the unique id of the first matching document entry, or null if none was found
	 * @throws Exception
	 */
	public static String getDocumentUIDByEntryUUID(String documentEntryUUID) throws Exception {
		// StringUtils.isEmpty rejects only null and "", so a whitespace-only UUID still reaches
		// the registry query.
		if (StringUtils.isEmpty(documentEntryUUID)) {
			throw new IllegalArgumentException("documentEntryUUID must not be null or empty.");
		}
		List<String> documentEntryUUIDs = new ArrayList<>();
		documentEntryUUIDs.add(documentEntryUUID);
		GetDocumentsQuery query = new GetDocumentsQuery();
		query.setUuids(documentEntryUUIDs);
		QueryRegistry queryRegistry = new QueryRegistry(query);
		// LEAF_CLASS asks the registry for full metadata objects rather than object references,
		// which is what fills in the entries' unique ids.
		queryRegistry.setReturnType(QueryReturnType.LEAF_CLASS);

		// A new client is built on every call from the global registry URL, so a changed setting
		// takes effect on the next lookup.
		Iti18Client iti18Client = new Iti18Client(ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL));
		QueryResponse response = iti18Client.registryStoredQuery(queryRegistry);

		List<DocumentEntry> documentEntries = response.getDocumentEntries();

		// Only the first returned entry is used, and an empty result yields null rather than an
		// exception.
		if (documentEntries.size() > 0) {
			return documentEntries.get(0).getUniqueId();
		} else {
			return null;
		}
	}

	public static String generateStudyInstanceUID() {
		// The prefix comes from the DICOM service parameters, and UIDUtils appends a generated
		// suffix to it.
		String uidPrefix = DicomServiceUtil.getParams().get("xds.dicom.uidPrefix");
		return UIDUtils.createUID(uidPrefix);
	}
}
