/*
 * Implements the wrapped study controller interface by passing every call, with its arguments
 * unchanged, to one shared StudyControllerProviderServiceSender. Return values and exceptions from
 * the sender reach the caller directly, with no logging, retry or translation added here.
 */
package com.ge.med.dragon.rispacs.qa.studycontrollerprovider.imp;

import com.ge.med.dragon.rispacs.integration.riserver.StudyControllerProviderServiceSender;
import com.ge.med.dragon.rispacs.qa.studycontrollerprovider.IStudyControllerProviderWrappedService;
import com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity.TagValueItem;

import java.util.List;

public class ImpStudyControllerProviderWrappedService implements
		IStudyControllerProviderWrappedService {
	/**
	 * Fetched once when the class loads and shared by all instances, so every instance reaches the
	 * provider through the same sender object.
	 */
	private static StudyControllerProviderServiceSender sender = StudyControllerProviderServiceSender.getInstance();

	@Override
	public List<TagValueItem> queryStudyInfo(String aeTitle,
			TagValueItem studyKeyItem) throws Exception {
		return sender.queryStudyInfo(aeTitle, studyKeyItem);
	}

	@Override
	public long updateStudy(String aeTitle, String accessionNOorStudyUID,
			TagValueItem studyItem) throws Exception {
		return sender.updateStudy(aeTitle, accessionNOorStudyUID, studyItem);
	}

	@Override
	public long moveStudiesToPACS(List<String> studyInstanceUIDs)
			throws Exception {
		return sender.moveStudiesToPACS(studyInstanceUIDs);
	}

	@Override
	public TagValueItem getStudyInfo(String aeTitle,
			String accessionNOorStudyUID, List<String> returnAttr)
			throws Exception {
		return sender.getStudyInfo(aeTitle, accessionNOorStudyUID, returnAttr);
	}

	@Override
	public String getDocumentEntryUUID(String accessionNOorStudyUID,
			String xdsApproursUrl) throws Exception {
		return sender.getDocumentEntryUUID(accessionNOorStudyUID, xdsApproursUrl);
	}

}
