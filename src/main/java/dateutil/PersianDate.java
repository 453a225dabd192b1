package dateutil;

/**
 * A date of the Solar Hijri (Persian) calendar as the date picker gives it, with its Gregorian
 * equivalent once a DateTextBinder has bound it.
 */
public class PersianDate {
    private int year;
    private int month;
    private int day;
    private int gregorianYear;
    private int gregorianMonth;
    private int gregorianDay;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

    void setGregorian(int year, int month, int day) {
        gregorianYear = year;
        gregorianMonth = month;
        gregorianDay = day;
    }
}
