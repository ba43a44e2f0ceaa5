/*
 * A mutable name and version pair, both null by default, compared by value.
 */
package com.cydadex.radios.lared.network.api.model

data class TrackingVersionInfo(var name: String? = null, var version: String? = null)
