/*
 * Searches cities for the weather card. Each edit of the search field, once trimmed and non-empty,
 * asks WeatherApiClient for matching locations, and the answer replaces the rows shown by
 * LocationItemAdapter. Tapping a row passes that location's key to the static listener in the
 * companion object and closes the screen. The locations list is shared by the adapter and the
 * search callback, so results are refreshed in place and announced with notifyDataSetChanged.
 */
package com.cydadex.radios.lared.activity

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.fragment.WeatherFragment
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.WeatherApiClient
import com.cydadex.radios.lared.network.api.model.LocationItem
import com.cydadex.radios.lared.view.adapter.LocationItemAdapter

/**
 * City search for the weather card: the typed text is sent to the autocomplete, and the chosen
 * city's key goes back through [listener] before the screen closes.
 */
class LocationActivity : AppCompatActivity() {

    /**
     * Handed to the adapter by reference; search replaces its contents, never the list itself, so
     * the adapter always sees the current results.
     */
    private val locations = ArrayList<LocationItem>()
    private lateinit var adapter: LocationItemAdapter
    private lateinit var searchText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.arrow_back)
        upArrow?.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        adapter = LocationItemAdapter(this, locations) { position ->
            if (position != RecyclerView.NO_POSITION) {
                // A location without a key still closes the screen, but the listener is told
                // nothing; NO_POSITION, a tap on a row that is being removed, is ignored above.
                locations[position].key?.let { listener?.onLocationChangeClick(it) }
                finish()
            }
        }
        val list = findViewById<RecyclerView>(R.id.location_recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        searchText = findViewById(R.id.location_search)
        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Each edit starts its own request, so typing three letters can send three
                // queries; replies that no longer match the field are dropped in search. Clearing
                // the field leaves the last results on screen, because search returns early on
                // empty text.
                search(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    private fun search(query: String) {
        if (query.isEmpty()) return
        WeatherApiClient.getLocations(this, query, object : RequestEntityListListener<LocationItem> {
            override fun onResponse(response: List<LocationItem>) {
                // An answer to an older text is dropped.
                if (query != searchText.text.toString().trim()) return
                locations.clear()
                locations.addAll(response)
                adapter.notifyDataSetChanged()
            }

            override fun onError(exception: RequestException) {
                // Failures are only logged, and the list keeps its previous results.
                Log.e(TAG, exception.message.toString())
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private val TAG = LocationActivity::class.java.simpleName

        /** Set by the weather card before it starts this screen; told the chosen city's key. */
        var listener: WeatherFragment.OnWeatherListener? = null
    }
}
