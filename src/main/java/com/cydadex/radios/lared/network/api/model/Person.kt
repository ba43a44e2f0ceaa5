package com.cydadex.radios.lared.network.api.model

/**
 * A user of the user service, or a match official (then `role` is "main" or "assistant").
 */
class Person {
    var userName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var password: String? = null
    /**
     * Compared without regard to case by MinutoAMinuto.findMainReferee.
     */
    var role: String? = null
}
