/*
 * Runs the SDK's two periodic jobs, told apart by their ids. schedule registers each job with the
 * platform JobScheduler at a clamped period. onStartJob hands the event flush or the location
 * verification to a worker thread, which reports completion when the work returns.
 */
package co.ralbevio.mobile.push.sdk.job;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import app.location.LocationManager;
import services.ServicesScheduler;
import settings.SdkSettings;
import tracking.EventTracker;

/**
 * Runs the SDK's periodic work: the event flush and the location verification.
 */
public class MceJobService extends JobService {

    /** The id of the location verification job. */
    public static final int LOCATION_JOB_ID = 7301;

    /** The id of the event flush job. */
    public static final int FLUSH_JOB_ID = 7302;

    /**
     * (Re)schedules the periodic location verification.
     *
     * @param context        the context
     * @param intervalMillis the time between verifications; the platform allows no less than 15 minutes
     */
    public static void scheduleLocationVerification(Context context, long intervalMillis) {
        schedule(context, LOCATION_JOB_ID, intervalMillis);
    }

    /**
     * (Re)schedules the periodic event flush at the metric interval.
     *
     * @param context the context
     */
    public static void scheduleEventFlush(Context context) {
        schedule(context, FLUSH_JOB_ID, SdkSettings.getMetricTimeInterval(context));
    }

    /**
     * Scheduling with an id already in use replaces that job, so calling again changes its period.
     * For example, a 5 minute request is raised to JobInfo.getMinPeriodMillis().
     */
    private static void schedule(Context context, int id, long intervalMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(id, new ComponentName(context, MceJobService.class))
                .setPeriodic(Math.max(intervalMillis, JobInfo.getMinPeriodMillis()))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /**
     * Schedules the SDK's periodic jobs anew when the SDK starts.
     *
     * @param app the application
     */
    public static void initialize(Application app) {
        new ServicesScheduler(app).ensureServices(true);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Runnable work;
        // An id this service does not know returns false, telling the platform that no work is in
        // progress.
        if (params.getJobId() == FLUSH_JOB_ID) {
            work = () -> EventTracker.flush(getApplicationContext());
        } else if (params.getJobId() == LOCATION_JOB_ID) {
            work = () -> LocationManager.verifyLocations(getApplicationContext(), false);
        } else {
            return false;
        }
        // onStartJob runs on the main thread, so the work goes to its own thread. Returning true
        // keeps the job open until jobFinished is called.
        new Thread(() -> {
            work.run();
            // false asks for no retry; the periodic schedule still runs the job again at its next
            // period.
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped early is not rescheduled, and the worker thread is
        // not interrupted.
        return false;
    }
}
