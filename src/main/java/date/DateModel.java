package date;

/** The Persian date of the picker (dateutil.PersianDate under the name the older activation screen uses). */
public class DateModel extends dateutil.PersianDate {
}
