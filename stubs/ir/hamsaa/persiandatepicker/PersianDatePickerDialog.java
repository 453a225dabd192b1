// Stand-in for the Persian date picker library (ir.hamsaa.persiandatepicker, not on Maven Central):
// a dialog with year / month / day wheels of the Persian calendar, with the members the app calls.
package ir.hamsaa.persiandatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

public class PersianDatePickerDialog {
    /** As a max year: the current Persian year. */
    public static final int THIS_YEAR = -1;

    private final Context context;
    private String positive = "OK";
    private String negative = "Cancel";
    private boolean todayButtonVisible;
    private int minYear = 1300;
    private int maxYear = THIS_YEAR;
    private int initYear = 1360, initMonth = 1, initDay = 1;
    private Integer actionTextColor;
    private int actionTextSize;
    private int negativeTextSize;
    private int titleType;
    private boolean showInBottomSheet;
    private PersianPickerListener listener;

    public PersianDatePickerDialog(Context context) {
        this.context = context;
    }

    public PersianDatePickerDialog setPositiveString(String text) {
        positive = text;
        return this;
    }

    public PersianDatePickerDialog setNegativeString(String text) {
        negative = text;
        return this;
    }

    /**
     * Only stored: this stub shows no today button, though the library adds one when this is set.
     */
    public PersianDatePickerDialog setTodayButtonVisible(boolean visible) {
        todayButtonVisible = visible;
        return this;
    }

    public PersianDatePickerDialog setActionTextSize(int size) {
        actionTextSize = size;
        return this;
    }

    public PersianDatePickerDialog setNegativeTextSize(int size) {
        negativeTextSize = size;
        return this;
    }

    public PersianDatePickerDialog setMinYear(int year) {
        minYear = year;
        return this;
    }

    public PersianDatePickerDialog setMaxYear(int year) {
        maxYear = year;
        return this;
    }

    public PersianDatePickerDialog setInitDate(int year, int month, int day) {
        initYear = year;
        initMonth = month;
        initDay = day;
        return this;
    }

    public PersianDatePickerDialog setActionTextColor(int color) {
        actionTextColor = color;
        return this;
    }

    /**
     * Only stored, like the bottom-sheet choice: this stub always shows a plain AlertDialog
     * without a title.
     */
    public PersianDatePickerDialog setTitleType(int type) {
        titleType = type;
        return this;
    }

    public PersianDatePickerDialog setShowInBottomSheet(boolean bottomSheet) {
        showInBottomSheet = bottomSheet;
        return this;
    }

    public PersianDatePickerDialog setListener(PersianPickerListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        int lastYear = maxYear == THIS_YEAR ? currentPersianYear() : maxYear;
        NumberPicker year = wheel(minYear, lastYear, Math.min(Math.max(initYear, minYear), lastYear));
        NumberPicker month = wheel(1, 12, initMonth);
        // The day wheel always runs from 1 to 31, whatever month is chosen, unlike the library's,
        // which follows the month. The OK handler only clamps the day afterwards.
        NumberPicker day = wheel(1, 31, initDay);
        LinearLayout wheels = new LinearLayout(context);
        wheels.addView(day);
        wheels.addView(month);
        wheels.addView(year);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(wheels)
                .setPositiveButton(positive, (d, which) -> {
                    // Months 7 to 11 have 30 days, month 12 at most 30.
                    int days = month.getValue() <= 6 ? 31 : 30;
                    if (listener != null) {
                        listener.onDateSelected(new PersianPickerDate(year.getValue(), month.getValue(), Math.min(day.getValue(), days)));
                    }
                })
                .setNegativeButton(negative, null)
                .show();
        if (actionTextColor != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(actionTextColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(actionTextColor);
        }
        if (actionTextSize > 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(actionTextSize);
        }
        if (negativeTextSize > 0) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(negativeTextSize);
        }
    }

    private NumberPicker wheel(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    /** The Persian year begins at the March equinox, about 21 March. */
    private static int currentPersianYear() {
        Calendar now = Calendar.getInstance();
        boolean afterNowruz = now.get(Calendar.MONTH) > Calendar.MARCH
                || (now.get(Calendar.MONTH) == Calendar.MARCH && now.get(Calendar.DAY_OF_MONTH) >= 21);
        return now.get(Calendar.YEAR) - (afterNowruz ? 621 : 622);
    }
}
