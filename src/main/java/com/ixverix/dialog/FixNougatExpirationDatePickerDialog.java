package com.ixverix.dialog;

import android.content.Context;

/**
 * The expiry picker for Android 7.0, where the dialog theme alone does not give spinners: the
 * picker is told to show its spinners and no calendar.
 */
public class FixNougatExpirationDatePickerDialog extends ExpirationDatePickerDialog {

    public FixNougatExpirationDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
        getDatePicker().setCalendarViewShown(false);
        getDatePicker().setSpinnersShown(true);
    }
}
