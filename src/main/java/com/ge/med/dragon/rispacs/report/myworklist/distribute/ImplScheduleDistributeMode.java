/*
 * Assigns report owners for scheduled distribution by searching day by day over a date window. It
 * can also assign a second-level owner once a report reaches a given status. distributeReports
 * loads the mode's rule set and duties into fields that the private search methods read, so it
 * must run before them. Each order first gets a current-level owner if its OwnerID is not
 * positive. Then, when the constructor flag is true, the same day search runs again for the second
 * level.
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

import org.apache.commons.lang3.StringUtils;

public class ImplScheduleDistributeMode implements IDistributeMode {
	private ReportOrderRuleFetcher reportOrderRuleFetcher = new ReportOrderRuleFetcher();
	private DoctorDutyRelationDAO doctorDutyRelationDAO = new DoctorDutyRelationDAO();
	private DutyDAO dutyDAO = new DutyDAO();
	private List<ReportSetItem> reportSetList;
	private List<Duty> allDuties;
	private boolean distributeReportedAndApprover;

	/**
	 * The flag set here enables the second-level pass for every order in every batch this instance
	 * handles.
	 */
	public ImplScheduleDistributeMode(boolean distributeReportedAndApprover) {
		super();
		this.distributeReportedAndApprover = distributeReportedAndApprover;
	}

	@Override
	public void distributeReports(DistributeMode mode, Map<String, Integer> dayTypeMap,
			List<ReportOrder> reportOrders) throws Exception {
		reportOrderRuleFetcher.setDayTypeMap(dayTypeMap);

		reportSetList = new ReportSetDAO().get(mode.getType());
		allDuties = dutyDAO.getDutyByMode(mode);

		boolean hasNightShiftRule = hasNightShiftRule(reportSetList);
		// with night shift rules, scheduling starts from the previous day
		int beginScheduleDays = hasNightShiftRule ? DistributeManager.NIGHT_DUTY_DAYS : 0;
		String currentTime = DateUtil.formatDate(new Date(), "HH:mm");
		Date today = new Date();
		for (ReportOrder reportOrder : reportOrders) {
			if (!reportHasDistributed(reportOrder)) {
				distributeReportToCurrentLevelOwner(mode, beginScheduleDays, currentTime, today, reportOrder);
			} 
			// This check runs for every order, independent of whether the first-level step above
			// ran or succeeded.
			if (distributeReportedAndApprover) {
				distributeReportToLevel2Owner(mode, beginScheduleDays, currentTime, today, reportOrder);
			}
		}
	}

	private boolean reportHasDistributed(ReportOrder reportOrder) {
		int ownerId = Integer.parseInt(reportOrder.getValueByKey("OwnerID"));
		return ownerId > 0;
	}

	private void distributeReportToLevel2Owner(DistributeMode mode, int beginShiftDay, String currentTime, Date today,
			ReportOrder reportOrder) throws SQLException, ParseException {
		// The second-level pass runs only when level2_owner_id is not positive and ExamStatus is
		// exactly "3". ExamStatus is then set to "5" before the search, so rule matching and the
		// helper see status 5 for this pass. The order keeps status 5 even if no date succeeds.
		if (!reportDistributeToLevel2Owner(reportOrder) && checkReportOrderStatus(reportOrder, 3)) {
			reportOrder.setValueByKey("ExamStatus", String.valueOf(5));
			distributeReportToCurrentLevelOwner(mode, beginShiftDay, currentTime, today, reportOrder);
		}
	}

	/**
	 * Compares the status as text, ignoring case. For validExamStatus 3 the result is true only
	 * when ExamStatus is "3", and false when it is null.
	 */
	protected boolean checkReportOrderStatus(ReportOrder reportOrder, int validExamStatus) {
		String examStatus = reportOrder.getValueByKey("ExamStatus");
		return String.valueOf(validExamStatus).equalsIgnoreCase(examStatus);
	}

	/**
	 * A null or empty level2_owner_id counts as 0, meaning not assigned. Any other non-numeric
	 * value makes parseInt throw.
	 */
	private boolean reportDistributeToLevel2Owner(ReportOrder reportOrder) {
		String level2OwnerStr = reportOrder.getValueByKey("level2_owner_id");
		int level2OwnerId = StringUtils.isEmpty(level2OwnerStr) ? 0
				: Integer.parseInt(reportOrder.getValueByKey("level2_owner_id"));
		return level2OwnerId > 0;
	}

	private void distributeReportToCurrentLevelOwner(DistributeMode mode, int beginShiftDay, String currentTime,
			Date today, ReportOrder reportOrder) throws SQLException, ParseException {
		// Negative offsets are marked as night-shift days and zero is today. The loop goes up to
		// MAX_DISTRIBUTE_DAYS inclusive and stops at the first date the helper accepts.
		for (int i = beginShiftDay; i <= DistributeManager.MAX_DISTRIBUTE_DAYS; i++) {
			String scheduleDate = DateUtil.getFormatDateOffsetDays(today, i, "yyyy-MM-dd");
			boolean nightShift = i < 0 ? true : false;
			if (distributeReportToOwner(mode, currentTime, today, reportOrder, scheduleDate, nightShift)) {
				break;
			}
		}
	}

	private boolean distributeReportToOwner(DistributeMode mode, String currentTime, Date today,
			ReportOrder reportOrder, String shcheduleDate, boolean nightShift) throws SQLException, ParseException {
		List<ReportSetItem> reportOrderRules = reportOrderRuleFetcher.getMatchedReportOrderRules(reportOrder,
				shcheduleDate, reportSetList, nightShift);
	
		// The end-time filter, using the current HH:mm time, applies only when the candidate date
		// is today.
		if(shcheduleDate.equals(DateUtil.formatDate(today, "yyyy-MM-dd"))) {
			DistributeHelper.filterReportSetByDistributeEndTime(currentTime, reportOrderRules);
		}
		
		List<Duty> duties = DistributeHelper.filterDutyByReportSet(reportOrderRules, allDuties);
		List<Doctor> doctors = doctorDutyRelationDAO.getDoctorListByDuties(duties, mode, shcheduleDate);
		Doctor owner = mode.execute(reportOrder, doctors);
		return DistributeHelper.distributeReport(owner, reportOrder, mode, shcheduleDate);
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
