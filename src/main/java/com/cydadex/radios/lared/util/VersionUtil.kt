package com.cydadex.radios.lared.util

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.cydadex.radios.lared.activity.BaseActivity

object VersionUtil {
    val KEY_MIN_VERSION = "android_min_version"
    val KEY_BLACK_LIST = "android_black_list"

    /**
     * Este método se encarga de pedir al servidor de config remota el valor de la mínima versión
     * soportada y la lista negra de versiones. Si la app necesita actualizarse llama a
     * listener.needsUpdate().
     */
    fun needUpdateApp(listener: VersionListener) {
        // The flag is reset before each check so a stale result does not survive when the server
        // no longer asks for an update.
        BaseActivity.appNeedsUpdate = false

        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600 * 23 + 1800) // Cada 23 hs y media.
                .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        // Si no hay activación se devuelven los valores por default.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val minimumVersion = mFirebaseRemoteConfig.getString(KEY_MIN_VERSION)
                        val blackListVersion = mFirebaseRemoteConfig.getString(KEY_BLACK_LIST)
                        // The blacklist is a comma-separated string; an empty value splits into
                        // one empty entry, which never matches.
                        val splitHackedVersions = blackListVersion.split(",")

                        // && binds tighter than ||, so a blacklisted current version forces an
                        // update even when the minimum is empty or met.
                        if (minimumVersion != "" && minimumVersion != "5.0.3"
                                && !isHigherActualVersion("5.0.3", minimumVersion)
                                || splitHackedVersions.contains("5.0.3")) {
                            listener.needsUpdate()
                        }
                    }
                }
    }


    /**
     * Compara la versión actual con la versión mínima exigida por el servidor
     * Devuelve true si la versión actual es la última o es superior a la última, en otro caso false
     */
    fun isHigherActualVersion(actualVersion: String, minimumVersion: String): Boolean {

        val split = actualVersion.split(".")
        val minimumSplit = minimumVersion.split(".")

        var i = 0

        for (value in split) {

            // Parts beyond the length of the minimum are not compared, so "5.0.3" meets a minimum
            // of "5.0".
            if (minimumSplit.size > i) {
                // Compara numéricamente si ambas partes son números, si no como texto.
                val actualPart = value.toIntOrNull()
                val minimumPart = minimumSplit[i].toIntOrNull()
                // Numeric parts compare as numbers so "10" ranks above "9"; any non-numeric part
                // falls back to text order.
                val comparison = if (actualPart != null && minimumPart != null) {
                    actualPart.compareTo(minimumPart)
                } else {
                    value.compareTo(minimumSplit[i])
                }
                if (comparison < 0) {
                    return false
                } else if (comparison > 0) {
                    return true
                } else if (minimumSplit.size > split.size && split.size <= i + 1) {
                    return false
                }
            }

            i += 1
        }

        // Reached when all compared parts are equal, so identical versions count as high enough.
        return true
    }

    interface VersionListener {

        fun needsUpdate()
    }

}
