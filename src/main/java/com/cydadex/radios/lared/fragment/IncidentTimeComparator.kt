package com.cydadex.radios.lared.fragment

import com.cydadex.radios.lared.network.api.model.Incident

/**
 * Sorts newest-first by timeMin: larger values come before smaller ones, and incidents without a
 * timeMin come last.
 */
internal object IncidentTimeComparator : Comparator<Incident> {
    override fun compare(a: Incident, b: Incident): Int {
        // Equal values, or a null timeMin on both sides, count as equal; a null timeMin on one side
        // sorts after the other.
        return if (a.timeMin != null && b.timeMin != null && a.timeMin != b.timeMin) {
            if (a.timeMin!! > b.timeMin!!) -1 else 1
        } else {
            (if (a.timeMin == null) 1 else 0) - (if (b.timeMin == null) 1 else 0)
        }
    }
}
