// Stand-in for PersianDate (com.github.samanzamani:PersianDate, not on Maven Central): a moment in
// the Persian (Jalali) calendar, with the members the app calls.
package saman.zamani.persiandate;

import java.util.Calendar;
import java.util.Date;

public class PersianDate {
    private static final String[] DAY_NAMES = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private final Calendar calendar = Calendar.getInstance();
    private int shYear;
    private int shMonth;
    private int shDay;

    public PersianDate(Long timeInMilliSecond) {
        calendar.setTimeInMillis(timeInMilliSecond);
        toJalali();
    }

    public PersianDate(Date date) {
        this(date.getTime());
    }

    /** Day name, day, month name, year and time, e.g. "شنبه 1 فروردین 1403 08:30:00". */
    @Override
    public String toString() {
        // Calendar counts Sunday as 1; the Persian week starts on Saturday
        String dayName = DAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) % 7];
        return String.format(java.util.Locale.ROOT, "%s %d %s %d %02d:%02d:%02d", dayName, shDay,
                MONTH_NAMES[shMonth - 1], shYear, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /** The Gregorian date of the calendar as Jalali year, month and day (arithmetic calendar). */
    private void toJalali() {
        int gy = calendar.get(Calendar.YEAR);
        int gm = calendar.get(Calendar.MONTH) + 1;
        int gd = calendar.get(Calendar.DAY_OF_MONTH);
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666L + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        shYear = (int) jy;
        if (days < 186) {
            shMonth = 1 + (int) (days / 31);
            shDay = 1 + (int) (days % 31);
        } else {
            shMonth = 7 + (int) ((days - 186) / 30);
            shDay = 1 + (int) ((days - 186) % 30);
        }
    }
}
