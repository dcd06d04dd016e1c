/*
 * Converts Date field values to and from epoch milliseconds for INTEGER columns and keeps null as
 * NULL in both directions. DataStore's Dao calls it for fields whose typeTemplate is DateType.
 */
package db;

import android.database.Cursor;

import java.util.Date;

/**
 * The column type of a Date field: the date is stored as epoch milliseconds in an INTEGER column,
 * a null date as NULL.
 */
public class DateType {

    /**
     * @param date the field's value
     * @return the value to store
     */
    public static Long toColumn(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * @param cursor the cursor at a row
     * @param index  the column's index
     * @return the stored date, null when the column is NULL
     */
    public static Date fromColumn(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }
}
