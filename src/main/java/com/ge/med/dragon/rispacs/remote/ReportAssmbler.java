/*
 * Converts between the domain Report and the client's ReportInfo in both directions, copying the
 * ID, the status, the ICD and ACR codes and the events. Going out, null texts become "" through
 * AssmblerUtil.text; coming back, values are copied as sent, so "" stays "" rather than turning
 * back into null.
 */
package com.ge.med.dragon.rispacs.remote;

import com.ge.med.dragon.rispacs.domain.UserSignture;
import com.ge.med.dragon.rispacs.domain.reporting.Report;
import com.ge.med.dragon.rispacs.domain.reporting.ReportEvent;
import com.ge.med.report.ReportEventInfo;
import com.ge.med.report.ReportInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a report into the structure the clients see and back; the events keep their order, the
 * oldest first.
 */
public class ReportAssmbler {

	public ReportInfo writeReportInfo(Report report) {
		ReportInfo reportInfo = new ReportInfo();
		reportInfo.reportID = report.getReportID();
		reportInfo.status = report.getStatus();
		reportInfo.icdCode = AssmblerUtil.text(report.getIcdCode());
		reportInfo.acrCode = AssmblerUtil.text(report.getAcrCode());
		List events = report.getEvents();
		// The array has one slot per event, filled at the same index, so the clients get the
		// events in list order.
		reportInfo.events = new ReportEventInfo[events.size()];
		for (int i = 0; i < events.size(); i++) {
			reportInfo.events[i] = writeReportEventInfo((ReportEvent) events.get(i));
		}
		return reportInfo;
	}

	/**
	 * Copies the report's ID, status, codes and events into the given report.
	 */
	public void writeReport(ReportInfo reportInfo, Report report) {
		report.setReportID(reportInfo.reportID);
		report.setStatus(reportInfo.status);
		report.setIcdCode(reportInfo.icdCode);
		report.setAcrCode(reportInfo.acrCode);
		List<ReportEvent> events = new ArrayList<ReportEvent>();
		// A null event array gives an empty list, so the report is never given null events.
		if (reportInfo.events != null) {
			for (ReportEventInfo eventInfo : reportInfo.events) {
				events.add(writeReportEvent(eventInfo));
			}
		}
		report.setEvents(events);
	}

	private ReportEventInfo writeReportEventInfo(ReportEvent event) {
		ReportEventInfo eventInfo = new ReportEventInfo();
		eventInfo.type = AssmblerUtil.text(event.getType());
		eventInfo.status = event.getStatus();
		// An event without a user gets no user ID or name set.
		if (event.getUser() != null) {
			eventInfo.userID = event.getUser().getId();
			eventInfo.userName = AssmblerUtil.text(event.getUser().getName());
		}
		return eventInfo;
	}

	private ReportEvent writeReportEvent(ReportEventInfo eventInfo) {
		// Each event gets a new user built only from the sent ID and name, not the stored user.
		UserSignture user = new UserSignture();
		user.setId(eventInfo.userID);
		user.setName(eventInfo.userName);
		ReportEvent event = new ReportEvent(user);
		event.setType(eventInfo.type);
		event.setStatus(eventInfo.status);
		return event;
	}
}
