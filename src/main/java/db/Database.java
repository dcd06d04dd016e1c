package db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a SQLite database and the entity classes whose tables it holds. A {@link DataStore}
 * opened with the annotated class creates these tables.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Database {

    /**
     * @return the database's file name
     */
    String name();

    /**
     * @return the entity classes, each annotated with {@link Table}
     */
    Class<?>[] tables();

    /**
     * Names the table that stores an entity class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Table {

        /**
         * @return the table's name
         */
        String name();
    }

    /**
     * Maps an entity field to a column. String fields are TEXT; int, long and boolean fields are
     * INTEGER (a boolean as 0 or 1); a Date field takes {@link DateType} as its typeTemplate.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Column {

        /**
         * @return the column's name
         */
        String name();

        /**
         * @return whether the column is NOT NULL
         */
        boolean notNull() default false;

        /**
         * @return whether the column is (part of) the table's primary key
         */
        boolean primaryKey() default false;

        /**
         * @return whether the column holds the entity's id; update finds the row by it
         */
        boolean id() default false;

        /**
         * @return the order of an index on the column ("ASC" or "DESC"), empty for no index
         */
        String index() default "";

        /**
         * @return the class that says how the field is stored; Object for the field's own type
         */
        Class<?> typeTemplate() default Object.class;
    }
}
