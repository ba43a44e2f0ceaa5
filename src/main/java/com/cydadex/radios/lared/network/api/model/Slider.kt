/*
 * Holds one slider entry read from JSON.
 */
package com.cydadex.radios.lared.network.api.model

import com.google.gson.annotations.SerializedName

class Slider {
    var title : String? = null
    var description : String? = null
    var images : NoteImage? = null

    @SerializedName("with_text")
    val withText : Boolean? = null

    @SerializedName("content_id")
    val contentId : String? = null

    var name: String? = null
    /**
     * This joins position and content id with no separator, so position 1 with id "23" and
     * position 12 with id "3" both give "123".
     */
    val uniqueId get() = "$parentPosition$contentId"
    var streaming: Audio? = null
    val link : String? = null

    var parentPosition: Int? = null
}
