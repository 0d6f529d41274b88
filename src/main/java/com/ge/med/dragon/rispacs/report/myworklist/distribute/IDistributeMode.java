/*
 * Contract for assigning owners to a batch of report orders under one distribution mode, with a
 * day-type map used for rule matching.
 */
package com.ge.med.dragon.rispacs.report.myworklist.distribute;

import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.List;
import java.util.Map;

public interface IDistributeMode {
	public void distributeReports(DistributeMode mode, Map<String, Integer> dayTypeMap, List<ReportOrder> reportOrders ) throws Exception;
}
