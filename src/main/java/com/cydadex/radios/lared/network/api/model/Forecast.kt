/*
 * Holds one day's forecast, with every value kept as a nullable string.
 */
package com.cydadex.radios.lared.network.api.model

class Forecast
{
    var date: String? = null
    var temperatureMin: String? = null
    var temperatureMax: String? = null
    var iconId: String? = null
}
