package com.ge.med.dragon.rispacs.reminder;

import com.ge.med.util.ConfigUtil;

import org.apache.log4j.Logger;

/**
 * Settings of the reminder tasks, read from the global configuration.
 */
public final class ReminderConfig {

    private static final Logger LOGGER = Logger.getLogger(ReminderConfig.class);

    /** Global configuration key of the number of days after which an overdue task lapses. */
    public static final String LAPSE_DAYS_KEY = "ReminderLapseDays";

    /** Used when the key is unset or not a number. */
    public static final int DEFAULT_LAPSE_DAYS = 7;

    private ReminderConfig() {
    }

    /**
     * Days a task stays after its overdue time before it lapses; zero or below means tasks never
     * lapse.
     */
    public static int lapseDays() {
        // The setting is read on every call, so a change applies from the next call without a
        // restart.
        String value = ConfigUtil.getGlobalPropertyValue(LAPSE_DAYS_KEY);
        if (value == null || value.trim().length() == 0) {
            return DEFAULT_LAPSE_DAYS;
        }
        try {
            // Surrounding blanks are ignored, so " 3 " gives 3. Zero and negative numbers are
            // returned as they are.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            LOGGER.warn("Invalid " + LAPSE_DAYS_KEY + ": " + value + ", using " + DEFAULT_LAPSE_DAYS);
            return DEFAULT_LAPSE_DAYS;
        }
    }
}
