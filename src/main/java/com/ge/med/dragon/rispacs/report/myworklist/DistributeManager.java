/*
 * Runs one automatic distribution pass. It builds a workday and holiday map once, then for each
 * configured mode gets a strategy and a report order fetcher. It fetches and sorts pending orders,
 * filters them, and lets the strategy distribute them with the day map. A failure in one mode is
 * logged at debug level and the loop moves to the next mode. Report order field definitions are
 * loaded from the IMyWlMgmt service once and cached for later passes on the same instance.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.calendar.DayTypeHelper;
import com.ge.med.dragon.rispacs.deptschedule.IWorkDateConfigOperations;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.DistributeModeBuilder;
import com.ge.med.dragon.rispacs.report.myworklist.distribute.DistributeModeFactory;
import com.ge.med.dragon.rispacs.report.myworklist.distribute.IDistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.dragon.rispacs.report.myworklist.filter.ReportFilter;
import com.ge.med.dragon.rispacs.report.myworklist.util.MyWorklistUtil;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DistributeManager {

    private static final Logger LOGGER = Logger.getLogger(DistributeManager.class);

    public static final int NIGHT_DUTY_DAYS = -1;

    /**
     * Passed with the current date to DateUtil.getDate to form the end of the day-type range.
     */
    public static final int MAX_DISTRIBUTE_DAYS = 8;


    private DistributeModeBuilder modeBuilder = new DistributeModeBuilder();

    private ReportFilter reportFilter = new ReportFilter();

    /**
     * Loaded lazily by getReportOrderFields; null means not yet loaded.
     */
    private List<ReportOrderField> reportOrderFields;

    /**
     * 1. query all the reports need to be distributed
     * 2. query all the office workers
     * 3. decide how to distribute
     */
    public void distribute() throws SQLException, ParseException {
        // 查询出所有待分配报告并排序
        LOGGER.debug("AutoDistribute Started...");

        // Built once per pass and shared by every mode.
        Map<String, Integer> dayTypeMap = getWorkAndHolidays();

        boolean distributeReportedAndApprover =
            MyWlConfig.isDistributeReporterAndApprover();

        for (final DistributeMode mode : modeBuilder.buildDistributeModes()) {
            try {
                IDistributeMode distributeMode =
                    DistributeModeFactory.generateDistributeMode(
                        mode.getType(), distributeReportedAndApprover);

                IReportOrderFetcher fetcher =
                    DistributeModeFactory.generateReportOrderFetcher(mode.getType(), getReportOrderFields());
                List<ReportOrder> reportOrders = fetcher.queryAndSortReportOrders();

                // filtering report
                reportFilter.filterReport(reportOrders, mode.getType());

                // Orders are passed after filterReport, so the strategy only sees what the filter
                // kept.
                distributeMode.distributeReports(mode, dayTypeMap, reportOrders);
            }
            catch (final Exception e) {
                LOGGER.debug(e.getMessage(), e);
            }
        }

        LOGGER.debug("AutoDistribute Done!");
    }

    /**
     * The list is created before the service call, so if it throws ServException an empty list
     * stays cached and is not retried on this instance.
     */
    public List<ReportOrderField> getReportOrderFields() {
        if (reportOrderFields == null) {
            try {
                reportOrderFields = new ArrayList<>();
                IMyWlMgmtOperations myWlMgmt = (IMyWlMgmtOperations) ServiceFactory.getService("IMyWlMgmt");
                ReportOrderField[] fields = myWlMgmt.getReportOrderFields();
                Collections.addAll(reportOrderFields, fields);
            }
            catch (ServException ex) {
                LOGGER.error(ex.message, ex);
            }
        }
        return reportOrderFields;
    }

    /**
     * The range runs from the earlier of the duty and subscription begin dates to
     * MAX_DISTRIBUTE_DAYS from today. The dates are compared as strings, so both must share one
     * format. On any failure the map stays empty, because it is assigned only at the last step.
     */
    private Map<String, Integer> getWorkAndHolidays() {
        Map<String, Integer> dayTypeMap = new HashMap<>();
        try {
            IWorkDateConfigOperations service = (IWorkDateConfigOperations) ServiceFactory.getService("IWorkDateConfig");

            String schBeginDate = MyWorklistUtil.getDutyExamBeginDate();
            String subBeginDate = MyWorklistUtil.getSubscribeExamBeginDate();
            String beginDate = schBeginDate;
            if (schBeginDate.compareTo(subBeginDate) >= 0) {
                beginDate = subBeginDate;
            }
            String endDate = DateUtil.getDate(DateUtil.getCurrentDate(), MAX_DISTRIBUTE_DAYS);
            String[] workDays = service.findWorkDate(DayTypeHelper.WORKDAY, beginDate, endDate);
            String[] holidays = service.findWorkDate(DayTypeHelper.HOLIDAY, beginDate, endDate);

            dayTypeMap = DayTypeHelper.getDayType(beginDate, endDate, workDays, holidays);
        }
        catch (ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return dayTypeMap;
    }
}
