package com.ge.med.dragon.rispacs.common.dao;

/**
 * Hands out the DAOs; they keep no state, so one instance is shared.
 */
public final class DAOFactory {

	/**
	 * Built once when the class loads and shared by every caller.
	 */
	private static final IReportDAO REPORT_DAO = new ReportDAO();

	private DAOFactory() {
	}

	public static IReportDAO getReportDAO() {
		return REPORT_DAO;
	}
}
