/*
 * Exposes DSA material data as a SOAP web service: materials, material bundles, categories,
 * default bundles looked up by procedure step, and the materials consumed by an exam. Each
 * operation forwards to one table manager singleton obtained through instance() and returns its
 * result; the class keeps no state beyond a static logger and localized message texts loaded when
 * it is initialized. An SQLException is turned into a ServException with a message specific to the
 * operation, two of them filled in with the IDs involved. CEException messages from bundle and
 * category inserts are forwarded unchanged, and updating consumed items also sends a JMS notice
 * for the exam.
 */
package com.ge.med.dragon.rispacs.dsa.material;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.CategoryInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.DefaultMaterialBundleTM;
import com.ge.med.dragon.rispacs.db.tableviewman.MaterialBundleInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.MaterialConsumedTM;
import com.ge.med.dragon.rispacs.db.tableviewman.MaterialInfoTM;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.message.Messages;

import java.sql.SQLException;
import java.text.MessageFormat;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * DSA Material Consumed, Bundle and Category Mgmt Implementation Service
 * 
 * 
 */
@WebService(name = "DSAMaterialMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpDSAMaterialMgmt implements DSAMaterialMgmtOperations {

    /**
     * Logs each caught exception with its stack trace before it is replaced by a ServException;
     * getAllDefaultBundleInfo converts its SQLException without logging.
     */
    private static final Logger LOGGER = Logger.getLogger(ImpDSAMaterialMgmt.class);
    /**
     * Localized failure texts, each read once at class load and tied to one operation, so the
     * caller can tell which step failed without seeing the SQL error.
     */
    private static final String QUERY_BUNDLE_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.QueryBundleInfoFailed");
    private static final String UPDATE_MATERIAL_CONSUMED_ITEMS_FAILED = Messages
            .getString("ImpDSAMaterialMgmt.UpdateMaterialConsumedItemsFailed");
    private static final String QUERY_MATERIAL_CONSUMED_ITEMS_FAILED = Messages
            .getString("ImpDSAMaterialMgmt.QueryMaterialConsumedItemsFailed");
    private static final String UPDATE_DEFAULT_BUNDLE_INFO_FAILED = Messages
            .getString("ImpDSAMaterialMgmt.UpdateDefaultBundleInfoFailed");
    private static final String QUERY_DEFAULT_BUNDLE_INFO_FAILED = Messages
            .getString("ImpDSAMaterialMgmt.QueryDefaultBundleInfoFailed");
    private static final String REMOVE_BUNDLE_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.RemoveBundleInfoFailed");
    private static final String UPDATE_CATEGORY_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.UpdateCategoryInfoFailed");
    /**
     * Used as a MessageFormat pattern, filled with the category ID being removed.
     */
    private static final String REMOVE_CATEGORY_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.RemoveCategoryInfoFailed");
    private static final String INSERT_CATEGORY_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.InsertCategoryInfoFailed");
    private static final String QUERY_CATEGORY_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.QueryCategoryInfoFailed");
    private static final String UPDATE_MATERIAL_BUNDLE_INFO_FAILED = Messages
            .getString("ImpDSAMaterialMgmt.UpdateMaterialBundleInfoFailed");
    private static final String INSERT_MATERIAL_BUNDLE_INFO_FAILED = Messages
            .getString("ImpDSAMaterialMgmt.InsertMaterialBundleInfoFailed");
    /**
     * Used as a MessageFormat pattern; the replace call fills it with the new material ID, then
     * the old one, both given as strings.
     */
    private static final String REPLACE_MATERIAL_IN_BUNDLE_FAILD = Messages
            .getString("ImpDSAMaterialMgmt.ReplaceMaterialInBundleFaild");
    private static final String UPDATE_MATERIAL_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.UpdateMaterialInfoFailed");
    private static final String INSERT_MATERIAL_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.InsertMaterialInfoFailed");
    private static final String QUERY_MATERIAL_INFO_FAILED = Messages.getString("ImpDSAMaterialMgmt.QueryMaterialInfoFailed");
    /**
     * Shared by getBundleInfo and getDefaultBundleInfo when a lookup finds nothing; it is thrown
     * inside the try, and since only SQLException is caught there it reaches the caller as is.
     */
    private static final String BUNDLE_IS_NOT_EXIST = Messages.getString("ImpDSAMaterialMgmt.BundleNotExist");

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#getMaterialInfo()
     */
    @Override
    public MaterialInfo[] getMaterialInfo() throws ServException {
        try {
            // Returns the full material list from the table manager without filtering.
            return MaterialInfoTM.instance().selMaterialInfo();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_MATERIAL_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#addMaterialInfo(com.ge.med.dragon.rispacs.dsa.material.MaterialInfo)
     */
    @Override
    public int addMaterialInfo(MaterialInfo materialInfo) throws ServException {
        try {
            // Passes the table manager's int result back unchanged; this insert has no CEException
            // path, unlike the bundle and category inserts.
            return MaterialInfoTM.instance().insertMaterialInfo(materialInfo);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(INSERT_MATERIAL_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#updateMaterialinfo(com.ge.med.dragon.rispacs.dsa.material.MaterialInfo)
     */
    @Override
    public void updateMaterialinfo(MaterialInfo materialInfo) throws ServException {
        try {
            MaterialInfoTM.instance().updateMaterialinfo(materialInfo);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_MATERIAL_INFO_FAILED);
        }

    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#replaceMaterialInBundle(int, int)
     */
    @Override
    public void replaceMaterialInBundle(int newMaterialID, int oldMaterialID) throws ServException {
        try {
            // Arguments go on in the order they arrive, new material ID first, then the old one.
            MaterialBundleInfoTM.instance().replaceMaterialInBundleInfo(newMaterialID, oldMaterialID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            // The IDs are turned into strings first, so MessageFormat prints them as plain digits:
            // 1234 appears as 1234, whereas an int argument would be number-formatted, as 1,234 in
            // an English locale.
            throw new ServException(MessageFormat.format(REPLACE_MATERIAL_IN_BUNDLE_FAILD, new String[] { newMaterialID + "",
                    oldMaterialID + "" }));
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#addBundleInfo(com.ge.med.dragon.rispacs.dsa.material.MaterialBundleInfo)
     */
    @Override
    public int addBundleInfo(MaterialBundleInfo bundleInfo) throws ServException {
        try {
            // A CEException from the insert is forwarded with its own message; only SQL failures
            // get the generic insert-bundle text.
            return MaterialBundleInfoTM.instance().insertMaterialBundleInfo(bundleInfo);
        } catch (CEException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(INSERT_MATERIAL_BUNDLE_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#updateBundleInfo(com.ge.med.dragon.rispacs.dsa.material.MaterialBundleInfo)
     */
    @Override
    public void updateBundleInfo(MaterialBundleInfo bundleInfo) throws ServException {
        try {
            MaterialBundleInfoTM.instance().updateMaterialBundleInfo(bundleInfo);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_MATERIAL_BUNDLE_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#getCategoryInfo()
     */
    @Override
    public CategoryInfo[] getCategoryInfo() throws ServException {
        try {
            return CategoryInfoTM.instance().selCategoryInfo();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_CATEGORY_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#addCategoryInfo(com.ge.med.dragon.rispacs.dsa.material.CategoryInfo)
     */
    @Override
    public int addCategoryInfo(CategoryInfo categoryInfo) throws ServException {
        try {
            // Same split as addBundleInfo: CEException text is forwarded, SQL failures become
            // INSERT_CATEGORY_INFO_FAILED.
            return CategoryInfoTM.instance().insertCategoryInfo(categoryInfo);
        } catch (CEException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(INSERT_CATEGORY_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#delCategoryInfo(int)
     */
    @Override
    public void delCategoryInfo(int categoryID) throws ServException {
        try {
            CategoryInfoTM.instance().deleteCategoryInfo(categoryID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            // Here the int ID goes to MessageFormat directly and is number-formatted, so ID 1234
            // shows as 1,234 in an English locale.
            throw new ServException(MessageFormat.format(REMOVE_CATEGORY_INFO_FAILED, categoryID));
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#updateCategoryInfo(com.ge.med.dragon.rispacs.dsa.material.CategoryInfo)
     */
    @Override
    public void updateCategoryInfo(CategoryInfo categoryInfo) throws ServException {
        try {
            CategoryInfoTM.instance().updateCategoryInfo(categoryInfo);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_CATEGORY_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#delBundleInfo(int)
     */
    @Override
    public void delBundleInfo(int bundleID) throws ServException {
        try {
            // Deletion goes through the table manager by bundle ID alone; no existence check is
            // made here first.
            MaterialBundleInfoTM.instance().deleteMaterialInBundleInfo(bundleID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(REMOVE_BUNDLE_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#getAllDefaultBundleInfo()
     */
    @Override
    public DefaultBundleInfo[] getAllDefaultBundleInfo() throws ServException {
        try {
            // Calls the same selector as getDefaultBundleInfo, with -1 in place of a procedure
            // step ID, and returns the whole array.
            return DefaultMaterialBundleTM.instance().selDefaultMaterialBundleInfo(-1);
        } catch (SQLException e) {
            throw new ServException(QUERY_DEFAULT_BUNDLE_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#updateDefaultBundleInfo(com.ge.med.dragon.rispacs.dsa.material.DefaultBundleInfo)
     */
    @Override
    public void updateDefaultBundleInfo(DefaultBundleInfo defaultBundleInfo) throws ServException {
        try {
            DefaultMaterialBundleTM.instance().updateDefaultMaterialBundleInfo(defaultBundleInfo);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_DEFAULT_BUNDLE_INFO_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#getMaterialConsumedItems(java.lang.String)
     */
    @Override
    public MaterialConsumedItem[] getMaterialConsumedItems(String examID) throws ServException {
        try {
            return MaterialConsumedTM.instance().selMaterialConsumedItemsByExamID(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_MATERIAL_CONSUMED_ITEMS_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#updateMaterialConsumedItems(java.lang.String, com.ge.med.dragon.rispacs.dsa.material.MaterialConsumedItem[])
     */
    @Override
    public void updateMaterialConsumedItems(String examID, MaterialConsumedItem[] consumedItems) throws ServException {
        try {
            // The JMS notice below is sent only after the update returns normally; if the update
            // throws an SQLException, no notice goes out.
            MaterialConsumedTM.instance().updateMaterialConsumedItems(examID, consumedItems);
            // JMS, notify that the exam is no longer synchronized
            RISUnSynchroMess.send(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_MATERIAL_CONSUMED_ITEMS_FAILED);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtOperations#getAllBundleInfo()
     */
    @Override
    public MaterialBundleInfo[] getAllBundleInfo() throws ServException {
        try {
            // Same -1 argument as in getAllDefaultBundleInfo, here on the bundle selector that
            // getBundleInfo calls with a real bundle ID.
            return MaterialBundleInfoTM.instance().selMaterialBundleInfo(-1);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_BUNDLE_INFO_FAILED);
        }
    }

    @Override
    public MaterialBundleInfo getBundleInfo(int bundleID) throws ServException {
        try {
            // Only the first element is tested; if it is null, the ServException thrown here is
            // not caught below, so BUNDLE_IS_NOT_EXIST reaches the caller.
            if (MaterialBundleInfoTM.instance().selMaterialBundleInfo(bundleID)[0] == null) {
                throw new ServException(BUNDLE_IS_NOT_EXIST);
            }
            // Runs the same query a second time and returns its first element, so the database is
            // read twice per successful call.
            return MaterialBundleInfoTM.instance().selMaterialBundleInfo(bundleID)[0];
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_BUNDLE_INFO_FAILED);
        }
    }

    @Override
    public DefaultBundleInfo getDefaultBundleInfo(int procStepId) throws ServException {
        try {
            DefaultBundleInfo[] defaultBundleInfos = DefaultMaterialBundleTM.instance().selDefaultMaterialBundleInfo(procStepId);
            // An empty result means no default bundle for the step; this check uses the array
            // length, not a null first element as getBundleInfo does.
            if (defaultBundleInfos.length <= 0) {
                throw new ServException(BUNDLE_IS_NOT_EXIST);
            }
            // Only the first row is returned; with two rows for one step, the second is ignored.
            return defaultBundleInfos[0];
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_DEFAULT_BUNDLE_INFO_FAILED);
        }
    }

}
