/*
 * Callback for an asynchronous request that delivers either a list of results or a failure.
 */
package com.cydadex.radios.lared.network;

import java.util.List;

public interface RequestEntityListListener<T> {


    void onResponse(List<T> response);
    void onError(RequestException exception);

}
