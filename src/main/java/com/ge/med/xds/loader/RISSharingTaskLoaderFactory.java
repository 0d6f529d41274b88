/*
 * Picks and builds the sharing-task loader for a batch of document infos, looking only at the
 * first entry. RISShareTypeMgr computes that entry's sharing type, and createLoader maps the type
 * to a loader built with the entry's document id as an int. Null or empty input, a ServException
 * from the type calculation, or a type with no case all yield null, so callers must null-check the
 * result.
 */
package com.ge.med.xds.loader;

import com.ge.med.ServException;
import com.ge.med.xds.RISShareTypeMgr;
import com.ge.med.xds.model.DocumentInfo;
import com.ge.med.xds.model.SharingTaskType;

import java.util.List;

import org.apache.log4j.Logger;

public class RISSharingTaskLoaderFactory implements ISharingTaskLoaderFactory {

	private static final Logger logger = Logger.getLogger(RISSharingTaskLoaderFactory.class);
	
	public ISharingTaskLoader createSharingTaskLoader(List<DocumentInfo> documentInfos) {
		if (null == documentInfos || documentInfos.size() == 0) {
			
			return null;
		}
		
		SharingTaskType sharedType;
		try {
			sharedType = new RISShareTypeMgr().caculateSharingTaskType(documentInfos
					.get(0));
		} catch (ServException e) {
			return null;
		}
		
		// Integer.valueOf throws NumberFormatException if the document id is not a decimal
		// integer, and nothing here catches it.
		return createLoader(sharedType, Integer.valueOf(documentInfos.get(0)
				.getDocumentId()));
	}

	private ISharingTaskLoader createLoader(final SharingTaskType sharedType,
			int documentInfoID) {
		switch (sharedType) {
		case REPORT:
			return new ReportSharingTaskLoader(documentInfoID);
		case REPORT_IMAGE:
			return new ReportAndImageSharingTaskLoader(documentInfoID);
		case IMAGE:
			return new ImageRelationSharingTaskLoader(documentInfoID);
		case REPORT_REPORT:
			return new ReportUpdatedSharingTaskLoader(documentInfoID);
		case CANCEL_REPORT:
			return new CancelReportSharingTaskLoader(documentInfoID);
		case RELATE_PJOB_SHARING:
			return new PJobRelatedSharingTaskLoader(documentInfoID);
		default:
			logger.error("Sharing Type"+sharedType + "is not Support");
			break;
		}
		return null;
	}
}
