/*
 * Converts Persian calendar dates to Gregorian through date.DateTextBinder.format and checks the
 * Gregorian fields it sets on the model, across new year days and a leap day.
 */
package dateutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTextBinderTest {

    /**
     * Lets format fill in the Gregorian fields from the Persian year, month and day, and returns
     * them as year-month-day without zero padding, e.g. "1981-3-21".
     */
    private static String bound(int year, int month, int day) {
        date.DateModel model = new date.DateModel();
        model.setYear(year);
        model.setMonth(month);
        model.setDay(day);
        new date.DateTextBinder().format(model);
        return model.getGregorianYear() + "-" + model.getGregorianMonth() + "-" + model.getGregorianDay();
    }

    @Test
    public void persianDate_boundToGregorianAcrossYearAndLeapDays() {
        assertEquals("1981-3-21", bound(1360, 1, 1));
        assertEquals("2000-12-31", bound(1379, 10, 11));
        // 1399 has a 30th of Esfand; the Gregorian 2020 had a 29th of February
        assertEquals("2021-3-20", bound(1399, 12, 30));
        assertEquals("2024-3-20", bound(1403, 1, 1));
    }
}
