/*
 * Implements ExoPlayer's media-source event listener to collect throughput figures and to flag
 * load errors that happen without a network. Completed loads add their byte counts and elapsed
 * time to running totals, which getObservedBitrate turns into bits per second. A load error while
 * the device is offline writes a flag through AppSharedPref, which NetworkReceiver clears when it
 * sees a connection again before calling its restart callback. The HLS manifest field is only
 * stored and handed back through its accessors.
 */
package com.cydadex.radios.lared.player;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.cydadex.radios.lared.util.AppSharedPref;
import com.cydadex.radios.lared.util.NetworkUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Adds up bytes and seconds from completed loads to estimate throughput. Also records load
 * errors that happen while offline, for NetworkReceiver.
 */
public class StreamingInfoListener implements MediaSourceEventListener {
    private static final String TAG = StreamingInfoListener.class.getSimpleName();

    /**
     * Running totals since construction; nothing here resets them.
     */
    private long mBytesLoaded = 0;
    private float mBytesLoadedSeconds = 0;
    /**
     * Wall-clock time of the last completion, or 0 before any load has started.
     */
    private long mLastBytesLoadedTime = 0;

    private HlsManifest mHlsManifest;

    private WeakReference<Context> context;

    public StreamingInfoListener(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Bits per second averaged over all completed loads. Returns 0 until some load time has been
     * counted. Example: 600000 bytes over 4 s gives 8 * 150000 = 1200000 b/s.
     */
    public int getObservedBitrate() {
        if (mBytesLoadedSeconds != 0) {
            long observedBitrate = (long) (8 * (mBytesLoaded / mBytesLoadedSeconds));
            Log.d(TAG, " mBytesLoaded " + mBytesLoaded + " in " + mBytesLoadedSeconds + " seconds (" + observedBitrate + " b/s)");
            return (int) observedBitrate;
        } else {
            return 0;
        }
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Only the first start sets the base time; after that each completion measures from the
        // previous completion, so time between loads also counts toward the total.
        if (mLastBytesLoadedTime == 0) {
            mLastBytesLoadedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        long currentTime = System.currentTimeMillis();
        // The millisecond difference is kept as a fraction of a second: a 250 ms load adds 0.25 s.
        float seconds = ((currentTime - mLastBytesLoadedTime) / 1000f);
        // Example: a load of 300000 bytes completing 2 s after the previous one adds those bytes
        // and 2.0 s to the totals.
        mBytesLoaded += loadEventInfo.bytesLoaded;
        mBytesLoadedSeconds += seconds;
        mLastBytesLoadedTime = currentTime;

    }

    /**
     * Canceled loads add neither bytes nor time; their elapsed time is picked up by the next
     * completion.
     */
    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Errors while connected leave the flag alone; an offline error sets it, and it stays set
        // until NetworkReceiver sees a connection.
        if (!NetworkUtil.isConnected(this.context.get())) {
            new AppSharedPref(this.context.get()).setFailOnLostConnection(true);
        }
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    public HlsManifest getHlsManifest() {
        return mHlsManifest;
    }

    public void setHlsManifest(HlsManifest hlsManifest) {
        mHlsManifest = hlsManifest;
    }
}
