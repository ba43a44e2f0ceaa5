package com.cydadex.radios.lared

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the stand-in backend and lets the main looper run while the network answers. */
object TestNet {
    fun start() = backend.Backend.start()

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
}
