/*
 * Two mutable durations, partial and total, both zero by default.
 */
package com.cydadex.radios.lared.network.api.model

data class TrackingTimeInfo(var partial: Long = 0, var total: Long = 0)
