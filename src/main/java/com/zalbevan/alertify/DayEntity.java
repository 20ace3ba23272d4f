package com.zalbevan.alertify;

import com.google.gson.annotations.Expose;

/**
 * One day's alarm window. hourFrom and hourTo count 20-minute steps, 0..72 (older settings stored
 * whole hours, which NotificationListener converts once).
 */
public class DayEntity {
    @Expose
    private String name;
    @Expose
    private int hourFrom;
    @Expose
    private int hourTo;
    @Expose
    private boolean active;

    public DayEntity(String name, int hourFrom, int hourTo, boolean active) {
        this.name = name;
        this.hourFrom = hourFrom;
        this.hourTo = hourTo;
        this.active = active;
    }

    public int getHourFrom() {
        return hourFrom;
    }

    public void setHourFrom(int hourFrom) {
        this.hourFrom = hourFrom;
    }

    public int getHourTo() {
        return hourTo;
    }

    public void setHourTo(int hourTo) {
        this.hourTo = hourTo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
