/*
 * Wraps a DatePickerDialog with a start date and an optional earliest selectable date, and
 * forwards the chosen date to a registered OnDate callback. These values live only in fields, so
 * setDate, setMinDate and setCallback must run before onCreateDialog reads them.
 */
package com.quadavik.app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.quadavik.app.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDate {
        public void onDateSet(DatePicker view, int y, int m, int d);
    }

    int year = 0;
    int month = 0;
    int day = 0;
    Calendar calendar = null;
    Calendar minDate = null;

    public DatePickerFragment()
    {
        calendar = Calendar.getInstance();

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * The month is zero-based, as Calendar.MONTH returns it, which matches what DatePickerDialog
     * expects.
     */
    public void setDate(Calendar calendar)
    {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void setMinDate(Calendar calendar)
    {
        // The calendar reference is kept and only read when the dialog is built. Setting a minimum
        // also moves the start date to it.
        minDate = calendar;
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    OnDate callback = null;

    public void setCallback(OnDate callback)
    {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.PickerDialogCustom, this, year, month, day);

        if (minDate != null)
        {
            datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        }

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // When no callback is set, the chosen date is dropped.
        if (callback != null)
        {
            callback.onDateSet(view,year,month,dayOfMonth);
        }
    }

}
