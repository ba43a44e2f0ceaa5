/*
 * Callback for an asynchronous request whose success carries no value, only completion or failure.
 */
package com.cydadex.radios.lared.network;

public interface RequestListener {


    void onResponse();
    void onError(RequestException exception);

}
