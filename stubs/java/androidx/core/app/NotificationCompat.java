// Stand-in for androidx.core's NotificationCompat: its builder and styles hand on to the platform's
// Notification.Builder and Notification styles.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Notification building over {@link Notification.Builder}.
 */
public class NotificationCompat {

    private NotificationCompat() {
    }

    /**
     * Builds a notification with the platform builder, on no channel.
     */
    public static class Builder {

        private final Notification.Builder builder;

        /**
         * @param context the context the notification is for
         */
        public Builder(Context context) {
            // This two-argument platform constructor exists only from API 26, so unlike the
            // library's builder this stub cannot build notifications on older platforms.
            builder = new Notification.Builder(context, (String) null);
        }

        /**
         * @param icon a drawable resource id
         * @return this builder
         */
        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /**
         * @param title the title
         * @return this builder
         */
        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /**
         * @param text the text
         * @return this builder
         */
        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /**
         * @param intent sent when the notification is tapped
         * @return this builder
         */
        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /**
         * @param style the expanded style; null removes it
         * @return this builder
         */
        public Builder setStyle(Style style) {
            builder.setStyle(style == null ? null : style.platformStyle());
            return this;
        }

        /**
         * @param icon a drawable resource id, 0 for none
         * @param title the action's label
         * @param intent sent when the action is tapped
         * @return this builder
         */
        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** @return the notification */
        public Notification build() {
            return builder.build();
        }
    }

    /**
     * An expanded notification style.
     */
    public abstract static class Style {

        abstract Notification.Style platformStyle();
    }

    /**
     * A style showing long text.
     */
    public static class BigTextStyle extends Style {

        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /**
         * @param text the long text
         * @return this style
         */
        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override
        Notification.Style platformStyle() {
            return style;
        }
    }

    /**
     * A style showing a large picture.
     */
    public static class BigPictureStyle extends Style {

        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        /**
         * @param picture the picture, may be null
         * @return this style
         */
        public BigPictureStyle bigPicture(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        @Override
        Notification.Style platformStyle() {
            return style;
        }
    }
}
