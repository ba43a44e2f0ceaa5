/*
 * Shows the weather for one place by chaining WeatherApiClient requests and redrawing after each
 * answer. A location lookup runs first, by stored key, else by device coordinates, else by fixed
 * default coordinates. Its success starts the current-conditions and forecast requests, which need
 * the location key it returns. Every response is merged into the one WeatherInfo created in
 * onCreate, and updateUI is re-run on the combined data. onViewCreated starts the chain, and
 * setLocationKey or setLocation restarts it whenever the place changes.
 */
package com.cydadex.radios.lared.fragment

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.LocationActivity
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.WeatherApiClient
import com.cydadex.radios.lared.network.api.model.Forecast
import com.cydadex.radios.lared.network.api.model.WeatherInfo
import com.cydadex.radios.lared.util.TimeUtil
import com.cydadex.radios.lared.util.WeatherUtil

class WeatherFragment : Fragment() {

    var listener: OnWeatherListener? = null

    /**
     * Takes precedence in requestWeatherInfo: while non-null, myLocation and the default
     * coordinates are ignored.
     */
    var myLocationKey: String? = null
    /**
     * Read only when myLocationKey is null; if this is also null, the default coordinates are
     * used.
     */
    var myLocation: Location? = null
    /**
     * Shared accumulator for all three requests; every callback writes through ?., so it must
     * exist before any response arrives.
     */
    var weatherInfo: WeatherInfo? = null

    /**
     * The view fields stay null until onCreateView binds them, which is why updateUI reaches every
     * view through ?. or let.
     */
    var cityText: TextView? = null
    var humidity: TextView? = null
    var minMaxTemperature: TextView? = null
    var currentIcon: ImageView? = null
    var currentTempText: TextView? = null
    var currentConditionsText: TextView? = null
    var forecast1DayText: TextView? = null
    var forecast1TempText: TextView? = null
    var forecast1Icon: ImageView? = null
    var forecast2DayText: TextView? = null
    var forecast2TempText: TextView? = null
    var forecast2Icon: ImageView? = null
    var forecast3DayText: TextView? = null
    var forecast3TempText: TextView? = null
    var date: TextView? = null
    var day: TextView? = null
    var forecast3Icon: ImageView? = null
    var cityContainer : LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so that merges from later responses have a target; with a null object the
        // callbacks would drop their data without error.
        weatherInfo = WeatherInfo()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_weather, container, false)

        // The casts throw ClassCastException if the layout gives these ids a different view type;
        // the lines without a cast rely on type inference instead.
        cityText = rootView.findViewById<View>(R.id.weather_city_text) as TextView
        humidity = rootView.findViewById(R.id.humidity)
        currentIcon = rootView.findViewById<View>(R.id.weather_current_icon) as ImageView
        minMaxTemperature = rootView.findViewById(R.id.min_max_temperature)
        currentTempText = rootView.findViewById<View>(R.id.weather_current_temperature) as TextView
        currentConditionsText = rootView.findViewById<View>(R.id.weather_current_conditions_text) as TextView
        forecast1DayText = rootView.findViewById<View>(R.id.weather_forecast_1_day_text) as TextView
        forecast1TempText = rootView.findViewById<View>(R.id.weather_forecast_1_temp_text) as TextView
        forecast1Icon = rootView.findViewById<View>(R.id.weather_forecast_1_icon) as ImageView
        forecast2DayText = rootView.findViewById<View>(R.id.weather_forecast_2_day_text) as TextView
        forecast2TempText = rootView.findViewById<View>(R.id.weather_forecast_2_temp_text) as TextView
        forecast2Icon = rootView.findViewById<View>(R.id.weather_forecast_2_icon) as ImageView
        forecast3DayText = rootView.findViewById<View>(R.id.weather_forecast_3_day_text) as TextView
        forecast3TempText = rootView.findViewById<View>(R.id.weather_forecast_3_temp_text) as TextView
        cityContainer = rootView.findViewById<View>(R.id.city_container) as LinearLayout
        // Tapping the city opens LocationActivity and stores a callback in its static listener
        // field; a chosen key comes back through setLocationKey, which starts a fresh request
        // chain.
        cityContainer?.setOnClickListener {
            var intent = Intent(context, LocationActivity::class.java)
            LocationActivity.listener = object : OnWeatherListener {
                override fun onLocationChangeClick(key: String) {
                    setLocationKey(key)
                }

            }
            // context is null when the fragment is not attached, and then no activity starts.
            context?.startActivity(intent)
        }
        day = rootView.findViewById(R.id.day)
        date = rootView.findViewById(R.id.date)
        forecast3Icon = rootView.findViewById<View>(R.id.weather_forecast_3_icon) as ImageView

        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the views are bound by the time the first response calls
        // updateUI.
        requestWeatherInfo()
    }

    /**
     * Replaces the key and re-requests at once; from then on the lookup goes by key instead of by
     * coordinates.
     */
    public fun setLocationKey(locationKey: String) {
        Log.d(TAG, "Set Location Key " + locationKey)
        myLocationKey = locationKey
        requestWeatherInfo()
    }

    /**
     * Stored and re-requested, but the coordinates are used only while myLocationKey is null.
     */
    public fun setLocation(location: Location) {
        Log.d(TAG, String.format("Set Location LAT=%s LONG=%s", location.latitude, location.longitude))
        myLocation = location
        requestWeatherInfo()
    }

    /**
     * First step of the chain. On success it merges, draws, and then starts the two follow-up
     * requests, which both read locationKey from the merged info. On error it only logs, so no
     * follow-up request is made.
     */
    private fun requestWeatherInfo() {
        val listener = object : RequestEntityListener<WeatherInfo> {
            override fun onResponse(entity: WeatherInfo) {
                // A response can arrive after the fragment is removed; without this guard,
                // getString in updateUI would fail on a detached fragment.
                if (!isAdded) return
                Log.d(TAG, "Request Weather Location Info Success")
                weatherInfo?.merge(entity)
                updateUI()
                requestCurrentConditions()
                requestForecast()
            }

            override fun onError(exception: RequestException) {
                Log.e(TAG, "RequestException " + exception.message)
            }
        }
        if (myLocationKey != null) {
            WeatherApiClient.getLocationKey(activity, myLocationKey, listener)
        } else {
            // Coordinates travel as strings. For example, a Location at 40.4, -3.7 is sent as
            // "40.4" and "-3.7"; with no location, the defaults are sent as written.
            var lat = LOCATION_DEFAULT_LAT
            var long = LOCATION_DEFAULT_LONG
            myLocation?.let {
                lat = it.latitude.toString()
                long = it.longitude.toString()
            }
            WeatherApiClient.getLocationGeo(activity, lat, long, listener)
        }
    }

    /**
     * Reads locationKey from the merged info, so it is useful only after requestWeatherInfo has
     * succeeded, which is the only caller.
     */
    private fun requestCurrentConditions() {
        WeatherApiClient.getCurrentConditions(activity, weatherInfo?.locationKey,
                object : RequestEntityListener<WeatherInfo> {
                    override fun onResponse(data: WeatherInfo) {
                        if (!isAdded) return
                        Log.d(TAG, "Request Current Conditions Success")
                        weatherInfo?.merge(data)
                        updateUI()
                    }

                    override fun onError(e: RequestException) {
                        Log.e(TAG, "RequestException "+e.message)
                    }
                })
    }

    private fun requestForecast() {
        weatherInfo?.let {
            WeatherApiClient.getForecast(activity, it.locationKey,
                    object : RequestEntityListListener<Forecast> {
                        override fun onResponse(dataList: List<Forecast>) {
                            if (!isAdded) return
                            Log.d(TAG, "Request Forecast Success")
                            // Replaces the whole forecast list rather than merging it.
                            // toMutableList stores a copy, not the caller's list.
                            weatherInfo?.forecasts = dataList.toMutableList()
                            updateUI()
                        }

                        override fun onError(e: RequestException) {
                            Log.e(TAG, "RequestException "+e.message)
                        }
                    })
        }
    }

    /**
     * Safe to call repeatedly as partial data arrives: each field is written only if present, and
     * the forecast section is skipped until forecasts are non-empty, its three slots until there
     * are four.
     */
    private fun updateUI() {
        val info = weatherInfo
        cityText?.let { it.text = info?.city }
        // getString needs an attached fragment; every caller reaches here only after an isAdded
        // check.
        humidity?.let { it.text = getString(R.string.humidity, info?.relativeHumidity) }
        currentTempText?.let { it.text = WeatherUtil.formatTemp(info?.currentTemperature) }
        currentTempText?.setIncludeFontPadding(false)
        // Unlike the city, humidity and temperature, which are written even when null, the
        // conditions label keeps its previous text while currentWeatherText is null.
        info?.currentWeatherText?.let {
            currentConditionsText?.let { currentConditionsText -> currentConditionsText.text = it.toUpperCase() }
        }
        currentIcon?.setImageDrawable(WeatherUtil.getDrawable(activity, info?.currentIconId))

        val forecasts = info?.forecasts
        // The first forecast is treated as today: its min and max fill the header, and its date
        // gives the day name.
        if (info != null && forecasts != null && forecasts.size > 0) {
            var firstForecast = forecasts[0]

            var min = WeatherUtil.formatTemp(firstForecast?.temperatureMin)
            var max = WeatherUtil.formatTemp(firstForecast?.temperatureMax)
            // The header date comes from the device clock, while the day name comes from the first
            // forecast's date, so the two can differ.
            var currentShortDate = TimeUtil.getCurrentShortDate()
            var dayName = TimeUtil.getDayName(firstForecast?.date,false)
            date?.let { it.text = currentShortDate?.toUpperCase() }
            day?.let { it.text = dayName?.toUpperCase() }

            // Html.fromHtml with a mode flag exists from API 24; older versions need the
            // single-argument form. With a min of "12" and a max of "20", the label reads ▼12 ▲20,
            // with each triangle in italics.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                minMaxTemperature?.let { it.text = Html.fromHtml("<i>\u25BC</i>$min <i>\u25B2</i>$max  ", Html.FROM_HTML_MODE_COMPACT) }
            } else {
                minMaxTemperature?.let { it.text = Html.fromHtml("<i>\u25BC</i>$min <i>\u25B2</i>$max  ") }
            }


            // Indexes 1..3 are read only when the list holds all four days; with fewer, the
            // three forecast slots keep what they showed.
            if (forecasts.size < 4) return
            val forecast1 = forecasts[1]
            forecast1DayText?.let {
                var dayName = TimeUtil.getDayName(forecast1?.date,false);
                it.text = dayName.toUpperCase()
            }
            // Shown as max/min, the reverse of the header, which gives min first.
            forecast1TempText?.let { it.text = String.format("%s/%s", WeatherUtil.formatTemp(forecast1?.temperatureMax), WeatherUtil.formatTemp(forecast1?.temperatureMin)) }
            forecast1Icon?.setImageDrawable(WeatherUtil.getDrawable(activity, forecast1?.iconId))

            val forecast2 = forecasts[2]
            forecast2DayText?.let {
                var dayName = TimeUtil.getDayName(forecast2?.date, false);
                it.text = dayName.toUpperCase()
            }
            forecast2TempText?.let { it.text = String.format("%s/%s", WeatherUtil.formatTemp(forecast2?.temperatureMax), WeatherUtil.formatTemp(forecast2?.temperatureMin)) }
            forecast2Icon?.setImageDrawable(WeatherUtil.getDrawable(activity, forecast2?.iconId))

            val forecast3 = forecasts[3]
            forecast3DayText?.let {
                var dayName = TimeUtil.getDayName(forecast3?.date, false);
                it.text = dayName.toUpperCase()
            }
            forecast3TempText?.let { it.text = String.format("%s/%s", WeatherUtil.formatTemp(forecast3?.temperatureMax), WeatherUtil.formatTemp(forecast3?.temperatureMin)) }
            forecast3Icon?.setImageDrawable(WeatherUtil.getDrawable(activity, forecast3?.iconId))
        }
    }

    /**
     * Implemented in onCreateView and handed to LocationActivity, which calls it with the key the
     * user picks.
     */
    interface OnWeatherListener {
        fun onLocationChangeClick(key: String)
    }

    companion object {
        private val TAG = WeatherFragment::class.java.simpleName
        /**
         * Fallback coordinates for when neither a key nor a device location has been set; they are
         * kept as strings because getLocationGeo is called with strings.
         */
        private val LOCATION_DEFAULT_LAT = "-34.618"
        private val LOCATION_DEFAULT_LONG = "-58.416"
        val EXTRA_LISTENER = "OnWeatherListener"
    }

}
