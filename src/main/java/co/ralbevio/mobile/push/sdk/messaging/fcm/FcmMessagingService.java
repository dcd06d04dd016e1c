/*
 * Receives Firebase Cloud Messaging callbacks and hands alert-bearing data messages to the SDK. On
 * each message, onMessageReceived first starts the SDK through a reflective call and makes sure
 * the FCM handler is registered with MessagingServiceManager. Only then does it run handleMessage,
 * which copies the data map into a Bundle and forwards it as an Intent extra set. onNewToken
 * passes a changed token to TokenUpdater, but only once a registration token exists. Every failure
 * is logged rather than thrown back to Firebase.
 */
package co.ralbevio.mobile.push.sdk.messaging.fcm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mce.sdk.MceApplication;
import mce.sdk.RegistrationManager;
import mce.sdk.SdkConfig;
import core.TokenUpdater;

import messaging.MessagingServiceManager;

import service.PushServiceHandler;

import util.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class FcmMessagingService
  extends FirebaseMessagingService
{
  /**
   * Static so it can also be called from outside the service. Nothing is forwarded until the
   * device holds a registration token, so messages that arrive before registration are dropped.
   */
  public static void handleMessage(Context context, RemoteMessage message)
  {
    if (RegistrationManager.getInstance().getRegistration(context).getToken() == null) {
      return;
    }
    RemoteMessage.Notification notification = message.getNotification();
    
    Logger.info("Fcm", "Message received: " + message.getFrom() + ", " + message.getMessageId() + " , " + message.getMessageType() + " , " + (notification != null ? notification.getBody() : "NULL"));
    
    Map<String, String> data = message.getData();
    if (message.getData() != null)
    {
      Logger.debug("Fcm", "data size: " + data.size(), "MsgSvc");
      
      // Every data entry is copied as a string extra, so the receiving side sees the same keys and
      // values the sender put in the message.
      Bundle bundle = new Bundle();
      for (String key : data.keySet())
      {
        bundle.putString(key, data.get(key));
        Logger.debug("Fcm", "Message data key " + key + " = " + data.get(key), "MsgSvc");
      }
      // Only messages carrying an "alert" key reach the SDK; any other data message is logged and
      // ignored.
      if (data.containsKey("alert"))
      {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        Logger.debug("Fcm", "Forwarding message to sdk", "MsgSvc");
        MessagingServiceManager.handleAlertIntent(context, intent);
      }
    }
  }
  
  private void initSdk(Application application)
  {
    try
    {
      // The method is looked up on MceApplication and made accessible because it is not reachable
      // through a normal call.
      Method initMethod = MceApplication.class.getDeclaredMethod("initWithApplication", Application.class);
      initMethod.setAccessible(true);
      // A null receiver means the method is static; if the call fails, the error is logged and
      // message handling still goes ahead.
      initMethod.invoke(null, application);
    }
    catch (Exception error)
    {
      Logger.error("Fcm", "Failed to init sdk", error, "MsgSvc");
    }
  }
  
  public static boolean isAlertMessage(RemoteMessage message)
  {
    boolean result = false;
    if (message.getData() != null) {
      result = message.getData().containsKey("alert");
    }
    return result;
  }
  
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    initSdk(getApplication());
    // Registers FCM as the messaging service unless a PushServiceHandler is already the active
    // handler, so the SDK knows which provider delivered the message.
    if (!(MessagingServiceManager.getHandler(getApplicationContext()) instanceof PushServiceHandler)) {
      MessagingServiceManager.registerService(getApplicationContext(), SdkConfig.MessagingServiceType.fcm);
    }
    try
    {
      // The superclass runs before handleMessage; any Throwable from either is logged so it never
      // escapes into the Firebase service.
      super.onMessageReceived(remoteMessage);
      handleMessage(getApplicationContext(), remoteMessage);
    }
    catch (Throwable tr)
    {
      Logger.error("Fcm", "Failed handleMessage", tr, "MsgSvc");
    }
  }
  
  @Override
  public void onNewToken(String newToken)
  {
    try
    {
      // Token changes are ignored until a registration token exists. The saved token is what the
      // new one is compared against.
      if (RegistrationManager.getInstance().getRegistration(getApplicationContext()).getToken() != null)
      {
        String token = RegistrationManager.getInstance().getRegistration(getApplicationContext()).getSavedToken();
        Logger.debug("Fcm", "Fcm onToken refresh: current token: " + token + " new token: " + newToken, "MsgSvc");
        // Any real difference triggers an update. For example, saved "a" with new "b" updates,
        // saved "a" with new null updates, and saved null with new null does nothing.
        if (((newToken == null) && (token != null)) || ((newToken != null) && (!newToken.equals(token))))
        {
          Logger.debug("Fcm", "Fcm onToken refresh: token update detected", "MsgSvc");
          TokenUpdater.update(getApplicationContext(), newToken);
        }
      }
    }
    catch (Throwable tr)
    {
      Logger.error("Fcm", "Failed onTokenRefresh", tr, "MsgSvc");
    }
  }
}
