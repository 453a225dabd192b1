// Stand-in for the Persian date picker library (ir.hamsaa.persiandatepicker, not on Maven Central):
// the listener of PersianDatePickerDialog, with the member the app calls.
package ir.hamsaa.persiandatepicker.api;

public interface PersianPickerListener {
    void onDateSelected(PersianPickerDate date);
}
