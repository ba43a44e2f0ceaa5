/*
 * Callback for an asynchronous request that delivers either one typed result or a failure.
 */
package com.cydadex.radios.lared.network;

public interface RequestEntityListener<T> {


    void onResponse(T response);
    void onError(RequestException exception);

}
