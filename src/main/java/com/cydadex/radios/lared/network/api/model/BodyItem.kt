/*
 * One piece of an article body: its type and its content, both nullable.
 */
package com.cydadex.radios.lared.network.api.model

class BodyItem {
    var type: String? = null
    var content: String? = null
}
