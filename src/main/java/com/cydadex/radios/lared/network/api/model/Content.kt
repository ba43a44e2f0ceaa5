/*
 * Holds one content entry mapped from JSON with Gson, where @SerializedName renames snake_case
 * keys. An entry can nest further entries in contentGroups and can carry sliders, images and
 * audio.
 */
package com.cydadex.radios.lared.network.api.model

import com.google.gson.annotations.SerializedName

class Content
{
    var type: String? = null
    var id: String? = null
    @SerializedName("content_id")
    var contentId: String? = null
    var name: String? = null
    var title: String? = null
    var description: String? = null
    var link: String? = null
    var images: NoteImage? = null
    @SerializedName("rich_description")
    var richDescription: String? = null
    var streaming: Audio? = null
    @SerializedName("stream_url")
    var streamUrl: String? = null
    @SerializedName("publishing_date")
    var publishingDate: Long? = null
    var contentGroups = arrayListOf<Content>()
    val sliders = arrayListOf<Slider>()

    // This is built from contentId alone. A null contentId gives the string "null", so all entries
    // without an id share one uniqueId and count as equal.
    val uniqueId get() = contentId.toString()
    var parentPosition: Int? = null

    // Equality is by unique id only; null or a non-Content is never equal, and hashCode matches.
    override fun equals(other: Any?): Boolean =
            other is Content && uniqueId == other.uniqueId

    override fun hashCode(): Int = uniqueId.hashCode()
}
