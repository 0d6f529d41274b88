/*
 * Adds a minute offset to a timestamp but skips the off-duty gap, so any time past the day's
 * off-duty hour is pushed into the following on-duty period. On and off duty clock times come from
 * global configuration and are joined to the date of the input.
 */
package com.ge.med.dragon.rispacs.reminder.time;

import com.ge.med.util.ConfigUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class WorkTimeExpression implements ITimeExpression {

    private static final Logger logger = Logger.getLogger(WorkTimeExpression.class);
    private static final long ONE_DAY_SLICE = 86400000L;

    public Date getTime(String timeString, int timeSlice) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
        Date dt = null;
        try {
            // The first 11 characters keep the date plus its trailing space, so a configured time
            // such as 08:00 forms a full timestamp once ":00" is appended.
            String date = timeString.substring(0, 11);
            Date onDutyTime = dateFormat.parse(date
                + ConfigUtil.getGlobalPropertyValue("onDutyTime") + ":00");
            Date offDutyTime = dateFormat.parse(date
                + ConfigUtil.getGlobalPropertyValue("offDutyTime") + ":00");
            // Moving on-duty to the next day makes offDutySlice the overnight gap; off 17:00 and
            // on 08:00 give 15 hours.
            onDutyTime.setTime(onDutyTime.getTime() + ONE_DAY_SLICE);
            long offDutySlice = onDutyTime.getTime() - offDutyTime.getTime();

            dt = dateFormat.parse(timeString);
            dt.setTime(dt.getTime() + timeSlice * 60000L);
            // Each time the result passes an off-duty mark it is pushed forward by the gap and the
            // mark advances a day, so long offsets can span several days.
            while (dt.after(offDutyTime)) {
                dt.setTime(dt.getTime() + offDutySlice);
                offDutyTime.setTime(offDutyTime.getTime() + ONE_DAY_SLICE);
            }
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
        }

        return dt;
    }
}
