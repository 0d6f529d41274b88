/*
 * Parses a "yyyy-MM-dd HH:mm:ss" timestamp and shifts it by a number of minutes on the plain
 * clock, returning null after a warning log when the text does not parse.
 */
package com.ge.med.dragon.rispacs.reminder.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class RealTimeExpression implements ITimeExpression {

    private static final Logger LOGGER = Logger.getLogger(RealTimeExpression.class);

    public Date getTime(String timeString, int timeSlice) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt = null;
        try {
            dt = df.parse(timeString);
            // The 60000L literal makes the product long, so 90 minutes adds 5,400,000 ms with no
            // int overflow.
            dt.setTime(dt.getTime() + timeSlice * 60000L);
        } catch (ParseException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return dt;
    }
}
