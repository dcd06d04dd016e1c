/*
 * Forwards the intent that opened this activity to NotifActionReceiver as a broadcast, then
 * finishes at once. The clip data is copied because RemoteInput reply results travel there, not in
 * the extras. onNewIntent repeats the forwarding when an existing instance is reused.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationProcessingActivity
  extends AppCompatActivity
{
  private void forwardIntent(Intent intent)
  {
    Intent localIntent = new Intent(this, NotifActionReceiver.class);
    localIntent.putExtras(intent);
    localIntent.setClipData(intent.getClipData());
    
    sendBroadcast(localIntent);
    finish();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    forwardIntent(getIntent());
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    forwardIntent(intent);
  }
}
