package com.ge.med.catcorb;

/** This is the attribute-value mapping for CATMgmt idl structures,
 * When you define a new idl structure, an attribute-value mapping class should be implemented for that new structure.
 *  <p><b>DrugInfo</b><br/>
 * 	priceInfoID		PriceInfoID<br/>
 * 	priceType		PriceType <br/>
 * 	priceExamType		PriceExamType<br/>
 * 	priceProperty		PriceProperty<br/>
 * 	priceNumber		PriceNumber<br/>
 * 	priceUnit		PriceUnit<br/>
 * 	hISPriceID		HISPriceID<br/>
 * 	pyAbbr		PyAbbr<br/>
 * 	status		Status<br/>
 * </p>
 *  <p><b>ItemInfo</b><br/>
 * 	item		Item<br/>
 * 	type		Property<br/>
 * 	pinyin		PinYin<br/>
 * 	hisId		HISID<br/>
 * 	itemId		GUIID<br/>
 * 	pyabbr		PyAbbr<br/>
 * 	categoryid		category_id<br/>
 * </p>
 *  <p><b>CategoryInfo</b><br/>
 * 	id 		category_id<br/>
 * 	name 	category_name<br/>
 * 	description category_description<br/>
 * 	tag		category_tag <br/>
 * 	status	category_status <br/>
 * </p>
 * <p><b>ProcedureInfo</b><br/>
 * 	procedureId		ProcedureID<br/>
 * 	procedureName		ProcedureName<br/>
 * 	description		ProcedureDescription<br/>
 * 	priorityId		DefaultPriorityID<br/>
 * 	pinyin		PinYin<br/>
 * 	w_modality		ModalityName<br/>
 * 	w_modalityId		ProcedureIDType<br/>
 * 	procedureCode		procedure_code<br/>
 * 	index		TreeIndex<br/>
 * 	status		Status<br/>
 * </p>
 * 
 * 
 *	<p><b>ProcedureStepInfoOB</b><br/>
 * 	w_2modalityId		ModalityID<br/>
 * 	w_mmodalityName		ModalityName<br/>
 * 	w_2procedureId		ProcedureID<br/>
 * 	w_pprocedureName		ProcedureName<br/>
 * 	procedureStepId		ProcedureStepID<br/>
 * 	procedureStepName		ProcedureStepName<br/>
 * 	procedureStepComment		ProcedureStepComment<br/>
 * 	procedureStepLocation		ProcedureStepLocation<br/>
 * 	procedureStepContrastAgent		ProcedureStepContrastAgent<br/>
 * 	procedureStepPreMedication		ProcedureStepPreMedication<br/>
 * 	procedureStepDescription		ProcedureStepDescriptions<br/>
 * 	w_2tmodalityTypeId		ModalityTypeID<br/>
 * 	w_tmodalityType		ModalityTypeName<br/>
 * 	hisPriceId		HISPriceID<br/>
 * 	hisPriceAmount		HISPriceAmount<br/>
 * 	status		Status<br/>
 * </p>
 * 
 * */
public final class AttributesToValues {
    /*
     * hisPriceAmount: HISPriceAmount
     */
    private static final String DB_HISPRICE_AMOUNT = "HISPriceAmount";

    private static final String HIS_PRICE_AMOUNT = "hisPriceAmount";

    /*
     * hisPriceId: HISPriceID
     */
    private static final String HIS_PRICE_ID = "hisPriceId";

    /*
     * w_tmodalityType: ModalityTypeName
     */
    private static final String DB_MODALITY_TYPE_NAME = "ModalityTypeName";

    private static final String W_TMODALITY_TYPE = "w_tmodalityType";

    /*
     * w_2tmodalityTypeId: ModalityTypeID
     */
    private static final String DB_MODALITY_TYPE_ID = "ModalityTypeID";

    private static final String W_2TMODALITY_TYPE_ID = "w_2tmodalityTypeId";

    /*
     * procedureStepName ProcedureStepName
     */
    private static final String DB_PROCEDURE_STEP_NAME = "ProcedureStepName";

    private static final String PROCEDURE_STEP_NAME = "procedureStepName";

    /*
     * procedureStepComment: ProcedureStepComment
     */
    private static final String DB_PROCEDURE_STEP_COMMENT = "ProcedureStepComment";

    private static final String PROCEDURE_STEP_COMMENT = "procedureStepComment";

    /*
     * procedureStepLocation: ProcedureStepLocation
     */
    private static final String DB_PROCEDURE_STEP_LOCATION = "ProcedureStepLocation";

    private static final String PROCEDURE_STEP_LOCATION = "procedureStepLocation";

    /*
     * procedureStepContrastAgent: ProcedureStepContrastAgent
     */
    private static final String DB_PROCEDURE_STEP_CONTRAST_AGENT = "ProcedureStepContrastAgent";

    private static final String PROCEDURE_STEP_CONTRAST_AGENT = "procedureStepContrastAgent";

    /*
     * procedureStepPreMedication ProcedureStepPreMedication
     */
    private static final String DB_PROCEDURE_STEP_PRE_MEDICATION = "ProcedureStepPreMedication";

    private static final String PROCEDURE_STEP_PRE_MEDICATION = "procedureStepPreMedication";

    /*
     * ProcedureStepDescriptions procedureStepDescription;
     */
    private static final String DB_PROCEDURE_STEP_DESCRIPTIONS = "ProcedureStepDescriptions";

    private static final String PROCEDURE_STEP_DESCRIPTION = "procedureStepDescription";

    /*
     * ProcedureName w_pprocedureName;
     */
    private static final String W_PPROCEDURE_NAME = "w_pprocedureName";

    /*
     * ProcedureID w_2procedureId;
     */
    private static final String W_2PROCEDURE_ID = "w_2procedureId";

    /*
     * ModalityName w_mmodalityName;
     */
    private static final String W_MMODALITY_NAME = "w_mmodalityName";

    /*
     * ModalityID w_2modalityId;
     */
    private static final String DB_MODALITY_ID = "ModalityID";

    private static final String W_2MODALITY_ID = "w_2modalityId";

    /*
     * ProcedureStepID procedureStepId;
     */
    private static final String DB_PROCEDURE_STEP_ID = "ProcedureStepID";

    private static final String PROCEDURE_STEP_ID = "procedureStepId";

    /*
     * w_modalityId: ProcedureIDType
     */
    private static final String DB_PROCEDURE_IDTYPE = "ProcedureIDType";

    private static final String W_MODALITY_ID = "w_modalityId";

    /*
     * w_modality: ModalityName
     */
    private static final String DB_MODALITY_NAME = "ModalityName";

    private static final String W_MODALITY = "w_modality";

    /*
     * priorityId: DefaultPriorityID
     */
    private static final String DB_DEFAULT_PRIORITY_ID = "DefaultPriorityID";

    private static final String PRIORITY_ID = "priorityId";

    /*
     * description: ProcedureDescription
     */
    private static final String DB_PROCEDURE_DESCRIPTION = "ProcedureDescription";

    private static final String DESCRIPTION = "description";

    /*
     * procedureName: ProcedureName
     */
    private static final String DB_PROCEDURE_NAME = "ProcedureName";

    private static final String PROCEDURE_NAME = "procedureName";

    /*
     * procedureId: ProcedureID
     */
    private static final String DB_PROCEDURE_ID = "ProcedureID";

    private static final String PROCEDURE_ID = "procedureId";

    /*
     * index: TreeIndex
     */

    private static final String DB_PROCEDURE_INDEX = "TreeIndex";

    private static final String PROCEDURE_INDEX = "index";

    /*
     * -------------- variable for ItemInfo idl packege--------
     * 
     * pyabbr: PyAbbr
     */
    private static final String PYABBR = "pyabbr";

    /*
     * itemId: GUIID;
     */
    private static final String DB_GUIID = "GUIID";

    private static final String ITEM_ID = "itemId";

    /*
     * hisId: HISID;
     */
    private static final String HIS_ID = "hisId";

    /*
     * pinyin: PinYin;
     */
    private static final String DB_PIN_YIN = "PinYin";

    private static final String PINYIN = "pinyin";

    /*
     * type: Property;
     */
    private static final String DB_PROPERTY = "Property";

    private static final String TYPE = "type";

    /*
     * item: Item;
     */
    private static final String DB_ITEM = "Item";

    private static final String ITEM = "item";

    /*
     * status: Status
     */
    private static final String DB_STATUS = "Status";

    private static final String STATUS = "status";

    /*
     * Drug Item
     */
    /*
     * pyAbbr: PyAbbr;
     */
    private static final String DB_PY_ABBR = "PyAbbr";

    private static final String PY_ABBR = "pyAbbr";

    /*
     * hISPriceID: HISPriceID;
     */
    private static final String DB_HISPRICE_ID = "HISPriceID";

    private static final String HISPRICE_ID = "hISPriceID";

    /*
     * priceUnit: PriceUnit;
     */
    private static final String DB_PRICE_UNIT = "PriceUnit";

    private static final String PRICE_UNIT = "priceUnit";

    /*
     * priceNumber: PriceNumber;
     */
    private static final String DB_PRICE_NUMBER = "PriceNumber";

    private static final String PRICE_NUMBER = "priceNumber";

    /*
     * priceProperty: PriceProperty;
     */
    private static final String DB_PRICE_PROPERTY = "PriceProperty";

    private static final String PRICE_PROPERTY = "priceProperty";

    /*
     * priceExamType: PriceExamType;
     */
    private static final String DB_PRICE_EXAM_TYPE = "PriceExamType";

    private static final String PRICE_EXAM_TYPE = "priceExamType";

    /*
     * priceType: PriceType;
     */
    private static final String DB_PRICE_TYPE = "PriceType";

    private static final String PRICE_TYPE = "priceType";

    /*
     * priceInfoID: PriceInfoID;
     */
    private static final String DB_PRICE_INFO_ID = "PriceInfoID";

    private static final String PRICE_INFO_ID = "priceInfoID";

    /*
     * categoryid
     */
    private static final String CATEGORYID = "categoryid";

    private static final String DB_Category_ID = "category_id";

    /*
     * name
     */
    private static final String DB_Category_Name = "category_name";

    /*
     * description
     */
    private static final String DB_Category_Description = "category_description";

    /*
     * tag
     */
    private static final String DB_Category_Tag = "category_tag";

    /*
     * category_status
     */
    private static final String DB_Category_Status = "category_status";

    private static final Object PROCEDURE_CODE = "procedureCode";

    private static final String DB_PROCEDURE_CODE = "procedure_code";

    private AttributesToValues() {

    }

    /**
     * Maps a DrugInfo attribute name to its database column. The match is exact and
     * case-sensitive, so "PriceType" or "pricetype" gets null. A null attribute throws
     * NullPointerException because equals is called on it.
     */
    public static String getDrugInfoField(final String attribute) {
        // Each branch compares against the structure's attribute name, not the column. For example
        // "priceInfoID" gives "PriceInfoID", and "hISPriceID" (with that exact casing) gives
        // "HISPriceID".
        if (attribute.equals(PRICE_INFO_ID)) {
            return DB_PRICE_INFO_ID;
        } else if (attribute.equals(PRICE_TYPE)) {
            return DB_PRICE_TYPE;
        } else if (attribute.equals(PRICE_EXAM_TYPE)) {
            return DB_PRICE_EXAM_TYPE;
        } else if (attribute.equals(PRICE_PROPERTY)) {
            return DB_PRICE_PROPERTY;
        } else if (attribute.equals(PRICE_NUMBER)) {
            return DB_PRICE_NUMBER;
        } else if (attribute.equals(PRICE_UNIT)) {
            return DB_PRICE_UNIT;
        } else if (attribute.equals(HISPRICE_ID)) {
            return DB_HISPRICE_ID;
        } else if (attribute.equals(PY_ABBR)) {
            return DB_PY_ABBR;
        } else if (attribute.equals(STATUS)) {
            return DB_STATUS;
        } else {
            // Null means the attribute has no column, and callers have to handle that. A new
            // DrugInfo attribute needs a branch here.
            return null;
        }
    }

    /**
     * Maps an ItemInfo attribute name to its column. A null attribute throws NullPointerException,
     * and an unknown one returns null.
     */
    public static String getItemInfoField(final String attribute) {
        if (attribute.equals(ITEM)) {
            return DB_ITEM;
        } else if (attribute.equals(TYPE)) {
            // The attribute "type" maps to the "Property" column, not to a column named Type.
            return DB_PROPERTY;
        } else if (attribute.equals(PINYIN)) {
            return DB_PIN_YIN;
        } else if (attribute.equals(HIS_ID)) {
            // The column for "hisId" is an inline literal with no constant. Renaming the column
            // means changing it here.
            return "HISID";
        } else if (attribute.equals(ITEM_ID)) {
            // The attribute "itemId" is stored in the "GUIID" column.
            return DB_GUIID;
        } else if (attribute.equals(PYABBR)) {
            return DB_PY_ABBR;
        } else if (attribute.equals(CATEGORYID)) {
            // "categoryid" maps to the same "category_id" column that CategoryInfo uses for "id".
            return DB_Category_ID;
        } else {
            return null;
        }
    }
    /**
    * attribute to value mapping for category
    * @param attribute the attribute name
    * @return the database column name, or null if the attribute is unknown
    */
    public static String getCategoryInfoField(final String attribute) {
        // This first test calls equals on the attribute, so a null attribute throws here. The
        // later branches put the literal first, but they are never reached with null.
        if (attribute.equals("id")) {
            return DB_Category_ID;
        } else if ("name".equals(attribute)) {
            return DB_Category_Name;
        } else if ("description".equals(attribute)) {
            return DB_Category_Description;
        } else if ("tag".equals(attribute)) {
            return DB_Category_Tag;
        } else if ("status".equals(attribute)) {
            return DB_Category_Status;
        } else {
            return null;
        }
    }
    /**
     * attribute to value mapping for idl idl structure ProcedureInfo, 
     * if you defined it by yourself, you must give the mapping attribute name.
     * @param attribute the attribute name
     * @return the database column name, or null if the attribute is unknown
     */
    public static String getProcedureInfoField(final String attribute) {
        // The ProcedureInfo attribute "description" maps to "ProcedureDescription", not to the
        // category description column. Which column you get depends on which lookup is called.
        if (attribute.equals(PROCEDURE_ID)) {
            return DB_PROCEDURE_ID;
        } else if (attribute.equals(PROCEDURE_NAME)) {
            return DB_PROCEDURE_NAME;
        } else if (attribute.equals(DESCRIPTION)) {
            return DB_PROCEDURE_DESCRIPTION;
        } else if (attribute.equals(PRIORITY_ID)) {
            return DB_DEFAULT_PRIORITY_ID;
        } else if (attribute.equals(PINYIN)) {
            return DB_PIN_YIN;
        } else if (attribute.equals(W_MODALITY)) {
            return DB_MODALITY_NAME;
        } else if (attribute.equals(W_MODALITY_ID)) {
            return DB_PROCEDURE_IDTYPE;
        } else if (attribute.equals(PROCEDURE_CODE)) {
            return DB_PROCEDURE_CODE;
        } else if (attribute.equals(PROCEDURE_INDEX)) {
            return DB_PROCEDURE_INDEX;
        } else if (attribute.equals(STATUS)) {
            return DB_STATUS;
        } else {
            return null;
        }
    }
    /**
     * attribute to value mapping for idl idl structure ProcedureStepInfo, 
     * if you defined it by yourself, you must give the mapping attribute name.
     * @param attribute the attribute name
     * @return the database column name, or null if the attribute is unknown
     */
    public static String getProcedureStepInfoOBField(final String attribute) {
        // In ProcedureStepInfoOB the procedure and modality fields use prefixed names such as
        // "w_2procedureId" and "w_pprocedureName". These map to the same columns that
        // ProcedureInfo reaches through "procedureId" and "procedureName".
        if (attribute.equals(PROCEDURE_STEP_ID)) {
            return DB_PROCEDURE_STEP_ID;
        } else if (attribute.equals(W_2MODALITY_ID)) {
            return DB_MODALITY_ID;
        } else if (attribute.equals(W_MMODALITY_NAME)) {
            return DB_MODALITY_NAME;
        } else if (attribute.equals(W_2PROCEDURE_ID)) {
            return DB_PROCEDURE_ID;
        } else if (attribute.equals(W_PPROCEDURE_NAME)) {
            return DB_PROCEDURE_NAME;
        } else if (attribute.equals(PROCEDURE_STEP_DESCRIPTION)) {
            return DB_PROCEDURE_STEP_DESCRIPTIONS;
        } else if (attribute.equals(PROCEDURE_STEP_PRE_MEDICATION)) {
            return DB_PROCEDURE_STEP_PRE_MEDICATION;
        } else if (attribute.equals(PROCEDURE_STEP_CONTRAST_AGENT)) {
            return DB_PROCEDURE_STEP_CONTRAST_AGENT;
        } else if (attribute.equals(PROCEDURE_STEP_LOCATION)) {
            return DB_PROCEDURE_STEP_LOCATION;
        } else if (attribute.equals(PROCEDURE_STEP_COMMENT)) {
            return DB_PROCEDURE_STEP_COMMENT;
        } else if (attribute.equals(PROCEDURE_STEP_NAME)) {
            return DB_PROCEDURE_STEP_NAME;
        } else if (attribute.equals(W_2TMODALITY_TYPE_ID)) {
            return DB_MODALITY_TYPE_ID;
        } else if (attribute.equals(W_TMODALITY_TYPE)) {
            return DB_MODALITY_TYPE_NAME;
        } else if (attribute.equals(HIS_PRICE_ID)) {
            return DB_HISPRICE_ID;
        } else if (attribute.equals(HIS_PRICE_AMOUNT)) {
            return DB_HISPRICE_AMOUNT;
        } else if (attribute.equals(STATUS)) {
            return DB_STATUS;
        } else {
            return null;
        }
    }

}
