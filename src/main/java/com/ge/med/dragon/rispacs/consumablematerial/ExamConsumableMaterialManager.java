package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manage the exam consumable material.
 *
 */
public class ExamConsumableMaterialManager {
    /** logger. */
    private static final Logger LOGGER = Logger.getLogger(ExamConsumableMaterialManager.class);
    /** exam consumable material database operation class. */
    private transient ExamConsumableMaterialDAO examConsumableDao = new ExamConsumableMaterialDAO();
    /** consumable material database operation class. */
    private transient ConsumableMaterialDAO consumableDao = new ConsumableMaterialDAO();
    /** modality default consumable material database operation class. */
    private transient ModalityDefaultConsumableMaterialDAO modalityDefaultConsumableMaterialDAO = new ModalityDefaultConsumableMaterialDAO();
    /** Search engineer. */
    private transient ImpSearchEngineer searchEngineer = new ImpSearchEngineer();

    /**
     * Calculate and save the exam consumable materials of exam.
     *
     * @param examID
     *            the exam id
     */
    public void saveExamConsumableMaterial(int examID) {
        // Get the modalityId and procedureStepId
        String[][] data = getDataByExamID(examID);
        // The search returns an empty array when the exam has no match, and then nothing is saved.
        if (data.length == 0) {
            LOGGER.error("There is no modality & procedurestep for " + examID);
            return;
        }
        try {
            // Get the consumable materials by procedureStepID
            ConsumableMaterial[] consumableMaterials = consumableDao
                    .getConsumableMaterialsByProcesureStepID(Integer.parseInt(data[0][1]));
            // With no materials for the step, the existing exam rows are left as they were and are
            // not cleared.
            if (consumableMaterials.length > 0) {
                // Get modality default consumable materials by modalityId
                ModalityDefaultConsumableMaterial
                        defaultConsumableMaterial = modalityDefaultConsumableMaterialDAO
                        .getDefaultConsumableMaterialByModalityID(
                                Integer.parseInt(data[0][0]));
                // Contruct exam consumable materials list
                List<ExamConsumableMaterial> examConsumableMaterials = constructExamConsumableMaterialList(consumableMaterials, defaultConsumableMaterial);
                // Update exam consumable materials.
                examConsumableDao.updateExamConsumableMaterials(examID, examConsumableMaterials);
            }
        } catch (SQLException e) {
            // Catch the exception.
            LOGGER.error(e.getMessage(), e);
        }

    }

    /**
     * Constructs the exam consumable material list.
     * @param consumableMaterials the consumable materials
     * @param defaultConsumableMaterial the default consumable materials
     * @return the exam consumable material list.
     */
    private List<ExamConsumableMaterial> constructExamConsumableMaterialList(ConsumableMaterial[] consumableMaterials,
            ModalityDefaultConsumableMaterial defaultConsumableMaterial) {
        List<ExamConsumableMaterial> result = new ArrayList<ExamConsumableMaterial>();
        // Traverse the consumable materials.
        for (ConsumableMaterial consumableMaterial : consumableMaterials) {
            // No id is set, so it stays 0 and the insert binds NULL for it.
            ExamConsumableMaterial examConsumableMaterial = new ExamConsumableMaterial();
            examConsumableMaterial.consumableMaterialType = consumableMaterial.consumableType;
            // Traverse the vendors.
            for (ConsumableMaterialVendor vendor : defaultConsumableMaterial.vendor) {
                // The first vendor whose type matches is used; with no match the vendor stays
                // unset. A null type on the vendor would throw here.
                if (vendor.consumableMaterialType.equals(consumableMaterial.consumableType)) {
                    // Set vendor if consumable material type equals.
                    examConsumableMaterial.consumableMaterialVendor = vendor.consumableMaterialVendor;
                    break;
                }
            }
            examConsumableMaterial.count = consumableMaterial.count;
            examConsumableMaterial.measuringUnit = consumableMaterial.measuringUnit;
            examConsumableMaterial.specification = consumableMaterial.specification;
            result.add(examConsumableMaterial);
        }
        return result;

    }

    /**
     * Get exam data by exam id.
     * @param examID
     *            exam id
     * @return the data string.
     */
    private String[][] getDataByExamID(int examID) {
        SearchXML sxml = new SearchXML();
        sxml.addSearchItem(new SearchItem("e:WAIT,0004",
                examID, "e:WAIT,0004"));
        // Each result row holds the two requested columns in order, and the caller reads index 0
        // as the modality id and index 1 as the procedure step id; both are parsed as ints.
        return searchEngineer.search(
                sxml.toXML(),
                new String[] { "e:WAIT,0018",
                        "e:WAIT,0072" });

    }

    /**
     * Set the attribute examConsumableDao.
     * @param examConsumableDao the examConsumableDao to set
     */
    public void setExamConsumableDao(ExamConsumableMaterialDAO examConsumableDao) {
        this.examConsumableDao = examConsumableDao;
    }

    /**
     * Set the attribute consumableDao.
     * @param consumableDao the consumableDao to set
     */
    public void setConsumableDao(ConsumableMaterialDAO consumableDao) {
        this.consumableDao = consumableDao;
    }

    /**
     * Set the attribute modalityDefaultConsumableMaterialDAO.
     * @param modalityDefaultConsumableMaterialDAO the modalityDefaultConsumableMaterialDAO to set
     */
    public void setModalityDefaultConsumableMaterialDAO(
            ModalityDefaultConsumableMaterialDAO modalityDefaultConsumableMaterialDAO) {
        this.modalityDefaultConsumableMaterialDAO = modalityDefaultConsumableMaterialDAO;
    }

    /**
     * Set the attribute searchEngineer.
     * @param searchEngineer the searchEngineer to set.
     */
    public void setSearchEngineer(ImpSearchEngineer searchEngineer) {
        this.searchEngineer = searchEngineer;
    }

    /**
     * Get the connection.
     * @return the connection.
     */
    protected Connection getConnection() {
        // A new pooled connection is returned on every call, and the caller must close it.
        return ConnectionPool.getConnection();
    }

}
