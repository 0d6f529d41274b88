/*
 * Maps a mode string to the two objects each distribution run needs: a strategy that assigns
 * owners, and a fetcher for the report orders it processes. Both methods accept the same three
 * values, "schedule", "subscribe" and "ppmSchedule", compared exactly and case-sensitively.
 * Anything else, including null, throws a checked Exception.
 */
package com.ge.med.dragon.rispacs.report.myworklist.distribute;

import com.ge.med.dragon.rispacs.report.myworklist.IReportOrderFetcher;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderField;
import com.ge.med.dragon.rispacs.report.myworklist.impl.PostProcessingScheduleModeReportOrderFetcher;
import com.ge.med.dragon.rispacs.report.myworklist.impl.ScheduleModeDistributeReportApproverFetcher;
import com.ge.med.dragon.rispacs.report.myworklist.impl.ScheduleModeReportOrderFetcher;
import com.ge.med.dragon.rispacs.report.myworklist.impl.SubscribeModeReportOrderFetcher;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DistributeModeFactory {

	/**
	 * The flag is passed only to the schedule strategy; the subscribe and post-processing
	 * strategies ignore it.
	 */
	public static IDistributeMode generateDistributeMode(String modeType, boolean distributeReportedAndApprover)
			throws Exception {
		if (StringUtils.equals(modeType, "schedule")) {
			return new ImplScheduleDistributeMode(distributeReportedAndApprover);
		} else if (StringUtils.equals(modeType, "subscribe")) {
			return new ImplSubscribeDistributeMode();
		} else if(StringUtils.equals(modeType, "ppmSchedule")) {
			return new ImplPostProcessingDistributeMode();
		}else {
			throw new Exception("unsupported modetype : " + modeType); 
		}
	}

	/**
	 * For "schedule", the fetcher is chosen from the MyWlConfig setting rather than from a
	 * parameter. It therefore follows that global setting even when generateDistributeMode was
	 * given a different flag.
	 */
	public static IReportOrderFetcher generateReportOrderFetcher(String modeType,
			List<ReportOrderField> reportOrderFields) throws Exception {
		if (StringUtils.equals(modeType, "schedule")) {
			if (MyWlConfig.isDistributeReporterAndApprover()) {
				return new ScheduleModeDistributeReportApproverFetcher(reportOrderFields);
			} else {
				return new ScheduleModeReportOrderFetcher(reportOrderFields);
			}
		} else if (StringUtils.equals(modeType, "subscribe")) {
			return new SubscribeModeReportOrderFetcher(reportOrderFields);
		} else if(StringUtils.equals(modeType, "ppmSchedule")) {
			return new PostProcessingScheduleModeReportOrderFetcher(reportOrderFields);
		}else {
			throw new Exception("unsupported modetype : " + modeType);
		}
	}
}
