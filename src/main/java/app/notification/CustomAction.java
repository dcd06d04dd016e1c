/*
 * Persistent record mapped to the custom_action table, one per registered action type.
 * CustomActionRegistry looks records up by type, refreshes lastRegistered when a handler is
 * registered again, and refreshes lastPush when getAction finds a record for the type. Identity
 * rests only on the random UUID id, so equals and hashCode ignore every other field.
 */
package app.notification;

import java.util.Date;
import java.util.UUID;

import db.DateType;
import util.DateUtils;

/**
 * Defines a custom action that has been registered.
 */
@db.Database.Table(name = "custom_action")
public class CustomAction {
    @db.Database.Column(name = "custom_action_id", notNull = true, primaryKey = true, id = true)
    private String customActionId;

    @db.Database.Column(name = "action_type", index = "ASC")
    private String actionType;

    @db.Database.Column(name = "last_registered", index = "ASC", typeTemplate = DateType.class)
    private Date lastRegistered;

    @db.Database.Column(name = "last_push", typeTemplate = DateType.class)
    private Date lastPush;

    public CustomAction() {

    }

    public CustomAction(String actionType) {
        // A fresh random UUID per instance, so two records built for the same type are still
        // unequal.
        customActionId = UUID.randomUUID().toString();
        this.actionType = actionType;
        lastRegistered = new Date();
    }

    public void updateLastPush() {
        // Only changes the field; the caller must pass the record to the dao's update to persist
        // it.
        lastPush = new Date();
    }

    public void updateLastRegistered() {
        lastRegistered = new Date();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomAction that = (CustomAction) o;
        return customActionId.equals(that.customActionId);
    }

    @Override
    public int hashCode() {
        return customActionId.hashCode();
    }

    @Override
    public String toString() {
        return "CustomAction{" +
                "id='" + customActionId + '\'' +
                ", actionType=" + actionType +
                ", lastRegistered=" + DateUtils.format(lastRegistered) +
                ", lastPush=" + DateUtils.format(lastPush) +
                '}';
    }
}
