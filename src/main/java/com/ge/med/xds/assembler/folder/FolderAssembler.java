package com.ge.med.xds.assembler.folder;

import com.ge.med.xds.assembler.MetadataAssemblerHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AvailabilityStatus;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.LocalizedString;
import org.openhealthtools.ihe.utils.UUID;

/**
 * Builds a new XDS folder (an order folder or an encounter folder) from its field values: a new
 * entry uuid, the unique id the loader worked out (FOLDER_UNIQUEID), the patient id, title,
 * comments and the folder type code.
 */
public final class FolderAssembler {

	private FolderAssembler() {
	}

	public static Folder assembleFolder(Map<FolderField, String> properties) {
		Folder folder = new Folder();
		// A new entry uuid per call, so every assembled folder is a new registry object.
		folder.setEntryUuid(UUID.generateURN());
		folder.setAvailabilityStatus(AvailabilityStatus.APPROVED);
		// Taken as finished and set even when null; no prefix is applied here.
		folder.setUniqueId(properties.get(FolderField.FOLDER_UNIQUEID));
		folder.setPatientId(MetadataAssemblerHelper.assembleIdentifiable(
				properties.get(FolderField.PATIENTID_ID),
				properties.get(FolderField.PATIENTID_ASSIGNINGAUTHORITY)));
		String title = properties.get(FolderField.FOLDER_TITLE);
		if (StringUtils.isNotEmpty(title)) {
			folder.setTitle(new LocalizedString(title));
		}
		String comments = properties.get(FolderField.FOLDER_COMMENTS);
		if (StringUtils.isNotEmpty(comments)) {
			folder.setComments(new LocalizedString(comments));
		}
		// The code list gets the type code only when assembleCode returns one.
		Code folderType = MetadataAssemblerHelper.assembleCode(
				properties.get(FolderField.FOLDER_TYPE_CODE),
				properties.get(FolderField.FOLDER_TYPE_DISPLAYNAME_VALUE),
				properties.get(FolderField.FOLDER_TYPE_SCHEMENAME));
		if (folderType != null) {
			folder.getCodeList().add(folderType);
		}
		return folder;
	}
}
