/*
 * Carries an available shift's name, its start and end times and its flags as plain fields with
 * getters and setters. It does no time arithmetic of its own.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

/**
 * An available shift, picked when a shift session starts. Start and end are each an hour and a
 * minute plus a time-of-day flag.
 */
public class Shift extends PersistentObject {
    private String name;
    /**
     * The time-of-day flag pairs with startHour and startMinute. All three are boxed and may each
     * be null, so readers must check them before unboxing.
     */
    private Boolean startTimeOfDay;
    private Integer startHour;
    private Integer startMinute;
    /**
     * Pairs with endHour and endMinute in the same way as the start fields, and can likewise be
     * null.
     */
    private Boolean endTimeOfDay;
    private Integer endHour;
    private Integer endMinute;
    /**
     * Unlike the boxed fields, flags is a primitive long, so it reads 0 when never set and can
     * never be null.
     */
    private long flags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public void setStartTimeOfDay(Boolean startTimeOfDay) {
        this.startTimeOfDay = startTimeOfDay;
    }

    public Integer getStartHour() {
        return startHour;
    }

    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }

    public Integer getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(Integer startMinute) {
        this.startMinute = startMinute;
    }

    public Boolean getEndTimeOfDay() {
        return endTimeOfDay;
    }

    public void setEndTimeOfDay(Boolean endTimeOfDay) {
        this.endTimeOfDay = endTimeOfDay;
    }

    public Integer getEndHour() {
        return endHour;
    }

    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }

    public Integer getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(Integer endMinute) {
        this.endMinute = endMinute;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }
}
