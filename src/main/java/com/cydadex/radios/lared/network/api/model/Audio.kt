/*
 * Holds the URL of an audio item, null until set.
 */
package com.cydadex.radios.lared.network.api.model

class Audio {
    var url: String? = null
}
