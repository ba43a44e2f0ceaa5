package com.cydadex.radios.lared.network.api.model

import java.util.Date

/**
 * A live match (Gson from the match document); image, imageEndDate, tournament, description,
 * dateTime and referees are set by MinutoAMinutoApiClient.
 */
class MinutoAMinuto {
    var id: String = ""
    var homeName: String? = null
    var awayName: String? = null
    var homeImage: String? = null
    var awayImage: String? = null
    var tournamentLogo: String? = null
    var stadium: String? = null
    var homeScore: String? = null
    var awayScore: String? = null
    var homePenaltiesScore: String? = null
    var awayPenaltiesScore: String? = null
    /**
     * Stays 0 when the match document gives no match time.
     */
    var matchTime: Int = 0
    var period: String? = null
    var winner: String? = null
    var aggregate: String? = null
    /**
     * Starts as an empty list, so it can be iterated without a null check until something replaces
     * it.
     */
    var incidents: MutableList<Incident> = ArrayList()
    var image: String? = null
    var imageEndDate: Date? = null
    var tournament: String? = null
    var description: String? = null
    var dateTime: Date? = null
    /**
     * A null or empty list makes findMainReferee return null; the role match ignores case.
     */
    var referees: List<Person>? = null

    /** The first official whose role is "main", else the first one. */
    fun findMainReferee(): Person? =
            referees?.firstOrNull { it.role.equals("main", ignoreCase = true) } ?: referees?.firstOrNull()
}
