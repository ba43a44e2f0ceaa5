package com.cydadex.radios.lared

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.LoginApiClient
import com.cydadex.radios.lared.network.api.model.Token
import com.cydadex.radios.lared.player.StreamingService
import com.cydadex.radios.lared.view.adapter.RailAdapter
import com.cydadex.radios.lared.view.adapter.viewHolder.RailViewHolder
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Starts the stand-in backend and lets the main looper run while the network answers. */
object TestNet {
    /** Starts the backend; the device is on Wi-Fi (Robolectric's default network is a mobile one with no subtype name). */
    fun start() {
        backend.Backend.start()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** What the stand-in collector at [host] has received: objects with path, method, query and body. */
    fun received(host: String) = org.json.JSONArray(java.net.URL("http://$host/_received").readText())

    /** Runs the main looper, its clock following the real one, until [done] or [ms] pass. */
    fun waitFor(ms: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Runs what is due on the main looper and moves its clock 20 ms; the sleep then gives
            // the backend's real threads time to answer, so both clocks keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }

    /** Hands [service] the next intent that the app started it with, as Android does. */
    fun deliver(service: Service) = service.onStartCommand(
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.component?.className == service.javaClass.name && it.action != null }, 0, 1)

    /** Logs in as the stand-in backend's listener and saves the token, as the login screen does. */
    fun logIn() {
        var token: Token? = null
        LoginApiClient.loginWithPasswordCredentials(RuntimeEnvironment.getApplication(),
            "oyente@radio.example", "escucho123", object : RequestEntityListener<Token> {
                override fun onResponse(entity: Token) { token = entity }
                // A refused login fails at once with its own exception instead of waiting out the
                // timeout with no token.
                override fun onError(exception: RequestException) = throw exception
            })
        // Throws when no token arrives within the default 15 s.
        check(waitFor { token != null })
        PreferencesManager.saveUserToken(token!!)
    }

    /** Binds StreamingService as MainActivity does and returns it once connected. */
    fun boundStreamingService(): StreamingService {
        var service: StreamingService? = null
        val app = RuntimeEnvironment.getApplication()
        app.bindService(Intent(app, StreamingService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                service = (binder as StreamingService.StreamingBinder).service
            }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        check(waitFor { service != null })
        return service!!
    }

    /** Every fragment of [fm], the pages and dialogs inside other fragments too. */
    fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The item at [index] of the rail at [position] of [feed], once the rail has bound its content. */
    fun railItem(feed: RecyclerView, position: Int, index: Int = 0): RailAdapter.RailViewHolder {
        var item: RailAdapter.RailViewHolder? = null
        check(waitFor {
            // The rail's view holder exists only once its row is laid out, and its content binds
            // later still, so each pass scrolls and looks it up again.
            feed.scrollToPosition(position)
            val rail = (feed.findViewHolderForAdapterPosition(position) as? RailViewHolder)?.railRecyclerView
            item = rail?.findViewHolderForAdapterPosition(index) as? RailAdapter.RailViewHolder
            item?.content != null
        })
        return item!!
    }

    private fun backendField(name: String): Any =
        Class.forName("backend.Backend").getDeclaredField(name).apply { isAccessible = true }.get(null)

    /** Minutes since the stand-in backend started (the clock its matches' kick-off follows). */
    fun backendMinutes() = (System.currentTimeMillis() - backendField("START") as Long) / 60000

    /** The stand-in backend's data file [file] as it reads it (maps and lists). */
    @Suppress("UNCHECKED_CAST")
    fun data(file: String) = (backendField("DATA") as Map<String, Any>)[file] as Map<String, Any>

    /**
     * What a list request's listener hears ("response", "error") while every entry of the list [key] in the
     * data file [file] lacks [field]; [request] sends the request to the listener it is given.
     */
    fun <T> callsWithout(file: String, key: String, field: String, request: (RequestEntityListListener<T>) -> Unit): List<String> {
        val data = data(file)
        @Suppress("UNCHECKED_CAST")
        val entries = (data.getValue(key) as List<Map<String, Any>>).map { it - field }
        val calls = mutableListOf<String>()
        // Only the list under the key is replaced; the rest of the file stays as the backend had
        // it.
        withData(file, data + (key to entries)) {
            request(object : RequestEntityListListener<T> {
                override fun onResponse(response: List<T>) { calls += "response" }
                override fun onError(exception: RequestException) { calls += "error" }
            })
            assertTrue(waitFor { calls.isNotEmpty() })
        }
        return calls
    }

    /** Runs [block] while the stand-in backend reads [value] (maps and lists) as its data file [file]. */
    fun <T> withData(file: String, value: Any, block: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        val data = backendField("DATA") as MutableMap<String, Any>
        // Put returns the value it replaces; the !! fails for a file the backend does not already
        // have, so only existing files can be swapped.
        val saved = data.put(file, value)!!
        try {
            return block()
        } finally {
            // Restored even when the block throws, so a failed test leaves the next one the usual
            // data.
            data[file] = saved
        }
    }
}
