package com.ge.med.xds.assembler.folder;

/**
 * The parts of an XDS folder that FolderAssembler fills (order folders and encounter folders
 * alike). The names are stored in xds_folder_field_mapping / xds_encounter_folder_field_mapping
 * (each with its RIS tag) and in xds_code; the folder code list is filled from FOLDER_TYPE_CODE,
 * FOLDER_TYPE_DISPLAYNAME_VALUE and FOLDER_TYPE_SCHEMENAME.
 */
public enum FolderField {
	/**
	 * The constant names are what the mapping tables store, so renaming one breaks the rows that
	 * name it.
	 */
	PATIENTID_ID,
	PATIENTID_ASSIGNINGAUTHORITY,
	FOLDER_TITLE,
	FOLDER_COMMENTS,
	FOLDER_UNIQUEID,
	FOLDER_UNIQUEID_PREFIX,
	ENCOUNTER_UNIQUEID_PREFIX,
	FOLDER_TYPE,
	FOLDER_TYPE_CODE,
	FOLDER_TYPE_DISPLAYNAME_VALUE,
	FOLDER_TYPE_SCHEMENAME,
	ENCOUNTER_FOLDER_TYPE
}
