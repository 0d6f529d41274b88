/*
 * Declares the report workflow transitions (submit, refuse, cancel submit, cancel approve, submit
 * to specialist and cancel that). Each applies to a report and its exams on a connection the
 * caller supplies, and database failures surface as SQLException.
 */
package com.ge.med.report;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface IExamStatusChangeAction
{
    void submitReport(String reportID, String userName, List<String> examIDs, Connection conn) throws SQLException;

    void refuseReport(String reportID, String userName, List<String> examIDs,Connection conn) throws SQLException;

    void cancelSubmitReport(String reportID, String userName,List<String> examIDs,Connection conn) throws SQLException;

    void cancelApproveReport(String reportID, String userName,List<String> examIDs,Connection conn) throws SQLException;

    /**
     * Unlike the other transitions, this one takes no user name.
     */
    void submitToSpecialist(String reportID, List<String> examList, Connection connection) throws SQLException;

    void cancelSubmitSpecialist(String reportID, String userName, List<String> examList, Connection conn) throws SQLException;
}
