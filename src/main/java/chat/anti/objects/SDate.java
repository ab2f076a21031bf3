package chat.anti.objects;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date split into the parts the screens show, in the device's time zone. Day, month (1 to 12),
 * hour and minute are two digits.
 */
public class SDate {
    private final Date date;
    private final Calendar calendar;

    private SDate(Date date) {
        this.date = date;
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(date);
    }

    public static SDate fromDate(Date date) {
        return new SDate(date);
    }

    /**
     * TODAY when the date falls on the current calendar day.
     */
    public static DateCheckResult checkDate(Date date) {
        if (date == null) return DateCheckResult.OLDER;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return sameDay ? DateCheckResult.TODAY : DateCheckResult.OLDER;
    }

    /**
     * The short month name; 0 is January.
     */
    public static String getMonthName(int month) {
        return new DateFormatSymbols().getShortMonths()[month];
    }

    private String pattern(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * A compact timestamp for file names, e.g. "20240305_142501".
     */
    public String format() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    public String formatTime() {
        return pattern("HH:mm");
    }

    public String formatDate() {
        return pattern("dd.MM.yyyy");
    }

    public String getYear() {
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    public String getMonth() {
        return twoDigits(calendar.get(Calendar.MONTH) + 1);
    }

    public String getDay() {
        return twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public String getHour() {
        return twoDigits(calendar.get(Calendar.HOUR_OF_DAY));
    }

    public String getMinute() {
        return twoDigits(calendar.get(Calendar.MINUTE));
    }

    public String getDayOfWeek() {
        return pattern("EEE");
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
