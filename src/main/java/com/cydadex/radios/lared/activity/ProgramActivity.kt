/*
 * Displays a program screen whose content comes from the HomeContentFragment declared in the
 * layout, inside a pull-to-refresh container and under a toolbar with an accent-tinted back arrow.
 * The activity registers itself as the fragment's load listener. The spinner is turned on at
 * creation, a pull asks the fragment to reload, and onLoadFinish turns the spinner off. newIntent
 * builds the launching intent, carrying the program id under EXTRA_PROGRAM_ID.
 */
package com.cydadex.radios.lared.activity

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.fragment.HomeContentFragment

class ProgramActivity : BaseActivity(), HomeContentFragment.LoadHomeListener {

    var homeContentFragment: HomeContentFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_program)
        // The spinner shows from creation and stays on until the fragment calls onLoadFinish.
        findViewById<SwipeRefreshLayout>(R.id.refresh_notes).isRefreshing = true
        findViewById<SwipeRefreshLayout>(R.id.refresh_notes).setOnRefreshListener { homeContentFragment?.loadData() }
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val upArrow: Drawable? = ContextCompat.getDrawable(this, R.drawable.arrow_back)
        // SRC_ATOP keeps the arrow's shape and alpha but recolors its pixels to the accent color.
        upArrow?.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        // The lookup must come after setContentView because the fragment comes from the layout;
        // as? leaves the field null if the id is missing or holds another fragment type.
        homeContentFragment = supportFragmentManager.findFragmentById(R.id.live_now_home_fragment) as? HomeContentFragment
        homeContentFragment?.setLoadHomeListener(this)
    }

    /**
     * Called by the fragment when a load ends; it clears the spinner whether the load was started
     * in onCreate or by a pull.
     */
    override fun onLoadFinish() {
        findViewById<SwipeRefreshLayout>(R.id.refresh_notes).isRefreshing = false
    }

    companion object {

        val EXTRA_PROGRAM_ID = "programId"

        /**
         * Returns a program activity intent with the program id embedded in the intent extras.
         *
         * @param context The application context.
         * @param programId The id of the program.
         * @return The program activity intent.
         */
        fun newIntent(context: Context?, programId: String?): Intent {
            val intent = Intent(context, ProgramActivity::class.java)
            intent.putExtra(EXTRA_PROGRAM_ID, programId)
            return intent
        }
    }
}
