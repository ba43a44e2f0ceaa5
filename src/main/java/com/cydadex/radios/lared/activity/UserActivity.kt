/*
 * Hosts the user screen from activity_user and sets up the toolbar as an action bar with no title
 * and an accent-tinted back arrow. newIntent builds the launching intent with the user email
 * stored under EXTRA_EMAIL.
 */
package com.cydadex.radios.lared.activity

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.cydadex.radios.lared.R

class UserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // All action bar setup is skipped when no support action bar was set.
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            val upArrow = ContextCompat.getDrawable(this, R.drawable.arrow_back)
            // The !! throws if the arrow drawable cannot be resolved, where ProgramActivity skips
            // the tint instead.
            upArrow!!.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            it.setHomeAsUpIndicator(upArrow)
        }
    }

    companion object {

        val EXTRA_EMAIL = "email"

        /**
         * Returns an intent to start the activity.
         *
         * @param context The application context.
         * @param email The user email.
         * @return The intent for UserActivity.
         */
        fun newIntent(context: Context?, email: String?): Intent {
            val intent = Intent(context, UserActivity::class.java)
            intent.putExtra(EXTRA_EMAIL, email)
            return intent
        }
    }
}
