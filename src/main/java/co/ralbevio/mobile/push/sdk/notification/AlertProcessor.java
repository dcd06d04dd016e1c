/*
 * Turns a push alert into a PushMessage and drives it through the notification pipeline. An alert
 * arrives either from a provider Bundle or from a sync JSON object, and both routes meet in
 * processAlert. There, buildDetails parses the display fields from the alert JSON and the pipeline
 * stages from the "mce" JSON. Each stage's shouldRun may veto the alert before
 * NotificationsUtility shows it. After that, every stage runs with a flag telling it whether the
 * notification was suppressed.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;
import android.os.Bundle;

import app.notification.ActionProperties;
import app.notification.ChannelOptions;
import app.notification.ContentSpec;
import app.notification.ContentType;
import app.notification.Pipeline;
import app.notification.PushMessage;

import mce.sdk.RegistrationManager;

import processing.ActionData;
import processing.NotificationRegistry;

import util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertProcessor
{
  /**
   * Splits an action object into its type, its name and a string map of every other key. When
   * nameOptional is true, a missing name becomes an empty string instead of an error.
   */
  public static ActionProperties parseAction(JSONObject json, boolean nameOptional)
    throws JSONException
  {
    String type = json.getString("type");
    String name;
    if (type == null) {
      throw new JSONException("Missing notification type in action");
    }
    // optString returns "" for a missing key, so the emptiness test is what enforces a required
    // name.
    name = json.optString("name");
    if ((!nameOptional) && ((name == null) || name.isEmpty())) {
      throw new JSONException("Missing notification name in action");
    }
    Iterator<String> keys = json.keys();
    Map<String, String> properties = new HashMap<String, String>();
    while (keys.hasNext())
    {
      String key = keys.next();
      if ((!"type".equals(key)) && (!"name".equals(key))) {
        // Values of any JSON type are stored through toString, so nested objects and numbers
        // become their JSON text.
        properties.put(key, json.get(key).toString());
      }
    }
    return new ActionData(type, name, properties);
  }
  
  /**
   * Builds the expanded layout of a notification. An unknown "type" name makes valueOf throw
   * IllegalArgumentException, which is rethrown as a JSONException so callers see only one failure
   * type.
   */
  private static ContentSpec parseExpandable(JSONObject json)
    throws JSONException
  {
    try
    {
      ContentType type = ContentType.valueOf(json.getString("type"));
      String value = json.optString("value");
      // "expandable-actions" takes precedence over "actions"; when neither key is present the
      // content has no action buttons.
      ActionProperties[] actions = json.has("expandable-actions") ? parseActions(json, "expandable-actions")
          : json.has("actions") ? parseActions(json, "actions") : null;
      ExpandableContent content = new ExpandableContent(type, value, actions);
      // Only the custom type carries separate text and image, each null when absent.
      if (type == ContentType.custom) {
        content.setContent(json.optString("text", null), json.optString("image", null));
      }
      return content;
    }
    catch (IllegalArgumentException e)
    {
      throw new JSONException("Illegal expandable type: " + json.getString("type"));
    }
  }
  
  // Only the first three actions of the array are used.
  private static ActionProperties[] parseActions(JSONObject json, String key)
    throws JSONException
  {
    JSONArray array = json.getJSONArray(key);
    // With five entries in the array, count is 3 and the last two are never parsed. Every parsed
    // entry must have a name.
    int count = Math.min(array.length(), 3);
    ActionProperties[] actions = new ActionProperties[count];
    for (int i = 0; i < count; i++) {
      actions[i] = parseAction(array.getJSONObject(i), false);
    }
    return actions;
  }
  
  /**
   * Reads the "mce" payload. Attribution and mailingId are set only when they are not blank, so
   * whitespace-only values leave the getters null.
   */
  private static Pipeline buildPayload(Context context, JSONObject json)
    throws JSONException
  {
    AlertPayload payload = new AlertPayload();
    Pipeline.StageHandler stageHandler;
    
    Logger.info("AlertProcessor", "MCE payload json: " + json);
    String attribution = json.optString("attribution");
    if ((attribution != null) && (attribution.trim().length() > 0)) {
      payload.setAttribution(attribution);
    }
    String mailingId = json.optString("mailingId");
    Logger.verbose("AlertProcessor", "Searching for mailingId in message payload: " + json + " and found " + mailingId);
    if ((mailingId != null) && (mailingId.trim().length() > 0))
    {
      Logger.verbose("AlertProcessor", "Setting payload mailingId to: " + mailingId);
      payload.setMailingId(mailingId);
    }
    // An explicit group wins. Otherwise the attribution becomes the group, but only when
    // attribution grouping is enabled.
    String group = json.optString("group");
    if ((group != null) && (!group.isEmpty())) {
      payload.setGroup(group);
    } else if ((attribution != null) && (attribution.trim().length() > 0) && (SdkInstaller.isAttributionGrouping(context))) {
      payload.setGroup(attribution);
    }
    JSONArray actionsArray = json.optJSONArray("actions");
    if (actionsArray != null)
    {
      List<Pipeline.Stage> stages = new LinkedList<Pipeline.Stage>();
      // Each action needs a "type", and getString throws without one. A type with no registered
      // handler is skipped without notice, so the stage list can be shorter than the array.
      for (int i = 0; i < actionsArray.length(); i++)
      {
        JSONObject actionJson = actionsArray.getJSONObject(i);
        stageHandler = NotificationRegistry.findStageHandler(actionJson.getString("type"));
        if (stageHandler != null) {
          stages.add(new Pipeline.Stage(stageHandler, actionJson));
        }
      }
      payload.setActions(stages);
    }
    return payload;
  }
  
  /**
   * Combines the two JSON sources: display fields come from details, while the pipeline comes from
   * the "mce" payload. Any field the alert leaves out falls back to the SDK's channel options.
   */
  public static PushMessage buildDetails(Context context, JSONObject details, JSONObject mcePayload)
    throws JSONException
  {
    Logger.info("AlertProcessor", "Notification details: " + details);
    Pipeline pipeline = buildPayload(context, mcePayload);
    
    ChannelOptions channelOptions = RegistrationManager.getSdkConfig().getChannelOptions();
    
    ContentSpec expandable = null;
    if (details.has("expandable")) {
      expandable = parseExpandable(details.getJSONObject("expandable"));
    }
    ActionProperties action = null;
    // "notification-action" is preferred over "action", and both are parsed with an optional name.
    if (details.has("notification-action")) {
      action = parseAction(details.getJSONObject("notification-action"), true);
    } else if (details.has("action")) {
      action = parseAction(details.getJSONObject("action"), true);
    }
    String subject = details.optString("subject");
    String message = details.optString("message");
    String icon = details.optString("icon");
    
    boolean soundEnabled = details.optBoolean("soundEnabled", channelOptions.isSoundEnabled(context));
    Integer sound = null;
    String soundName = details.optString("sound", null);
    if (soundName != null)
    {
      // The sound name is resolved to a raw resource in the app package. getIdentifier returns 0
      // when nothing matches, so sound stays null and the default sound applies.
      int identifier = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
      if (identifier > 0) {
        sound = Integer.valueOf(identifier);
      }
    }
    boolean vibrate = details.optBoolean("vibrate", channelOptions.isVibrationEnabled(context));
    
    long[] vibratePattern = channelOptions.getVibrationPattern(context);
    JSONArray vibrateArray = details.optJSONArray("vibratePattern");
    // An explicit array replaces the channel's default pattern entirely rather than merging with
    // it.
    if (vibrateArray != null)
    {
      vibratePattern = new long[vibrateArray.length()];
      for (int j = 0; j < vibrateArray.length(); j++) {
        vibratePattern[j] = vibrateArray.getLong(j);
      }
    }
    boolean lights = details.optBoolean("lights", channelOptions.isLightsEnabled(context));
    int[] lightsColors = channelOptions.getLightColors(context);
    
    JSONArray lightsArray = details.optJSONArray("lightsPreferences");
    if (lightsArray != null)
    {
      lightsColors = new int[lightsArray.length()];
      for (int k = 0; k < lightsArray.length(); k++) {
        lightsColors[k] = lightsArray.getInt(k);
      }
    }
    boolean sensitive = details.optBoolean("sensitive", false);
    boolean highPriority = details.optBoolean("highPriority", false);
    // -1 marks that the alert gave no badge.
    int badge = details.optInt("badge", -1);
    
    String type = details.optString("type", null);
    String payload = details.optString("payload", null);
    
    return new NotificationDetails(type, payload, action, subject, message, icon, expandable, sensitive, highPriority, soundEnabled, sound, vibrate, vibratePattern, lights, lightsColors, badge, pipeline);
  }
  
  public static void processProviderAlert(Context context, Bundle bundle)
    throws JSONException
  {
    // Both extras must hold JSON text. Provider mode tells stages the alert came from a push
    // provider.
    processAlert(context, new JSONObject(bundle.getString("alert")), new JSONObject(bundle.getString("mce")), Pipeline.StageMode.provider);
  }
  
  public static void processSyncAlert(Context context, JSONObject json)
    throws JSONException
  {
    JSONObject alert;
    // A sync record either wraps the alert as a JSON string under "alert" or carries the alert
    // fields at top level, which are normalized first.
    if (json.has("alert")) {
      alert = new JSONObject(json.getString("alert"));
    } else {
      alert = normalizeAlert(json);
    }
    processAlert(context, alert, new JSONObject(json.getString("mce")), Pipeline.StageMode.sync);
  }
  
  /**
   * Two passes over the stages. If any stage's shouldRun returns true, the alert is dropped before
   * display and no stage runs. Otherwise the notification is handled and each stage's run receives
   * suppressed = !shouldDisplay. All exceptions end here as log entries.
   */
  static void processAlert(Context context, JSONObject alert, JSONObject mcePayload, Pipeline.StageMode stageMode)
  {
    try
    {
      PushMessage notificationDetails = buildDetails(context, alert, mcePayload);
      
      List<Pipeline.Stage> stages = notificationDetails.getPipeline().getStages();
      if (stages != null)
      {
        for (Pipeline.Stage stage : stages)
        {
          if (stage.getHandler().shouldRun(context, notificationDetails, stage.getParams(), stageMode))
          {
            Logger.info("AlertProcessor", "Alert action " + stage.getHandler() + " prevented alert processing");
            return;
          }
        }
      }
      boolean shouldDisplay = NotificationsUtility.handlePushNotification(context, notificationDetails, alert, mcePayload);
      if (stages != null)
      {
        for (Pipeline.Stage stage : stages) {
          stage.getHandler().run(context, notificationDetails, stage.getParams(), !shouldDisplay, stageMode);
        }
      }
    }
    catch (Exception e)
    {
      Logger.error("AlertProcessor", "Failed processing alert " + alert + ", " + mcePayload, e);
    }
  }
  
  // Copies the alert fields, moving "action" to "notification-action" and dropping "mce".
  private static JSONObject normalizeAlert(JSONObject json)
  {
    JSONObject alert = new JSONObject();
    
    Iterator<String> keys = json.keys();
    while (keys.hasNext())
    {
      String key = keys.next();
      try
      {
        switch (key)
        {
        case "action": 
          alert.put("notification-action", json.getJSONObject(key));
          break;
        case "mce": 
          break;
        default: 
          alert.put(key, json.get(key));
        }
      }
      catch (JSONException e)
      {
        // A failing key is skipped, so an "action" value that is not an object is dropped while
        // the rest of the alert is kept.
        Logger.warn("AlertProcessor", "Failed to parse alert for key: " + key, e);
      }
    }
    return alert;
  }
}
