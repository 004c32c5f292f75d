/*
 * Turns timestamps in the fixed form day.month.year hour:minute into short display strings that
 * drop the parts matching today. The constructor stores the output patterns and adapts the time
 * pattern to the locale. get then parses the input and picks time only, date without year, or full
 * date plus time.
 */
package com.quadavik.app.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil
{

    String pattern = "dd.MM.yyyy HH:mm";

    /**
     * Captured once in the constructor, so "today" means the day the instance was built, not the
     * day get runs.
     */
    Calendar currentDate;
    String datePattern = "";
    String timePattern = "";
    boolean hideYearIfSame = true;

    String oClock = " Uhr";

    Context context;

    public DateTimeUtil(Context context, String datePattern, String timePattern, boolean hideYearIfSame)
    {
        this.context = context;

        this.datePattern = datePattern;
        this.timePattern = timePattern;
        this.hideYearIfSame = hideYearIfSame;

        currentDate = Calendar.getInstance();


        // Non-German locales get an AM/PM marker instead of the " Uhr" suffix
        if (!Locale.getDefault().getLanguage().contains("de"))
        {
            // For example "HH:mm" becomes "HH:mm aaa".
            this.timePattern = this.timePattern + " aaa";
            oClock = "";
        }
    }


    public String get(String dateString)
    {

        SimpleDateFormat inputFormat = new SimpleDateFormat(pattern);

        Date dateValue = null;
        try
        {
            // A ParseException is swallowed, leaving dateValue null for the steps below.
            dateValue = inputFormat.parse(dateString);
        }
        catch (ParseException e)
        {

        }

        Calendar targetCalendarDate = Calendar.getInstance();

        targetCalendarDate.setTime(dateValue);

        // Year, month and day must all match the stored current date; a match on the year alone
        // takes the middle branch.
        if (currentDate.get(Calendar.YEAR) == targetCalendarDate.get(Calendar.YEAR) &&

                currentDate.get(Calendar.MONTH) == targetCalendarDate.get(Calendar.MONTH) &&

                currentDate.get(Calendar.DAY_OF_MONTH) == targetCalendarDate.get(Calendar
                        .DAY_OF_MONTH)
                )

        {

            SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);
            return timeFormat.format(dateValue) + oClock;


        }
        else if (currentDate.get(Calendar.YEAR) == targetCalendarDate.get(Calendar.YEAR))
        {

            // Removing "yyyy" from "dd.MM.yyyy" leaves "dd.MM.", so the separator before the year
            // stays in the output.
            SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern.replace("yyyy", ""));
            SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);

            return dateFormat.format(dateValue) + ", " + timeFormat.format(dateValue) + oClock;

        }
        else
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
            SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);

            return dateFormat.format(dateValue) + ", " + timeFormat.format(dateValue) + oClock;

        }
    }


}
