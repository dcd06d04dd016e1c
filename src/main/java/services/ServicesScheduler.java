/*
 * Looks up the SDK's job ids among this app's pending JobScheduler jobs and schedules only the
 * missing ones through MceJobService and GeofenceScheduler, unless a full reschedule is asked for.
 */
package services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import app.location.GeofenceScheduler;
import app.location.LocationSettings;
import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * Makes sure the SDK's periodic jobs in {@link MceJobService} are scheduled: the event flush and,
 * while location is enabled, the location verification.
 */
public class ServicesScheduler {

    private final Context context;

    /**
     * @param context the context
     */
    public ServicesScheduler(Context context) {
        // Keeps the application context so the scheduler does not hold on to an activity or
        // service.
        this.context = context.getApplicationContext();
    }

    /**
     * Schedules the jobs that are not scheduled.
     *
     * @param reschedule true to schedule every job anew, e.g. after a setting changed
     */
    public void ensureServices(boolean reschedule) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // When reschedule is true, short-circuiting skips the pending-jobs lookup and the flush
        // job is scheduled again.
        if (reschedule || !isScheduled(scheduler, MceJobService.FLUSH_JOB_ID)) {
            MceJobService.scheduleEventFlush(context);
        }
        // The location job is only looked at while location is enabled; when location is off, a
        // location job already scheduled is left as it is, not cancelled.
        if (LocationSettings.isLocationEnabled(context) && (reschedule || !isScheduled(scheduler, MceJobService.LOCATION_JOB_ID))) {
            GeofenceScheduler.schedule(context, false);
        }
    }

    private static boolean isScheduled(JobScheduler scheduler, int id) {
        // A linear scan of every pending job of this app; the first id match is enough.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
