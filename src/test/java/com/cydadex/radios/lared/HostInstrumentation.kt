package com.cydadex.radios.lared

import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The host step that Android takes and Robolectric skips (robolectric#8461): the manifest's
 * content providers (Firebase, lifecycle, Facebook init) are created before Application.onCreate.
 */
@Implements(Instrumentation::class)
class HostInstrumentation : ShadowInstrumentation() {
    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        // Higher initOrder first, as Android does, e.g. 100 before 0.
        providers?.sortedByDescending { it.initOrder }?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, it)
        }
        // Runs after every provider is attached, so their setup is done when onCreate starts.
        app.onCreate()
    }
}
