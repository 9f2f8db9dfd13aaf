/*
 * Public holder that pairs a Date with its string form.
 */
package com.cyrotia.adapters;

import java.util.Date;

public class PeriodElement {
    public Date date = null;
    public String dateString = null;

    public PeriodElement(Date date, String dateString) {
        this.date = date;
        this.dateString = dateString;
    }
}
