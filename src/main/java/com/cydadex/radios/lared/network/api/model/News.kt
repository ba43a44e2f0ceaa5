/*
 * An article with nullable text fields and URLs, an optional list of typed body items, an optional
 * audio item, and a media list that addMediaItem appends to in call order.
 */
package com.cydadex.radios.lared.network.api.model

class News {
    var id: String? = null
    var title: String? = null
    var subtitle: String? = null
    var time: String? = null
    var thumbUrl: String? = null
    var imageUrl: String? = null
    var programName: String? = null
    var linkUrl: String? = null
    var body: List<BodyItem>? = null
    var audioItem: MediaItem? = null
    val mediaItems = ArrayList<MediaItem>()

    fun addMediaItem(item: MediaItem) {
        mediaItems.add(item)
    }
}
