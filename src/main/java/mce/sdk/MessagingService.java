package mce.sdk;

import android.content.Context;

/**
 * What a messaging service that delivers pushes to the SDK implements.
 */
public interface MessagingService {

    /**
     * Gives the push token that the server sends pushes to.
     *
     * @param context the application context
     * @return the push token, or null when there is none yet
     */
    String getToken(Context context);
}
