/*
 * States a stored registration holds; register sets REGISTERED after the server returns ids.
 */
package mce.sdk;

/**
 * The device's registration state with the SDK's server.
 */
public enum RegistrationState {
    UNREGISTERED,
    UPDATING,
    REGISTERED,
    STOPPED
}
