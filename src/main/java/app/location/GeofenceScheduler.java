/*
 * Schedules the periodic location verification job and can also start a verification at once.
 */
package app.location;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Schedules the location verification.
 */
public class GeofenceScheduler {

    /**
     * (Re)schedules the periodic location verification job at the location responsiveness.
     *
     * @param context the context
     * @param now     whether to verify at once too
     */
    public static void schedule(Context context, boolean now) {
        // The job interval comes from the stored location responsiveness setting, so calling this
        // again reschedules with the current value.
        MceJobService.scheduleLocationVerification(context, LocationSettings.getLocationResponsiveness(context));
        if (now) {
            // With startThread true, verifyLocations checks that location is enabled and then runs
            // the verification on a new thread, so this returns at once.
            LocationManager.verifyLocations(context, true);
        }
    }
}
