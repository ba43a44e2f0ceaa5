package com.cydadex.radios.lared.fragment

import com.cydadex.radios.lared.network.api.model.Incident

/**
 * Sorts newest-first by timeMin: larger values come before smaller ones.
 */
internal object IncidentTimeComparator : Comparator<Incident> {
    override fun compare(a: Incident, b: Incident): Int {
        // A null timeMin on either side, or equal values, counts as equal, so such incidents keep
        // no defined place against the others.
        return if (a.timeMin != null && b.timeMin != null && a.timeMin != b.timeMin) {
            if (a.timeMin!! > b.timeMin!!) -1 else 1
        } else {
            0
        }
    }
}
