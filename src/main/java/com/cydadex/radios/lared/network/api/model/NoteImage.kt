/*
 * Describes image URLs for each display target. The rail, slider and playerImage fields each nest
 * another NoteImage of the same shape.
 */
package com.cydadex.radios.lared.network.api.model

import com.google.gson.annotations.SerializedName

class NoteImage {
    val mobile: String? = null
    val rail: NoteImage? = null
    val slider: NoteImage? = null
    @SerializedName("player_image")
    var playerImage: NoteImage? = null
    var desktop: String? = null
}
