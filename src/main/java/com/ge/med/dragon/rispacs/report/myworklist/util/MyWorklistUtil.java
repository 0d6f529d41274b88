/*
 * Works out the start dates for the duty and subscribe exam queries by passing today's date and
 * the negated interval from MyWlConfig to DateUtil.getDate.
 */
package com.ge.med.dragon.rispacs.report.myworklist.util;

import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * 
 * <b>Description:</b><br>
 * Myworklist util
 */
public final class MyWorklistUtil {
    private static final Logger LOGGER = Logger.getLogger(MyWorklistUtil.class);

    private MyWorklistUtil() {

    }

    public static String getDutyExamBeginDate() {
        // Preset to today so that a ParseException below still leaves a date to return.
        String date = DateUtil.getCurrentDate();

        try {
            date = DateUtil.getDate(DateUtil.getCurrentDate(), -MyWlConfig.getDutyQueryDateInterval());
        } catch (ParseException e) {

            // The failure is only logged; the caller silently receives today's date instead of an
            // exception.
            LOGGER.error(e.getMessage(), e);

        }
        return date;
    }

    public static String getSubscribeExamBeginDate() {
        String date = DateUtil.getCurrentDate();
        try {
            // Same pattern as the duty date, but using the subscribe interval; on failure today's
            // date is returned.
            date = DateUtil.getDate(DateUtil.getCurrentDate(), -MyWlConfig.getSubscribeQueryDateInterval());
        } catch (ParseException e) {

            LOGGER.error(e.getMessage(), e);

        }
        return date;
    }

}
