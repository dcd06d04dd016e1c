/*
 * Opens a SQLite database described by annotations and reads and writes annotated entity objects
 * by reflection. The constructor reads the Database annotation of a class. The helper's onCreate,
 * which runs only when the file is new, builds one table per listed entity from its Column fields.
 * getDao creates a Dao subclass and binds it to the shared helper and to the entity type taken
 * from the subclass's generic superclass. Each Dao turns entities into ContentValues for insert
 * and update, and turns cursor rows back into new entities for find, matching columns by name.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A SQLite database described by a {@link Database} class. Opening it creates the tables of the
 * class's entities from their {@link Database.Table} and {@link Database.Column} annotations.
 */
public class DataStore {

    private final SQLiteOpenHelper helper;

    /**
     * Opens the database that dbClass names, creating its tables when it is new.
     *
     * @param context the context
     * @param dbClass the class annotated with {@link Database}
     */
    public DataStore(Context context, Class<?> dbClass) {
        final Database database = dbClass.getAnnotation(Database.class);
        // Version 1 has no upgrade steps, and onCreate runs only when the file does not yet exist,
        // so later table changes do not reach an existing database.
        helper = new SQLiteOpenHelper(context, database.name(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> table : database.tables()) {
                    createTable(db, table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // one version so far
            }
        };
    }

    private static void createTable(SQLiteDatabase db, Class<?> entity) {
        String table = entity.getAnnotation(Database.Table.class).name();
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        List<String> keys = new ArrayList<>();
        List<String> indexes = new ArrayList<>();
        for (Field field : columns(entity)) {
            Database.Column column = field.getAnnotation(Database.Column.class);
            // String fields become TEXT; every other type, including boolean and Date, becomes
            // INTEGER.
            sql.append(column.name()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            sql.append(", ");
            if (column.primaryKey()) {
                keys.add(column.name());
            }
            if (!column.index().isEmpty()) {
                // For table items, column count and index DESC, this gives CREATE INDEX
                // items_count ON items (count DESC).
                indexes.add("CREATE INDEX " + table + "_" + column.name() + " ON " + table
                        + " (" + column.name() + " " + column.index() + ")");
            }
        }
        // Example: a String id (primaryKey, notNull) and an int count in table items give CREATE
        // TABLE items (id TEXT NOT NULL, count INTEGER, PRIMARY KEY (id)). Several key columns
        // form a composite key in field order.
        sql.append("PRIMARY KEY (").append(String.join(", ", keys)).append("))");
        db.execSQL(sql.toString());
        for (String index : indexes) {
            db.execSQL(index);
        }
    }

    /**
     * Keeps only fields carrying Column, in getDeclaredFields order, which Java does not fix.
     * Reads look columns up by name, so that order does not affect them.
     */
    private static List<Field> columns(Class<?> entity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getDeclaredFields()) {
            if (field.isAnnotationPresent(Database.Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Gives an accessor of this database.
     *
     * @param daoClass a subclass of {@link Dao} with a no-arg constructor, typed with its entity
     * @return a new instance of daoClass bound to this database and its entity's table
     */
    public Dao<?> getDao(Class<? extends Dao<?>> daoClass) {
        try {
            // The no-arg constructor is called reflectively; a missing or inaccessible one ends in
            // the IllegalArgumentException below.
            Dao<?> dao = daoClass.getDeclaredConstructor().newInstance();
            // This works when daoClass directly extends Dao with a concrete type, e.g. ItemDao
            // extends Dao<Item>, whose first type argument is Item; otherwise these casts throw
            // ClassCastException.
            ParameterizedType type = (ParameterizedType) daoClass.getGenericSuperclass();
            dao.bind(helper, (Class<?>) type.getActualTypeArguments()[0]);
            return dao;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + daoClass, e);
        }
    }

    /**
     * Reads and writes the entities of one table.
     *
     * @param <T> the entity class
     */
    public static class Dao<T> {

        private SQLiteOpenHelper helper;
        private Class<T> entity;
        private String table;
        private List<Field> fields;

        @SuppressWarnings("unchecked")
        void bind(SQLiteOpenHelper helper, Class<?> entity) {
            this.helper = helper;
            this.entity = (Class<T>) entity;
            this.table = entity.getAnnotation(Database.Table.class).name();
            this.fields = columns(entity);
        }

        /**
         * Stores a new row.
         *
         * @param item the entity
         */
        public void insert(T item) {
            // insertOrThrow throws SQLException instead of returning -1, for example on a
            // duplicate primary key or a missing NOT NULL value.
            helper.getWritableDatabase().insertOrThrow(table, null, toValues(item));
        }

        /**
         * Writes an entity over the row with its primary key.
         *
         * @param item the entity
         * @return the number of rows changed
         */
        public int update(T item) {
            Query key = new Query();
            try {
                for (Field field : fields) {
                    Database.Column column = field.getAnnotation(Database.Column.class);
                    // Every primaryKey or id column becomes an equality condition. For example,
                    // key id 7 gives id = ? with args [7]. A null key value matches the rows where
                    // that column is NULL.
                    if (column.primaryKey() || column.id()) {
                        key.where(column.name(), "=", field.get(item));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // toValues writes all columns, key included, so the matched row takes every field of
            // item.
            return helper.getWritableDatabase().update(table, toValues(item), key.getSelection(), key.getArgs());
        }

        /**
         * Deletes the rows that a query selects.
         *
         * @param query the conditions
         * @return the number of rows deleted
         */
        public int delete(Query query) {
            // A query with no conditions has a null selection, which deletes every row.
            return helper.getWritableDatabase().delete(table, query.getSelection(), query.getArgs());
        }

        /**
         * Reads the rows that a query selects.
         *
         * @param query the conditions
         * @param order the ORDER BY clause without the keyword, null for none
         * @return the entities, in the given order
         */
        public List<T> find(Query query, String order) {
            List<T> items = new ArrayList<>();
            // A null selection reads the whole table, and order goes straight into ORDER BY.
            try (Cursor cursor = helper.getReadableDatabase().query(table, null, query.getSelection(),
                    query.getArgs(), null, null, order)) {
                while (cursor.moveToNext()) {
                    items.add(fromRow(cursor));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return items;
        }

        private ContentValues toValues(T item) {
            ContentValues values = new ContentValues();
            try {
                for (Field field : fields) {
                    Database.Column column = field.getAnnotation(Database.Column.class);
                    String name = column.name();
                    Object value = field.get(item);
                    // Null is tested first, so DateType.toColumn only receives non-null dates
                    // here.
                    if (value == null) {
                        values.putNull(name);
                    } else if (column.typeTemplate() == DateType.class) {
                        values.put(name, DateType.toColumn((Date) value));
                    } else if (value instanceof Boolean) {
                        // Booleans are stored as 1 or 0, which fromRow reads back with != 0.
                        values.put(name, (Boolean) value ? 1 : 0);
                    } else if (value instanceof Number) {
                        // int and long values go in as long, matching the INTEGER columns.
                        values.put(name, ((Number) value).longValue());
                    } else {
                        values.put(name, value.toString());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return values;
        }

        private T fromRow(Cursor cursor) throws ReflectiveOperationException {
            // Each row becomes a fresh entity, so the entity class needs a no-arg constructor.
            T item = entity.getDeclaredConstructor().newInstance();
            for (Field field : fields) {
                Database.Column column = field.getAnnotation(Database.Column.class);
                // Looking columns up by name keeps reads independent of the table's column order;
                // a column missing from the table throws IllegalArgumentException.
                int index = cursor.getColumnIndexOrThrow(column.name());
                Class<?> type = field.getType();
                if (column.typeTemplate() == DateType.class) {
                    field.set(item, DateType.fromColumn(cursor, index));
                } else if (type == boolean.class) {
                    field.setBoolean(item, cursor.getInt(index) != 0);
                } else if (type == int.class) {
                    field.setInt(item, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(item, cursor.getLong(index));
                } else {
                    field.set(item, cursor.getString(index));
                }
            }
            return item;
        }
    }
}
