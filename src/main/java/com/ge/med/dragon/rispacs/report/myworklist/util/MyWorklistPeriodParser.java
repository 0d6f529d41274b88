package com.ge.med.dragon.rispacs.report.myworklist.util;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.calendar.DayTypeHelper;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <b>Description:</b><br>
 * Help class to calculate date value by formatter and default date.<br>
 * 
 * <b>Formatter description:</b>
 * <ul>
 * <li>- days offset BEFORE today.</li> - the left empty use {@link MyWorklistPeriodParser#ELEMENT_DAY} of
 * <code>date</code> for value
 * </ul>
 *
 */
public final class MyWorklistPeriodParser {

    private static final String PREFIX_WEEK = "WEEK";
    private static final String PREFIX_NEXT_WEEK = "+" + PREFIX_WEEK;
    private static final String PREFIX_NEGATIVE = "-";
    private static final String PREFIX_POSITIVE = "+";
    private static final String ELEMENT_YEAR = "yyyy";
    private static final String ELEMENT_MONTH = "MM";
    private static final String ELEMENT_DAY = "dd";

    private MyWorklistPeriodParser() {

    }

    /**
     * Uses an empty day-type map, so every work-day check falls back to the default calendar.
     */
    public static String parseFormatter(String formatter, Date date, boolean workday) throws ParseException {
        return parseFormatter(formatter, date, workday, new HashMap<String, Integer>());
    }

    /**
     * Parse <code>formatter</code> into a day value, which only contains <em>year</em>, <em>month</em> and <em>day</em>.
     * 
     * @param formatter
     *            date pattern to find the date value
     * @param date
     *            default date which usually is system date
     * @param workday
     *            whether offsets are counted in work days
     * @param dayTypeMap
     *            day types keyed by date string, overriding the default calendar
     * @throws ParseException
     *             when <code>formatter</code> is not usable
     */
    public static String parseFormatter(String formatter, Date date, boolean workday,
            Map<String, Integer> dayTypeMap)
            throws ParseException {
        Date resultDate;
        // All three elements must appear. Only their positions are used, and text outside the
        // month-to-day gap is never read.
        int yearIndex = formatter.indexOf(ELEMENT_YEAR);
        int monthIndex = formatter.indexOf(ELEMENT_MONTH);
        int dayIndex = formatter.indexOf(ELEMENT_DAY);
        if(yearIndex < 0 || monthIndex < 0 || dayIndex < 0) {
            throw new ParseException("The date formatter[" + formatter + "] is wrong.", 0);
        }

        // The day prefix is the text between the end of "MM" and the start of "dd". For
        // "yyyy-MM-[-3]dd" that is "-[-3]".
        String dayPrefix = formatter.substring(monthIndex + ELEMENT_MONTH.length(), dayIndex);
        // A gap of two characters or fewer carries no offset, so the given date is returned
        // unchanged.
        if(StringTools.isEmpty(dayPrefix) || dayPrefix.length() <= 2) {
            resultDate = date;
        } else {
            // Drops the first and last character of the gap. "-[-3]" becomes "[-3", so for the
            // checks below the offset must sit directly against "dd" with no closing bracket.
            dayPrefix = dayPrefix.substring(1, dayPrefix.length() - 1);
            if(dayPrefix.startsWith(PREFIX_NEGATIVE)) {// before day
                int value = Integer.parseInt(dayPrefix.substring(PREFIX_NEGATIVE.length()));
                if(workday) {
                    resultDate = date;
                    // Each counted day steps back at least once and keeps stepping past non-work
                    // days. So "-2" on a Monday with a normal weekend lands on the Thursday
                    // before.
                    for(int i = 1; i <= value; i++) {
                        do {
                            resultDate = getOffDay(resultDate, -1);
                        } while(!isWorkDay(resultDate, dayTypeMap));
                    }
                } else {
                    resultDate = getOffDay(date, -value);
                }
            }
            else if(dayPrefix.startsWith(PREFIX_NEXT_WEEK)) {// next week
                int weekday = Integer.parseInt(dayPrefix.substring(PREFIX_NEXT_WEEK.length()));
                int realWeekDay = DayTypeHelper.getWeekDay(date);
                // A target weekday on or before today jumps into the following week. For example,
                // today 3 and target 1 gives +5 days, and today 1 and target 3 gives +2.
                if(realWeekDay >= weekday) {
                    resultDate = getOffDay(date, (weekday - realWeekDay + 7));
                } else {
                    resultDate = getOffDay(date, (weekday - realWeekDay));
                }
            }
            else if(dayPrefix.startsWith(PREFIX_WEEK)) {// this week
                int weekday = Integer.parseInt(dayPrefix.substring(PREFIX_WEEK.length()));
                int realWeekDay = DayTypeHelper.getWeekDay(date);
                // A target weekday on or before today stays in the current week, moving back or
                // not at all. A later target is taken from the previous week: today 2 and target 5
                // gives -4 days.
                if(realWeekDay >= weekday) {
                    resultDate = getOffDay(date, (weekday - realWeekDay));
                } else {
                    resultDate = getOffDay(date, (weekday - realWeekDay - 7));
                }
            }
            else if(dayPrefix.startsWith(PREFIX_POSITIVE)) {
                int value = Integer.parseInt(dayPrefix.substring(PREFIX_POSITIVE.length()));
                resultDate = getOffDay(date, value);
                // Only a non-work landing day is pushed forward. Calendar days are counted first,
                // and work days are not.
                if(workday) {
                    while(!isWorkDay(resultDate, dayTypeMap)) {
                        resultDate = getOffDay(resultDate, 1);
                    }
                }
            }
            else {
                // Any other prefix is taken as an absolute day of the current month. Because the
                // Date constructor is lenient, day 0 or a day past the end of the month rolls into
                // the neighbouring month.
                resultDate = new Date(date.getYear(), date.getMonth(), Integer.parseInt(dayPrefix));
            }
        }

        return DateUtil.formatDate(resultDate, "yyyy-MM-dd");
    }

    /**
     * Get date offset by <code>date</code>
     * 
     */
    private static Date getOffDay(Date date, int offDays) {
        // Adds whole 24-hour spans in milliseconds. The long factors keep the product from
        // overflowing int.
        return new Date(date.getTime() + (offDays * 24L * 60L * 60L * 1000L));
    }

    /**
     * An entry in dayTypeMap for the date overrides the default calendar in both directions. A
     * mapped value other than DayTypeHelper.WORKDAY means the day is not a work day.
     */
    public static boolean isWorkDay(Date resultDate, Map<String, Integer> dayTypeMap) {
        String dateStr = DateUtil.formatDate(resultDate, "yyyy-MM-dd");
        if(dayTypeMap.containsKey(dateStr)) {
            return (DayTypeHelper.WORKDAY == dayTypeMap.get(dateStr).intValue());
        } else {
            return DayTypeHelper.isWorkDay(resultDate);
        }
    }
}
