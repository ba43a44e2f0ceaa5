/*
 * A program entry with nullable ids, title, subtitle, time and two image URLs, plus the constant
 * key "actual" in its companion.
 */
package com.cydadex.radios.lared.network.api.model

class Program {
    var id: String? = null
    var programId: String? = null
    var title: String? = null
    var subtitle: String? = null
    var time: String? = null
    var imageUrl: String? = null
    var thumbUrl: String? = null

    companion object {
        const val KEY_ACTUAL_PROGRAM = "actual"
    }
}
