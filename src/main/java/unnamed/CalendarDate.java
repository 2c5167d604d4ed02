package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Calendar;

/**
 * A class used to encapsulate a calendar date. The human readable
 * representation is a zero padded decimal form: "2008-04-26".
 * The value 0 for year, month and day at the same time is a null date.
 */
public class CalendarDate implements Comparable
{
    public int year;

    public int month;

    public int day;

    /**
     * Constructs a null date
     */
    public CalendarDate()
    {
        this.year = 0;
        this.month = 0;
        this.day = 0;
    }

    /**
     * Constructs the date with the given values
     * 
     * @param year
     * @param month
     * @param day
     * @exception KeyedException
     *                If the date is invalid (eg 31 April) and not a null date
     *                or if month is out of the range 1-12 or day is below 1
     */
    public CalendarDate(final int year, final int month, final int day) throws KeyedException 
    {
        // All-zero skips validation. Year is never range-checked, so year 0 with a valid month and
        // day is also accepted.
        if ((year != 0) || (month != 0) || (day != 0))
        {
            // Check the individual fields are in range, except "year"
            if ((month < 1) || (month > 12) || (day < 1))
            {
                throw new KeyedException(KeyedException.INVALID_DATE);
            }

            switch (month)
            {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    if (day > 31)
                    {
                        // Not a valid date
                        throw new KeyedException(KeyedException.INVALID_DATE);
                    }
                    break;

                case 4:
                case 6:
                case 9:
                case 11:
                    if (day > 30)
                    {
                        // Not a valid date
                        throw new KeyedException(KeyedException.INVALID_DATE);
                    }
                    break;

                case 2:
                    // Gregorian rule: 2000 is a leap year and 1900 is not. Year 0 counts as a leap
                    // year here.
                    final boolean leap = ((year % 400 == 0) || ((year % 100 != 0) && (year % 4 == 0)));

                    if (day > (leap ? 29 : 28))
                    {
                        // Not a valid date
                        throw new KeyedException(KeyedException.INVALID_DATE);
                    }
                    break;
            }

        }

        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Constructs the date from three consecutive fields in the {@code key}
     * @param key
     * @exception IOException
     *                If reading from the {@code key} fails
     * @exception KeyedException 
     * @preconditions the {@code key} is seeked to the first of the three fields
     */
    public CalendarDate(final DataInput key) throws IOException, KeyedException 
    {
        // Reads a two-byte unsigned year (0 to 65535), then a month byte and a day byte, in that
        // order.
        this(key.readUnsignedShort(), key.readUnsignedByte(), key.readUnsignedByte());
    }

    /**
     * A date with year zero counts as null; it sorts after any other date
     * @param other
     *            The CalendarDate object to compare against
     * @return negative, zero, or a positive value as this date is before, the
     *         same, or after {@code other}
     */
    public int compareDates(final CalendarDate other)
    {
        int result;

        // Only the year is tested here, so any date with year 0 sorts after every other date.
        final boolean thisIsNull = (this.year == 0);
        final boolean otherIsNull = (other.year == 0);

        if (thisIsNull && otherIsNull)
        {
            result = 0;
        }
        else if (thisIsNull)
        {
            result = 1;
        }
        else if (otherIsNull)
        {
            result = -1;
        }
        else
        {
            // Compared field by field: year, then month, then day.
            if (this.year < other.year)
            {
                result = -1;
            }
            else if (this.year > other.year)
            {
                result = 1;
            }
            else if (this.month < other.month)
            {
                result = -1;
            }
            else if (this.month > other.month)
            {
                result = 1;
            }
            else if (this.day < other.day)
            {
                result = -1;
            }
            else if (this.day > other.day)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
        }

        return result;
    }

    /**
     * A null date returns false
     * @return If the date is before today
     */
    public boolean isBeforeToday()
    {
        boolean result;

        // Here only the all-zero date counts as null.
        final boolean isNull = ((this.year == 0) && (this.month == 0) && (this.day == 0));

        if (isNull)
        {
            result = false;
        }
        else
        {
            final Calendar today = Calendar.getInstance();
            final int todaysYear = today.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1. Today comes from the default time zone.
            final int todaysMonth = today.get(Calendar.MONTH) + 1;
            final int todaysDay = today.get(Calendar.DATE);

            result = ((todaysYear > this.year) || ((todaysYear == this.year) && ((todaysMonth > this.month) || ((todaysMonth == this.month) && (todaysDay > this.day)))));
        }

        return result;
    }

    /**
     * @return the date in human readable form
     */
    public String toString()
    {
        // Month and day get two digits for 0 to 99, so month 4 and day 9 give "-04-09". The year
        // is not padded.
        return year + "-" + (month / 10) + (month % 10) + "-" + (day / 10) + (day % 10);
    }

    /**
     * @param o
     * @see #compareDates(CalendarDate)
     */
    public int compareTo(final Object o)
    {
        // Throws ClassCastException for other types and NullPointerException for null.
        return compareDates((CalendarDate)o);
    }
}
