/*
 * Date formatting helpers: a compact Jalali (Persian calendar) timestamp for file names, and a
 * relative label for transaction times in the device's time zone.
 */
package ir.melmerel.budgeting.business;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SweetDate {

    public static String getJalaliDateTimeForFileName() {
        // The "calendar=persian" keyword makes ICU return Jalali fields. MONTH starts at zero, so
        // one is added to it.
        Calendar persianCal = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));

        int year = persianCal.get(Calendar.YEAR);
        int month = persianCal.get(Calendar.MONTH) + 1;
        int day = persianCal.get(Calendar.DAY_OF_MONTH);
        int hour = persianCal.get(Calendar.HOUR_OF_DAY);
        int minute = persianCal.get(Calendar.MINUTE);
        int second = persianCal.get(Calendar.SECOND);


        // Locale.US keeps the digits ASCII in file names; Jalali 1403, month 1, day 5 at 09:07:03
        // gives "14030105_090703".
        return String.format(
                Locale.US,
                "%04d%02d%02d_%02d%02d%02d",
                year, month, day, hour, minute, second
        );
    }

    /**
     * Compares the timestamp with midnight boundaries using after(), so a time exactly at a
     * boundary falls into the older bucket. The weekday branch covers from two to six days back.
     * Older times show the weekday, the Gregorian day of the month and the time. Future timestamps
     * land in the today branch. Example: it is now 10:00, and a timestamp from 23:00 the previous
     * evening gives "دیروز 23:00".
     */
    public static String formatSmartDate(long timestamp) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.setTimeInMillis(timestamp);

        // شروع امروز
        java.util.Calendar startOfToday = java.util.Calendar.getInstance();
        startOfToday.set(java.util.Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(java.util.Calendar.MINUTE, 0);
        startOfToday.set(java.util.Calendar.SECOND, 0);
        startOfToday.set(java.util.Calendar.MILLISECOND, 0);

        // شروع دیروز
        java.util.Calendar startOfYesterday = (java.util.Calendar) startOfToday.clone();
        startOfYesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);

        // شروع شش روز پیش
        java.util.Calendar startOfThisWeek = (java.util.Calendar) startOfToday.clone();
        startOfThisWeek.add(java.util.Calendar.DAY_OF_YEAR, -6);

        // The clock digits follow the device's default locale, while weekday names always use
        // Persian.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(timestamp));

        if (date.after(startOfToday)) {
            return "امروز " + time;
        } else if (date.after(startOfYesterday)) {
            return "دیروز " + time;
        } else if (date.after(startOfThisWeek)) {
            // نمایش نام روز هفته (مثلاً شنبه، یکشنبه)
            SimpleDateFormat weekDay = new SimpleDateFormat("EEEE", new Locale("fa"));
            return weekDay.format(date.getTime()) + " " + time;
        } else {
            // روز هفته و روز ماه + ساعت
            SimpleDateFormat full = new SimpleDateFormat("EEEE d", new Locale("fa"));
            return full.format(date.getTime()) + " ام " + time;
        }
    }

}
