/*
 * Declares the operations for querying, updating, locating and moving studies that are forwarded
 * to a study controller provider, each of which may throw any Exception back to the caller.
 */
package com.ge.med.dragon.rispacs.qa.studycontrollerprovider;

import com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity.TagValueItem;

import java.util.List;

/**
 * This class provides a set of methods for sending study message to 
 * StudyControllerProvider
 * 
 */
public interface IStudyControllerProviderWrappedService {
	
	List<TagValueItem> queryStudyInfo(String aeTitle, TagValueItem studyKeyItem) throws Exception;

	/**
	 * Returns a long status from the provider; the second argument may hold either an accession
	 * number or a study instance UID.
	 */
	long updateStudy(String aeTitle, String accessionNOorStudyUID, TagValueItem studyItem) throws Exception;
	
	long moveStudiesToPACS(List<String> studyInstanceUIDs) throws Exception;

	TagValueItem getStudyInfo(String aeTitle, String accessionNOorStudyUID, List<String> returnAttr) throws Exception;

	String getDocumentEntryUUID(String accessionNOorStudyUID, String xdsApproursUrl) throws Exception;
}
