/*
 * A team in the notification options, with nullable id and name and isEnableByDefault, false
 * unless set.
 */
package com.cydadex.radios.lared.network.api.model

class Equipo {
    var id: Int? = null
    var name: String? = null
    var isEnableByDefault = false
}
