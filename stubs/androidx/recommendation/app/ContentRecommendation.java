// Stand-in for androidx.recommendation's ContentRecommendation (androidx.recommendation is not served).
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/** A content recommendation for the TV home screen, posted as a notification (below API 26). */
public final class ContentRecommendation {
    public static final int INTENT_TYPE_ACTIVITY = 1;

    private final Builder b;

    private ContentRecommendation(Builder b) {
        this.b = b;
    }

    /** The notification for this recommendation. Only activity intents (INTENT_TYPE_ACTIVITY) are supported. */
    public Notification getNotificationObject(Context context) {
        Notification.Builder n = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(b.title)
                .setContentText(b.text)
                .setLargeIcon(b.image)
                .setSmallIcon(b.badgeIcon)
                .setSortKey(b.sortKey);
        if (b.intent != null) {
            n.setContentIntent(PendingIntent.getActivity(context, b.requestCode, b.intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, b.options));
        }
        Bundle extras = new Bundle();
        extras.putStringArray("android.contentType", b.contentTypes);
        n.addExtras(extras);
        return n.build();
    }

    public static final class Builder {
        private Bitmap image;
        private Intent intent;
        private int requestCode, badgeIcon;
        private Bundle options;
        private String title, text, sortKey;
        private String[] contentTypes;

        public Builder setContentImage(Bitmap image) {
            this.image = image;
            return this;
        }

        /**
         * The intentType argument is ignored here and an activity PendingIntent is always built;
         * the androidx builder uses it to choose an activity, broadcast or service PendingIntent.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.options = options;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setContentTypes(String[] types) {
            this.contentTypes = types;
            return this;
        }

        public Builder setBadgeIcon(int iconResourceId) {
            this.badgeIcon = iconResourceId;
            return this;
        }

        public Builder setSortKey(String sortKey) {
            this.sortKey = sortKey;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
