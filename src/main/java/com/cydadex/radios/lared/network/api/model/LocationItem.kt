/*
 * A location made of key, name, state and country, all null until set.
 */
package com.cydadex.radios.lared.network.api.model

class LocationItem {
    var key: String? = null
    var name: String? = null
    var state: String? = null
    var country: String? = null
}
