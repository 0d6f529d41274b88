/*
 * Each public method gets the proxy from getClient and passes its arguments and its result through
 * unchanged. Nothing is caught, so any exception of the proxy, and the IllegalStateException of an
 * unset address, reaches the caller. The single instance builds its client once, on the first
 * call, under the lock of getClient, and keeps it. An unset address leaves the field null, so the
 * property is read again on the next call.
 */
package com.ge.med.dragon.rispacs.integration.riserver;

import com.ge.med.dragon.rispacs.qa.studycontrollerprovider.IStudyControllerProviderWrappedService;
import com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity.TagValueItem;

import java.util.List;

/**
 * Sends the calls of RIS to the archive's study controller service (address: global property
 * StudyControllerServiceURL), whose operations are those of IStudyControllerProviderWrappedService.
 * Failures reach the caller as they are; StudyControllerProviderServiceProxy retries them.
 */
public final class StudyControllerProviderServiceSender {

	private static final String ADDRESS_PROPERTY = "StudyControllerServiceURL";

	private static final StudyControllerProviderServiceSender INSTANCE = new StudyControllerProviderServiceSender();

	private IStudyControllerProviderWrappedService client;

	private StudyControllerProviderServiceSender() {
	}

	public static StudyControllerProviderServiceSender getInstance() {
		return INSTANCE;
	}

	public List<TagValueItem> queryStudyInfo(String aeTitle, TagValueItem studyKeyItem) throws Exception {
		return getClient().queryStudyInfo(aeTitle, studyKeyItem);
	}

	public long updateStudy(String aeTitle, String accessionNOorStudyUID, TagValueItem studyItem) throws Exception {
		return getClient().updateStudy(aeTitle, accessionNOorStudyUID, studyItem);
	}

	public long moveStudiesToPACS(List<String> studyInstanceUIDs) throws Exception {
		return getClient().moveStudiesToPACS(studyInstanceUIDs);
	}

	public TagValueItem getStudyInfo(String aeTitle, String accessionNOorStudyUID, List<String> returnAttr)
			throws Exception {
		return getClient().getStudyInfo(aeTitle, accessionNOorStudyUID, returnAttr);
	}

	public String getDocumentEntryUUID(String accessionNOorStudyUID, String xdsApproursUrl) throws Exception {
		return getClient().getDocumentEntryUUID(accessionNOorStudyUID, xdsApproursUrl);
	}

	/**
	 * An unset address is an unchecked IllegalStateException here, since this method declares no
	 * checked exception, while the print server sender throws a PCException.
	 */
	private synchronized IStudyControllerProviderWrappedService getClient() {
		if (client == null) {
			client = RIServerClientFactory.createClient(IStudyControllerProviderWrappedService.class, ADDRESS_PROPERTY);
			if (client == null) {
				throw new IllegalStateException("The global property " + ADDRESS_PROPERTY + " is not set");
			}
		}
		return client;
	}
}
