/*
 * Shows a weather card in a RecyclerView by looking up a location, then fetching its current
 * conditions and a multi-day forecast and drawing them into the card's views. Building the holder
 * binds the views and starts this request chain straight away, and setLocationKey or setLocation
 * starts it again for a new place. The steps run in order: the location response is merged into
 * the shared weatherInfo first, and only then are conditions and forecast requested with its
 * locationKey. Each response is merged in and redrawn through updateUI. bind only shows or
 * collapses the card, based on flags held by HomeContentAdapter.
 */
package com.cydadex.radios.lared.view.adapter.viewHolder

import android.content.Intent
import android.location.Location
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.LocationActivity
import com.cydadex.radios.lared.fragment.WeatherFragment
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.WeatherApiClient
import com.cydadex.radios.lared.network.api.model.Forecast
import com.cydadex.radios.lared.network.api.model.WeatherInfo
import com.cydadex.radios.lared.util.TimeUtil
import com.cydadex.radios.lared.util.WeatherUtil
import com.cydadex.radios.lared.view.adapter.HomeContentAdapter

import java.util.Locale

class WeatherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var listener: WeatherFragment.OnWeatherListener? = null

    var cityText: TextView? = null
    var humidity: TextView? = null
    var currentIcon: ImageView? = null
    var currentTempText: TextView? = null
    var minMaxTemperature: TextView? = null
    var currentConditionsText: TextView? = null

    var forecast1DayText: TextView? = null
    var forecast1TempText: TextView? = null
    var forecast1Icon: ImageView? = null

    var forecast2DayText: TextView? = null
    var forecast2Icon: ImageView? = null
    var forecast2TempText: TextView? = null

    var forecast3DayText: TextView? = null
    var forecast3TempText: TextView? = null
    var forecast3Icon: ImageView? = null

    var cityContainer: LinearLayout? = null
    var day : TextView? = null
    var date : TextView? = null

    /**
     * Starts as an empty instance so the first merge has a target. It gathers the results of all
     * three requests: the location and conditions responses are merged in, while forecasts is
     * replaced as a whole list.
     */
    var weatherInfo:WeatherInfo? = WeatherInfo()
    /**
     * When set, this key takes priority over myLocation in requestWeatherInfo, so a later
     * setLocation call still fetches by this key.
     */
    var myLocationKey: String? = null
    var myLocation: Location? = null

    interface OnWeatherListener {
        fun onLocationChangeClick(key: String)
    }

    init {

        // The explicit casts require the layout to hold each id with that view type, or
        // construction fails here. The lookups without a cast leave the field null instead.
        cityText = itemView.findViewById<View>(R.id.weather_city_text) as TextView
        humidity = itemView.findViewById(R.id.humidity)
        currentIcon = itemView.findViewById<View>(R.id.weather_current_icon) as ImageView
        minMaxTemperature = itemView.findViewById(R.id.min_max_temperature)
        currentTempText = itemView.findViewById<View>(R.id.weather_current_temperature) as TextView
        currentConditionsText = itemView.findViewById<View>(R.id.weather_current_conditions_text) as TextView

        forecast1DayText = itemView.findViewById<View>(R.id.weather_forecast_1_day_text) as TextView
        forecast1TempText = itemView.findViewById<View>(R.id.weather_forecast_1_temp_text) as TextView
        forecast1Icon = itemView.findViewById<View>(R.id.weather_forecast_1_icon) as ImageView

        forecast2DayText = itemView.findViewById<View>(R.id.weather_forecast_2_day_text) as TextView
        forecast2TempText = itemView.findViewById<View>(R.id.weather_forecast_2_temp_text) as TextView
        forecast2Icon = itemView.findViewById<View>(R.id.weather_forecast_2_icon) as ImageView

        forecast3DayText = itemView.findViewById<View>(R.id.weather_forecast_3_day_text) as TextView
        forecast3TempText = itemView.findViewById<View>(R.id.weather_forecast_3_temp_text) as TextView

        cityContainer = itemView.findViewById<View>(R.id.city_container) as LinearLayout
        // Before starting LocationActivity, the handler stores a listener on LocationActivity's
        // own listener field, replacing any stored earlier. That listener captures this holder, so
        // a key picked there calls setLocationKey here and fetches again.
        cityContainer?.setOnClickListener{
            val intent = Intent(itemView.context, LocationActivity::class.java)
            LocationActivity.listener = object : WeatherFragment.OnWeatherListener {
                override fun onLocationChangeClick(key: String) {
                    setLocationKey(key)
                }
            }
            itemView.context?.startActivity(intent)
        }

        day = itemView.findViewById(R.id.day)
        date = itemView.findViewById(R.id.date)
        forecast3Icon = itemView.findViewById<View>(R.id.weather_forecast_3_icon) as ImageView

        // Field initializers have already run, so the key and location are still null and the
        // first fetch uses the default coordinates.
        requestWeatherInfo()

    }

    /**
     * The item gets zero-size layout params as well as GONE so that it takes no space in the list.
     * The other branch restores full width and content height, so a recycled holder appears again.
     */
    fun bind() {
        if (!HomeContentAdapter.isShowingMAM && HomeContentAdapter.isShowingAd) {
            itemView.visibility = View.GONE
            itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
        } else {
            itemView.visibility = View.VISIBLE
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Overwrites the key and restarts the whole chain; the card keeps its old data until the new
     * responses merge in.
     */
    fun setLocationKey(locationKey: String) {
        Log.d(TAG, "Set Location Key $locationKey")
        myLocationKey = locationKey
        //Force new request for all info with new location
        requestWeatherInfo()
    }

    /**
     * Only affects the request while myLocationKey is null, since the key is checked first.
     */
    fun setLocation(location: Location) {
        Log.d(TAG, String.format("Set Location LAT=%s LONG=%s", location.latitude, location.longitude))
        myLocation = location
        //Force new request for all info with new location
        requestWeatherInfo()
    }

    /**
     * The two follow-up requests are only issued from the location response, because they need the
     * locationKey it merges into weatherInfo. They are sent one after the other without waiting,
     * so their responses may arrive in either order. Errors are only logged, so a failed lookup
     * leaves the card as it was and skips both follow-ups.
     */
    private fun requestWeatherInfo() {
        //Request Weather Info
        val weatherInfoEntityListener = object : RequestEntityListener<WeatherInfo> {
            override fun onResponse(entity: WeatherInfo) {
                Log.d(TAG, "Request Weather Location Info Success")
                weatherInfo?.merge(entity)
                updateUI()
                //Request Current Conditions
                requestCurrentConditions()
                //Request Forecast
                requestForecast()
            }

            override fun onError(exception: RequestException) {
                Log.e(TAG, "RequestException " + exception.message)
            }
        }
        //If not set last location searched we request for LATLONG, if not exist use default location
        if (myLocationKey != null) {
            WeatherApiClient.getLocationKey(itemView.context, myLocationKey, weatherInfoEntityListener)
        } else {
            // Coordinates are passed as strings. For example, a location at latitude -31.4 is sent
            // as "-31.4" through Double.toString.
            var lat = LOCATION_DEFAULT_LAT
            var long = LOCATION_DEFAULT_LONG
            if (myLocation != null) {
                lat = myLocation?.latitude.toString()
                long = myLocation?.longitude.toString()
            }
            WeatherApiClient.getLocationGeo(itemView.context, lat, long, weatherInfoEntityListener)
        }
    }

    /**
     * Reads the locationKey merged from the location response, so it must only run after that
     * response has arrived.
     */
    private fun requestCurrentConditions() {
        WeatherApiClient.getCurrentConditions(
            itemView.context,
            weatherInfo?.locationKey,
            object : RequestEntityListener<WeatherInfo> {
                override fun onResponse(entity: WeatherInfo) {
                    Log.d(TAG, "Request Current Conditions Success")
                    weatherInfo?.merge(entity)
                    updateUI()
                }
                override fun onError(exception: RequestException) {
                    Log.e(TAG, "RequestException " + exception.message)
                }
            })
    }

    private fun requestForecast() {
        if (weatherInfo == null) return
        WeatherApiClient.getForecast(
            itemView.context,
            weatherInfo?.locationKey,
            object : RequestEntityListListener<Forecast> {
                override fun onResponse(entityList: List<Forecast>) {
                    Log.d(TAG, "Request Forecast Success")
                    // Replaces the forecasts of the previous location. updateUI reads the first four.
                    weatherInfo?.forecasts = entityList.toMutableList()
                    updateUI()
                }
                override fun onError(exception: RequestException) {
                    Log.e(TAG, "RequestException " + exception.message)
                }
            })
    }

    /**
     * Runs after each of the three responses, so at any call weatherInfo may hold only some of
     * them. Each part is drawn from whatever fields are present at that point.
     */
    private fun updateUI() {
        //Update City
        cityText?.setText(weatherInfo?.city)

        humidity?.setText(itemView.context.getString(R.string.humidity, weatherInfo?.relativeHumidity))

        //update current temperature
        currentTempText?.setText(WeatherUtil.formatTemp(weatherInfo?.currentTemperature))
        currentTempText?.includeFontPadding = false
        //update current condition text
        if (weatherInfo?.currentWeatherText != null) {
            currentConditionsText?.setText(weatherInfo!!.currentWeatherText!!.uppercase(Locale.getDefault()))
        }
        //update current icon
        currentIcon?.setImageDrawable(WeatherUtil.getDrawable(itemView.context, weatherInfo?.currentIconId))

        //update min/max temperature
        if (weatherInfo?.forecasts != null && weatherInfo!!.forecasts!!.isNotEmpty()) {
            val forecastDay1 = weatherInfo?.forecasts?.get(0)
            val min = WeatherUtil.formatTemp(forecastDay1?.temperatureMin)
            val max = WeatherUtil.formatTemp(forecastDay1?.temperatureMax)

            val dateCurrent : String? = TimeUtil.getCurrentShortDate()
            val dayCurrent : String? = TimeUtil.getDayName(forecastDay1?.date, false)

            date?.text = dateCurrent?.uppercase(Locale.getDefault())
            day?.text = dayCurrent?.uppercase(Locale.getDefault())

            // The two-argument Html.fromHtml exists from API 24, and older devices use the
            // one-argument form. If formatTemp gives "12" and "20", the text reads ▼12 ▲20, with
            // the arrows in italics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                minMaxTemperature?.setText(Html.fromHtml("<i>\u25BC</i>" + min + " " + "<i>\u25B2</i>" + max + "  ", Html.FROM_HTML_MODE_COMPACT))
            } else {
                minMaxTemperature?.setText(Html.fromHtml("<i>\u25BC</i>" + min + " " + "<i>\u25B2</i>" + max + "  "))
            }

            // The forecast slots are offset by one from the list. Slot 1 shows entry 1, which is
            // tomorrow, and so on up to entry 3. They are drawn only when the list holds all four
            // entries; with fewer, they keep what they showed.
            if (weatherInfo!!.forecasts!!.size < 4) return
            val forecastDay2 = weatherInfo?.forecasts?.get(1)
            forecast1DayText?.setText(TimeUtil.getDayName(forecastDay2?.date, false).uppercase(Locale.getDefault()))
            // Slot temperatures are written max/min, the reverse of the header, which puts min
            // first.
            forecast1TempText?.setText(String.format("%s/%s",
                    WeatherUtil.formatTemp(forecastDay2?.temperatureMax),
                    WeatherUtil.formatTemp(forecastDay2?.temperatureMin)))
            forecast1Icon?.setImageDrawable(WeatherUtil.getDrawable(itemView.context, forecastDay2?.iconId))

            val forecastDay3 = weatherInfo?.forecasts?.get(2)
            forecast2DayText?.setText(TimeUtil.getDayName(forecastDay3?.date, false).uppercase(Locale.getDefault()))
            forecast2TempText?.setText(String.format("%s/%s",
                    WeatherUtil.formatTemp(forecastDay3?.temperatureMax),
                    WeatherUtil.formatTemp(forecastDay3?.temperatureMin)))
            forecast2Icon?.setImageDrawable(WeatherUtil.getDrawable(itemView.context, forecastDay3?.iconId))

            val forecastDay4 = weatherInfo?.forecasts?.get(3)
            forecast3DayText?.setText(TimeUtil.getDayName(forecastDay4?.date, false).uppercase(Locale.getDefault()))
            forecast3TempText?.setText(String.format("%s/%s",
                    WeatherUtil.formatTemp(forecastDay4?.temperatureMax),
                    WeatherUtil.formatTemp(forecastDay4?.temperatureMin)))
            forecast3Icon?.setImageDrawable(WeatherUtil.getDrawable(itemView.context, forecastDay4?.iconId))
        }
    }

    companion object {
        /**
         * Log tag shared by all the Log calls in this holder.
         */
        private val TAG = WeatherFragment::class.java.simpleName
        private val LOCATION_DEFAULT_LAT = "-34.618" //Caba, Arg
        private val LOCATION_DEFAULT_LONG = "-58.416"

        val EXTRA_LISTENER = "OnWeatherListener"
    }

}
