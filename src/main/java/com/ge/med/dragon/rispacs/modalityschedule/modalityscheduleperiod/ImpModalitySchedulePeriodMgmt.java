/*
 * Web service endpoint for disabling and enabling time periods on a modality and for listing
 * disabled and extended periods. Each operation delegates to one ModalitySchedulePeriodDAO created
 * with the endpoint. SQL errors are logged and replaced by a localized database error message, so
 * callers never see the SQL text. Disabling is the only guarded operation: the period must not
 * have ended yet and must not overlap any scheduled exam of that modality and day, which are
 * fetched from the schedule statistics service.
 */
package com.ge.med.dragon.rispacs.modalityschedule.modalityscheduleperiod;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.IModalitySchedulePeriodMgmtOperations;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.ModalitySchedulePeriod;
import com.ge.med.dragon.rispacs.service.translator.DateTimeUtil;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.rispacs.schedule.ScheduleStatFactory;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ModalitySchedulePeriodMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.modalityscheduleperiod.IModalitySchedulePeriodMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpModalitySchedulePeriodMgmt implements IModalitySchedulePeriodMgmtOperations {

    private static final Logger LOGGER = Logger.getLogger(ModalitySchedulePeriodDAO.class);

    /**
     * These messages are resolved once, when the class loads. The database-error text is also used
     * when a DAO write reports failure.
     */
    private static final String ERROR_INVALID_DATETIME = Messages
            .getString("ImpModalitySchedulePeriodMgmt.ErrorInvalidDateTime");

    private static final String ERROR_INVALID_PERIOD = Messages
            .getString("ImpModalitySchedulePeriodMgmt.ErrorInvalidPeriod");

    private static final String ERROR_SERVER_EXCEPTION = Messages
            .getString("ImpModalitySchedulePeriodMgmt.ErrorDatabaseException");

    private ModalitySchedulePeriodDAO modalitySchedulePeriodDAO;

    public ImpModalitySchedulePeriodMgmt() {
        modalitySchedulePeriodDAO = new ModalitySchedulePeriodDAO();
    }

    /**
     * Checks run before the write, so a rejected request changes nothing. Times are compared as
     * strings, so date must be yyyy-MM-dd and the times HH:mm, zero-padded. With an end time of
     * 10:00, a request made on that day at 10:00 or later is rejected.
     */
    @Override
    public void disableModalitySchedulePeriod(
            @WebParam(partName = "modalityId", name = "ModalityId",
                    targetNamespace = "http://med.ge.com/rispacs/")
            int modalityId,
            @WebParam(partName = "date", name = "Date", targetNamespace = "http://med.ge.com/rispacs/")
            String date,
            @WebParam(partName = "startTime", name = "StartTime",
                    targetNamespace = "http://med.ge.com/rispacs/")
            String startTime,
            @WebParam(partName = "endTime", name = "EndTime",
                    targetNamespace = "http://med.ge.com/rispacs/")
            String endTime) throws ServException {

        // A period that has already ended cannot be disabled.
        if (DateTimeUtil.getNowDateTime("yyyy-MM-dd HH:mm").compareTo(date + " " + endTime) >= 0) {
            LOGGER.error(ERROR_INVALID_DATETIME + "; date time is : " + date + " " + startTime
                    + "--" + endTime);
            throw new ServException(ERROR_INVALID_DATETIME);
        }

        // Any overlap with an exam on that day blocks the disable, even an overlap of one minute.
        if (periodContainScheduledItem(modalityId, date, startTime, endTime)) {
            throw new ServException(ERROR_INVALID_PERIOD);
        }

        // The DAO reports failure by returning false rather than throwing, and that false is
        // turned into the database error.
        if (!modalitySchedulePeriodDAO.disableModalitySchedulePeriod(modalityId, date, startTime,
                endTime)) {
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Unlike disabling, enabling does no time or overlap check; only a false result from the DAO
     * is an error.
     */
    @Override
    public void enableModalitySchedulePeriod(
            @WebParam(partName = "modalityId", name = "ModalityId",
                    targetNamespace = "http://med.ge.com/rispacs/")
            int modalityId,
            @WebParam(partName = "date", name = "Date", targetNamespace = "http://med.ge.com/rispacs/")
            String date,
            @WebParam(partName = "startTime", name = "StartTime",
                    targetNamespace = "http://med.ge.com/rispacs/")
            String startTime,
            @WebParam(partName = "endTime", name = "EndTime",
                    targetNamespace = "http://med.ge.com/rispacs/")
            String endTime) throws ServException {
        if (!modalitySchedulePeriodDAO.enableModalitySchedulePeriod(modalityId, date, startTime,
                endTime)) {
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Answers straight from the DAO; only a SQLException is mapped to the database error.
     */
    @Override
    public boolean isModalitySchedulePeriodDisabled(
            @WebParam(partName = "modalityId", name = "ModalityId",
                    targetNamespace = "http://med.ge.com/rispacs/")
            int modalityId,
            @WebParam(partName = "date", name = "Date", targetNamespace = "http://med.ge.com/rispacs/")
            String date,
            @WebParam(partName = "startTime", name = "StartTime",
                    targetNamespace = "http://med.ge.com/rispacs/")
            String startTime,
            @WebParam(partName = "endTime", name = "EndTime",
                    targetNamespace = "http://med.ge.com/rispacs/")
            String endTime) throws ServException {
        try {
            return modalitySchedulePeriodDAO.isModalitySchedulePeriodDisabled(modalityId, date,
                    startTime, endTime);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Lists every disabled period of the modality regardless of date; an empty list gives an empty
     * array.
     */
    @Override
    public ModalitySchedulePeriod[] getDisabledModalityAllSchedulePeriods(
            @WebParam(partName = "modalityId", name = "ModalityId",
                    targetNamespace = "http://med.ge.com/rispacs/")
            int modalityId) throws ServException {
        try {
            List<ModalitySchedulePeriod> periodList =
                    modalitySchedulePeriodDAO.queryDisabledModalitySchedulePeriods(modalityId);
            return periodList.toArray(new ModalitySchedulePeriod[periodList.size()]);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Works like the all-dates listing but is limited to one date, which is passed to the DAO
     * unchanged.
     */
    @Override
    public ModalitySchedulePeriod[] getDisabledModalitySchedulePeriods(
            @WebParam(partName = "modalityId", name = "ModalityId",
                    targetNamespace = "http://med.ge.com/rispacs/")
            int modalityId,
            @WebParam(partName = "date", name = "Date", targetNamespace = "http://med.ge.com/rispacs/")
            String date) throws ServException {
        try {
            List<ModalitySchedulePeriod> periodList =
                    modalitySchedulePeriodDAO.queryDisabledModalitySchedulePeriods(modalityId, date);
            return periodList.toArray(new ModalitySchedulePeriod[periodList.size()]);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Lists the modality's extended periods across all dates, converted to an array in DAO order.
     */
    @Override
    public ModalitySchedulePeriod[] getExtendModalityAllSchedulePeriods(
            @WebParam(partName = "modalityId", name = "ModalityId",
                    targetNamespace = "http://med.ge.com/rispacs/")
            int modalityId) throws ServException {
        try {
            List<ModalitySchedulePeriod> periodList =
                    modalitySchedulePeriodDAO.queryExtendModalitySchedulePeriods(modalityId);
            return periodList.toArray(new ModalitySchedulePeriod[periodList.size()]);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    @Override
    public ModalitySchedulePeriod[] getExtendModalitySchedulePeriods(
            @WebParam(partName = "modalityId", name = "ModalityId",
                    targetNamespace = "http://med.ge.com/rispacs/")
            int modalityId,
            @WebParam(partName = "date", name = "Date", targetNamespace = "http://med.ge.com/rispacs/")
            String date) throws ServException {
        try {
            List<ModalitySchedulePeriod> periodList =
                    modalitySchedulePeriodDAO.queryExtendModalitySchedulePeriods(modalityId, date);
            return periodList.toArray(new ModalitySchedulePeriod[periodList.size()]);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Fetches the modality's schedule entries for the day and returns true at the first one that
     * overlaps the period. Any exception, including one from the statistics service, is logged and
     * turned into the database error.
     */
    private boolean periodContainScheduledItem(int modalityId, String date, String startTime,
            String endTime) throws ServException {
        try {
            SameOrderScheduleInfo[] orderScheduleInfoItems =
                    ScheduleStatFactory.getScheduleStatInstance().getDayScheduleInfos(
                            modalityId + "", date);
            for (SameOrderScheduleInfo orderScheduleInfoItem : orderScheduleInfoItems) {
                if (scheduleTimeBetweenPeriod(orderScheduleInfoItem.getBeginSchedueTime(),
                        orderScheduleInfoItem.getEndScheduleTime(), startTime, endTime)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    // True when the scheduled time range overlaps the period.
    private boolean scheduleTimeBetweenPeriod(String scheduleStartTime, String scheduleEndTime,
            String periodStartTime, String periodEndTime) {
        // Two ranges overlap when each starts before the other ends. A period of 09:00-10:00
        // against an exam of 09:30-10:30 gives "10:00" > "09:30" and "09:00" < "10:30", so the
        // result is true. An exam of 10:00-10:30 only touches the period, because "10:00" >
        // "10:00" is false.
        return periodEndTime.compareTo(scheduleStartTime) > 0
                && periodStartTime.compareTo(scheduleEndTime) < 0;
    }
}
