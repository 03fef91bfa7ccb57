/*
 * Stand-in for the maker's utility package t3.utils, which is not available: the date helpers the
 * JSON and HTML reports call, on Joda-Time.
 */
package t3.utils.datetime;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class Formatters {

    private Formatters() {
    }

    /** @return the instant of the date in the time zone with the given id, e.g. "UTC". */
    public static DateTime convertToTimeZone(Date date, String zone) {
        return new DateTime(date, DateTimeZone.forID(zone));
    }

    /** @return ISO 8601 date and time with milliseconds and the zone offset. */
    public static DateTimeFormatter getIsoWithOffsetFormatter() {
        return ISODateTimeFormat.dateTime();
    }
}
