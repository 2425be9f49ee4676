package de.dfki.commons.date;

import de.dfki.commons.array.Easy;
import de.dfki.commons.util.DurationFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Parsing and formatting helpers for dates. The SimpleDateFormat fields are static and keep
 * mutable state, so every method that touches them is synchronized.
 */
public class DateUtil {

    /**
     * The SimpleDateFormat patterns use the JVM's default time zone. Parsing and formatting
     * therefore shift with the system zone.
     */
    private static SimpleDateFormat YYYYMMDD             = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat YYYYMMDD_HHMMSS      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat HHMMSS               = new SimpleDateFormat("HH:mm:ss"); // between 00:00:00 and 23:59:59
    private static SimpleDateFormat YYYYMMDD_HHMM        = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat HHMM                 = new SimpleDateFormat("HH:mm"); // between 00:00 and 23:59
    
    private static final DateTimeFormatter ISO_WITH_OPT_MILLIES = DateTimeFormatter.ISO_INSTANT;          // accepts/outputs optional millis
    /**
     * Always prints millis and a numeric offset, e.g. "...T09:54:30.000+02:00". A zero offset
     * prints "+00:00", not "Z".
     */
    private static final DateTimeFormatter ISO_WITH_ZONE_OUTPUT = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").toFormatter();

    /**
     * A local date-time without a zone. The fraction of 0 to 3 digits is optional, so both
     * "...T09:54:30" and "...T09:54:30.5" parse.
     */
    private static final DateTimeFormatter WEAK_ISO = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss").appendFraction(ChronoField.MILLI_OF_SECOND, 0, 3, true).toFormatter();
    
    /**
     * @return milliseconds, or null if the input is empty, not parseable or invalid
     */
    public static Long weakIsoDateStringToMillisOrNull(String dateAsString) {
        if (Easy.isEmpty(dateAsString)) return null;
        
        try {
            // Only the first space becomes 'T', so "yyyy-MM-dd 09-54-30" turns into
            // "yyyy-MM-ddT09-54-30".
            String isoDate = dateAsString.replaceFirst(" ", "T"); // date and time are separated by 'T' (iso 8601)
            
            // fix eventual '-' as time separator
            int tpos = isoDate.indexOf("T"); // time follows Date'T'Time (iso 8601)
            // Only text from the 'T' onward is rewritten, so the '-' inside the date part survive,
            // and so does the '-' of a trailing offset like "-05:00".
            // Example: "...T09-54-30" becomes "...T09:54:30".
            if (tpos>0) {
                String timePart = isoDate.substring(tpos);
                timePart = timePart.replaceAll("-(?!\\d\\d:\\d\\d$)", ":"); // replace '-' time separators by ':'
                isoDate = isoDate.substring(0, tpos) + timePart;
            }
            
            // append system's default zone if missing
            isoDate = appendZoneIfMissing(isoDate);
            
            // Any failure here, including a DateTimeParseException from appendZoneIfMissing, ends
            // in null through the catch.
            return isoDateStringToMillis(isoDate);
        } catch (Throwable e) {
            return null;
        }
    }
    
    public static String appendZoneIfMissing(String dateAsString) throws Exception {
        // A string containing '+', ending in 'Z' or ending in a negative offset like "-05:00" is
        // returned unchanged. Otherwise it must match WEAK_ISO, or a DateTimeParseException is thrown.
        if (!dateAsString.contains("+") && !dateAsString.endsWith("Z") && !dateAsString.matches(".*-\\d\\d:\\d\\d")) {
            ZonedDateTime zdt = LocalDateTime.parse(dateAsString, WEAK_ISO).atZone(ZoneId.systemDefault());
            OffsetDateTime odt = zdt.toOffsetDateTime();
            // This appends the offset the system zone has at that local time, so daylight saving
            // is respected, e.g. "+02:00". In UTC the id is "Z".
            dateAsString += odt.getOffset().getId();
        }
        return dateAsString;
    }
    
    /**
     * @return milliseconds as a string or null if the input is empty, not parseable or invalid
     */
    public static String weakIsoDateStringToMillisAsString(String dateAsString) {
        Long millis = weakIsoDateStringToMillisOrNull(dateAsString);
        if (millis==null) return null;
        return String.valueOf(millis);
    }
    
    /**
     * @return milliseconds, or 0 if the input is empty; throws Exception if the input is not parseable or invalid
     */
    public static synchronized long isoDateStringToMillis(String dateString) throws Exception {
        // Empty input gives 0 here. The OrNull variant checks emptiness first and gives null
        // instead.
        if (Easy.isEmpty(dateString)) return 0l;
        Instant instant = ISO_WITH_OPT_MILLIES.parse(dateString, Instant::from);
        return instant.toEpochMilli();
        
    }
    
    /**
     * @return milliseconds or null if the input is empty, not parseable or invalid
     */
    public static synchronized Long isoDateStringToMillisOrNull(String dateString) {
        if (Easy.isEmpty(dateString)) return null;
        
        try {
            return isoDateStringToMillis(dateString);
        } catch (Throwable e) {
            return null;
        }
    }
    
    public static synchronized String millisToZonedIsoDateString(long millis) {
        Instant instant = Instant.ofEpochMilli(millis);
        ZonedDateTime atZone = instant.atZone(ZoneId.systemDefault());
        return ISO_WITH_ZONE_OUTPUT.format(atZone);
    }
    
    public static synchronized String millisToStrictIsoDateString(long millis) {
        Instant instant = Instant.ofEpochMilli(millis);
        // Output is UTC with 'Z'. Three fraction digits appear only when the millis are nonzero,
        // e.g. "...T07:54:30Z" or "...T07:54:30.250Z".
        return ISO_WITH_OPT_MILLIES.format(instant);
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    /** @return YYYY-MM-DD */
    public static synchronized String toYYYYMMDD(Date date) {
        return YYYYMMDD.format(date);
    }
    
    public static synchronized String millisToYYYYMMDD(long millis) {
        return toYYYYMMDD(new Date(millis));
    }
    
    /** @param dateString a string using format YYYY-MM-DD */
    public static synchronized Date fromYYYYMMDD(String dateString) {
        try {
            // Null or empty input gives null without calling the parser.
            if (dateString==null || dateString.isEmpty()) return null;
            return YYYYMMDD.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }
    
    /** @param dateString a string using format YYYY-MM-DD, @return milliseconds or 0 in case of error */
    public static synchronized long millisFromYYYYMMDD(String dateString) {
        Date date = fromYYYYMMDD(dateString);
        return date!=null ? date.getTime() : 0;
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    /** @return YYYY-MM-DD HH:MM:SS */
    public static synchronized String toYYYYMMDD_HHMMSS(Date date) {
        return YYYYMMDD_HHMMSS.format(date);
    }
    
    public static synchronized String millisToYYYYMMDD_HHMMSS(long millis) {
        return toYYYYMMDD_HHMMSS(new Date(millis));
    }
    
    /** @param dateString a string using format YYYY-MM-DD HH:MM:SS */
    public static synchronized Date fromYYYYMMDD_HHMMSS(String dateString) {
        try {
            if (dateString==null || dateString.isEmpty()) return null;
            return YYYYMMDD_HHMMSS.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }
    
    /** @param dateString a string using format YYYY-MM-DD HH:MM:SS, @return milliseconds or 0 in case of error */
    public static synchronized long millisFromYYYYMMDD_HHMMSS(String dateString) {
        Date date = fromYYYYMMDD_HHMMSS(dateString);
        return date!=null ? date.getTime() : 0;
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    /** @return YYYY-MM-DD HH:MM */
    public static synchronized String toYYYYMMDD_HHMM(Date date) {
        return YYYYMMDD_HHMM.format(date);
    }
    
    public static synchronized String millisToYYYYMMDD_HHMM(long millis) {
        return toYYYYMMDD_HHMM(new Date(millis));
    }
    
    /** @param dateString a string using format YYYY-MM-DD HH:MM */
    public static synchronized Date fromYYYYMMDD_HHMM(String dateString) {
        try {
            if (dateString==null || dateString.isEmpty()) return null;
            return YYYYMMDD_HHMM.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }
    
    /** @param dateString a string using format YYYY-MM-DD HH:MM, @return milliseconds or 0 in case of error */
    public static synchronized long millisFromYYYYMMDD_HHMM(String dateString) {
        Date date = fromYYYYMMDD_HHMM(dateString);
        return date!=null ? date.getTime() : 0;
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    /** @return HH:MM:SS or YYYY-MM-DD HH:MM:SS depending on if the date/time is within 24h of now */
    public static synchronized String toYYYYMMDD_HHMMSS_smart(Date date) {
        // 24h is 86,400,000 ms. Math.abs makes times up to a day in the future print time-only as
        // well.
        if (Math.abs(System.currentTimeMillis()-date.getTime())<(24l*60*60*1000)) {
            return HHMMSS.format(date);
        } else {
            return YYYYMMDD_HHMMSS.format(date);
        }
    }
    
    /** @return HH:MM:SS or YYYY-MM-DD HH:MM:SS depending on if the date/time is within 24h of now */
    public static synchronized String millisToYYYYMMDD_HHMMSS_smart(long millis) {
        return toYYYYMMDD_HHMMSS_smart(new Date(millis));
    }
    
    /** @return HH:MM or YYYY-MM-DD HH:MM depending on if the date/time is within 24h of now */
    public static synchronized String toYYYYMMDD_HHMM_smart(Date date) {
        if (Math.abs(System.currentTimeMillis()-date.getTime())<(24l*60*60*1000)) {
            return HHMM.format(date);
        } else {
            return YYYYMMDD_HHMM.format(date);
        }
    }
    
    /** @return HH:MM or YYYY-MM-DD HH:MM depending on if the date/time is within 24h of now */
    public static synchronized String millisToYYYYMMDD_HHMM_smart(long millis) {
        return toYYYYMMDD_HHMM_smart(new Date(millis));
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    public static String unitToString(TimeUnit unit) {
        if      (unit == TimeUnit.NANOSECONDS)  return "ns";
        else if (unit == TimeUnit.MICROSECONDS) return "µs";
        else if (unit == TimeUnit.MILLISECONDS) return "ms";
        else if (unit == TimeUnit.SECONDS)      return "s";
        else if (unit == TimeUnit.MINUTES)      return "min";
        else if (unit == TimeUnit.HOURS)        return "h";
        else if (unit == TimeUnit.DAYS)         return "d";
        else                                    return "[unknown unit]";
    }
    
    public static String nanosToShortDuration(long nanos) {
        if (nanos<1000) return nanos+" ns";
        
        // Each step rounds the already rounded value. For example, 999,600 ns gives 1000 µs, and
        // that gives "1 ms".
        long micros = Math.round(nanos / 1000.0);
        if (micros<1000) return micros+" µs";
        
        long millis = Math.round(micros / 1000.0);
        return millisToShortDuration(millis);
    }
    
    public static String millisToShortDuration(long millis) {
        if (millis<1000) return millis+" ms";
        
        // Rounding can carry into the next unit. For example, 89,999 ms gives 90 s, and round(1.5)
        // makes that "2 min".
        long secs = Math.round(millis / 1000.0);
        if (secs<60) return secs+" s";
        
        long mins = Math.round(secs / 60.0);
        if (mins<60) return mins+" min";
        
        long hours = Math.round(mins / 60.0);
        if (hours<24) return hours+" h";
        
        long days = Math.round(hours / 24.0);
        return days+" d";
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    /**
     * tries to interpret the given string as either "now", a relative time, a time in millis, "yyyy-MM-dd HH:mm:ss", 
     * "yyyy-MM-dd HH:mm" or "yyyy-MM-dd", @return in this order; or null
     * <p>relative times are
     * <ul>
     *   <li>a negative number, e.g. -1 means one milliseconds ago</li>
     *   <li>a number with a leading '+', e.g. +1 means one milliseconds from now</li>
     * </ul>
     */
    public static synchronized Date fromString(String dateString) {
        if (dateString==null || dateString.isEmpty()) return null;
        
        // check for "now"
        if (dateString.equalsIgnoreCase("now")) return new Date();
        
        try {
            // try to parse a number of millis, e.g. "<millis since epoch>", "-<milliseconds ago>" and at least with the "+" prefix "+<milliseconds from now>"
            long millis = Long.parseLong(dateString);
            // parseLong accepts a leading '+', so the sign is read from the string. Negative or
            // '+' numbers are offsets from now, and other numbers are absolute epoch millis.
            // Example: "-86400000" is one day ago.
            if (millis<0 || dateString.trim().charAt(0)=='+') {
                millis = System.currentTimeMillis() + millis;
            }
            return new Date(millis);
        } catch (NumberFormatException e) {
            // try to parse a date in "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" format,
            // whichever matches first.
            Date date = fromYYYYMMDD_HHMMSS(dateString);
            if (date==null) date = fromYYYYMMDD_HHMM(dateString);
            if (date==null) date = fromYYYYMMDD(dateString);
            return date;
        }
        
    }
    
    public static synchronized long millisFromString(String dateString) {
        Date date = fromString(dateString);
        // Null, empty or unparseable input gives 0.
        return date!=null ? date.getTime() : 0;
    }
    
    /**
     * tries to interpret the given string as either a date as accepted by {@link #fromString(String)}
     * or a duration relative to the reference time, @return in this order; or throws an exception
     */
    public static synchronized Date fromDateOrDurationFrom(String dateOrDuration, Date referenceTime) {
        return fromDateOrDurationFrom(dateOrDuration, referenceTime.getTime());
    }
    
    /**
     * tries to interpret the given string as either a date as accepted by {@link #fromString(String)}
     * or a duration relative to the reference time, @return in this order; or throws an exception
     */
    public static synchronized Date fromDateOrDurationFrom(String dateOrDuration, long referenceTime) {
        // Plain numbers are handled by fromString and are therefore relative to now, not to
        // referenceTime. Only strings that fromString rejects reach the duration parser.
        Date date = fromString(dateOrDuration);
        if (date!=null) return date;
        
        Long duration = DurationFormat.tryParseToMillis(dateOrDuration);
        if (duration!=null) {
            // A negative duration moves back from referenceTime. For example, "-1d" from midnight
            // gives the previous midnight on a 24-hour day.
            long millis = referenceTime + duration;
            return new Date(millis);
        }
        
        throw new RuntimeException("unknown date or duration format: "+dateOrDuration);
    }
    
    /** the same as {@link #fromDateOrDurationFrom(String, long)}, @return milliseconds */
    public static synchronized long millisFromDateOrDurationFrom(String dateOrDuration, Date referenceTime) {
        return millisFromDateOrDurationFrom(dateOrDuration, referenceTime.getTime());
    }
    
    /** the same as {@link #fromDateOrDurationFrom(String, long)}, @return milliseconds */
    public static synchronized long millisFromDateOrDurationFrom(String dateOrDuration, long referenceTime) {
        // Unparseable input throws a RuntimeException here; it does not become 0.
        Date date = fromDateOrDurationFrom(dateOrDuration, referenceTime);
        return date!=null ? date.getTime() : 0;
    }
    
    /**
     * tries to interpret the given string as either a date as accepted by {@link #fromString(String)}
     * or a duration relative to now, @return in this order; or throws an exception
     */
    public static synchronized Date fromDateOrDurationFromNow(String dateOrDuration) {
        return fromDateOrDurationFrom(dateOrDuration, System.currentTimeMillis());
    }
    
    /** the same as {@link #fromDateOrDurationFromNow(String)}, @return milliseconds */
    public static synchronized long millisFromDateOrDurationFromNow(String dateOrDuration) {
        return millisFromDateOrDurationFrom(dateOrDuration, System.currentTimeMillis());
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    public static synchronized String format(SimpleDateFormat f, Date date) {
        return f.format(date);
    }
    
    public static synchronized String format(SimpleDateFormat f, Instant instant) {
        return f.format(Date.from(instant));
    }
    
    public static String format(DateTimeFormatter f, Date date) {
        return format(f, date.toInstant());
    }
    
    public static String format(DateTimeFormatter f, Instant instant) {
        // A pattern with date or time fields cannot read them from a bare Instant. Converting it
        // to the system zone first supplies those fields.
        return f.format(instant.atZone(ZoneId.systemDefault()));
    }
    
    public static String format(DateTimeFormatter f, LocalDateTime localDateTime) {
        return f.format(localDateTime);
    }
    
    public static Instant endOfDayToInstant(LocalDate day) {
        Instant instant = day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
        // 1 ms before the next day's start gives the last millisecond, 23:59:59.999 also on a
        // 23- or 25-hour day.
        return instant.minus(1, ChronoUnit.MILLIS);
    }
    
    public static long endOfDayToMillis(LocalDate day) {
        Instant endOfDay = endOfDayToInstant(day);
        return endOfDay.toEpochMilli();
    }
    
    /* ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- */
    
    public static void main(String[] args) {
        // Printed results depend on the current time and the system zone.
        System.out.println(fromString("now"));
        System.out.println(fromString("2023-10-02"));
        System.out.println(fromString("2023-10-02 09:54"));
        System.out.println(fromString("2023-10-02 09:54:30"));
        System.out.println(fromString("1696140000000"));
        System.out.println(fromString("-86400000"));
        System.out.println(fromString("+86400000"));
        System.out.println();
        System.out.println(fromDateOrDurationFromNow("2023-10-01"));
        System.out.println(fromDateOrDurationFromNow("-1d"));
        System.out.println(fromDateOrDurationFrom("2023-10-01", fromString("2023-10-02")));
        System.out.println(fromDateOrDurationFrom("-1d", fromString("2023-10-02")));
    }
    
}
