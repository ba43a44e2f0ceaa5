/*
 * Tests the weather card at the head of MainActivity's feed and a change of city through
 * LocationActivity. The shown temperatures are compared with what forecast() reads from the
 * backend for a location key. liveScreenWithCard sets a taller screen, starts the activity and
 * waits for position 0 to bind, then casts it to WeatherViewHolder. One test checks
 * WeatherApiClient.getLocations through TestNet.callsWithout. Another cuts the holder's forecasts
 * short before setLocationKey redraws.
 */
package com.cydadex.radios.lared.view.adapter.viewHolder

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.LocationActivity
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.network.api.WeatherApiClient
import com.cydadex.radios.lared.network.api.model.LocationItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.RoundingMode
import java.net.URL
import java.text.DecimalFormat

/** Job 12: the home feed's weather card on the live screen, and a change of city through LocationActivity. */
@RunWith(RobolectricTestRunner::class)
class WeatherViewHolderTest {
    @Before
    fun setUp() = TestNet.start()

    /** The three forecast days' "max/min" as the backend gives them for the city [key]. */
    private fun forecast(key: String): List<String> {
        // The expected values are read from the served data, not hard-coded, so they follow
        // whatever the backend returns.
        val days = JSONObject(URL("http://api.accuweather.com/forecasts/v1/daily/5day/$key").readText())
            .getJSONArray("DailyForecasts")
        val deg = { t: JSONObject, k: String ->
            DecimalFormat("#").apply { roundingMode = RoundingMode.HALF_DOWN }.format(t.getJSONObject(k).getDouble("Value")) + "º"
        }
        // Index 0 is skipped: the card's three forecast slots are matched against days 1 to 3.
        return (1..3).map { days.getJSONObject(it).getJSONObject("Temperature").let { t -> deg(t, "Maximum") + "/" + deg(t, "Minimum") } }
    }

    /** Starts the live screen and returns it with the weather card that heads its feed. */
    private fun liveScreenWithCard(): Pair<MainActivity, WeatherViewHolder> {
        // A phone's height: on the default 470dp screen the match panel leaves the feed no room.
        RuntimeEnvironment.setQualifiers("h800dp")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.main_recycler_view)
        assertTrue(TestNet.waitFor { list.adapter!!.itemCount > 0 && list.findViewHolderForAdapterPosition(0) != null })
        // The cast fails the test with a ClassCastException if the first bound row is not the
        // weather card.
        return activity to list.findViewHolderForAdapterPosition(0) as WeatherViewHolder
    }

    @Test
    fun showsTheWeatherAndChangesCity() {
        val (activity, holder) = liveScreenWithCard()
        val card = holder.itemView
        val text = { id: Int -> card.findViewById<TextView>(id).text.toString() }
        val temps = { listOf(R.id.weather_forecast_1_temp_text, R.id.weather_forecast_2_temp_text, R.id.weather_forecast_3_temp_text).map(text) }
        assertTrue(TestNet.waitFor { text(R.id.weather_city_text) == "Buenos Aires" && text(R.id.humidity).isNotEmpty()
            && text(R.id.weather_forecast_3_day_text).isNotEmpty() })
        assertTrue(text(R.id.weather_current_temperature).endsWith("º"))
        assertTrue(text(R.id.humidity).matches(Regex("Humedad: \\d+%")))
        assertTrue(text(R.id.weather_current_conditions_text).isNotEmpty() && text(R.id.day).isNotEmpty() && text(R.id.date).isNotEmpty())
        assertNotNull(card.findViewById<ImageView>(R.id.weather_current_icon).drawable)
        assertNotNull(card.findViewById<ImageView>(R.id.weather_forecast_3_icon).drawable)
        assertEquals(forecast("100001"), temps())

        card.findViewById<View>(R.id.city_container).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // LocationActivity is built from the intent the card started, so any extras it carries
        // reach it.
        val location = Robolectric.buildActivity(LocationActivity::class.java, started).setup().get()
        // A partial name must narrow the results to exactly one city.
        location.findViewById<EditText>(R.id.location_search).setText("ushu")
        val cities = location.findViewById<RecyclerView>(R.id.location_recycler_view)
        assertTrue(TestNet.waitFor { cities.adapter!!.itemCount == 1 && cities.getChildAt(0) != null })
        cities.getChildAt(0).performClick()
        // Picking a city finishes LocationActivity, and the card then reloads for the new city.
        assertTrue(location.isFinishing)

        // The card must show the new city's name and that city's own forecast, not the old one's.
        assertTrue(TestNet.waitFor { text(R.id.weather_city_text) == "Ushuaia" && temps() == forecast("100012") })
    }

    @Test
    fun aSearchResultLackingItsAreaGivesOnlyAnError() = assertEquals(listOf("error"),
        TestNet.callsWithout<LocationItem>("weather.json", "cities", "area") { WeatherApiClient.getLocations(RuntimeEnvironment.getApplication(), "buenos", it) })

    @Test
    fun aForecastOfFewerThanFourDaysIsShownWithoutACrash() {
        val holder = liveScreenWithCard().second
        val text = { id: Int -> holder.itemView.findViewById<TextView>(id).text.toString() }
        assertTrue(TestNet.waitFor { text(R.id.weather_forecast_3_day_text).isNotEmpty() })
        // two days, as a forecast late in the day may give; the city's lookup then redraws with them
        holder.weatherInfo!!.forecasts = holder.weatherInfo!!.forecasts!!.take(2).toMutableList()
        holder.setLocationKey("100012")
        // After the redraw, the third slot must show the new city's third day without a crash.
        assertTrue(TestNet.waitFor { text(R.id.weather_city_text) == "Ushuaia" && text(R.id.weather_forecast_3_temp_text) == forecast("100012")[2] })
    }
}
