// Stand-in for androidx.tvprovider's TvContractCompat (androidx.tvprovider is not served).
// It hands on to the framework's TvContract (API 26+, the only level the app calls it on).
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;
        public static final int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
    }

    public static Uri buildPreviewProgramUri(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    /**
     * This throws below API 26, where the androidx method returns without doing anything.
     */
    public static void requestChannelBrowsable(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }
}
