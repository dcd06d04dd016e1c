package app.notification;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import actions.DefaultNotificationAction;
import util.Logger;

/**
 * The `CustomActionRegistry` contains the actions that have been registered.
 *
 */
public class CustomActionRegistry {

    /**
     * Handlers are held only in memory and must be registered again in every process. The database
     * only remembers which types were registered before.
     */
    private static final Map<String, NotificationAction> registeredActions = new ConcurrentHashMap<>();
    private static final NotificationAction defaultAction = new DefaultNotificationAction();
    /**
     * Built-in types never use fallbackAction. Without a handler they always resolve to
     * defaultAction.
     */
    private static final Set<String> builtInActions = new HashSet<>();
    private static NotificationAction fallbackAction = null;

    static {
        builtInActions.add("dial");
        builtInActions.add("custom");
        builtInActions.add("openApp");
        builtInActions.add("url");
    }

    /**
     * Gets the registered actions.
     *
     * @return The set of registered actions.
     */
    public static Set<NotificationAction> getRegisteredActions() {
        // Copy, so callers cannot alter the registry. A handler registered for several types
        // appears once.
        return new HashSet<>(registeredActions.values());
    }

    /**
     * Gets the action.
     *
     * @param context    the application context
     * @param actionType the type of the action
     * @return the action, or the default action if there is no defined action
     */
    public static NotificationAction getAction(Context context, String actionType) {

        //  Identify the custom action based on the action type.
        NotificationAction action = registeredActions.get(actionType);

        //  Get access to the action registry.
        ActionDatabase actionStore = new ActionDatabase(context);
        // Precedence is: registered handler, then DelayedNotificationAction if a record exists,
        // then defaultAction for built-in types or when no fallback is set, otherwise
        // fallbackAction.
        CustomActionDao actionAccess = actionStore.getCustomActionDao();
        List<CustomAction> results = actionAccess.findByActionType(actionType);
        // A stored record means the type was registered in an earlier process, so the action is
        // saved for replay instead of going to a default handler.
        if (action == null && results.size() > 0) {
            action = new DelayedNotificationAction();
            // If the action is not registered, then return a delayed notification action to
            // store the action until a handler is registered.
        }

        //  Update the last push date for the custom action.
        if (results.size() > 0) {
            // Only the first record is stamped, since registerAction inserts one per type.
            CustomAction record = results.get(0);
            record.updateLastPush();
            actionAccess.update(record);
        }

        if (action == null) {
            // For example, "url" with no handler or record returns defaultAction even when a
            // fallback is set.
            if (builtInActions.contains(actionType) || fallbackAction == null) {
                return defaultAction;
            } else {
                action = fallbackAction;
            }
        }

        return action;
    }

    /**
     * Registers the action for notification actions of this type.
     *
     * @param context    the application context
     * @param actionType the type of the action
     * @param action     the action, - if it is null, then it will remove the action
     */
    public static void registerAction(Context context, String actionType, NotificationAction action) {

        // A null type is ignored silently, whereas a null action unregisters the type.
        if (actionType == null) {
            return;
        }

        ActionDatabase actionStore = new ActionDatabase(context);

        CustomActionDao customActionAccess = actionStore.getCustomActionDao();
        // Returning here also skips the in-memory registration.
        if (customActionAccess == null) {
            Logger.log("MceNotificationActionRegistry", "customActionAccess is null");
            return;
        }
        List<CustomAction> results = customActionAccess.findByActionType(actionType);

        // Deleting the record means later pushes for this type are no longer stored for replay.
        if (action == null) {
            registeredActions.remove(actionType);
            if (results.size() > 0) {
                // If the user clears the action, just remove the custom action record.
                customActionAccess.deleteByActionType(actionType);
            }
        } else {
            // Update the action registry with the current action.
            registeredActions.put(actionType, action);

            // An existing record means pushes may have been saved while no handler existed.
            if (results.size() > 0) {
                CustomAction record = results.get(0);
                record.updateLastRegistered();
                customActionAccess.update(record);

                // If the custom action record previously existed, we need to deliver any missed actions
                // that have not been delivered yet.
                MissedActionDao missedActionAccess = actionStore.getMissedActionDao();
                List<MissedAction> missedActions = missedActionAccess.findUndeliveredByActionType(actionType);
                for (MissedAction missedAction : missedActions) {
                    // To make sure we don't deliver an action twice, we update the action to be delivered
                    // and then handle the action in a separate step.
                    missedAction.markDelivered();
                    missedActionAccess.update(missedAction);
                    // If handle throws, the loop stops. This action stays marked delivered, and
                    // the remaining ones are replayed at the next registration.
                    action.handle(context, missedAction.getActionType(), missedAction.getActionName(),
                            missedAction.getAttribution(), missedAction.getMailingId(),
                            missedAction.getPayloadMap(), missedAction.isFromNotification());
                }
            } else {
                // This is the first time registering the custom action so we store a record with
                // the action type and the time it was registered.
                Logger.log("MceNotificationActionRegistry", "Registering Custom Action " + actionType);
                // First registration only stores the record, because nothing can have been saved
                // for replay yet.
                customActionAccess.insert(new CustomAction(actionType));
            }

        }
    }
}
