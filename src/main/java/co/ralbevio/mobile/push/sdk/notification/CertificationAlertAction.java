/*
 * A pipeline stage for certified messages that reports each certified id once and refuses
 * duplicates and expired deliveries. Seen ids are kept with their expiration time in a static JSON
 * cache shared by all instances. The cache is guarded by cacheLock, loaded lazily from
 * SdkInstaller storage and written back after each change. shouldRun reads the id and dates from
 * the stage parameters and vetoes the alert when it is a repeat or has expired. run records the id
 * after the parent report.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;

import app.notification.Pipeline;
import app.notification.PushMessage;

import attributes.DataEntry;
import attributes.StringDataEntry;

import processing.ReportMessageProcessor;

import util.DateUtils;
import util.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class CertificationAlertAction
  extends ReportMessageProcessor
{
  /**
   * Maps certified message id to its expiration in epoch milliseconds; null until the first load.
   */
  private static JSONObject cachedAlerts;
  private static final Object cacheLock = new Object();
  /**
   * Per-instance state set by readCertificationFields and read by getStatus and buildEventData, so
   * the fields must be read before the parent report runs.
   */
  protected String certifiedMessageId;
  protected Date expirationTime;
  protected Date receivedTime;
  
  private static JSONObject getCachedAlerts()
  {
    return cachedAlerts;
  }
  
  /**
   * Must be called while holding cacheLock. The cache is set before pruning, and on any failure it
   * is replaced with an empty object so later calls do not retry the load.
   */
  private static JSONObject loadCachedAlerts(Context context)
  {
    JSONObject alerts = getCachedAlerts();
    if (alerts == null) {
      try
      {
        alerts = new JSONObject(SdkInstaller.getCertifiedAlerts(context));
        setCachedAlerts(alerts);
        Iterator<String> keys = alerts.keys();
        List<String> expired = new LinkedList<String>();
        while (keys.hasNext())
        {
          String key = keys.next();
          // Entries are kept for one week after their expiration date.
          if (alerts.getLong(key) + android.text.format.DateUtils.WEEK_IN_MILLIS < System.currentTimeMillis()) {
            expired.add(key);
          }
        }
        if (!expired.isEmpty())
        {
          for (String key : expired)
          {
            Logger.info("CertificationAlertAction", "Removing expired certified message entry " + key);
            alerts.remove(key);
          }
          // Storage is rewritten only when something was pruned.
          SdkInstaller.storeCertifiedAlerts(context, alerts.toString());
        }
      }
      catch (Exception e)
      {
        Logger.error("CertificationAlertAction", "Failed to load certified alerts");
        alerts = new JSONObject();
        setCachedAlerts(alerts);
      }
    }
    return alerts;
  }
  
  private static void setCachedAlerts(JSONObject alerts)
  {
    cachedAlerts = alerts;
  }
  
  @Override
  public synchronized void run(Context context, PushMessage notificationDetails, JSONObject params, boolean suppressed, Pipeline.StageMode stageMode)
  {
    try
    {
      Logger.info("CertificationAlertAction", "Processing alert " + params);
      
      readCertificationFields(params);
      // The parent report uses the freshly read fields, for example through getStatus and
      // buildEventData. The id is recorded only after the report completes without throwing.
      super.run(context, notificationDetails, params, suppressed, stageMode);
      
      synchronized (cacheLock)
      {
        JSONObject alerts = loadCachedAlerts(context);
        alerts.put(this.certifiedMessageId, this.expirationTime.getTime());
        SdkInstaller.storeCertifiedAlerts(context, alerts.toString());
      }
    }
    catch (Exception e)
    {
      Logger.error("CertificationAlertAction", "Failed to create certification event", e);
    }
  }
  
  @Override
  public synchronized boolean shouldRun(Context context, PushMessage notificationDetails, JSONObject params, Pipeline.StageMode stageMode)
  {
    try
    {
      readCertificationFields(params);
      JSONObject alerts;
      synchronized (cacheLock)
      {
        alerts = loadCachedAlerts(context);
      }
      if ((alerts != null) && (alerts.has(this.certifiedMessageId)))
      {
        Logger.info("CertificationAlertAction", "Alert already processed: " + this.certifiedMessageId);
        return true;
      }
      // An expired alert is still reported and recorded before being vetoed, so a later copy
      // counts as already processed.
      if (this.expirationTime.before(this.receivedTime))
      {
        Logger.info("CertificationAlertAction", "Expired alert processed: " + this.certifiedMessageId);
        
        reportAlert(context, this.receivedTime, notificationDetails, false, stageMode);
        synchronized (cacheLock)
        {
          JSONObject loadedAlerts = loadCachedAlerts(context);
          loadedAlerts.put(this.certifiedMessageId, this.expirationTime.getTime());
          SdkInstaller.storeCertifiedAlerts(context, loadedAlerts.toString());
        }
        return true;
      }
    }
    catch (Exception e)
    {
      Logger.error("CertificationAlertAction", "Failed checking past message certification", e);
    }
    return false;
  }
  
  @Override
  protected List<DataEntry> buildEventData(boolean suppressed, Pipeline.StageMode stageMode)
    throws Exception
  {
    List<DataEntry> eventData = super.buildEventData(suppressed, stageMode);
    eventData.add(new StringDataEntry("certifiedPushMessageId", this.certifiedMessageId));
    return eventData;
  }
  
  @Override
  protected String getStatus(boolean suppressed)
    throws Exception
  {
    // Yields "expired" when the alert was received after its expiration date; otherwise the parent
    // decides.
    return this.receivedTime.after(this.expirationTime) ? "expired" : super.getStatus(suppressed);
  }
  
  protected void readCertificationFields(JSONObject params)
    throws Exception
  {
    // Received time is taken at the moment the parameters are read, not when the message arrived.
    this.receivedTime = new Date(System.currentTimeMillis());
    // Both keys are required; getString throws when either is missing.
    this.certifiedMessageId = params.getString("certifiedPushMessageId");
    this.expirationTime = DateUtils.parseDate(params.getString("expirationDate"));
  }
}
