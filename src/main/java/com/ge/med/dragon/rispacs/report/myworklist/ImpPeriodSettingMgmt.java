/*
 * Service layer for worklist period settings that forwards list, add, update and delete calls to
 * the shared PeriodDAO instance. Every SQLException is logged and rethrown as a ServException
 * built from the message text alone, so callers receive no cause chain.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.report.myworklist.dao.PeriodDAO;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class ImpPeriodSettingMgmt implements PeriodSettingMgmtOperations {

    private static final Logger LOGGER = Logger.getLogger(ImpPeriodSettingMgmt.class);

    private PeriodDAO periodDAO = PeriodDAO.getInstance();

    @Override
    public MyWorklistPeriod[] getAllMyWorklistPeriods()
            throws ServException {
        try {
            final List<MyWorklistPeriod> allPeriodSettingInfos = periodDAO.getAllMyWorklistPeriods();
            // Converts to an array for the service interface; an empty list gives an empty array.
            return allPeriodSettingInfos.toArray(new MyWorklistPeriod[0]);

        } catch (final SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void addPeriodSetting(MyWorklistPeriod myWorklistPeriod)
            throws ServException {
        try {
            periodDAO.addPeriodSetting(myWorklistPeriod);
        } catch (final SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void updatePeriodSetting(MyWorklistPeriod myWorklistPeriod)
            throws ServException {
        try {
            periodDAO.updatePeriodSetting(myWorklistPeriod);
        } catch (final SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void deletePeriodSetting(int id) throws ServException {
        try {
            periodDAO.deletePeriodSetting(id);
        } catch (final SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }
}
