/*
 * Listens for connectivity changes only while its job runs: the receiver is built in onCreate,
 * registered in onStartJob and unregistered in onStopJob.
 */
package com.cydadex.radios.lared.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cydadex.radios.lared.receiver.NetworkReceiver;

public class NetworkSchedulerService extends JobService {
    private static final String TAG = NetworkSchedulerService.class.getSimpleName();
    private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private NetworkReceiver mNetworkReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        mNetworkReceiver = new NetworkReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // If the system kills the service, it is not recreated for plain start commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob" + mNetworkReceiver);
        this.registerReceiver(mNetworkReceiver, new IntentFilter(CONNECTIVITY_ACTION));
        // True tells the scheduler the job keeps working after this returns, so the receiver stays
        // registered until onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "onStopJob");
        this.unregisterReceiver(mNetworkReceiver);
        // True asks the scheduler to reschedule the job.
        return true;
    }
}
