/*
 * Contract for loading pending report orders already sorted; DistributeManager gets one per
 * distribution mode from DistributeModeFactory.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.List;

public interface IReportOrderFetcher {
    /**
     * Returns sorted report order list.
     */
    List<ReportOrder> queryAndSortReportOrders();
}
