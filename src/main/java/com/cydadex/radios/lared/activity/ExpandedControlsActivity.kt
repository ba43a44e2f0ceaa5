package com.cydadex.radios.lared.activity

import android.view.Menu
import com.cydadex.radios.lared.R
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

/**
 * The cast framework's full-screen controller for the remote media, with the cast button in its
 * toolbar.
 */
class ExpandedControlsActivity : ExpandedControllerActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The superclass result is ignored; returning true always shows the menu with the cast
        // button.
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_chromecast, menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }
}
