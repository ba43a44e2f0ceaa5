/*
 * Looks up the Cast framework's shared context to reach its session manager or current Cast
 * session, and turns a CastMedia into the MediaInfo a receiver loads. Both lookups return null
 * when no shared context is returned, and buildMediaInfo returns null for a null CastMedia.
 */
package com.cydadex.radios.lared.cast;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.images.WebImage;
import com.cydadex.radios.lared.R;

public class CastHelper {

    public static SessionManager getSessionManager(Context context) {
        CastContext castContext = CastContext.getSharedInstance(context);
        if (castContext != null) {
            return castContext.getSessionManager();
        } else {
            return null;
        }
    }

    public static CastSession getCurrentCastSession(Context context) {
        CastContext castContext = CastContext.getSharedInstance(context);
        if (castContext != null) {
            return castContext.getSessionManager().getCurrentCastSession();
        } else {
            return null;
        }
    }

    public static MediaInfo buildMediaInfo(Context context, CastMedia cast) {
        if (cast == null) {
            return null;
        }

        String app_name = context.getResources().getString(R.string.app_name);
        // A null or empty title falls back to the app name, so the receiver always gets some
        // title; the subtitle below is always the app name.
        String title = cast.getTitle() == null || cast.getTitle().isEmpty() ? app_name : cast.getTitle();

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, context.getResources().getString(R.string.app_name));
        if (cast.getThumb() != null && !cast.getThumb().isEmpty()) {
            movieMetadata.addImage(new WebImage(Uri.parse(cast.getThumb())));
        }

        // Live casts use the live stream type and anything else is buffered; the content type is
        // fixed as MPEG audio whatever the URL points to.
        int streamType = cast.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        return new MediaInfo.Builder(cast.getUrl())
                .setStreamType(streamType)
                .setContentType("audio/mpeg")
                .setMetadata(movieMetadata)
                .build();
    }

}
