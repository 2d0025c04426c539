/*
 * Converts timestamps between server text and display strings. parseDate is the shared parser
 * behind most formatters. Because it falls back to the current time, those formatters return a
 * string even for input they cannot read. Output uses the device's default time zone and locale.
 * getMin turns a count of seconds into hour and minute text through string resources.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.mivitra.taxidriver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    public static String formatDatePickUpTime(Date date) {
        SimpleDateFormat finalFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' in the pattern matches the GMT zone set here.
        finalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return finalFormat.format(date);
    }
    
    /**
     * Tries three formats in turn: ISO with milliseconds in GMT, then "yyyy-MM-dd HH:mm:ss" in
     * GMT, then "yyyy/MM/dd HH:mm".
     */
    public static Date parseDate(String timestamp) {
    	Date timeParse;
        try {
            SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateParse.setTimeZone(TimeZone.getTimeZone("GMT"));
            timeParse = dateParse.parse(timestamp);
        } catch (ParseException e) {
			try {
	            SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	            dateParse.setTimeZone(TimeZone.getTimeZone("GMT"));
	            timeParse = dateParse.parse(timestamp);
			} catch (ParseException e1) {
				try {
		            // No zone is set for this format, so it is read in the device's default zone.
		            SimpleDateFormat dateParse = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
		            timeParse = dateParse.parse(timestamp);
				} catch (ParseException e2) {
					// Input that matches none of the formats, such as "abc", becomes the current
					// time.
					timeParse = new Date();
				}
				
			}
		}
        return timeParse;
    }
    
    public static String parseDateReport(String timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        Date date = parseDate(timestamp);
        return formatter.format(date);
    }

    public static String formatDate(String timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        Date date = parseDate(timestamp);
        return formatter.format(date);
    }

    /**
     * Unlike the formatters built on parseDate, this accepts only the ISO form.
     */
    public static String formatDateReport(String timestamp) {
        // Defaults to now, so a timestamp that does not match formats as the current time.
        Date date = new Date();
        try {
            SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateParse.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = dateParse.parse(timestamp);
        } catch (ParseException e) {
        }
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(date);
    }
    
    public static String formatDateGetTime(String timestamp) {
    	SimpleDateFormat dateParse = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        dateParse.setTimeZone(TimeZone.getDefault());
        Date timeParse = parseDate(timestamp);
        return dateParse.format(timeParse);
    }
    
    public static String formatDateYY(String timestamp) {
        SimpleDateFormat dateParse = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        dateParse.setTimeZone(TimeZone.getDefault());
        Date timeParse = parseDate(timestamp);
        return dateParse.format(timeParse);
    }
    
    public static String formatDateInBox(String timestamp) {
        Date timeParse = parseDate(timestamp);
        SimpleDateFormat dateParse;
        // A timestamp from today shows only the time; any other day shows only the date.
        if (DateUtils.isToday(timeParse.getTime()))
        	dateParse = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        else
        	dateParse = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        dateParse.setTimeZone(TimeZone.getDefault());
        
        return dateParse.format(timeParse);
    }

    /**
     * hours holds whole hours and minutes the rest; leftover seconds are dropped. Example:
     * 3720 + 60 = 3780 s gives 1 and 3, which selects format_hour_mins.
     */
    public static String getMin(long durations,long increaseDuration,Context context) {
        String min = "";
        long sec = durations + increaseDuration;
        long hours = sec / (60 * 60);
        long minutes = (sec % (60 * 60)) / 60;
        if (hours > 0) {
        	// A value of 1 or less takes the singular resource, so 0 minutes also reads as
        	// singular.
        	if (hours > 1 && minutes > 1)
                min = context.getString(R.string.format_hours_mins, hours, minutes);
        	else if (hours > 1 && minutes <= 1)
                min = context.getString(R.string.format_hours_min, hours, minutes);
        	else if (hours <= 1 && minutes > 1)
                min = context.getString(R.string.format_hour_mins, hours, minutes);
            else
                min = context.getString(R.string.format_hour_min, hours, minutes);
        } else {
        	// Under one hour only minutes are shown; for example, 59 s gives 0 minutes and
        	// format_min.
        	if (minutes > 1)
                min = context.getString(R.string.format_mins, minutes);
            else
                min = context.getString(R.string.format_min, minutes);
        }
        return min;
    }
}
