package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.ServException;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * ImplConsumableMaterialMgmt class is a web service class.
 * The class implements ConsumableMaterialMgmtOperations interface
 * It is used to manage the consumable materials.
 */
@WebService(name="ConsumableMaterialMgmtService", targetNamespace="http://med.ge.com/rispacs/", endpointInterface="com.ge.med.dragon.rispacs.consumablematerial.ConsumableMaterialMgmtOperations")
public class ImplConsumableMaterialMgmt implements ConsumableMaterialMgmtOperations {
    /**logger. */
    private static final Logger LOGGER = Logger.getLogger(ImplConsumableMaterialMgmt.class);
    //consumable material database operation class.
    private final transient ConsumableMaterialDAO dao = new ConsumableMaterialDAO();
    
    /**
     * Gets all consumable materials
     *
     * @return consumable materials the consumable materials to return
     * @throws ServException the service exception
     */
    @Override
    public ConsumableMaterial[] getAllConsumableMaterials()
            throws ServException {
        // Every SQLException is logged with its stack and passed on as a ServException that
        // carries only the message, so the cause does not cross the service boundary.
        try {
            return dao.getAllConsumableMaterials();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Gets the consumable materials by process sure step id.
     *
     * @param id process sure step id
     * @return the consumable materials the consumable materials to return
     * @throws ServException the service exception
     */
    @Override
    public ConsumableMaterial[] getConsumableMaterialsByProcesureStepID(
            int id) throws ServException {
        try {
            return dao.getConsumableMaterialsByProcesureStepID(id);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Adds a new consumable material
     *
     * @param consumableMaterial the consumable material
     * @throws ServException the service exception
     */
    @Override
    public void addConsumableMaterial(ConsumableMaterial consumableMaterial)
            throws ServException {
        try {
            dao.addConsumableMaterial(consumableMaterial);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     *  Deletes a consumable material based on the consumable material id.
     *
     * @param id the consumable material id
     * @throws ServException the service exception
     */
    @Override
    public void deleteConsumableMaterial(int id) throws ServException {
        try {
            dao.deleteConsumableMaterial(id);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Updates a consumable material.
     *
     * @param consumableMaterial the consumable material
     * @throws ServException the service exception
     */
    @Override
    public void updateConsumableMaterial(ConsumableMaterial consumableMaterial)
            throws ServException {
        try {
            // A ServException thrown for a non-positive id is not caught here and passes through
            // to the caller unchanged.
            dao.updateConsumableMaterial(consumableMaterial);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Gets the consumable material by id.
     *
     * @param id the id to get the consumable material
     * @return consumableMaterial the consumable material to return
     * @throws ServException the service exception
     */
    @Override
    public ConsumableMaterial[] getConsumableMaterialByID(int id)
            throws ServException {
        try {
            return dao.getConsumableMaterialByID(id);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }
}
