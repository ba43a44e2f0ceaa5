/*
 * Groups the notification types, competitions and teams on offer; each list starts empty.
 */
package com.cydadex.radios.lared.network.api.model

class MyNotificationOptions {
    var tipos = ArrayList<NotificationType>()
    var competencias = ArrayList<Competencia>()
    var equipos = ArrayList<Equipo>()
}
