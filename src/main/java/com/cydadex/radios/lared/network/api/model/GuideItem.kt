package com.cydadex.radios.lared.network.api.model

/**
 * A program in the guide; `start` and `finish` are "HHmm", so the text order is the time order.
 */
class GuideItem : Comparable<GuideItem> {
    var start: String = ""
    var finish: String? = null
    var title: String? = null
    var key: String? = null

    /**
     * Compares start only, so two items at the same time compare as equal.
     */
    override fun compareTo(other: GuideItem) = start.compareTo(other.start)
}
