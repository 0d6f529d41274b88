/*
 * Removes from a caller's list of report orders each report that meets every condition of at least
 * one filter group. The mode-based overload loads all groups from the IMyWlMgmt service and keeps
 * those whose distribute type name equals the mode, ignoring case. It passes them to the
 * list-based overload, which checks each report against each group through matchReportFilter and
 * removes matches in place.
 */
package com.ge.med.dragon.rispacs.report.myworklist.filter;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.report.myworklist.IMyWlMgmtOperations;
import com.ge.med.dragon.rispacs.report.myworklist.ReportFilterGroup;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionHelper;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * @Description: 过滤服务使用类
 */
public class ReportFilter {

	private static final Logger LOGGER = Logger.getLogger(ReportFilter.class);

	/**
	 * 
	 * 功能:过滤报告
	 * @param reportOrders
	 * @param modeType
	 */
	public void filterReport(List<ReportOrder> reportOrders, String modeType) {
		List<ReportFilterGroup> groupList;
		try {
			groupList = new ArrayList<ReportFilterGroup>();
			IMyWlMgmtOperations service = (IMyWlMgmtOperations) ServiceFactory
					.getService("IMyWlMgmt");
			// A group whose distribute type name is null never matches, because equalsIgnoreCase
			// returns false for a null argument; modeType itself must be non-null or this line
			// throws before any filtering.
			for (ReportFilterGroup group : service.getAllReportFilterGroups()) {
				if (modeType.equalsIgnoreCase(group.getDistributeTypeName())) {
					groupList.add(group);
				}
			}
			filterReport(reportOrders, groupList);
		} catch (ServException e) {
			// Only ServException is caught, so on a service failure the report list is left
			// exactly as passed in and nothing is removed.
			LOGGER.error(e.message, e);
		}

	}

	/**
	 * 
	 * 功能:过滤报告
	 * @param reportOrders
	 * @param groups
	 */
	public void filterReport(List<ReportOrder> reportOrders,
			List<ReportFilterGroup> groups) {
		// 如果满足任意过滤条件分组的所有条件，则该报告就被过滤掉
		for (ReportFilterGroup group : groups) {
			LOGGER.info("reportFilterGroups : " + groups.size());
			// A fresh iterator per group means a report removed by an earlier group is not tested
			// against later ones; the list must support Iterator.remove, or removal throws.
			Iterator<ReportOrder> it = reportOrders.iterator();
			while (it.hasNext()) {
				ReportOrder report = it.next();
				if (matchReportFilter(report, group.getConditionItems())) {
					System.out.println("don't distribute exam : [" + report.getValueByKey("ExamID") + "];["
							+ report.getValueByKey("ModalityName") + "];["
							+ report.getValueByKey("ProcedureStepName") + "]");
					it.remove();
				}
			}
		}
	}

	// 判断在当前过滤属性名称下，该报告的值是否满足过滤条件
	private boolean matchReportFilter(ReportOrder report,
			SearchRuleConditionItem[] conditionList) {
		// A group with a null or empty condition array matches nothing, so saving a group without
		// conditions never filters any report out.
		if (conditionList == null || conditionList.length == 0) {
			return false;
		}
		for (SearchRuleConditionItem condition : conditionList) {
			String examValue = report.getValueByKey(condition.getKey());
			// A key the report lacks is compared as an empty string, letting a condition aimed at
			// blank values still match. For example, with conditions ModalityName and ExamID, the
			// report is removed only if valueMatchRuleCondition accepts both values.
			if (examValue == null) {
				examValue = "";
			}
			if (!SearchRuleConditionHelper.valueMatchRuleCondition(examValue,
					condition)) {
				return false;
			}
		}
		return true;
	}

}
