package date;

/** dateutil.DateTextBinder under the name the older activation screen uses: format fills the Gregorian fields. */
public class DateTextBinder extends dateutil.DateTextBinder {

    public void format(DateModel date) {
        bind(date);
    }
}
