// Stand-in for the messaging SDK's UserIdentity: who a personalized device belongs to.
package org.brarotro.mobile.messaging;

/**
 * Identifies a user for personalization.
 */
public class UserIdentity {

    private String externalUserId;

    /**
     * Creates an empty identity.
     */
    public UserIdentity() {
    }

    /**
     * @param externalUserId the app's own id of the user, may be null
     */
    public void setExternalUserId(String externalUserId) {
        this.externalUserId = externalUserId;
    }

    /** @return the app's own id of the user, or null */
    public String getExternalUserId() {
        return externalUserId;
    }
}
