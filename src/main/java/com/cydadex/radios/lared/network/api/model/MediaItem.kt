package com.cydadex.radios.lared.network.api.model

/**
 * type: 0 image, 1 video, 2 audio.
 */
class MediaItem {
    /**
     * Starts at 0, so an item whose type is never set counts as an image.
     */
    var type = 0
    var imageUrl: String? = null
    var linkUrl: String? = null
}
