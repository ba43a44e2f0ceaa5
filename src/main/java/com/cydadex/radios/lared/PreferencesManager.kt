/*
 * Persists the app's Preferences as a single Gson JSON string under one key, while keeping the
 * live copy in MyApplication.instance.preferences in step. loadPreferences fills that copy; every
 * save goes through update, which changes the live object, or a fresh one, and writes the whole
 * object again. The playback queue is stored separately, as its own JSON array under a second key.
 * Each call does nothing when MyApplication.instance is null.
 */
package com.cydadex.radios.lared

import android.content.Context
import android.content.SharedPreferences
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.Person
import com.cydadex.radios.lared.network.api.model.Preferences
import com.cydadex.radios.lared.network.api.model.Token
import com.google.gson.Gson

/**
 * Keeps Preferences as one JSON value in the app's SharedPreferences, and the same object in
 * MyApplication.instance.preferences, so a saved token is read at once.
 */
object PreferencesManager {

    private const val KEY_PREFERENCES = "preferences"
    private const val KEY_QUEUE = "queue"

    private val gson = Gson()

    private fun sharedPreferences(): SharedPreferences? =
        MyApplication.instance?.getSharedPreferences(MyApplication.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Assigns the saved Preferences, or empty ones, to MyApplication.instance.preferences.
     */
    fun loadPreferences() {
        val app = MyApplication.instance ?: return
        val json = sharedPreferences()?.getString(KEY_PREFERENCES, null)
        app.preferences = json?.let { gson.fromJson(it, Preferences::class.java) } ?: Preferences()
    }

    /**
     * The whole object is rewritten on each change, so fields set by earlier saves are kept;
     * apply() writes to disk asynchronously.
     */
    private fun update(change: (Preferences) -> Unit) {
        val app = MyApplication.instance ?: return
        val preferences = app.preferences ?: Preferences()
        change(preferences)
        app.preferences = preferences
        sharedPreferences()?.edit()?.putString(KEY_PREFERENCES, gson.toJson(preferences))?.apply()
    }

    fun saveClientToken(token: Token) = update { it.clientToken = token }

    fun saveUserToken(token: Token) = update { it.userToken = token }

    fun saveUser(user: Person) = update { it.user = user }

    fun deleteUserToken() = update { it.userToken = null }

    fun saveP2PToken(token: String?) = update { it.p2pSdkToken = token }

    fun saveQueue(queue: MutableList<Content>) {
        sharedPreferences()?.edit()?.putString(KEY_QUEUE, gson.toJson(queue))?.apply()
    }
}
