package com.ge.med.rispacs.pacsadapter.enm;

import java.io.PrintStream;

/**
 * Base of every ENM event read from an ENM XML message: the event type (EC, AC, SA, EM, PM),
 * the time of the event and the PACS user who caused it. Sub-classes add the fields of their
 * event type and print them.
 */
public abstract class ENM {
    private String eventType;
    private String eventDateTime;
    private String userId;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(String eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Writes the event's fields to out, one per line.
     */
    public void print(PrintStream out) {
        // Null fields print as "null". A sub-class that calls this before printing its own fields
        // keeps the event type as the first line.
        out.println("ENM event type: " + eventType);
        out.println("  Event DateTime -> " + eventDateTime);
        out.println("  User ID -> " + userId);
    }
}
