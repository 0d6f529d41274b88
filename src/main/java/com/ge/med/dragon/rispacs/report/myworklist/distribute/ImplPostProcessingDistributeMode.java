/*
 * Assigns a post-processing owner to each report order that has none yet, searching day by day
 * over a window of schedule dates until one assignment succeeds. distributeReports loads the rule
 * set for the mode type and all duties for the mode into fields. The private methods read those
 * fields for every order, so distributeReports must run first, and the instance keeps the last
 * loaded state between calls. For each date, matched rules select duties, the duties select
 * doctors on that date, and the mode picks the owner.
 */
package com.ge.med.dragon.rispacs.report.myworklist.distribute;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeHelper;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeManager;
import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderRuleFetcher;
import com.ge.med.dragon.rispacs.report.myworklist.ReportSetItem;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DoctorDutyRelationDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DutyDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.ReportSetDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Duty;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImplPostProcessingDistributeMode implements IDistributeMode {
	private ReportOrderRuleFetcher reportOrderRuleFetcher = new ReportOrderRuleFetcher();
	private DoctorDutyRelationDAO doctorDutyRelationDAO = new DoctorDutyRelationDAO();
	private DutyDAO dutyDAO = new DutyDAO();
	private List<ReportSetItem> reportSetList;
	private List<Duty> allDuties;

	@Override
	public void distributeReports(DistributeMode mode, Map<String, Integer> dayTypeMap,
			List<ReportOrder> reportOrders) throws Exception {
		// The day-type map must be set on the rule fetcher before any rule matching below.
		reportOrderRuleFetcher.setDayTypeMap(dayTypeMap);

		reportSetList = new ReportSetDAO().get(mode.getType());
		allDuties = dutyDAO.getDutyByMode(mode);

		boolean hasNightShiftRule = hasNightShiftRule(reportSetList);
		// with night shift rules, scheduling starts from the previous day
		int beginScheduleDays = hasNightShiftRule ? DistributeManager.NIGHT_DUTY_DAYS : 0;
		// Both time values are taken once per batch, so every order in the list is judged against
		// the same clock.
		String currentTime = DateUtil.formatDate(new Date(), "HH:mm");
		Date today = new Date();
		for (ReportOrder reportOrder : reportOrders) {
			if (!examHasDistributed(reportOrder)) {
				distributeReportToCurrentOwner(mode, beginScheduleDays, currentTime, today, reportOrder);
			} 	
		}
	}

	/**
	 * An OwnerID above zero counts as assigned. parseInt throws NumberFormatException if the value
	 * is missing or not numeric, which aborts the rest of the batch.
	 */
	private boolean examHasDistributed(ReportOrder reportOrder) {
		int ownerId = Integer.parseInt(reportOrder.getValueByKey("OwnerID"));
		return ownerId > 0;
	}


	private void distributeReportToCurrentOwner(DistributeMode mode, int beginShiftDay, String currentTime, Date today,
			ReportOrder reportOrder) throws SQLException, ParseException {
		// Offsets run from beginShiftDay up to MAX_DISTRIBUTE_DAYS inclusive. Negative offsets are
		// marked as night-shift days and offset zero is today. The first date on which the helper
		// reports success ends the search.
		for (int i = beginShiftDay; i <= DistributeManager.MAX_DISTRIBUTE_DAYS; i++) {
			String scheduleDate = DateUtil.getFormatDateOffsetDays(today, i, "yyyy-MM-dd");
			boolean nightShift = i < 0 ? true : false;
			if (distributeReportToOwner(mode, currentTime, today, reportOrder, scheduleDate, nightShift)) {
				break;
			}
		}
	}

	private boolean distributeReportToOwner(DistributeMode mode, String currentTime, Date today,
			ReportOrder reportOrder, String scheduleDate, boolean nightShift) throws SQLException, ParseException {
		List<ReportSetItem> reportOrderRules = reportOrderRuleFetcher.getMatchedReportOrderRules(reportOrder,
				scheduleDate, reportSetList, nightShift);
	
		// The end-time filter, using the current HH:mm time, is applied to the matched rules only
		// when the candidate date is today.
		if(scheduleDate.equals(DateUtil.formatDate(today, "yyyy-MM-dd"))) {
			DistributeHelper.filterReportSetByDistributeEndTime(currentTime, reportOrderRules);
		}
		
		List<Duty> duties = DistributeHelper.filterDutyByReportSet(reportOrderRules, allDuties);
		List<Doctor> doctors = doctorDutyRelationDAO.getDoctorListByDuties(duties, mode, scheduleDate);
		Doctor owner = mode.execute(reportOrder, doctors);
		// The returned boolean decides whether the caller's day loop stops.
		return DistributeHelper.distributeExamToPostProcessingOwner(owner, reportOrder, mode, scheduleDate);
	}

	private boolean hasNightShiftRule(List<ReportSetItem> reportSets) {
		for (ReportSetItem item : reportSets) {
			if (item.getNightShift()) {
				return true;
			}
		}
		return false;
	}
}
