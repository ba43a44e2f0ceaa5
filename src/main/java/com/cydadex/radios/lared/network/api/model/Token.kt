/*
 * Holds the access token that Gson reads from the JSON field "access_token".
 */
package com.cydadex.radios.lared.network.api.model

import com.google.gson.annotations.SerializedName

class Token {
    @SerializedName("access_token")
    var accessToken: String? = null
}
