/*
 * A pipeline stage that turns every push it runs on into a queued event. run calls reportAlert,
 * which names the event with getStatus, fills its attributes with buildEventData and takes
 * attribution and mailing id from the push's pipeline. It then hands the event to EventTracker
 * without an immediate send. Subclasses can change the name or attributes by overriding the two
 * protected builders; any exception they throw is caught and logged in run, so reporting never
 * breaks the pipeline.
 */
package processing;

import android.content.Context;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import app.notification.Pipeline;
import app.notification.PushMessage;
import attributes.DataEntry;
import attributes.StringDataEntry;
import events.NotificationEvent;
import tracking.EventTracker;
import util.Logger;

/**
 * The "report" stage: reports each push it runs on as an event whose name is the push's status.
 */
public class ReportMessageProcessor implements Pipeline.StageHandler {

    /** The type of the events this stage reports. */
    public static final String EVENT_TYPE = "push";

    /**
     * Never stops the push.
     *
     * @return false
     */
    @Override
    public boolean shouldRun(Context context, PushMessage message, JSONObject params, Pipeline.StageMode mode) {
        // Returning false for every push and mode means this stage never asks to stop processing.
        return false;
    }

    /**
     * Reports the push.
     *
     * @param suppressed true when the push was not shown
     */
    @Override
    public void run(Context context, PushMessage message, JSONObject params, boolean suppressed, Pipeline.StageMode mode) {
        try {
            // The time is taken when the stage runs, not from the push itself.
            reportAlert(context, new Date(), message, suppressed, mode);
        } catch (Exception e) {
            Logger.error("ReportMessageProcessor", "Failed to report alert", e);
        }
    }

    /**
     * Queues the push's event: named by {@link #getStatus}, with {@link #buildEventData}'s
     * attributes and the pipeline's attribution and mailing id.
     *
     * @param context    the context
     * @param time       when the push was received
     * @param message    the push
     * @param suppressed true when the push was not shown
     * @param mode       how the push arrived
     * @throws Exception when the event can't be built
     */
    protected void reportAlert(Context context, Date time, PushMessage message, boolean suppressed, Pipeline.StageMode mode) throws Exception {
        Pipeline pipeline = message.getPipeline();
        // The false flag leaves the event in the queue for the periodic flush rather than sending
        // it now; a null pipeline makes this throw, which run logs.
        EventTracker.track(context, new NotificationEvent(EVENT_TYPE, getStatus(suppressed), time, buildEventData(suppressed, mode),
                pipeline.getAttribution(), pipeline.getMailingId()), false);
    }

    /**
     * @param suppressed true when the push was not shown
     * @param mode       how the push arrived
     * @return the event's attributes, a list that subclasses may add to: how the push arrived
     * @throws Exception when an attribute can't be built
     */
    protected List<DataEntry> buildEventData(boolean suppressed, Pipeline.StageMode mode) throws Exception {
        List<DataEntry> data = new LinkedList<>();
        // The enum constant's name is stored as is, so the attribute's value changes if a
        // StageMode constant is renamed.
        data.add(new StringDataEntry("mode", mode.name()));
        return data;
    }

    /**
     * @param suppressed true when the push was not shown
     * @return "suppressed" when the push was not shown, else "received"
     * @throws Exception when the status can't be told
     */
    protected String getStatus(boolean suppressed) throws Exception {
        return suppressed ? "suppressed" : "received";
    }
}
