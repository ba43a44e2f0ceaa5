/*
 * Base for screens that react to the app version check. checkVersionUpdate clears the shared flag
 * and asks VersionUtil to check, passing this activity as the listener. When needsUpdate comes
 * back, the flag is set, the shared player is stopped, and a dialog offers to open the store or
 * close the screen. It also shows the about dialog with the current version name.
 */
package com.cydadex.radios.lared.activity

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.fragment.dialog.AboutDialogFragment
import com.cydadex.radios.lared.player.CustomPlayer
import com.cydadex.radios.lared.util.ApplicationInfo
import com.cydadex.radios.lared.util.GoogleUtils
import com.cydadex.radios.lared.util.VersionUtil

open abstract class BaseActivity : AppCompatActivity(), VersionUtil.VersionListener {

    /**
     * The flag lives in the companion, so every activity sees it.
     */
    override fun needsUpdate() {
        appNeedsUpdate = true
        //Paramos el reproductor
        val player = CustomPlayer.getInstance().player
        // The player can be null, and then stop is skipped through ?.
        player?.stop()
        showUpdateDialog()
    }

    fun showAboutDialog() {
        // The version name comes from the ApplicationInfo map and fills the about_version format
        // string.
        val version = String.format(getString(R.string.about_version), ApplicationInfo.getInfo(this)["version_name"])
        val dlg = AboutDialogFragment.newInstance(version)
        dlg.show(supportFragmentManager, "com.cydadex.radios.lared.fragment.dialog.AboutDialogFragment")
    }

    fun checkVersionUpdate() {
        appNeedsUpdate = false
        //Verificamos si es necesario actualizar la app
        VersionUtil.needUpdateApp(this)
    }

    /**
     * setCancelable(false) keeps back presses and outside taps from closing it, so the user must
     * pick a button. Both buttons finish the activity, and the update button opens the store
     * first.
     */
    private fun showUpdateDialog() {
        val message = resources.getString(R.string.una_nueva_version)
        AlertDialog.Builder(this, R.style.AppAlertDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.actualizacion_disponible)
                .setMessage(message)
                .setPositiveButton(R.string.actualizar, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                        GoogleUtils.openStore(this@BaseActivity)
                        finish()
                    }
                })
                .setNegativeButton(R.string.cerrar_app, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                        finish()
                    }
                })
                .show()
    }

    enum class EventsAdView {
        AD_LOADED,
        AD_FAILED_TO_LOAD,
        AD_OPENED,
        AD_LEFT_APPLICATION,
        AD_CLOSED
    }

    companion object {

        val ADVIEW_TOP = "adview top"
        val ADVIEW_BOTTOM = "adview bottom"
        val ADVIEW_MAM = "mam adview"
        /**
         * Shared by all activities and reset to false by each checkVersionUpdate call.
         */
        var appNeedsUpdate: Boolean = false
    }
}
