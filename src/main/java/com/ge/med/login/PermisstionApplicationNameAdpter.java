package com.ge.med.login;

/**
 * <p>Title:PermisstionApplicationNameAdpter </p>
 */
public class PermisstionApplicationNameAdpter
{
	/**
	 * @param applicationID transfer an applicationID to ApplicationName
	 * @return match result, default is ""
	 */
	public static String getApplicationName(int applicationID)
	{
		// Unmapped IDs, including 8 and 10 to 18, return "" rather than throwing.
		switch (applicationID)
		{
			case 1:
				return "RegisterWorkstation"; //register
			case 2:
				return "QAWorkstation"; //QA
			case 3:
				return "ReportWorkstation";
			case 4:
				return "WebCAT";
			case 5:
				return "WebReport";
			case 6:
				return "FollowupWorkstation";
			case 7:
				return "RA1000";
			case 9:
				return "workstation";
			case 19:
				return "RISCAT"; //CAT
			default:
				return "";
		}
	}
}
