package com.cydadex.radios.lared.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.View
import com.cydadex.radios.lared.R

object ViewUtil {

    /** Pixels from the top of the view down to the bottom of the activity's visible window. */
    fun getDistanceToBottom(view: View?, activity: Activity?): Int {
        if (view == null || activity == null) return 0
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        // Clamped at 0, because a view below the visible frame, e.g. under the keyboard, gives a
        // negative difference.
        return maxOf(0, frame.bottom - location[1])
    }

    /** Offers the link to the apps that share text. */
    fun shareArticle(link: String?, context: Context?) {
        if (context == null) return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        // The chooser asks every time rather than using a default app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
    }
}
