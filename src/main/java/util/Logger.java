/*
 * Routes SDK log messages to android.util.Log and, once initialize has opened one, to an appended
 * log file in the app's files folder. Every public logging method funnels into print. print drops
 * messages below the current level, appends any categories, maps the level to a Log priority, then
 * hands a timestamped line to write. level and file are static and shared by all callers, and
 * initialize should run first: until it does, the level is info and nothing reaches the file.
 * write, flush and addProperty are synchronized on the class, so file lines from several threads
 * do not interleave.
 */
package util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mce.sdk.SdkConfig;

/**
 * The SDK's logger. Every message goes to android.util.Log when its level is at least the
 * configured one; with a log file configured it is also written to the app's files folder.
 */
public class Logger {

    /**
     * The tag used when a caller has none of its own.
     */
    public static final String DEFAULT_TAG = "MceSdk";

    /**
     * The log levels, lowest first.
     */
    public enum LogLevel {
        /**
         * Declaration order is the severity order, because print compares levels with compareTo;
         * moving a constant changes which messages pass the filter.
         */
        trace, verbose, debug, info, notice, warn, error, fatal;

        /**
         * Parses a level name, ignoring case.
         *
         * @param name the level name
         * @return the level, or {@link #error} for an unknown or missing name
         */
        public static LogLevel fromString(String name) {
            for (LogLevel level : values()) {
                // A null name is compared as "" and never matches, and surrounding spaces are
                // trimmed. So " Warn " gives warn, while "" or "warning" falls through to error.
                if (level.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return level;
                }
            }
            return error;
        }
    }

    /**
     * The active threshold; messages whose level sorts before it are dropped by print.
     */
    private static LogLevel level = LogLevel.info;
    private static final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Stays null until initialize opens the file, and while it is null write does nothing. Text
     * waits in the writer's buffer until flush is called or the buffer fills.
     */
    private static Writer file;

    /**
     * Applies the configuration: its log level, and a log file when it asks for one.
     *
     * @param context the application context
     * @param config  the SDK configuration
     * @return true when the logger is set up
     */
    public static synchronized boolean initialize(Context context, SdkConfig config) {
        // A configuration without a level falls back to error, not to the field's initial info.
        level = config.getLogLevel() != null ? config.getLogLevel() : LogLevel.error;
        // The file is opened at most once per process. A later call keeps the existing writer open
        // even if its configuration turns the log file off.
        if (config.isLogFile() && file == null) {
            try {
                // The true argument opens in append mode, so lines from earlier runs are kept.
                file = new FileWriter(new File(context.getFilesDir(), "mce.log"), true);
            } catch (IOException e) {
                Log.e(DEFAULT_TAG, "Failed to open the log file", e);
                // The level was already applied above, so a false result still leaves the new
                // level in force.
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a property that is written with the log.
     *
     * @param name  the property name
     * @param value its value
     */
    public static synchronized void addProperty(String name, String value) {
        properties.put(name, value);
        // The property line goes only to the file, never to android.util.Log, and it is written
        // whatever the current level.
        write("property " + name + "=" + value);
    }

    /**
     * Writes what the log file buffers.
     */
    public static synchronized void flush() {
        try {
            if (file != null) {
                file.flush();
            }
        } catch (IOException e) {
            Log.e(DEFAULT_TAG, "Failed to flush the log file", e);
        }
    }

    private static synchronized void write(String line) {
        try {
            if (file != null) {
                // Each line is the time formatted by DateUtils.format, a space, the text and a
                // newline.
                file.write(DateUtils.format(new Date()) + " " + line + "\n");
            }
        } catch (IOException e) {
            // Failures are reported only to android.util.Log, so a broken file never makes a
            // logging call throw.
            Log.e(DEFAULT_TAG, "Failed to write the log file", e);
        }
    }

    private static void print(LogLevel at, String tag, String message, Throwable t, String... categories) {
        // Example: with level info, debug gives a negative compareTo and is dropped, while info,
        // notice and fatal pass.
        if (at.compareTo(level) < 0) {
            return;
        }
        // Categories are appended in Arrays.toString form, for example "Saved [db, sync]". With an
        // empty array the message stands alone.
        String text = (categories != null && categories.length > 0) ? message + " " + Arrays.toString(categories) : message;
        // trace and verbose map to VERBOSE, debug to DEBUG, info and notice to INFO, warn to WARN,
        // and error and fatal to ERROR.
        int priority = at.compareTo(LogLevel.verbose) <= 0 ? Log.VERBOSE : at == LogLevel.debug ? Log.DEBUG
                : at.compareTo(LogLevel.notice) <= 0 ? Log.INFO : at == LogLevel.warn ? Log.WARN : Log.ERROR;
        // The full stack trace goes to android.util.Log, but the file line written next gets only
        // the Throwable's toString.
        Log.println(priority, tag, t == null ? text : text + "\n" + Log.getStackTraceString(t));
        write(at.name().toUpperCase(Locale.ROOT) + " " + tag + ": " + text + (t == null ? "" : " " + t));
    }

    /** Logs at info level. */
    public static void log(String tag, String message) {
        print(LogLevel.info, tag, message, null);
    }

    /** Logs at error level. */
    public static void e(String tag, String message) {
        print(LogLevel.error, tag, message, null);
    }

    /** Logs at trace level. */
    public static void trace(String tag, String message) {
        print(LogLevel.trace, tag, message, null);
    }

    /** Logs at verbose level. */
    public static void verbose(String tag, String message, String... categories) {
        print(LogLevel.verbose, tag, message, null, categories);
    }

    /** Logs at debug level. */
    public static void debug(String tag, String message, String... categories) {
        print(LogLevel.debug, tag, message, null, categories);
    }

    /** Logs at info level. */
    public static void info(String tag, String message, String... categories) {
        print(LogLevel.info, tag, message, null, categories);
    }

    /** Logs at notice level. */
    public static void notice(String tag, String message, String... categories) {
        print(LogLevel.notice, tag, message, null, categories);
    }

    /** Logs at warn level. */
    public static void warn(String tag, String message, String... categories) {
        print(LogLevel.warn, tag, message, null, categories);
    }

    /** Logs at warn level with its cause. */
    public static void warn(String tag, String message, Throwable cause) {
        print(LogLevel.warn, tag, message, cause);
    }

    /** Logs at warn level with its cause. */
    public static void warnWithCause(String tag, String message, Throwable cause) {
        // Resolves to the warn overload taking a Throwable, so the cause is kept and no categories
        // are added.
        warn(tag, message, cause);
    }

    /** Logs at error level. */
    public static void error(String tag, String message, String... categories) {
        print(LogLevel.error, tag, message, null, categories);
    }

    /** Logs at error level with its cause. */
    public static void error(String tag, String message, Throwable cause, String... categories) {
        print(LogLevel.error, tag, message, cause, categories);
    }

    /** Logs at error level with its cause. */
    public static void errorWithCause(String tag, String message, Throwable cause) {
        // Resolves to error(String, String, Throwable, String...) with an empty category array.
        error(tag, message, cause);
    }

    /** Logs at fatal level with its cause. */
    public static void fatal(String tag, String message, Throwable cause) {
        print(LogLevel.fatal, tag, message, cause);
    }

    /** Logs an exception at error level. */
    public static void exception(String tag, String message, Throwable cause, String... categories) {
        print(LogLevel.error, tag, message, cause, categories);
    }

    /** Logs at verbose level with categories. */
    public static void verboseWithCategories(String tag, String message, String... categories) {
        verbose(tag, message, categories);
    }

    /** Logs at debug level with categories. */
    public static void debugWithCategories(String tag, String message, String... categories) {
        debug(tag, message, categories);
    }

    /** Logs at info level with categories. */
    public static void infoWithCategories(String tag, String message, String... categories) {
        info(tag, message, categories);
    }

    /** Logs at warn level with categories. */
    public static void warnWithCategories(String tag, String message, String... categories) {
        warn(tag, message, categories);
    }

    /** Logs at error level with its cause and categories. */
    public static void errorWithCategories(String tag, String message, Throwable cause, String... categories) {
        error(tag, message, cause, categories);
    }
}
