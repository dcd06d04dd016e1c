// Stand-in for Firebase Analytics' FirebaseAnalytics: logEvent records the events, in order, where
// tests can read them; nothing is uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs analytics events.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /**
     * Kept for the whole process and never cleared, so a test sees events logged by earlier tests
     * unless it reads only what it adds.
     */
    private final List<LoggedEvent> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /**
     * @param context any context; the instance is process-wide, so it may be null
     * @return the single instance
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        // The context is ignored, so null works here; the library's getInstance needs a non-null
        // context.
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs an event.
     *
     * @param name the event name
     * @param params the parameters, copied; may be null
     */
    public void logEvent(String name, Bundle params) {
        // Every name is recorded as given, even null or over-long, and the params are not checked;
        // the library checks names and parameters and drops invalid events.
        LoggedEvent event = new LoggedEvent(name, params == null ? null : new Bundle(params));
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * @return a copy of the events logged so far, oldest first
     */
    public List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * One logged event.
     */
    public static final class LoggedEvent {

        private final String name;
        private final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        /** @return the event name */
        public String getName() {
            return name;
        }

        /** @return the parameters as logged, or null */
        public Bundle getParams() {
            return params;
        }
    }

    /**
     * Event names the library defines.
     */
    public static class Event {

        /** The user began checking out. */
        public static final String BEGIN_CHECKOUT = "begin_checkout";

        /** The user completed a purchase. */
        public static final String PURCHASE = "purchase";

        /** The user removed items from the cart. */
        public static final String REMOVE_FROM_CART = "remove_from_cart";

        private Event() {
        }
    }

    /**
     * Parameter names the library defines.
     */
    public static class Param {

        /** The currency, in ISO 4217 form. */
        public static final String CURRENCY = "currency";

        /** The item's brand. */
        public static final String ITEM_BRAND = "item_brand";

        /** The item's category. */
        public static final String ITEM_CATEGORY = "item_category";

        /** The item's id. */
        public static final String ITEM_ID = "item_id";

        /** The item's name. */
        public static final String ITEM_NAME = "item_name";

        /** The item's variant. */
        public static final String ITEM_VARIANT = "item_variant";

        /** The list of items. */
        public static final String ITEMS = "items";

        /** The item quantity. */
        public static final String QUANTITY = "quantity";

        /** The monetary value of the event. */
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
