/*
 * Handles taps on notification actions. It rebuilds the action context from the broadcast's extras
 * and hands it to the action registered for the notification type. It then records a notification
 * event and optionally dismisses the notification. Dispatcher actions go through one of two
 * helpers, and both cancel the notification and refresh registration state before dispatching. Any
 * Throwable is logged, so a malformed intent only abandons that one action.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.notification.ActionDispatcher;
import app.notification.ActionSink;
import app.notification.CustomActionRegistry;
import app.notification.NotificationAction;

import attributes.DataEntry;
import attributes.StringDataEntry;

import mce.sdk.RegistrationManager;

import events.NotificationEvent;

import tracking.EventTracker;

import util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotifActionReceiver
  extends BroadcastReceiver
{
  /**
   * Used for dispatcher actions on older API levels. The sink is optional; with none, the
   * notification is still cancelled.
   */
  private void dispatchAction(Context context, Intent intent, NotificationAction action, String type, String name, String attribution, String mailingId, Map<String, String> payload)
  {
    ActionDispatcher dispatcher = (ActionDispatcher)action;
    int notificationId = intent.getExtras().getInt("mce.notif.id");
    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    
    ActionSink sink = dispatcher.getSink();
    RegistrationManager.refreshState(context);
    if (sink != null) {
      sink.send(context, type, name, attribution, mailingId, payload);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  private void handleRemoteInputAction(Context context, Intent intent, NotificationAction action, String type, String name, String attribution, String mailingId, Map<String, String> payload)
  {
    ActionDispatcher dispatcher = (ActionDispatcher)action;
    int notificationId = intent.getExtras().getInt("mce.notif.id");
    
    // Reads typed reply text from the RemoteInput results attached to the intent.
    Bundle results = RemoteInput.getResultsFromIntent(intent);
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    String inputValue = results.getCharSequence("mce.input.value").toString();
    notificationManager.cancel(notificationId);
    RegistrationManager.refreshState(context);
    dispatcher.dispatch(context, type, name, attribution, mailingId, inputValue, payload, true);
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent == null) {
      return;
    }
    try
    {
      for (String key : intent.getExtras().keySet()) {
        Logger.info("NotifActionReceiver", "action extra: " + key + " -> " + intent.getExtras().get(key));
      }
      String type = intent.getStringExtra("MCE.notif.type");
      String name = intent.getStringExtra("MCE.notif.name");
      String attribution = intent.getStringExtra("MCE.attribution");
      String mailingId = intent.getStringExtra("MCE.mailingId");
      Logger.verbose("NotifActionReceiver", "onReceive attribution: " + attribution + ", mailingId: " + mailingId);
      // Builds the string map passed to the action. It holds the source alert, the "mce" payload,
      // the source id and the notification id, which becomes "0" when the extra is missing.
      Bundle payloadBundle = intent.getBundleExtra("MCE.payload");
      Map<String, String> payload = new HashMap<String, String>();
      payload.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE", intent.getExtras().getString("alert"));
      payload.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_PAYLOAD", intent.getExtras().getString("mce"));
      payload.put("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", intent.getExtras().getString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID"));
      payload.put("mce.notif.id", String.valueOf(intent.getExtras().getInt("mce.notif.id")));
      boolean cancelNotification = intent.getExtras().getBoolean("mce.notif.cancel");
      // The payload bundle is required; without it the call throws and no action runs. Its entries
      // are added last, so a key that repeats a fixed one replaces it.
      for (String key : payloadBundle.keySet()) {
        payload.put(key, payloadBundle.get(key).toString());
      }
      NotificationAction action = CustomActionRegistry.getAction(context, type);
      Logger.info("NotifActionReceiver", "Handling notification action: type: " + type + ", name: " + name + " , attribution: " + attribution + ", payload: " + payload + " with action: " + action);
      if (action instanceof ActionDispatcher)
      {
        // Dispatcher actions take the reply-input path on newer API levels and the plain dispatch
        // path otherwise.
        if (NotificationsUtility.isApiAbove23()) {
          handleRemoteInputAction(context, intent, action, type, name, attribution, mailingId, payload);
        } else {
          dispatchAction(context, intent, action, type, name, attribution, mailingId, payload);
        }
      }
      else
      {
        // A type with no registered action leaves action null, and this call throws into the catch
        // below.
        action.handle(context, type, name, attribution, mailingId, payload, true);
      }
      // The event records the action name and every payload entry, tagged with the attribution and
      // mailing id.
      if (action.isAvailable(context))
      {
        List<DataEntry> eventData = new LinkedList<DataEntry>();
        if (name != null) {
          eventData.add(new StringDataEntry("name", name));
        }
        for (String key : payload.keySet()) {
          eventData.add(new StringDataEntry(key, payload.get(key)));
        }
        NotificationEvent event = new NotificationEvent("simpleNotification", type, new Date(), eventData, attribution, mailingId);
        EventTracker.track(context, event, false);
      }
      // Dismissal is requested through the "mce.notif.cancel" extra.
      if (cancelNotification)
      {
        int notificationId = intent.getExtras().getInt("mce.notif.id");
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        RegistrationManager.refreshState(context);
      }
    }
    catch (Throwable error)
    {
      Logger.error("NotifActionReceiver", "Failed notification action", error);
    }
  }
}
