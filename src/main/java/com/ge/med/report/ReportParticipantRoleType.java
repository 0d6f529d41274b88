/*
 * Defines string constants for the roles a participant can take on a report: recaller, rejecter,
 * approver, submitter, specialist submitter, and the submitters who cancel a specialist, submitted
 * or approved step.
 */
package com.ge.med.report;

public class ReportParticipantRoleType
{
    public static final String RECALLER = "recaller";
    public static final String REJECTER = "rejecter";
    public static final String APPROVER = "approver";
    public static final String SUMITTER = "submitter";
    public static final String SPECIALIST_SUMITTER = "specialist_submitter";
    public static final String CANCEL_SPECIALIST_SUMITTER = "cancel_specialist_submitter";
    public static final String CANCEL_SUBMITED_SUBMITTER = "cancel_submited_submitter";
    public static final String CANCEL_APPROVED_SUBMITTER = "cancel_approved_submitter";
}
