/*
 * Callback for an asynchronous request that delivers either a raw string result or a failure.
 */
package com.cydadex.radios.lared.network;

public interface RequestStringListener {



    void onResponse(String response);
    void onError(RequestException exception);

}
