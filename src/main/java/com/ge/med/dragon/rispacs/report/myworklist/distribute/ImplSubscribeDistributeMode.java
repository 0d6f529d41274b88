/*
 * Assigns an owner to every report order in the batch using only today's date, with no day-by-day
 * search and no night-shift handling. Rules and duties are loaded once per call into local
 * variables. For each order, the matched rules select duties, the duties select doctors, and the
 * mode picks the owner.
 */
package com.ge.med.dragon.rispacs.report.myworklist.distribute;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeHelper;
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

import java.util.List;
import java.util.Map;

public class ImplSubscribeDistributeMode implements IDistributeMode {
	
	private ReportOrderRuleFetcher reportOrderRuleFetcher = new ReportOrderRuleFetcher();
	private DoctorDutyRelationDAO doctorDutyRelationDAO = new DoctorDutyRelationDAO();
	private DutyDAO dutyDAO = new DutyDAO();
	
	@Override
	public void distributeReports(DistributeMode mode, Map<String, Integer> dayTypeMap, List<ReportOrder> reportOrders) throws Exception {
		reportOrderRuleFetcher.setDayTypeMap(dayTypeMap);
		
		List<ReportSetItem> reportSetList = new ReportSetDAO().get(mode.getType());
		List<Duty> allDuties = dutyDAO.getDutyByMode(mode);
		String today = DateUtil.getCurrentDate();
		// Unlike the schedule modes, orders are not skipped when OwnerID is already set, and no
		// end-time filter is applied.
		for(ReportOrder reportOrder : reportOrders){
			List<ReportSetItem> reportOrderRules = reportOrderRuleFetcher.getMatchedReportOrderRules(reportOrder, today, reportSetList, false);
			List<Duty> duties = DistributeHelper.filterDutyByReportSet(reportOrderRules, allDuties);
			// This overload takes no schedule date, unlike the call in the schedule modes.
			List<Doctor> doctors = doctorDutyRelationDAO.getDoctorListByDuties(duties, mode);
			Doctor owner = mode.execute(reportOrder, doctors);
			// The helper's boolean result is ignored; each order gets exactly one attempt.
			DistributeHelper.distributeReport(owner, reportOrder, mode, today);
		}
	}
	
	
}
