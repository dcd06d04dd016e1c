/*
 * Lists the SDK event types; ACTION_NOT_YET_REGISTERED is the only one.
 */
package mce.sdk;

/**
 * The SDK events that are broadcast to the app's own package.
 */
public enum EventType {
    ACTION_NOT_YET_REGISTERED
}
