/*
 * Collects the current weather and a list of daily forecasts for one location, with all values
 * kept as nullable strings. merge overlays another instance's non-null current-weather fields onto
 * this one. addForecast and toString both need forecasts to be non-null.
 */
package com.cydadex.radios.lared.network.api.model

class WeatherInfo
{
    var locationKey: String? = null
    var date: String? = null
    var city: String? = null
    var state: String? = null
    var currentWeatherText: String? = null
    var currentTemperature: String? = null
    var currentIconId: String? = null
    var temperatureUnit: String? = null
    var relativeHumidity: String? = null
    var forecasts: MutableList<Forecast>? = mutableListOf()

    fun addForecast(forecast: Forecast) {
        // This throws NullPointerException if forecasts has been set to null.
        forecasts!!.add(forecast)
    }

    // Only fields that are non-null in the argument overwrite this object's values, and forecasts
    // are left untouched. For example, if the argument has a null city and state "X", the current
    // city is kept and state becomes "X".
    fun merge(weatherInfo: WeatherInfo) {
        locationKey = weatherInfo.locationKey ?: locationKey
        date = weatherInfo.date ?: date
        city = weatherInfo.city ?: city
        state = weatherInfo.state ?: state
        currentWeatherText = weatherInfo.currentWeatherText ?: currentWeatherText
        currentTemperature = weatherInfo.currentTemperature ?: currentTemperature
        currentIconId = weatherInfo.currentIconId ?: currentIconId
        temperatureUnit = weatherInfo.temperatureUnit ?: temperatureUnit
        relativeHumidity = weatherInfo.relativeHumidity ?: relativeHumidity
    }

    // forecasts is printed only as a count, and relativeHumidity is not printed.
    override fun toString(): String {
        return "WeatherInfo{" + "locationKey='" + locationKey + '\'' +
                ", date='" + date + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", currentWeatherText='" + currentWeatherText + '\'' +
                ", currentTemperature='" + currentTemperature + '\'' +
                ", currentIconId='" + currentIconId + '\'' +
                ", temperatureUnit='" + temperatureUnit + '\'' +
                ", forecasts=" + forecasts!!.size +
                '}'
    }
}
