package com.ixverix.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import java.util.Calendar;

/**
 * Picks a card's expiry month and year: a spinner date picker whose day field is hidden, and
 * whose earliest date is the given day (today).
 */
public class ExpirationDatePickerDialog extends DatePickerDialog {

    public ExpirationDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, dayOfMonth);
        // The start of the given day, so the picker's own date (that day) never precedes it.
        Calendar earliest = Calendar.getInstance();
        earliest.clear();
        earliest.set(year, month, dayOfMonth);
        getDatePicker().setMinDate(earliest.getTimeInMillis());
        View day = getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        if (day != null) {
            day.setVisibility(View.GONE);
        }
    }
}
