/*
 * Validates report IDs and formats the localized invalid-ID message.
 */
package com.ge.med.report;

import com.ge.med.dragon.exception.CEInvalidParameterException;
import com.ge.med.message.Messages;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public final class ReportIDChecker
{
    private static final String INVALID_REPORT_ID = Messages.getString("ReportIDChecker.InvalidReportID");

    private ReportIDChecker()
    {

    }

    public static void checkValidReportID(String reportID) throws CEInvalidParameterException
    {
        if(!isValidReportID(reportID))
            throw new CEInvalidParameterException(getExceptionMessage(reportID));
    }

    public static String getExceptionMessage(String reportID)
    {
        // Fills the localized template with the report ID through MessageFormat.
        return MessageFormat.format(INVALID_REPORT_ID, reportID);
    }

    public static boolean isValidReportID(String reportID)
    {
        // Null or empty IDs fail, and so does "0" after trimming, e.g. " 0 ". A blank "  " passes
        // because it is not empty.
        return StringUtils.isNotEmpty(reportID)
                && !"0".equals(reportID.trim());
    }
}
