/*
 * Web service endpoint for reserving and cancelling schedule periods and for listing reservations.
 * Writes go to the ReserveSchedulePeriodDAO first and are then announced through the
 * reserved-period JMS exchange, so a message is sent only after the database change succeeds. SQL
 * errors are logged and replaced by the localized database error message that the modality period
 * service also uses.
 */
package com.ge.med.dragon.rispacs.modalityschedule.modalityscheduleperiod;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.message.RISReservedPeriodJMSExchange;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.IReserveSchedulePeriodMgmtOperations;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.ReserveSchedulePeriod;
import com.ge.med.message.Messages;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ReserveSchedulePeriodMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.modalityscheduleperiod.IReserveSchedulePeriodMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpReserveSchedulePeriodMgmt implements IReserveSchedulePeriodMgmtOperations {

    private static final Logger LOGGER = Logger.getLogger(ImpReserveSchedulePeriodMgmt.class);

    private static final String ERROR_SERVER_EXCEPTION = Messages
            .getString("ImpModalitySchedulePeriodMgmt.ErrorDatabaseException");

    private ReserveSchedulePeriodDAO reserveSchedulePeriodDAO;

    public ImpReserveSchedulePeriodMgmt() {
        reserveSchedulePeriodDAO = new ReserveSchedulePeriodDAO();
    }

    /**
     * The generated ID is stored on the caller's object before sending, so the "addReservedPeriod"
     * message carries it, and the same ID is returned.
     */
    @Override
    public int reserveSchedulePeriod(ReserveSchedulePeriod reservedPeriod) throws ServException {
        try {
            int periodID = reserveSchedulePeriodDAO.reserveModalitySchedulePeriod(reservedPeriod);
            reservedPeriod.setReservePeriodID(periodID);
            RISReservedPeriodJMSExchange.getInstance().send(reservedPeriod, "addReservedPeriod");
            return periodID;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }

    }

    @Override
    public void cancelReservedSchedulePeriod(int reservePeriodID) throws ServException {
        try {
            // The delete message needs only the ID, so a fresh period with just the ID set is sent
            // as "deleteReservedPeriod".
            ReserveSchedulePeriod period = new ReserveSchedulePeriod();
            period.setReservePeriodID(reservePeriodID);
            reserveSchedulePeriodDAO.cancelReservedModalitySchedulePeriod(reservePeriodID);
            RISReservedPeriodJMSExchange.getInstance().send(period, "deleteReservedPeriod");
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Returns every reservation of the modality as an array, which is empty when there are none.
     */
    @Override
    public ReserveSchedulePeriod[] getAllReservedPeriods(int modalityId) throws ServException {
        try {
            List<ReserveSchedulePeriod> periods =
                    reserveSchedulePeriodDAO.getAllReservedPeriods(modalityId);
            return periods.toArray(new ReserveSchedulePeriod[periods.size()]);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

    /**
     * Works like getAllReservedPeriods but is limited to the given date.
     */
    @Override
    public ReserveSchedulePeriod[] getReservedPeriods(int modalityId, String date)
            throws ServException {
        try {
            List<ReserveSchedulePeriod> periodList =
                    reserveSchedulePeriodDAO.queryReservedPeriods(modalityId, date);
            return periodList.toArray(new ReserveSchedulePeriod[periodList.size()]);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException(ERROR_SERVER_EXCEPTION);
        }
    }

}
