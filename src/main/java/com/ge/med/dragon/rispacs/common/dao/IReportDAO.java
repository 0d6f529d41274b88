package com.ge.med.dragon.rispacs.common.dao;

import com.ge.med.dragon.rispacs.types.risentity.ReportAction;
import com.ge.med.dragon.rispacs.types.risentity.ReportHistory;

/**
 * Report history versions and the actions that produced them.
 */
public interface IReportDAO {

	/**
	 * The history version of the report's latest versioned action, or null when it has none.
	 */
	ReportHistory getLatestHistory(int reportID) throws DAOException;

	/**
	 * Stores the history (as a new version when its id is 0, which then gets the new id) and the
	 * action pointing at it, together or not at all.
	 */
	void saveReportHistoryAndAction(int reportID, ReportAction reportAction, ReportHistory reportHistory) throws DAOException;
}
