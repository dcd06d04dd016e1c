/*
 * Holds the SDK-side pipeline data parsed from an alert's "mce" payload. It is filled through
 * package-private setters by AlertProcessor and read through the Pipeline interface.
 */
package co.ralbevio.mobile.push.sdk.notification;

import app.notification.Pipeline;

import java.util.List;

public class AlertPayload
  implements Pipeline
{
  /**
   * Stays null when the payload has no "actions" array, so getStages can return null and callers
   * must check for it.
   */
  private List<Pipeline.Stage> actions;
  private String attribution;
  private String group;
  private String mailingId;
  
  @Override
  public List<Pipeline.Stage> getStages()
  {
    return this.actions;
  }
  
  @Override
  public String getAttribution()
  {
    return this.attribution;
  }
  
  @Override
  public String getGroup()
  {
    return this.group;
  }
  
  @Override
  public String getMailingId()
  {
    return this.mailingId;
  }
  
  void setActions(List<Pipeline.Stage> actions)
  {
    this.actions = actions;
  }
  
  void setAttribution(String attribution)
  {
    this.attribution = attribution;
  }
  
  void setGroup(String group)
  {
    this.group = group;
  }
  
  void setMailingId(String mailingId)
  {
    this.mailingId = mailingId;
  }
}
