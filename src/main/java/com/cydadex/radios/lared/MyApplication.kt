/*
 * Sets up process-wide services when the app starts and hands out the shared objects that playback
 * needs. onCreate stores the singleton, makes sure preferences are loaded and builds the user
 * agent. It then starts push notifications and reads a migration flag from shared preferences to
 * choose between updating notification tags and subscribing to topics. After that it starts
 * analytics, registers a process lifecycle observer and schedules a network job.
 * buildDataSourceFactory nests the HTTP factory in a default factory and that in a cache factory;
 * the cache, its database provider and its directory are each created on first use and reused
 * afterwards.
 */
package com.cydadex.radios.lared

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.cydadex.radios.lared.network.FirebaseController
import com.cydadex.radios.lared.network.api.model.Preferences
import com.cydadex.radios.lared.util.AppLifecycleListener
import com.cydadex.radios.lared.util.NetworkSchedulerService
import com.cydadex.radios.lared.util.NotificationsUtils
import com.onesignal.OneSignal
import com.bravavel.lsdmetrics.LSDMetrics

import java.io.File

class MyApplication : Application() {

    //Analytics
    private var metrics: LSDMetrics? = null

    //Player
    private var downloadDirectory: File? = null
    /**
     * Created once by getDownloadCache and kept; SimpleCache allows only one instance per folder,
     * so rebuilding it over the same directory would fail.
     */
    private var downloadCache: Cache? = null
    /**
     * Null until onCreate sets it, so any factory built earlier gets a null user agent.
     */
    protected var userAgent: String? = null
    private var databaseProvider: DatabaseProvider? = null

    //Preferences
    var preferences: Preferences? = null
        get() {
            // After the load call the getter returns the field as it then stands, so callers still
            // have to handle null.
            if (field == null) {
                PreferencesManager.loadPreferences()
            }
            return field
        }

    //Listener for state of application
    var lifecycleListener: AppLifecycleListener? = null

    /**
     * Null when there are no preferences or no client token; otherwise the token's access string.
     */
    val clientAccessToken: String?
        get() = if (preferences != null && preferences?.clientToken != null) preferences?.clientToken?.accessToken else null

    val userAccessToken: String?
        get() = if (preferences != null && preferences?.userToken != null) preferences?.userToken?.accessToken else null

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences //Se llama para que aseguremos estar el preferences
        // Util.getUserAgent joins the given name with the app version name, the Android release
        // and the ExoPlayer library version.
        userAgent = Util.getUserAgent(this, "Radio La Red")

        //Configuración de OneSignal
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification) // Muestra las notificaciones cuando llegan
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()

        // Actualización Notifications tags
        val migratedToFirebase = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(WAS_MIGRATED_TO_FIREBASE, false)
        // The flag defaults to false when it was never stored, so tags are updated until it is
        // saved as true; after that the app subscribes to its topics instead.
        if (!migratedToFirebase) {
            NotificationsUtils.instance.updateTags(this)
        } else {
            FirebaseController.getInstance().suscribeAppTopics(this)
        }

        // Inicializar Analytics
        AnalyticsManager.getInstance().initialize(this)
        // Habilitar el uso de vector drawable en selectores
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        //Proccess that runs while app runs
        lifecycleListener = AppLifecycleListener(this)
        // The listener is assigned on the line above, so the !! cannot fail. The job scheduled
        // next uses ID 0, and JobScheduler replaces a pending job that has the same ID, so each
        // start does not add another one.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleListener!!)

        // NetworkSchedulerService keeps NetworkReceiver registered while a network is available
        (getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(
            JobInfo.Builder(0, ComponentName(this, NetworkSchedulerService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can load before any other app
        // code runs.
        MultiDex.install(this)
    }

    /**
     * Reads go through the cache first; on a miss, DefaultDataSourceFactory handles http(s) URIs
     * with the HTTP factory below and local or asset URIs itself.
     */
    fun buildDataSourceFactory(): DataSource.Factory {
        return buildReadOnlyCacheDataSource(DefaultDataSourceFactory(this, buildHttpDataSourceFactory()), getDownloadCache())
    }

    fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory(userAgent)
    }

    /**
     * Passing null as the write sink means fetched data is never stored in the cache, only read
     * from it through FileDataSourceFactory. FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a
     * cache read error, and the last null means no event listener.
     */
    protected fun buildReadOnlyCacheDataSource(upstreamFactory: DataSource.Factory, cache: Cache): CacheDataSourceFactory {
        return CacheDataSourceFactory(
                cache,
                upstreamFactory,
                FileDataSourceFactory(), null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null)
    }

    /**
     * Synchronized so two threads cannot both see null and build two SimpleCache instances on the
     * same folder. NoOpCacheEvictor never removes content, so the folder only grows.
     */
    @Synchronized
    protected fun getDownloadCache(): Cache {
        if (downloadCache == null) {
            val downloadContentDirectory = File(getDownloadDirectory(), DOWLOAD_CONTENT_DIRECTORY)
            downloadCache = SimpleCache(downloadContentDirectory, NoOpCacheEvictor(), getDatabaseProvider())
        }
        return downloadCache!!
    }

    /**
     * Not synchronized itself; in this code it is called only from inside getDownloadCache.
     */
    private fun getDatabaseProvider(): DatabaseProvider {
        if (databaseProvider == null) {
            databaseProvider = ExoDatabaseProvider(this)
        }
        return databaseProvider!!
    }

    /**
     * getExternalFilesDir returns null when shared storage is not available, so the app falls back
     * to internal storage. The choice is made once and reused.
     */
    private fun getDownloadDirectory(): File {
        if (downloadDirectory == null) {
            downloadDirectory = getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = filesDir
            }
        }
        return downloadDirectory!!
    }

    /**
     * Built on first access with these arguments, then reused.
     */
    val lsdMetrics: LSDMetrics? get() {
        if (metrics == null) {
            metrics = LSDMetrics.init(this,
                    2, "la red")
        }
        return metrics
    }

    companion object {

        val SHARED_PREFERENCES_NAME = "sharedPreferences"
        val WAS_MIGRATED_TO_FIREBASE = "wasMigratedToFirebase"
        val BUILD_TYPE_DEBUG = "debug"
        private const val DOWLOAD_CONTENT_DIRECTORY = "downloads"
        /**
         * Set in onCreate and null before it; Java callers use instance() through the JvmName, and
         * getInstance gives the same value as a static call.
         */
        var instance: MyApplication? = null
            @JvmName("instance") get
            private set

        @JvmStatic
        fun getInstance() = instance
    }

}
