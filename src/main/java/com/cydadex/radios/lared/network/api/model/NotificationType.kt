/*
 * A notification kind with nullable id and name and an isEnableByDefault flag, false unless set.
 */
package com.cydadex.radios.lared.network.api.model

class NotificationType {
    var id: Int? = null
    var name: String? = null
    var isEnableByDefault = false
}
