/*
 * An immutable PushMessage built by AlertProcessor.buildDetails from the alert fields and the
 * parsed pipeline. It is a plain holder whose getters return the stored values, and the arrays are
 * returned as held rather than copied.
 */
package co.ralbevio.mobile.push.sdk.notification;

import app.notification.ActionProperties;
import app.notification.ContentSpec;
import app.notification.Pipeline;
import app.notification.PushMessage;

public class NotificationDetails
  implements PushMessage
{
  private ActionProperties action;
  /**
   * -1 when the alert gave no badge. getBadgeCount autoboxes it, so that getter never returns
   * null.
   */
  private int badge;
  /**
   * Either the alert's "lightsPreferences" or the channel default colors.
   */
  private int[] lightsColors;
  /**
   * Either the alert's "vibratePattern" or the channel default pattern.
   */
  private long[] vibratePattern;
  private boolean vibrate;
  private boolean soundEnabled;
  private boolean sensitive;
  /**
   * Raw resource id of the custom sound, or null when no name was given or no resource matched.
   */
  private Integer sound;
  private String subject;
  private ContentSpec expandable;
  private boolean highPriority;
  private boolean lights;
  private String icon;
  private String message;
  /**
   * The pipeline built from the "mce" payload; its stage list may be null.
   */
  private Pipeline details;
  private String payload;
  private String type;
  
  NotificationDetails(String type, String payload, ActionProperties action, String subject, String message, String icon, ContentSpec expandable, boolean sensitive, boolean highPriority, boolean soundEnabled, Integer sound, boolean vibrate, long[] vibratePattern, boolean lights, int[] lightsColors, int badge, Pipeline pipeline)
  {
    this.type = type;
    this.payload = payload;
    this.action = action;
    this.subject = subject;
    this.message = message;
    this.icon = icon;
    this.expandable = expandable;
    this.sensitive = sensitive;
    this.highPriority = highPriority;
    this.details = pipeline;
    this.soundEnabled = soundEnabled;
    this.sound = sound;
    this.vibrate = vibrate;
    this.vibratePattern = vibratePattern;
    this.lights = lights;
    this.lightsColors = lightsColors;
    this.badge = badge;
  }
  
  @Override
  public String getMessage()
  {
    return this.message;
  }
  
  @Override
  public long[] getVibrationPattern()
  {
    return this.vibratePattern;
  }
  
  @Override
  public Pipeline getPipeline()
  {
    return this.details;
  }
  
  @Override
  public int getPriority()
  {
    return this.badge;
  }
  
  @Override
  public String getIcon()
  {
    return this.icon;
  }
  
  @Override
  public String getTitle()
  {
    return this.subject;
  }
  
  @Override
  public boolean isVibrationEnabled()
  {
    return this.vibrate;
  }
  
  @Override
  public String getType()
  {
    return this.type;
  }
  
  @Override
  public ActionProperties getActionSpec()
  {
    return this.action;
  }
  
  @Override
  public Integer getBadgeCount()
  {
    return this.badge;
  }
  
  @Override
  public Integer getSound()
  {
    return this.sound;
  }
  
  @Override
  public ContentSpec getTemplate()
  {
    return this.expandable;
  }
  
  @Override
  public boolean isOngoing()
  {
    return this.highPriority;
  }
  
  @Override
  public int[] getLightColors()
  {
    return this.lightsColors;
  }
  
  @Override
  public boolean isAutoCancel()
  {
    return this.lights;
  }
  
  @Override
  public boolean isSensitive()
  {
    return this.sensitive;
  }
}
