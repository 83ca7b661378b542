/*
 * Helpers for time in Unix seconds and for date text. relativeDate and formatGemsAwardDate both
 * measure against timestamp() and describe how long ago a moment was. relativeDate formats through
 * formatTimestamp, which turns seconds into a Calendar for Android's DateFormat.
 * formatGemsAwardDate picks one localized string resource per unit. convertFormat re-parses a date
 * string from one pattern into another.
 */
package com.dalsaria.melt.libs;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.dalsaria.melt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateLib {
	/**
	 * @return current date in utc timestamp
	 */
	public static int timestamp() {
        // Dividing while still a long keeps the value exact before it is cast down to int seconds.
        return (int)(System.currentTimeMillis()/1000);
	}

    /**
     * @return current date in utc timestamp in ms
     */
    public static long milliTimestamp() {
        return System.currentTimeMillis();
    }

	public static int currentYear() {
		Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Converts date format; returns the input unchanged if it cannot be parsed
	 */
	public static String convertFormat(String date, String inFormat, String outFormat) {
        Date ymd = null;
        SimpleDateFormat inSdf = new SimpleDateFormat(inFormat, Locale.US);
        try {
            ymd = inSdf.parse(date);
        } catch (Exception e) {
        	// Unparseable text comes back as it was, so a bad value shows as entered rather than
        	// failing.
        	return date;
        }

        SimpleDateFormat outSdf = new SimpleDateFormat(outFormat, Locale.US);
        return outSdf.format(ymd).toString();
	}
	/**
	 * @param timestamp UTC
	 * @return relative time from a date
	 * eg. Just now for under a minute, 5:01 PM for today, 12/04/14 for other days
	 */
	public static String relativeDate(int timestamp) {
		String returnDateString;
        int now = timestamp();
        // Anything under 60 seconds old reads as Just now, and so does a future timestamp, since
        // its difference is negative.
        if (now-timestamp < 60) returnDateString = "Just now";
        else {
            String timestampDateText = formatTimestamp(timestamp, "MM/dd/yy");
            String nowDateText = formatTimestamp(now, "MM/dd/yy");
            // Equal day strings mean the same calendar day in the device's time zone, so a time
            // from earlier today shows as, for example, 9:05 AM, while yesterday shows its date.
            if (timestampDateText.equals(nowDateText)) {
                returnDateString = formatTimestamp(timestamp, "h:mm a");
            } else returnDateString = timestampDateText;
        }
	    return returnDateString;
	}

    public static String formatGemsAwardDate(Context context, int timestamp) {
        int now = timestamp();
        // Clamping to at least 1 makes a zero or future difference read as a second ago.
        int secondsAgo = Math.max(1, now - timestamp);
        Resources resources = context.getResources();

        String returnString;
        if (secondsAgo == 1) {
            returnString =  resources.getString(R.string.date_a_second);
        } else if (secondsAgo < 60) {
            returnString = String.format(resources.getString(R.string.date_seconds), secondsAgo);
        } else {
            // Each unit is the previous one divided with truncation. 7,500 seconds gives 125
            // minutes, then 2 hours, so the hours string is used with 2.
            int minutesAgo = secondsAgo/60;
            if (minutesAgo == 1) {
                returnString =  resources.getString(R.string.date_a_minute);
            } else if (minutesAgo < 60) {
                returnString = String.format(resources.getString(R.string.date_minutes), minutesAgo);
            } else {
                int hoursAgo = minutesAgo/60;
                if (hoursAgo == 1) {
                    returnString =  resources.getString(R.string.date_an_hour);
                } else if (hoursAgo < 24) {
                    returnString = String.format(resources.getString(R.string.date_hours), hoursAgo);
                } else {
                    int daysAgo = hoursAgo/24;
                    if (daysAgo == 1) {
                        returnString =  resources.getString(R.string.date_a_day);
                    } else {
                        returnString = String.format(resources.getString(R.string.date_days), daysAgo);
                    }
                }
            }
        }

        return returnString;
    }


	
	/*
	 * ****************** Private Methods
	 */
	
	private static String formatTimestamp(long timestamp, String formatString) {
		Calendar c = Calendar.getInstance();
		// The seconds arrive as a long, so multiplying by 1000 cannot overflow int.
		c.setTimeInMillis(timestamp*1000);
		return DateFormat.format(formatString, c).toString();
	}
}
