package de.allara.dipit.dips.birthday;

import android.util.Pair;

import de.allara.dipit.model.DataValidInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BirthdayInfo extends DataValidInfo {
    public String name;
    public long contactId;
    public Date date;
    private boolean yearGiven;

    public BirthdayInfo(String name, String data, long id) throws DateNotParsedException {
        // The data is marked valid by default.
        this(name, data, id, true);
    }

    public BirthdayInfo(String name, String data, long id, boolean isDataValid) throws DateNotParsedException {
        super(isDataValid);
        List<Pair<SimpleDateFormat, Boolean>> formats = new ArrayList<Pair<SimpleDateFormat, Boolean>>();

        // Formats are tried in order and the first that parses wins. The Boolean records whether
        // the format includes a year. Default-locale month names are tried before English ones.
        formats.add(new Pair<SimpleDateFormat, Boolean>(new SimpleDateFormat("d MMM yyyy", Locale.getDefault()), true));
        formats.add(new Pair<SimpleDateFormat, Boolean>(new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH), true));
        // "-yyyy-MM-dd" comes first: "yyyy-MM-dd" would read "-1992-09-23" as a year BC.
        formats.add(new Pair<SimpleDateFormat, Boolean>(new SimpleDateFormat("-yyyy-MM-dd"), true));
        formats.add(new Pair<SimpleDateFormat, Boolean>(new SimpleDateFormat("yyyy-MM-dd"), true));
        // Without a year, SimpleDateFormat puts the date in 1970. That is why yearGiven is false
        // here and getAge returns -1.
        formats.add(new Pair<SimpleDateFormat, Boolean>(new SimpleDateFormat("--MM-dd"), false));
        formats.add(new Pair<SimpleDateFormat, Boolean>(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()), true));
        formats.add(new Pair<SimpleDateFormat, Boolean>(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH), true));

        for (Pair<SimpleDateFormat, Boolean> f : formats) {
            try {
                // Parsing is lenient by default and stops at the end of the pattern, ignoring
                // trailing text. A null string throws, is caught, and so leads to
                // DateNotParsedException.
                date = f.first.parse(data);
                if (date != null) {
                    yearGiven = f.second;
                    break;
                }
            } catch (Exception ex) {
                // proceed!
            }
        }

        // The exception is thrown before name and contactId are assigned.
        if (date == null) {
            throw new DateNotParsedException(data);
        }

        this.name = name;
        this.contactId = id;
    }

    public int getDateField(int field) {
        Calendar cal = Calendar.getInstance();
        // Fields are read in the default time zone, the same zone the formats parsed in, so day
        // and month match the stored text.
        cal.setTime(date);
        return cal.get(field);
    }

    /**
     * MONTH and DAY_OF_MONTH are formatted specially
     *
     * @param field obtains information from the date provided in the constructor
     * @return a string for the field, formatted
     */
    public String getFormattedDateField(int field) {
        switch (field) {
            case Calendar.MONTH:
                // "MMM" gives the short month name in the default locale; "dd." gives a two-digit
                // day with a dot, e.g. "05.".
                return new SimpleDateFormat("MMM").format(date);
            case Calendar.DAY_OF_MONTH:
                return new SimpleDateFormat("dd.").format(date);
            default:
                return String.valueOf(getDateField(field));
        }
    }

    public int getAge() {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // -1 marks an unknown year; callers check for this value. A birthday already passed this
        // year is next year's, so the age is one more.
        boolean passed = cal.get(Calendar.MONTH) < now.get(Calendar.MONTH) || (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) < now.get(Calendar.DAY_OF_MONTH));
        return yearGiven ? now.get(Calendar.YEAR) - cal.get(Calendar.YEAR) + (passed ? 1 : 0) : -1;
    }

    /**
     * This is an inner (non-static) class, so it needs an enclosing instance. Inside the
     * constructor the current object serves as that instance.
     */
    public class DateNotParsedException extends Exception {

        public DateNotParsedException(String data) {
            super("Date '" + data + "' could not be parsed.");
        }
    }
}
