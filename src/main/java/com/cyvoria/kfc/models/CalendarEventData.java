package com.cyvoria.kfc.models;

/**
 * An event the page asks to add to the device calendar, parsed by Gson. Dates are given as
 * "yyyy/MM/dd HH:mm" (24-hour).
 */
public class CalendarEventData {
    public String title;
    public String description;
    public String address;
    public String startDate;
    public String endDate;
}
