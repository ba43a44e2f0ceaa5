/*
 * Checks that the app schedules a NetworkSchedulerService job for any network at start and that
 * the job runs. It then sends connectivity broadcasts while the ConnectivityManager shadow reports
 * no network, then a connected Wi-Fi network. A listener set on NetworkReceiver counts restarts.
 * The broadcast with no network must not restart, while the one with Wi-Fi must restart once,
 * update lastIp and clear the fail-on-lost-connection flag. tearDown clears the static listener so
 * later tests are not called back.
 */
package com.cydadex.radios.lared.util

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.receiver.NetworkReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 19: the job scheduled at start keeps NetworkReceiver listening; a loss and return of the network reach its listener. */
@RunWith(RobolectricTestRunner::class)
class NetworkSchedulerServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestNet.start()

    @After
    fun tearDown() {
        NetworkReceiver.onRestartConnectivity = null
    }

    @Test
    fun theJobScheduledAtStartHearsANetworkLossAndReturn() {
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs
            .single { it.service.className == NetworkSchedulerService::class.java.name }
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        // Android runs the job while a network is there.
        assertTrue(Robolectric.buildService(NetworkSchedulerService::class.java).create().get().onStartJob(null))
        var restarts = 0
        NetworkReceiver.onRestartConnectivity = NetworkReceiver.OnRestartConnectivity { restarts++ }
        // A placeholder address, so the later check shows that lastIp was refreshed.
        NetworkReceiver.lastIp = "no-ip"
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))

        network.setActiveNetworkInfo(null)
        // What a stream load that failed offline leaves behind (StreamingService.onPlayerError).
        AppSharedPref(app).setFailOnLostConnection(true)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // A fixed half-second wait gives the broadcast time to be handled before asserting that no
        // restart happened.
        TestNet.waitFor(500) { false }
        assertEquals(0, restarts)

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The return of the network must restart exactly once and record the device's address.
        assertTrue(TestNet.waitFor { restarts == 1 && NetworkReceiver.lastIp == "127.0.0.1" })
        assertFalse(AppSharedPref(app).isFailOnLostConnection)
    }
}
