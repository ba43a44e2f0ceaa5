package com.cydadex.radios.lared.network.api.model

/**
 * One day of the guide: `key` is the day's key in the guide JSON, see getDayKey.
 */
class GuideDayItem {
    var key: String? = null
    val items = ArrayList<GuideItem>()

    fun addItem(item: GuideItem) {
        items.add(item)
    }

    companion object {
        /**
         * The order is fixed: index 0 is Sunday, and an index outside 0..6 throws
         * ArrayIndexOutOfBoundsException.
         */
        private val DAY_KEYS = arrayOf("domingo", "lunes", "martes", "miercoles", "jueves", "viernes", "sabado")

        /** The key of a day, 0 = Sunday (Calendar.DAY_OF_WEEK - 1) to 6 = Saturday. */
        @JvmStatic
        fun getDayKey(day: Int) = DAY_KEYS[day]
    }
}
