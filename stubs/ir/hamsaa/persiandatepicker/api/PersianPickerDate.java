// Stand-in for the Persian date picker library (ir.hamsaa.persiandatepicker, not on Maven Central):
// the date the picker hands to its listener.
package ir.hamsaa.persiandatepicker.api;

public class PersianPickerDate {
    private final int year;
    private final int month;
    private final int day;

    public PersianPickerDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
