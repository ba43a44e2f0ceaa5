package com.cydadex.radios.lared

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the stand-in backend and lets the main looper run while the network answers. */
object TestNet {
    /** Starts the backend; the device is on Wi-Fi (Robolectric's default network is a mobile one with no subtype name). */
    fun start() {
        backend.Backend.start()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java))
            .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
    }

    /** What the stand-in collector at [host] has received: objects with path, method, query and body. */
    fun received(host: String) = org.json.JSONArray(java.net.URL("http://$host/_received").readText())

    /** Runs the main looper, its clock following the real one, until [done] or [ms] pass. */
    fun waitFor(ms: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Hands [service] the next intent that the app started it with, as Android does. */
    fun deliver(service: android.app.Service) = service.onStartCommand(
        generateSequence { shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.component?.className == service.javaClass.name && it.action != null }, 0, 1)

    private fun backendField(name: String): Any =
        Class.forName("backend.Backend").getDeclaredField(name).apply { isAccessible = true }.get(null)

    /** Minutes since the stand-in backend started (the clock its matches' kick-off follows). */
    fun backendMinutes() = (System.currentTimeMillis() - backendField("START") as Long) / 60000

    /** Runs [block] while the stand-in backend reads [value] (maps and lists) as its data file [file]. */
    fun <T> withData(file: String, value: Any, block: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        val data = backendField("DATA") as MutableMap<String, Any>
        val saved = data.put(file, value)!!
        try {
            return block()
        } finally {
            data[file] = saved
        }
    }
}
