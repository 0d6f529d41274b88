/*
 * Exposes the modality schedule operations as a web service by passing each call to one shared
 * ModalityScheduleDAO, either directly or through a ModalityScheduleRuleValidator built for that
 * call. In the import and query methods, an SQLException is logged with its stack trace and
 * rethrown as a ServException that carries only the message. List results from the DAO are turned
 * into arrays to match the service interface.
 */
package com.ge.med.dragon.rispacs.modalityschedule;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.ModalitySchedule.IModalityScheduleMgmtOperations;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleDate;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleModel;
import com.ge.med.dragon.rispacs.ModalitySchedule.ScheduleItem;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * This class implements the web service.
 * 
 */
@WebService(name = "ModalityScheduleMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.ModalitySchedule.IModalityScheduleMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpModalityScheduleMgmt implements IModalityScheduleMgmtOperations {

    private static final Logger LOGGER = Logger.getLogger(ImpModalityScheduleMgmt.class);

    /**
     * ModalityScheduleDAO has no instance fields, so sharing one instance across calls carries no
     * state from one request to the next.
     */
    private final ModalityScheduleDAO modalityScheduleDAO = new ModalityScheduleDAO();

    @Override
    public ScheduleItem[] getInvalidScheduleItems(final ScheduleItem[] scheduleItemArray) throws ServException {
        // A new validator is built on every call around the shared DAO, so the validator keeps
        // nothing between requests.
        final ModalityScheduleRuleValidator fileScheduleValidator = new ModalityScheduleRuleValidator(modalityScheduleDAO);
        final List<ScheduleItem> scheduleItemList = fileScheduleValidator.getInvalidScheduleItems(scheduleItemArray);
        return scheduleItemList.toArray(new ScheduleItem[scheduleItemList.size()]);
    }

    @Override
    public void importModalitySchedule(final ModalityScheduleModel[] modalityScheduleArray) throws ServException {
        try {
            modalityScheduleDAO.importModalitySchedule(modalityScheduleArray);
        } catch (final SQLException e) {
            // The stack trace is logged here because the ServException thrown next keeps only the
            // message text.
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public ModalityScheduleModel[] queryModalitySchedule(final String startDate, final String endDate) throws ServException {
        try {
            // An empty query result becomes an empty array, not null.
            return modalityScheduleDAO.queryModalitySchedule(startDate, endDate).toArray(new ModalityScheduleModel[0]);
        } catch (final SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public ModalityScheduleModel queryOneModalitySchedule(final int modalityID, final String startDate, final String endDate) throws ServException {
        ModalityScheduleModel schedule = null;
        try {
            schedule = modalityScheduleDAO.queryOneModalitySchedule(modalityID, startDate, endDate);
            // When no rows match, the caller gets a model with modality ID 0 and an empty date
            // array instead of null. The ID is 0, not the requested modalityID.
            if (schedule == null) {
                schedule = new ModalityScheduleModel(0, new ModalityScheduleDate[0]);
            }
        } catch (final SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
        return schedule;
    }
}
