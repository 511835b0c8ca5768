/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date as stored in svn:date ("2024-01-31T12:34:56.789012Z", always UTC), with the
 * microseconds that {@link Date} cannot hold.
 */
public class SVNDate extends Date {

    private static final long serialVersionUID = 1L;
    private static final Pattern FORMAT = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?Z?");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static final SVNDate NULL = new SVNDate(0, 0);

    private final int micros;

    private SVNDate(long time, int micros) {
        super(time);
        this.micros = micros;
    }

    public int getMicros() {
        return micros;
    }

    /**
     * The date in svn:date form, with six fraction digits.
     */
    public static String formatDate(Date date) {
        return formatDate(date, true);
    }

    /**
     * The date in svn:date form; with micros the fraction has six digits, otherwise three.
     */
    public static String formatDate(Date date, boolean micros) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(UTC);
        String text = format.format(date);
        if (micros) {
            int extra = date instanceof SVNDate ? ((SVNDate) date).micros : 0;
            text += String.format("%03d", extra);
        }
        return text + "Z";
    }

    /**
     * The date as the command-line tools show it to people, in the local time zone, for example
     * "2024-01-31 13:34:56 +0100 (Wed, 31 Jan 2024)".
     */
    public static String formatHumanDate(Date date, TimeZone zone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z (EEE, dd MMM yyyy)", Locale.ENGLISH);
        format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return format.format(date);
    }

    /**
     * Parses an svn:date value; text that is not a date gives {@link #NULL}.
     */
    public static SVNDate parseDate(String text) {
        if (text == null) {
            return NULL;
        }
        Matcher m = FORMAT.matcher(text.trim());
        if (!m.matches()) {
            return NULL;
        }
        Calendar calendar = Calendar.getInstance(UTC, Locale.ENGLISH);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        String fraction = m.group(7) == null ? "" : m.group(7);
        fraction = (fraction + "000000").substring(0, 6);
        int allMicros = Integer.parseInt(fraction);
        return new SVNDate(calendar.getTimeInMillis() + allMicros / 1000, allMicros % 1000);
    }
}
