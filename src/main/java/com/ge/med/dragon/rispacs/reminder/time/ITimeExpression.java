package com.ge.med.dragon.rispacs.reminder.time;

import java.util.Date;

public interface ITimeExpression {
    /**
     * get the execution time
     * @param timeString the base time string
     * @param timeSlice  time offset
     */
    Date getTime(String timeString, int timeSlice);
}
