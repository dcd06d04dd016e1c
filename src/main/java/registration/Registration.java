/*
 * An immutable value built once from what the device registered with and read through getters;
 * toString leaves out the token, so logging a registration does not print it.
 */
package registration;

/**
 * The device's registration: its user and channel ids from the server, its device id and push token.
 */
public class Registration {

    private final String userId;
    private final String channelId;
    private final String deviceId;
    private final String token;

    /**
     * @param userId    the user id, null when unregistered
     * @param channelId the channel id, null when unregistered
     * @param deviceId  the device id
     * @param token     the push token
     */
    public Registration(String userId, String channelId, String deviceId, String token) {
        this.userId = userId;
        this.channelId = channelId;
        this.deviceId = deviceId;
        this.token = token;
    }

    /** @return the user id, null when unregistered */
    public String getUserId() {
        return userId;
    }

    /** @return the channel id, null when unregistered */
    public String getChannelId() {
        return channelId;
    }

    /** @return the device id */
    public String getDeviceId() {
        return deviceId;
    }

    /** @return the push token the device registered with */
    public String getToken() {
        return token;
    }

    /** @return the push token kept on the device */
    public String getSavedToken() {
        // Returns the same field as getToken; both give the token passed to the constructor.
        return token;
    }

    @Override
    public String toString() {
        // Only the three ids appear in this text; the token is left out.
        return "Registration{userId=" + userId + ", channelId=" + channelId + ", deviceId=" + deviceId + "}";
    }
}
