/*
 * Turns a parsed push message into an Android notification and posts it. handlePushNotification is
 * the entry point. It first syncs the stored UI-push flag through checkNotificationState. Unless a
 * registered NotificationBuilder claims the message type, it checks that every action is
 * deliverable. It then builds a Notification, with the framework builder on API 16+ or
 * NotificationCompat below, and hands it to showNotification. Every content tap or button becomes
 * a PendingIntent to NotificationProcessingActivity carrying the original extras, the action data
 * and an id taken from the hashCode of a per-push UUID, the same id the notification is posted
 * under. Custom expanded layouts come from CustomLayoutConfig, and remote images are fetched
 * synchronously on the calling thread by downloadBitmap.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import app.notification.ActionDispatcher;
import app.notification.ActionProperties;
import app.notification.ContentSpec;
import app.notification.ContentType;
import app.notification.CustomActionRegistry;
import app.notification.NotificationAction;
import app.notification.NotificationBuilder;
import app.notification.NotificationTypeRegistry;
import app.notification.Pipeline;
import app.notification.PushMessage;

import mce.sdk.RegistrationManager;
import mce.sdk.RegistrationState;

import util.Logger;
import settings.SdkSettings;
import events.SdkEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper used to generate notifications from various attributes.
 */
public final class NotificationsUtility
{
	/**
	 * Describes one action slot of a custom layout: the view that receives the click intent, and
	 * whether that view may also show the action's name as its text.
	 */
	public static class ActionConfig
	{
		private boolean	supportText;
		private int		viewId;

		ActionConfig(final int viewId, final boolean supportsText)
		{
			this.viewId = viewId;
			supportText = supportsText;
		}

		/**
		 * Reads an object such as {"view": 12, "supportText": true}. Both keys are required, and a
		 * missing or mistyped key throws JSONException, which fails the whole
		 * CustomLayoutConfig.fromJson call.
		 */
		static ActionConfig fromJson(final JSONObject jsonObject) throws JSONException
		{
			final int viewId = jsonObject.getInt("view");
			final boolean supportsText = jsonObject.getBoolean("supportText");
			return new ActionConfig(viewId, supportsText);
		}

		public boolean getSupportText()
		{
			return supportText;
		}

		public int getViewId()
		{
			return viewId;
		}
	}

	/**
	 * Adds a plain text button with no icon (resource 0) through the three-argument addAction.
	 * addExpandableToBuilder uses it when isApiAbove23 is false.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification.Builder addActionLegacy(final Notification.Builder builder,
	                                                    final String actionTitle,
	                                                    final PendingIntent intent)
	{
		return builder.addAction(0, actionTitle, intent);
	}

	/**
	 * Builds the action through Notification.Action.Builder so that a RemoteInput can be attached,
	 * which turns the button into an inline reply field.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static Notification.Builder addActionWithInput(final Notification.Builder builder,
	                                                       final String actionTitle,
	                                                       final PendingIntent intent,
	                                                       final boolean withInput)
	{
		// A null icon gives the action only its title.
		final Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, actionTitle, intent);
		// The input is attached only when the caller asks for it and the device runs API 24 or
		// later (SDK_INT greater than M), whatever the caller checked before.
		if (withInput && isApiAbove23())
		{
			// The typed reply is delivered in the PendingIntent's result bundle under the key
			// "mce.input.value", so the receiving code must read that same key. The field's hint
			// label reuses the action title.
			final RemoteInput inText = new RemoteInput.Builder("mce.input.value").setLabel(actionTitle).build();
			actionBuilder.addRemoteInput(inText);
		}

		return builder.addAction(actionBuilder.build());
	}

	/**
	 * Gives a framework builder its expanded style and buttons. A text template becomes
	 * BigTextStyle, an image template becomes BigPictureStyle with a downloaded bitmap, and any
	 * other type sets no style. The builder is changed in place, so the caller's reference sees
	 * every change.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void addExpandableToBuilder(Notification.Builder builder,
	                                           final ContentSpec contentSpec,
	                                           final Pipeline pipeline,
	                                           final Context appContext,
	                                           final Bundle originalExtrasBundle,
	                                           final int actionNotifFlags,
	                                           final Class<?> customActionClass,
	                                           final UUID notifSourceId)
	{
		switch (contentSpec.getType())
		{
			case text:
				Logger.debug("NotificationsUtility", "Adding text expandable with: " + contentSpec.getValue());
				builder = builder.setStyle(new Notification.BigTextStyle().bigText(contentSpec.getValue()));
				break;
			case image:
				Logger.debug("NotificationsUtility", "Adding image expandable with: " + contentSpec.getValue());
				// The bitmap is fetched synchronously here. If the fetch fails, downloadBitmap
				// returns null and null is what bigPicture receives.
				builder = builder.setStyle(new Notification.BigPictureStyle().bigPicture(downloadBitmap(contentSpec.getValue())));
				break;
			default:
				break;
		}

		if (contentSpec.getActions() != null)
		{
			Logger.debug("NotificationsUtility", "Adding " + contentSpec.getActions().length + " actions");
			// Every button gets its own PendingIntent with isCancelAction false and the same
			// notifSourceId. All buttons therefore report the same notification id and differ only
			// in their action extras.
			for (int i = 0; i < contentSpec.getActions().length; i++)
			{
				final PendingIntent intent = createActionIntent(appContext,
				                                                originalExtrasBundle,
				                                                contentSpec.getActions()[i],
				                                                pipeline,
				                                                actionNotifFlags,
				                                                customActionClass,
				                                                notifSourceId.toString(),
				                                                false);
				Logger.debug("NotificationsUtility", "Adding notification #" + i + ".  type: " + contentSpec.getActions()[i].getType());
				// On API 24+, a button gets a reply field only when CustomActionRegistry maps its
				// type to an ActionDispatcher. Otherwise, and on older releases, it is a plain
				// button.
				if (isApiAbove23())
				{
					final NotificationAction action = CustomActionRegistry.getAction(appContext, contentSpec.getActions()[i].getType());
					final boolean addInput = action != null && action instanceof ActionDispatcher;
					builder = addActionWithInput(builder, contentSpec.getActions()[i].getName(), intent, addInput);
				}
				else
				{
					builder = addActionLegacy(builder, contentSpec.getActions()[i].getName(), intent);
				}
			}
		}
	}

	/**
	 * The NotificationCompat counterpart of addExpandableToBuilder, used only by
	 * createNotificationLegacy. It maps text and image templates to the same two styles, but its
	 * buttons never carry an icon or a text input.
	 */
	private static void addExpandableCompat(NotificationCompat.Builder builder,
	                                        final ContentSpec contentSpec,
	                                        final Pipeline pipeline,
	                                        final Context appContext,
	                                        final Bundle originalExtrasBundle,
	                                        final int actionNotifFlags,
	                                        final Class<?> customActionClass,
	                                        final UUID notifSourceId)
	{
		switch (contentSpec.getType())
		{
			case text:
				Logger.debug("NotificationsUtility", "Adding text expandable with: " + contentSpec.getValue());
				builder = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentSpec.getValue()));
				break;
			case image:
				Logger.debug("NotificationsUtility", "Adding image expandable with: " + contentSpec.getValue());
				builder = builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(downloadBitmap(contentSpec.getValue())));
				break;
			default:
				break;
		}

		if (contentSpec.getActions() != null)
		{
			Logger.debug("NotificationsUtility", "Adding " + contentSpec.getActions().length + " actions");
			for (int i = 0; i < contentSpec.getActions().length; i++)
			{
				final PendingIntent intent = createActionIntent(appContext,
				                                                originalExtrasBundle,
				                                                contentSpec.getActions()[i],
				                                                pipeline,
				                                                actionNotifFlags,
				                                                customActionClass,
				                                                notifSourceId.toString(),
				                                                false);
				Logger.debug("NotificationsUtility", "Adding notification #" + i + ".  type: " + contentSpec.getActions()[i].getType());
				// Compat actions are added as plain title-and-intent buttons regardless of the
				// action's registered handler type.
				builder = builder.addAction(0, contentSpec.getActions()[i].getName(), intent);
			}
		}
	}

	/*
	 * Syncs the stored UI push setting with the system notification setting and reports a change as an event.
	 */
	public static synchronized void checkNotificationState(final Context appContext)
	{
		// Everything, including the RegistrationManager lookups, sits inside the try, so any
		// failure is only logged and the caller carries on with the stored flag as it was.
		try
		{
			final RegistrationState currentRegState = RegistrationManager.getRegistrationClient().getRegistrationState(appContext);
			// Until the SDK is registered, nothing is compared, stored or sent.
			if (RegistrationState.REGISTERED.equals(currentRegState))
			{
				final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
				final boolean uiPushEnabled = SdkSettings.isUiPushEnabled(appContext);
				final boolean nativePushEnabled = notificationManager.areNotificationsEnabled();
				// Events are sent only on a change. For example, a stored value of true with
				// system notifications turned off stores false and sends one "uiPushDisabled"
				// event, and later calls with both values false return here. The method is
				// synchronized, so two concurrent calls cannot both see the mismatch.
				if (nativePushEnabled == uiPushEnabled)
				{
					return;
				}

				Logger.debug("NotificationsUtility", "Notifications state updated to " + nativePushEnabled);
				SdkSettings.setUiPushEnabled(appContext, nativePushEnabled);
				// The event name follows the new system state, and the timestamp is the current
				// time.
				final SdkEvent uiPushSettingEvent = new SdkEvent(nativePushEnabled ? "uiPushEnabled"
				                                                                  : "uiPushDisabled",
				                                                 new Date(System.currentTimeMillis()),
				                                                 null);

				RegistrationManager.getEventsClient().sendEvent(appContext, uiPushSettingEvent);
			}
		}
		catch (final Exception e)
		{
			Logger.errorWithCause("NotificationsUtility", "Failed to check notifications status", e);
		}
	}

	/**
	 * Builds the PendingIntent used for a content tap or a button, always aimed at
	 * NotificationProcessingActivity. Its extras are a copy of the push extras with the action
	 * data from createActionExtras, plus the caller's flags, the handler class
	 * (handlePushNotification passes null), the notification id and the cancel marker.
	 */
	public static PendingIntent createActionIntent(final Context appContext,
	                                               final Bundle originalExtrasBundle,
	                                               final ActionProperties action,
	                                               final Pipeline pipeline,
	                                               final int actionNotifFlags,
	                                               final Class<?> customActionClass,
	                                               final String notifSourceId,
	                                               final boolean isCancelAction)
	{
		final Bundle actionExtras = createActionExtras(originalExtrasBundle, action, pipeline);
		final Intent intent = new Intent(appContext, NotificationProcessingActivity.class);
		intent.putExtras(actionExtras);
		intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_FLAGS", actionNotifFlags);
		// A Class object goes in as a Serializable extra. A null value is stored as null.
		intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_CLASS", customActionClass);
		Logger.debug("NotificationsUtility", "Setting action intent notifID: " + notifSourceId.hashCode() + " for action " + action.getName());
		// The id is notifSourceId.hashCode(). showNotification posts with the hashCode of the same
		// UUID string, so this extra matches the id of the posted notification.
		intent.putExtra("mce.notif.id", notifSourceId.hashCode());
		intent.putExtra("mce.notif.cancel", isCancelAction);
		// The intent names its component, so it may be mutable: the system fills in an inline
		// reply. FLAG_MUTABLE must be given from API 31; older releases pass no flags.
		final int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE;
		// The system treats intents that differ only in their extras as the same PendingIntent. A
		// random request code keeps each button's PendingIntent, and so its extras, separate
		// instead of sharing the first one created.
		return PendingIntent.getActivity(appContext, UUID.randomUUID().hashCode(), intent, flags);
	}

	/**
	 * Creates the framework builder shared by every API 16+ notification. It sets the small icon,
	 * title, text and a large icon.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Notification.Builder createBaseBuilder(final Context appContext,
	                                                     final PushMessage pushMessage,
	                                                     final int defaultIconId)
	{
		//Common attributes
		Notification.Builder notificationBuilder = new Notification.Builder(appContext).setSmallIcon(defaultIconId)
		                                                                                .setContentTitle(pushMessage.getTitle())
		                                                                                .setContentText(pushMessage.getMessage());
		// A value of zero or less from the preferences means no large icon is configured, so the
		// small icon resource is reused as the large icon.
		int resolvedIconId = RegistrationManager.getNotificationsClient().getNotificationsPreference().getLargeIcon(appContext);
		if (resolvedIconId <= 0)
		{
			resolvedIconId = defaultIconId;
		}
		// API 23 added the Icon overload, so newer devices pass the resource directly. Older
		// devices decode it into a Bitmap first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Logger.debug("NotificationsUtility", "Setting large icon to " + resolvedIconId);
			notificationBuilder = notificationBuilder.setLargeIcon(Icon.createWithResource(appContext, resolvedIconId));
		}
		else
		{
			Logger.debug("NotificationsUtility", "Setting large icon to " + resolvedIconId);
			notificationBuilder = notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), resolvedIconId));
		}
		
		// A non-empty icon address replaces the resource icon chosen above with the result of
		// downloadBitmap.
		if (pushMessage.getIcon() != null && !pushMessage.getIcon().isEmpty()) {
			// The icon is downloaded synchronously. A failed download returns null, which is still
			// passed to setLargeIcon.
			notificationBuilder = notificationBuilder.setLargeIcon(downloadBitmap(pushMessage.getIcon()));
		}
		return notificationBuilder;
	}

	/**
	 * Posts a bare group summary that has only the configured small icon, the group key and the
	 * summary flag. showNotification calls it on API 24+ when its group had no active notification
	 * before the child was posted.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static void addGroupSummary(final Context appContext,
	                                    final NotificationManager notificationManager,
	                                    final String groupId)
	{
		final Notification.Builder summaryBuilder = new Notification.Builder(appContext);
		summaryBuilder.setSmallIcon(RegistrationManager.getNotificationsClient().getNotificationsPreference().getIcon(appContext)).setGroup(groupId).setGroupSummary(true);
		final Notification groupSummary = summaryBuilder.build();
		// The summary gets a random id that is not kept. It never replaces an earlier
		// notification, and nothing here updates or cancels it later.
		notificationManager.notify(UUID.randomUUID().hashCode(), groupSummary);
	}

	/**
	 * Chooses the builder path by API level. The modern path returns null when a custom layout
	 * cannot be built, and the legacy path always builds a notification.
	 */
	public static Notification createNotification(final Context appContext,
	                                              final Bundle originalExtrasBundle,
	                                              final PushMessage pushMessage,
	                                              final int defaultIconId,
	                                              final int actionNotifFlags,
	                                              final Class<?> customActionClass,
	                                              final UUID notifSourceId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			return createNotificationModern(appContext,
			                                originalExtrasBundle,
			                                pushMessage,
			                                defaultIconId,
			                                actionNotifFlags,
			                                customActionClass,
			                                notifSourceId);
		}

		return createNotificationLegacy(appContext,
		                                originalExtrasBundle,
		                                pushMessage,
		                                defaultIconId,
		                                actionNotifFlags,
		                                customActionClass,
		                                notifSourceId);
	}

	/**
	 * Builds with NotificationCompat for releases below API 16. It sets no large icon, channel,
	 * group, visibility or priority. Only the content intent and the template's style and buttons
	 * are added.
	 */
	public static Notification createNotificationLegacy(final Context appContext,
	                                                    final Bundle originalExtrasBundle,
	                                                    final PushMessage pushMessage,
	                                                    final int defaultIconId,
	                                                    final int actionNotifFlags,
	                                                    final Class<?> customActionClass,
	                                                    final UUID notifSourceId)
	{
		Logger.debug("NotificationsUtility", "calling old API create notification");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext).setSmallIcon(defaultIconId).setContentTitle(pushMessage.getTitle()).setContentText(pushMessage.getMessage());

		// Without an action spec the notification has no content intent, so tapping it starts
		// nothing.
		if (pushMessage.getActionSpec() != null)
		{
			Logger.debug("NotificationsUtility", "Adding notification");
			final PendingIntent intent = createActionIntent(appContext,
			                                                originalExtrasBundle,
			                                                pushMessage.getActionSpec(),
			                                                pushMessage.getPipeline(),
			                                                actionNotifFlags,
			                                                customActionClass,
			                                                notifSourceId.toString(),
			                                                false);
			builder = builder.setContentIntent(intent);
		}

		if (pushMessage.getTemplate() != null)
		{
			// A custom template cannot be shown this way. After the warning it is cast to
			// ExpandableContent and resolveContent is called, and it then passes through
			// addExpandableCompat like any other type.
			if (ContentType.custom.equals(pushMessage.getTemplate().getType()))
			{
				Logger.warn("NotificationsUtility", "Custom notifications can only be used from API level 16 or above.");
				((ExpandableContent) pushMessage.getTemplate()).resolveContent();
			}

			Logger.debug("NotificationsUtility", "Adding expandable");
			addExpandableCompat(builder,
			                    pushMessage.getTemplate(),
			                    pushMessage.getPipeline(),
			                    appContext,
			                    originalExtrasBundle,
			                    actionNotifFlags,
			                    customActionClass,
			                    notifSourceId);
		}

		return builder.build();
	}

	/**
	 * Builds on API 16+ in this order: base builder, content intent, template, then
	 * applyCompatSettings, then build. A custom template returns early from its own branch, so
	 * that branch applies the compat settings itself before building.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification createNotificationModern(final Context appContext,
	                                                     final Bundle originalExtrasBundle,
	                                                     final PushMessage pushMessage,
	                                                     final int defaultIconId,
	                                                     final int actionNotifFlags,
	                                                     final Class<?> customActionClass,
	                                                     final UUID notifSourceId)
	{
		Logger.debug("NotificationsUtility", "calling new API create notification");
		Notification.Builder builder = createBaseBuilder(appContext, pushMessage, defaultIconId);

		//Action partial template
		if (pushMessage.getActionSpec() != null)
		{
			Logger.debug("NotificationsUtility", "Adding notification action");
			// The action spec becomes the content intent, so tapping the notification body sends
			// it to NotificationProcessingActivity.
			final PendingIntent intent = createActionIntent(appContext,
			                                                originalExtrasBundle,
			                                                pushMessage.getActionSpec(),
			                                                pushMessage.getPipeline(),
			                                                actionNotifFlags,
			                                                customActionClass,
			                                                notifSourceId.toString(),
			                                                false);
			builder = builder.setContentIntent(intent);
		}
		else
		{
			Logger.debug("NotificationsUtility", "No notification action");
		}

		//Expandable partial template
		if (pushMessage.getTemplate() != null)
		{
			// A custom template goes through createCustomRemoteViews. Its actions are bound to
			// views inside the layout, and addExpandableToBuilder never runs for it.
			if (ContentType.custom.equals(pushMessage.getTemplate().getType()))
			{
				final RemoteViews remoteViews = createCustomRemoteViews(appContext,
				                                                        pushMessage,
				                                                        originalExtrasBundle,
				                                                        actionNotifFlags,
				                                                        customActionClass,
				                                                        notifSourceId);
				// A layout that cannot be built drops the whole notification.
				// handlePushNotification then logs a null notification and shows nothing.
				if (remoteViews != null)
				{
					Logger.debug("NotificationsUtility", "Adding custom expandable with layout: " + pushMessage.getTemplate().getValue());
					// The channel, group, priority, visibility and badge apply as to every push.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						// The channel id is present only when handlePushNotification copied it
						// from the alert JSON. With null, setChannel falls back to the default
						// channel.
						applyCompatSettings(appContext, builder, pushMessage, originalExtrasBundle.getString("android_notification_channel"));
					}
					// bigContentView must be set on the built Notification because this builder
					// path has no setter for it.
					final Notification customNotification = builder.build();
					// This replaces the expanded view of the already built notification. Any style
					// set on the builder is not used for that view.
					customNotification.bigContentView = remoteViews;
					return customNotification;
				}
				else
				{
					Logger.debug("NotificationsUtility", "Custom expandable failed.");
					return null;
				}
			}
			else
			{
				Logger.debug("NotificationsUtility", "Adding expandable");
				addExpandableToBuilder(builder,
				                       pushMessage.getTemplate(),
				                       pushMessage.getPipeline(),
				                       appContext,
				                       originalExtrasBundle,
				                       actionNotifFlags,
				                       customActionClass,
				                       notifSourceId);
			}
		}

		// The compat settings come last so that the group and channel land on the builder just
		// before build, whichever template branch ran.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			applyCompatSettings(appContext, builder, pushMessage, originalExtrasBundle.getString("android_notification_channel"));
		}

		return builder.build();
	}

	/**
	 * Copies the push extras and adds the action's type, name and payload, plus the pipeline's
	 * attribution and mailing id when present. The pipeline must not be null, because it is
	 * dereferenced without a check.
	 */
	private static Bundle createActionExtras(final Bundle originalExtrasBundle, final ActionProperties action, final Pipeline pipeline)
	{
		final Bundle actionBundle = new Bundle(originalExtrasBundle);
		actionBundle.putString("MCE.notif.type", action.getType());
		actionBundle.putString("MCE.notif.name", action.getName());
		final Bundle payloadBundle = new Bundle();
		for (final String tag : action.getTags())
		{
			payloadBundle.putString(tag, action.getValue(tag));
		}
		actionBundle.putBundle("MCE.payload", payloadBundle);

		// Absent attribution or mailing id values leave their keys out of the bundle, so the
		// receiver sees them as missing rather than empty.
		if (pipeline.getAttribution() != null)
		{
			actionBundle.putString("MCE.attribution", pipeline.getAttribution());
		}
		if (pipeline.getMailingId() != null)
		{
			Logger.verbose("NotificationsUtility", "Setting mailingId in action extra to " + pipeline.getMailingId());
			actionBundle.putString("MCE.mailingId", pipeline.getMailingId());
		}
		else
		{
			Logger.verbose("NotificationsUtility", "No setting for mailingId in action extra");
		}

		return actionBundle;
	}

	/**
	 * Fetches an image over the network on the calling thread and decodes it. It returns null when
	 * the URL is malformed, the connection fails or the data does not decode. The connection is
	 * wrapped by FirebasePerfUrlConnection.instrument and follows redirects.
	 */
	private static Bitmap downloadBitmap(final String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			connection.setInstanceFollowRedirects(true);
			connection.setDoInput(true);
			connection.connect();

			// decodeStream reads the body and yields null when the bytes are not an image it can
			// decode.
			return BitmapFactory.decodeStream(connection.getInputStream());
		}
		catch (final MalformedURLException e)
		{
			Logger.warnWithCause("NotificationsUtility", "FAiled to get bitmap from url " + url, e);
		}
		catch (final ProtocolException e)
		{
			Logger.warnWithCause("NotificationsUtility", "FAiled to get bitmap from url " + url, e);
		}
		catch (final IOException e)
		{
			Logger.warnWithCause("NotificationsUtility", "FAiled to get bitmap from url " + url, e);
		}
		finally
		{
			// Disconnecting also closes the input stream.
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return null;
	}

	/**
	 * Holds the resource ids for one custom expanded layout: the layout itself, its text view, its
	 * image view and its action slots in order. A text or image id of 0 means the layout has no
	 * such view, and createCustomRemoteViews then skips it.
	 */
	public static class CustomLayoutConfig
	{
		private ActionConfig[]	actions;
		private int				imageId;
		private int				layoutId;
		private int				textId;

		CustomLayoutConfig(final int layoutId, final int textId, final int imageId, final ActionConfig... actions)
		{
			this.layoutId = layoutId;
			this.textId = textId;
			this.imageId = imageId;
			this.actions = actions;
		}

		/**
		 * The keys "layout", "text" and "image" are required integers. For example, {"layout": 5,
		 * "text": 6, "image": 0} yields a layout whose image is never set.
		 */
		public static CustomLayoutConfig fromJson(final JSONObject jsonObject) throws JSONException
		{
			final int layoutId = jsonObject.getInt("layout");
			final int textId = jsonObject.getInt("text");
			final int imageId = jsonObject.getInt("image");

			ActionConfig[] actions = null;
			// Without an "actions" key the array stays null. The template's actions are then not
			// bound at all.
			if (jsonObject.has("actions"))
			{
				final JSONArray array = jsonObject.getJSONArray("actions");
				final int count = array.length();
				actions = new ActionConfig[count];
				for (int i = 0; i < count; i++)
				{
					// A single malformed entry throws and fails the whole config. The order of the
					// entries defines which template action each slot receives.
					actions[i] = ActionConfig.fromJson(array.getJSONObject(i));
				}
			}
			return new CustomLayoutConfig(layoutId, textId, imageId, actions);
		}

		public ActionConfig[] getActions()
		{
			return actions;
		}

		public int getImageId()
		{
			return imageId;
		}

		public int getLayoutId()
		{
			return layoutId;
		}

		public int getTextId()
		{
			return textId;
		}
	}

	/**
	 * Builds the expanded view for a custom template from the CustomLayoutConfig registered under
	 * the template's value. It catches Throwable, so any failure while building, including a
	 * download or a binding, yields null after logging, and the caller then drops the
	 * notification.
	 */
	private static RemoteViews createCustomRemoteViews(final Context appContext,
	                                                   final PushMessage pushMessage,
	                                                   final Bundle originalExtrasBundle,
	                                                   final int actionNotifFlags,
	                                                   final Class<?> customActionClass,
	                                                   final UUID notifSourceId)
	{
		try
		{
			final String layoutName = pushMessage.getTemplate().getValue();
			if (layoutName != null)
			{
				// The layout name is looked up through SdkInstaller. A null result means no layout
				// is registered under that name.
				final CustomLayoutConfig layout = SdkInstaller.getCustomLayout(appContext, layoutName);

				if (layout != null)
				{
					// The RemoteViews refers to the layout by id in this app's package. The system
					// inflates it later, when it renders the notification.
					final RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), layout.getLayoutId());

					// The message is written only when the template has one and the layout
					// declares a text view, meaning a non-zero id.
					if (pushMessage.getTemplate().getMessage() != null && layout.getTextId() != 0)
					{
						remoteViews.setTextViewText(layout.getTextId(), pushMessage.getTemplate().getMessage());
					}
					if (pushMessage.getTemplate().getImage() != null && layout.getImageId() != 0)
					{
						// The image is downloaded synchronously, and a failed download sets a null
						// bitmap on the image view.
						remoteViews.setImageViewBitmap(layout.getImageId(),
						                               downloadBitmap(pushMessage.getTemplate().getImage()));
					}
					if (pushMessage.getTemplate().getActions() != null && layout.getActions() != null)
					{
						Logger.debug("NotificationsUtility", "Adding " + pushMessage.getTemplate().getActions().length + " actions");
						// Only as many actions are bound as there are both template actions and
						// layout slots. For example, three template actions and two slots bind the
						// first two and drop the third. One action with two slots leaves the
						// second slot without a click intent.
						final int count = Math.min(pushMessage.getTemplate().getActions().length, layout.getActions().length);
						for (int i = 0; i < count; i++)
						{
							final PendingIntent intent = createActionIntent(appContext,
							                                                originalExtrasBundle,
							                                                pushMessage.getTemplate().getActions()[i],
							                                                pushMessage.getPipeline(),
							                                                actionNotifFlags,
							                                                customActionClass,
							                                                notifSourceId.toString(),
							                                                false);
							Logger.debug("NotificationsUtility", "Adding action #" + i + ".  type: " + pushMessage.getTemplate().getActions()[i].getType());
							final String actionName = pushMessage.getTemplate().getActions()[i].getName();
							// The action's name becomes the label only when the slot
							// accepts text and the name is not blank. The click intent is attached
							// either way.
							if (layout.getActions()[i].getSupportText() && actionName != null && actionName.trim().length() > 0)
							{
								Logger.debug("NotificationsUtility", "Setting name of action #" + i + ".  to: " + actionName);
								remoteViews.setTextViewText(layout.getActions()[i].getViewId(), actionName);
							}
							// The click intent goes on the slot's view whether or not a label was
							// written, and the slot with the same index is used.
							remoteViews.setOnClickPendingIntent(layout.getActions()[i].getViewId(), intent);
							Logger.debug("NotificationsUtility", "Done with action #" + i + ".");
						}
					}
					return remoteViews;
				}
				else
				{
					Logger.error("NotificationsUtility", "Could not find custom layout " + layoutName);
				}
			}
			else
			{
				Logger.error("NotificationsUtility", "No layout name received for custom layout.");
			}
		}
		catch (final Throwable e)
		{
			Logger.errorWithCause("NotificationsUtility", "Failed to create custom layout.", e);
		}
		return null;
	}

	/**
	 * Reads the group key on API 20+. Earlier releases return null, which makes showNotification
	 * skip the summary check.
	 */
	@SuppressWarnings("deprecation")
	private static String getGroupKey(final Notification notification)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? getNotificationGroup(notification) : null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static String getNotificationGroup(final Notification notification)
	{
		return notification.getGroup();
	}

	/**
	 * True only on API 24 and later, because the comparison is strictly greater than 23. It gates
	 * inline reply fields and group summaries.
	 */
	static boolean isApiAbove23()
	{
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
	}

	/**
	 * Applies alert settings to the built notification and posts it under
	 * notifSourceId.hashCode(). The group check runs before notify because, once this notification
	 * is posted, its own group would count as used and no summary would ever be added.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(final Context appContext,
	                                    final NotificationManager notificationManager,
	                                    final Notification notification,
	                                    final PushMessage pn,
	                                    final String notifSourceId)
	{
		applyAlertSettings(appContext, notification, pn);
		final String groupId = getGroupKey(notification);
		// For example, on API 24 with group "news" and no active "news" notification, a summary is
		// added after posting. A second "news" push finds the first still active and adds none.
		final boolean addGroupSummary = isApiAbove23() && groupId != null && !groupId.isEmpty() ? isGroupUnused(notificationManager, groupId)
		                                                                                           : false;

		Logger.debug("NotificationsUtility", "Displaying notification with notifID: " + notifSourceId.hashCode());
		// This id equals the "mce.notif.id" extra in the action intents built with the same UUID
		// string. A later post with an equal id replaces the shown notification.
		notificationManager.notify(notifSourceId.hashCode(), notification);
		if (addGroupSummary)
		{
			addGroupSummary(appContext, notificationManager, groupId);
		}
	}

	/**
	 * Applies the visibility, priority, channel, badge and group settings on API 21+. The channel
	 * and badge parts run only on API 26+.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void applyCompatSettings(Context appContext, final Notification.Builder builder, final PushMessage pushMessage, final String customChannelId)
	{
		if (pushMessage.isSensitive())
		{
			builder.setVisibility(Notification.VISIBILITY_SECRET);
		}

		if (pushMessage.isAutoCancel())
		{
			builder.setPriority(Notification.PRIORITY_MAX);
		}
		
		// On API 26+ a notification needs a valid channel to be shown. setChannel sets none when
		// neither a per-push nor a default channel id exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			setChannel(appContext,builder,customChannelId);
			// Only a positive count is set. A count of 0 or less leaves the builder's number
			// unchanged.
			if (pushMessage.getBadgeCount() > 0)
			{
				setBadgeNumber(appContext,builder, pushMessage.getBadgeCount());
			}
		}
				
		// The pipeline may be null here, and then no group is set.
		final Pipeline pipeline = pushMessage.getPipeline();
		// The pipeline's group is the one that showNotification checks when deciding on a
		// summary.
		if (pipeline != null && pipeline.getGroup() != null)
		{
			builder.setGroup(pipeline.getGroup());
		}
	}
	/**
	 * The number is attached through setNumber. Whether it is shown, for example as a launcher
	 * badge, is left to the system.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void setBadgeNumber(Context appContext, final Notification.Builder builder, int badgeNum)
	{
		Logger.debug("NotificationsUtility", "Set notification badge " + badgeNum);
		builder.setNumber(badgeNum);
	}
	/**
	 * The custom channel id is the "android_notification_channel" value that
	 * handlePushNotification copied from the alert JSON into the extras.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void setChannel(Context appContext, final Notification.Builder builder, String customChannelId)
	{
		if (customChannelId != null)
		{
			//A custom notification channel was explicitly configured for this specific notification
			//Use that.
			builder.setChannelId(customChannelId);
		} else
		{
			//Otherwise fall back to the default notification channel, if one is configured
			String defNotificationChannelId = SdkInstaller.getDefaultChannelId(appContext);
			if (defNotificationChannelId != null)
			{
				Logger.debug("NotificationsUtility", "Set notification channel " + defNotificationChannelId);
				builder.setChannelId(defNotificationChannelId);
			}
		}
	}
	/**
	 * Changes the built notification's public fields before it is posted: sound, vibration and
	 * lights. The default flags are ORed in, so several defaults can combine, and explicit values
	 * replace defaults only for their own field.
	 */
	private static void applyAlertSettings(final Context appContext, final Notification notification, final PushMessage pn)
	{
		if (RegistrationManager.getNotificationsClient().getNotificationsPreference().isSoundEnabled(appContext))
		{
			// Sound is set only when the user preference enables it. A null sound uses the system
			// default sound.
			final Integer sound = pn.getSound();
			if (sound == null)
			{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			else
			{
				notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName() + "/" + sound);
			}
		}

		if (pn.isVibrationEnabled())
		{
			final long[] vibrate = pn.getVibrationPattern();
			// A null or empty pattern falls back to the default vibration instead of vibrating
			// with nothing.
			if (vibrate == null || vibrate.length == 0)
			{
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			else
			{
				notification.vibrate = vibrate;
			}
		}

		if (pn.isOngoing())
		{
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			final int[] lights = pn.getLightColors();
			// Explicit lights need three values: the ARGB color, the on time in ms and the off
			// time in ms. For example, {0xFF00FF00, 500, 1000} blinks green 500 ms on and 1000 ms
			// off, while two values or fewer use the default lights. Any entries past the third
			// are ignored.
			if (lights == null || lights.length < 3)
			{
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			}
			else
			{
				notification.ledARGB = lights[0];
				notification.ledOnMS = lights[1];
				notification.ledOffMS = lights[2];
			}
		}
	}

	/**
	 * Returns true when none of this app's active notifications uses the given group. A null or
	 * empty list also counts as unused.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean isGroupUnused(final NotificationManager notificationManager, final String groupId)
	{
		final StatusBarNotification[] currNotifs = notificationManager.getActiveNotifications();

		if (currNotifs != null)
		{
			for (final StatusBarNotification currNotif : currNotifs)
			{
				if (groupId.equals(currNotif.getNotification().getGroup()))
				{
					return false;
				}
			}
		}

		//If no notification was found with same group, then it is unused
		return true;
	}

	/**
	 * Returns false when UI push is off, when an action is not deliverable or when there is
	 * nothing to show. It returns true once a notification was attempted, even if building it
	 * produced null.
	 */
	static boolean handlePushNotification(Context appContext, PushMessage pushMessage, final JSONObject alertJson, JSONObject mceJson)
	{
		// The stored flag is synced first, so a change made in the system settings since the last
		// push takes effect for this message.
		checkNotificationState(appContext);
		if (!SdkSettings.isUiPushEnabled(appContext))
		{
			return false;
		}

		//Bundle we pass to notif builder
		Bundle bundle = new Bundle();
		// The raw alert and mce JSON travel in the extras, and createActionExtras copies them into
		// every action intent.
		bundle.putString("alert", alertJson.toString());
		bundle.putString("mce", mceJson.toString());

		NotificationBuilder builder = null;
		if (pushMessage.getType() != null)
		{
			//If type was specified, check for registered builder
			builder = NotificationTypeRegistry.findType(pushMessage.getType());
		}

		Logger.debug("NotificationsUtility", "Found notification type for " + pushMessage.getType() + ": " + builder);

		// The deliverability checks run only for the default builder path. A registered
		// NotificationBuilder skips them entirely.
		if (builder == null)
		{
			//We'll also check to see if whether the action or any action in the expandable is deliverable
			//If any one is not, then we won't show anything
			//We call the "isDeliverable" on the action with a null extras, as this is done before we actually show the notification.

			if (pushMessage.getActionSpec() != null)
			{
				Logger.debug("NotificationsUtility", "Found action in notification: " + pushMessage.getActionSpec().getType());
				NotificationAction actionImpl = CustomActionRegistry.getAction(appContext, pushMessage.getActionSpec().getType());

				Logger.debug("NotificationsUtility", "Found action impl : " + actionImpl);

				// A single undeliverable content action suppresses the whole notification.
				if (!actionImpl.isDeliverable(appContext, pushMessage, null))
				{
					return false;
				}
			}
			if (pushMessage.getTemplate() != null)
			{
				boolean actionsAllowed = true;
				if (pushMessage.getTemplate().getActions() != null)
				{
					Logger.debug("NotificationsUtility", "Found expandable actions in notification");
					ActionProperties[] actions = pushMessage.getTemplate().getActions();
					for (int i = 0; i < actions.length; i++)
					{
						NotificationAction actionImpl = CustomActionRegistry.getAction(appContext, actions[i].getType());
						Logger.debug("NotificationsUtility", "Found expandable action impl for " + actions[i].getType() + ": " + actionImpl);

						// Because && short-circuits, isDeliverable is no longer called after the
						// first false, but the registry lookup and the log still run for each
						// remaining action.
						actionsAllowed = actionsAllowed && actionImpl.isDeliverable(appContext, pushMessage, null);
					}
				}
				if (!actionsAllowed)
				{
					return false;
				}
			}
		}
		final NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Something is shown only with a non-blank title, a non-blank message, or a template.
		if ((pushMessage.getTitle() != null && pushMessage.getTitle().trim().length() > 0) ||
		    (pushMessage.getMessage() != null && pushMessage.getMessage().trim().length() > 0) ||
		    pushMessage.getTemplate() != null)
		{
			Logger.debug("NotificationsUtility", "Showing notification...");

			// A new UUID is made for every push. Its hashCode is both the posted notification id
			// and the "mce.notif.id" extra, so separate pushes do not replace each other unless
			// their hashes collide.
			final UUID notifSourceId = UUID.randomUUID();
			final int notifSourceHashCode = notifSourceId.hashCode();
			Logger.debug("NotificationsUtility", "Setting in notif extras notidID: " + String.valueOf(notifSourceHashCode));
			// The same id is also stored as a decimal string. For example, a hashCode of -123 is
			// stored as "-123".
			bundle.putString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", String.valueOf(notifSourceHashCode));

			//if a client custom notification channel is specified, we need to add it to our notification bundle
			if (alertJson.has("android_notification_channel"))
			{
				// The custom channel must be in the extras before the builder runs, because the
				// modern path reads it back from this bundle.
				try
				{
					bundle.putString("android_notification_channel",
							alertJson.getString("android_notification_channel"));
				}
				catch (JSONException e)
				{
					Logger.errorWithCause("NotificationsUtility",
							"Exception while extracting Client custom notification channel id, even though it was established that it exists.", e);
				}
			}


			//If no builder was found, we create a default notification
			if (builder == null)
			{
				// The default path takes the small icon from the preferences and passes flags 0
				// and no handler class into every action intent.
				Notification notification = createNotification(appContext,
				                                               bundle,
				                                               pushMessage,
				                                               RegistrationManager.getNotificationsClient().getNotificationsPreference().getIcon(appContext),
				                                               0,
				                                               null,
				                                               notifSourceId);
				if (notification != null)
				{
					// Only the default path forces FLAG_AUTO_CANCEL. A registered builder's
					// notification is posted with whatever flags that builder set.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					showNotification(appContext, notificationManager, notification, pushMessage, notifSourceId.toString());
				}
				else
				{
					Logger.debug("NotificationsUtility", "Null notification - aborting");
				}
			}
			else
			{
				// The registered builder gets the same extras, icon, flags and UUID as the default
				// path, but no handler class.
				Notification notification = builder.buildNotification(appContext,
				                                                        bundle,
				                                                        pushMessage,
				                                                        RegistrationManager.getNotificationsClient().getNotificationsPreference().getIcon(appContext),
				                                                        0,
				                                                        notifSourceId);
				if (notification != null)
				{
					showNotification(appContext, notificationManager, notification, pushMessage, notifSourceId.toString());
				}
				else
				{
					Logger.debug("NotificationsUtility", "Null notification - aborting");
				}
			}
			// True is returned even when a null notification meant nothing was posted.
			return true;
		}
		else
		{
			Logger.debug("NotificationsUtility", "Nothing to show in notification");
		}
		return false;
	}
}
