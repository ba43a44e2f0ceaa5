/*
 * Builds request URLs for a weather web API, sends them through a shared Volley queue and turns
 * the JSON replies into WeatherInfo, Forecast or LocationItem models for a listener. Each public
 * method appends a path constant (plus a location key where needed) to the base host and adds
 * query parameters with Uri.Builder. It then creates a JSON request and enqueues it through
 * RequestManager. The success callback parses the body and calls onResponse; a JSONException or a
 * VolleyError calls onError with a RequestException instead. getLocationGeo and getLocationKey
 * both delegate to getLocation because both endpoints return one location object. Each method
 * returns before its listener is called.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydadex.radios.lared.network.RequestEntityListListener;
import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestManager;
import com.cydadex.radios.lared.network.api.model.Forecast;
import com.cydadex.radios.lared.network.api.model.LocationItem;
import com.cydadex.radios.lared.network.api.model.WeatherInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherApiClient {
    private static final String TAG = WeatherApiClient.class.getSimpleName();
    /**
     * Three of these paths end with a slash because a location key is appended directly after
     * them; the geoposition and autocomplete paths take their input as query parameters instead.
     */
    private static final String LOCATION_GEO_URI = "locations/v1/cities/geoposition/search";
    private static final String LOCATION_KEY_URI = "locations/v1/";
    private static final String CURRENT_CONDITIONS_URI = "currentconditions/v1/";
    private static final String FORECASTS_URI = "forecasts/v1/daily/5day/";
    private static final String LOCATION_SEARCH_URI = "locations/v1/cities/autocomplete";

    /**
     * Looks up a location by coordinates. The WeatherInfo passed to the listener holds only
     * location key, city and state; weather fields stay unset.
     */
    public static void getLocationGeo(final Context context, String latitude, String longitude, final RequestEntityListener<WeatherInfo> listener) {
        String apiUrl = "http://api.accuweather.com/" + LOCATION_GEO_URI;
        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_ACCUWEATHER_API_KEY");
        // The coordinates are joined with a comma, so "-34.6" and "-58.4" become q=-34.6,-58.4,
        // with the value percent-encoded by appendQueryParameter.
        uriBuilder.appendQueryParameter("q", latitude + "," + longitude);
        uriBuilder.appendQueryParameter("language", "es-ar");
        getLocation(context, uriBuilder.build().toString(), listener);
    }

    /**
     * The key becomes the last path segment, for example LOCATION_KEY_URI followed by the key; the
     * reply is parsed by the same getLocation code as the coordinate lookup.
     */
    public static void getLocationKey(final Context context, String cityLocationKey, final RequestEntityListener<WeatherInfo> listener) {
        String apiUrl = "http://api.accuweather.com/" + LOCATION_KEY_URI + cityLocationKey;
        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_ACCUWEATHER_API_KEY");
        uriBuilder.appendQueryParameter("language", "es-ar");
        getLocation(context, uriBuilder.build().toString(), listener);
    }

    /**
     * Fetches current conditions for a location key; the reply is a JSON array and only its first
     * element is read, so the WeatherInfo carries weather fields but no location key, city or
     * state.
     */
    public static void getCurrentConditions(final Context context, String cityLocationKey, final RequestEntityListener<WeatherInfo> listener) {
        String apiUrl = "http://api.accuweather.com/" + CURRENT_CONDITIONS_URI + cityLocationKey;
        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_ACCUWEATHER_API_KEY");
        uriBuilder.appendQueryParameter("language", "es-ar");
        // true + "" yields the string "true" for the query value.
        uriBuilder.appendQueryParameter("details",true + "");
        apiUrl = uriBuilder.build().toString();

        JsonArrayRequest request = new JsonArrayRequest(apiUrl, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG, "API Response: " + response.toString());
                WeatherInfo weatherInfo = new WeatherInfo();
                try {
                    // An empty array makes getJSONObject(0) throw, which ends in onError with
                    // "Invalid response format" rather than an empty result.
                    JSONObject weatherObject = response.getJSONObject(0);
                    weatherInfo.setDate(weatherObject.getString("LocalObservationDateTime"));

                    weatherInfo.setCurrentWeatherText(weatherObject.getString("WeatherText"));
                    weatherInfo.setCurrentIconId(weatherObject.getString("WeatherIcon"));
                    // getString coerces a numeric JSON value to its text form, so numbers such as
                    // humidity and icon id are stored as strings.
                    weatherInfo.setRelativeHumidity(weatherObject.getString("RelativeHumidity"));

                    // Only the Metric sub-object of Temperature is read; if either object is
                    // missing the whole parse fails.
                    JSONObject temperatureObject = weatherObject.getJSONObject("Temperature").getJSONObject("Metric");
                    weatherInfo.setCurrentTemperature(temperatureObject.getString("Value"));
                    weatherInfo.setTemperatureUnit(temperatureObject.getString("Unit"));

                    listener.onResponse(weatherInfo);

                } catch (JSONException e) {
                    // The partly filled weatherInfo is dropped; the listener receives either a
                    // complete object or an error, never both.
                    listener.onError(new RequestException("Invalid response format"));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures reach the listener wrapped in a RequestException built
                // from the VolleyError.
                listener.onError(new RequestException(error));
            }
        });

        // Only the path is logged so the API key stays out of the log
        Log.d(TAG, "API Request: " + Uri.parse(request.getUrl()).getPath());

        // Enqueuing is the last step, after both callbacks are attached; the result arrives later
        // through the listener.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Fetches the daily forecast for a location key; the reply is an object whose DailyForecasts
     * array yields one Forecast per element, in the same order.
     */
    public static void getForecast(final Context context, String cityLocationKey, final RequestEntityListListener<Forecast> listener) {
        String apiUrl = "http://api.accuweather.com/" + FORECASTS_URI + cityLocationKey;
        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_ACCUWEATHER_API_KEY");
        uriBuilder.appendQueryParameter("language", "es-ar");
        uriBuilder.appendQueryParameter("metric",true + "");
        apiUrl = uriBuilder.build().toString();
        JsonObjectRequest request = new JsonObjectRequest(apiUrl,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "API Response: " + response.toString());
                List<Forecast> list = new ArrayList<>();
                try {
                    JSONArray forecastArray = response.getJSONArray("DailyForecasts");

                    // An empty DailyForecasts array produces an empty list, which is still passed
                    // to onResponse.
                    for (int i = 0; i < forecastArray.length(); i++) {
                        Forecast forecast = new Forecast();

                        JSONObject forecastObject = forecastArray.getJSONObject(i);
                        forecast.setDate(forecastObject.getString("Date"));

                        JSONObject temperatureObject = forecastObject.getJSONObject("Temperature");
                        forecast.setTemperatureMin(temperatureObject.getJSONObject("Minimum").getString("Value"));
                        forecast.setTemperatureMax(temperatureObject.getJSONObject("Maximum").getString("Value"));

                        // The icon comes from the Day part only; minimum and maximum temperatures
                        // come from the Temperature object.
                        forecast.setIconId(forecastObject.getJSONObject("Day").getString("Icon"));

                        list.add(forecast);
                    }

                    listener.onResponse(list);

                } catch (JSONException e) {
                    // One malformed entry discards the whole list, including entries parsed before
                    // it.
                    listener.onError(new RequestException("Invalid response format"));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(new RequestException(error));
            }
        });

        // Only the path is logged so the API key stays out of the log
        Log.d(TAG, "API Request: " + Uri.parse(request.getUrl()).getPath());

        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Shared by both location lookups: sends a GET for the prepared URL and maps Key,
     * LocalizedName and AdministrativeArea.LocalizedName into a new WeatherInfo.
     */
    private static void getLocation(final Context context, String apiUrl, final RequestEntityListener<WeatherInfo> listener) {
        JsonObjectRequest request = new JsonObjectRequest(apiUrl,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "API Response: " + response.toString());
                WeatherInfo weatherInfo = new WeatherInfo();
                try {
                    weatherInfo.setLocationKey(response.getString("Key"));
                    weatherInfo.setCity(response.getString("LocalizedName"));
                    JSONObject administrativeArea = response.getJSONObject("AdministrativeArea");
                    // A reply without an AdministrativeArea object fails the parse and goes to
                    // onError.
                    weatherInfo.setState(administrativeArea.getString("LocalizedName"));

                    listener.onResponse(weatherInfo);

                } catch (JSONException e) {
                    listener.onError(new RequestException("Invalid response format"));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(new RequestException(error));
            }
        });

        // Only the path is logged so the API key stays out of the log
        Log.d(TAG, "API Request: " + Uri.parse(request.getUrl()).getPath());

        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Searches locations by free text; alias=always and the language are sent along with the
     * query, and each array element becomes one LocationItem.
     */
    public static void getLocations(final Context context, String query, final RequestEntityListListener<LocationItem> listener) {
        String apiUrl = "http://api.accuweather.com/" + LOCATION_SEARCH_URI;
        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_ACCUWEATHER_API_KEY");
        uriBuilder.appendQueryParameter("language", "es-ar");
        uriBuilder.appendQueryParameter("alias", "always");
        uriBuilder.appendQueryParameter("q", query);
        apiUrl = uriBuilder.build().toString();
        JsonArrayRequest request = new JsonArrayRequest(apiUrl,new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG, "API Response: " + response.toString());
                List<LocationItem> list = new ArrayList<>();
                try {
                    // Every element must have Key, LocalizedName, AdministrativeArea and Country;
                    // the first one lacking any of them aborts the loop.
                    for (int i=0;i<response.length();i++){
                        JSONObject locationItem = response.getJSONObject(i);
                        LocationItem item = new LocationItem();
                        item.setKey(locationItem.getString("Key"));
                        item.setName(locationItem.getString("LocalizedName"));
                        JSONObject administrativeArea = locationItem.getJSONObject("AdministrativeArea");
                        item.setState(administrativeArea.getString("LocalizedName"));
                        JSONObject country = locationItem.getJSONObject("Country");
                        item.setCountry(country.getString("LocalizedName"));
                        list.add(item);
                    }

                } catch (JSONException e) {
                    listener.onError(new RequestException("Invalid response format"));
                    e.printStackTrace();
                    // The return keeps onResponse from also running after an error, since here
                    // onResponse is called after the try block.
                    return;
                }
                // An empty reply array gives an empty list here, not an error.
                listener.onResponse(list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(new RequestException(error));
            }
        });

        // Only the path is logged so the API key stays out of the log
        Log.d(TAG, "API Request: " + Uri.parse(request.getUrl()).getPath());

        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}
