/*
 * Turns raw numbers into display strings: byte counts into whole-unit sizes, millisecond
 * timestamps into a time, "yesterday", weekday or date label, dotted version strings into a
 * newer-or-not answer, and durations into clock text. The methods are independent; only
 * formatDuration keeps state, a shared builder and Formatter that each call clears and refills.
 */
package com.ai.vshare.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public final class FormatUtils {



    /**
     * Divides by 1024 with integer truncation until the value is below 1024, counting the
     * divisions to pick the unit: 5,000,000 becomes 4882 and then 4, giving "4 MB". Four or more
     * divisions are all labelled TB, and negative sizes never enter the loop, so they print as
     * bytes.
     */
    public static String formatFileSize(long fileSize) {
        int unitIndex = 0;
        long value = fileSize;

        while (value >= 1024) {
            value /= 1024;
            unitIndex++;

        }
        String[] unitResult = {String.valueOf(value), ""};
        switch (unitIndex) {
            case 0: unitResult[1] = "B"; break;
            case 1: unitResult[1] = "KB"; break;
            case 2: unitResult[1] = "MB"; break;
            case 3: unitResult[1] = "GB"; break;
            default: unitResult[1] = "TB"; break;
        }

        return unitResult[0].toString() + " " + unitResult[1];
    }

    /**
     * Returns null for zero, negative or future timestamps. Today yields HH:mm, the previous
     * calendar day yields the localized "yesterday" string, a date whose WEEK_OF_YEAR equals the
     * current one yields its weekday name, and anything else yields yyyy/MM/dd.
     */
    public static String formatDate(long timestamp) {
        String dateString = null;
        if (timestamp > 0 && timestamp <= System.currentTimeMillis()) {
            Date date = new Date(timestamp);

            if (DateUtils.isToday(timestamp)) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                dateString = timeFormat.format(date);
            } else {
                Calendar yesterday = Calendar.getInstance();
                // Truncating today to midnight and stepping back one day gives the start of
                // yesterday; the timestamp is truncated the same way below so the two compare
                // exactly.
                clearTimeFields(yesterday, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
                yesterday.add(Calendar.DAY_OF_MONTH, -1);

                final long yesterdayStart = yesterday.getTimeInMillis();

                yesterday.setTimeInMillis(timestamp);
                clearTimeFields(yesterday, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
                final boolean isYesterday = yesterdayStart == yesterday.getTimeInMillis();
                if (isYesterday) {
                    Context context = VShareApplication.getAppContext();
                    Resources resources = context.getResources();
                    dateString = resources.getString(R.string.yesterday);
                } else {
                    Calendar messageDate = Calendar.getInstance();
                    messageDate.setTime(new Date(System.currentTimeMillis()));
                    Calendar messageCalendar = Calendar.getInstance();
                    messageCalendar.setTime(date);
                    if (messageDate.get(Calendar.WEEK_OF_YEAR) == messageCalendar.get(Calendar.WEEK_OF_YEAR)) {
                        Context context = VShareApplication.getAppContext();
                        Resources resources = context.getResources();
                        String[] dayNames = new String[]{resources.getString(R.string.sunday), resources.getString(R.string.monday), resources.getString(R.string.tuesday), resources.getString(R.string.wednesday), resources.getString(R.string.thursday), resources.getString(R.string.friday), resources.getString(R.string.saturday)};
                        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one indexes this
                        // Sunday-first array.
                        dateString = dayNames[messageCalendar.get(Calendar.DAY_OF_WEEK) - 1];
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        dateString = dateFormat.format(date);
                    }
                }
            }
        }

        return dateString;
    }

    private static void clearTimeFields(Calendar calendar, int... fields) {
        for (int field : fields) {
            calendar.set(field, 0);
        }
    }

    /**
     * Compares the numeric dot-separated parts left to right and answers at the first difference.
     * A part that fails to parse is skipped. Equal versions, empty input, or extra parts past the
     * shorter version's length ("1.2.1" against "1.2") all give false.
     */
    public static boolean isVersionNewer(String newVersion, String currentVersion) {
        boolean result = false;
        if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(currentVersion)) {
            String[] newParts = newVersion.split("\\.");
            String[] currentParts = currentVersion.split("\\.");

            for (int i = 0; i < Math.min(newParts.length, currentParts.length); i++) {
                try {
                    if (Integer.parseInt(newParts[i]) > Integer.parseInt(currentParts[i])) {
                        return true;
                    }
                    if (Integer.parseInt(newParts[i]) < Integer.parseInt(currentParts[i])) {
                        return false;
                    }
                } catch (Exception ignore) {
                }
            }
        }

        return false;
    }

    private static StringBuilder sharedBuilder = new StringBuilder();
    /**
     * The Formatter appends into sharedBuilder, so formatDuration clears the builder before each
     * use or the results would pile up.
     */
    private static Formatter formatter = new Formatter(sharedBuilder, Locale.getDefault());

    /**
     * Truncates to whole seconds and splits them: 3,725,000 ms is 3725 s, which gives 1 hour, 2
     * minutes and 5 seconds, so "01:02:05". Under an hour the hours field is dropped, as in
     * "02:05".
     */
    public static String formatDuration(long durationMs) {
        int totalSeconds = (int) (durationMs / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        sharedBuilder.setLength(0);
        return hours > 0 ? formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }


}
