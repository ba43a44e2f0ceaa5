/*
 * Carries a message string and an optional content id. It also defines an enum of audio-note event
 * names, where each constant's text is the same as its own name.
 */
package com.cydadex.radios.lared.network.api.model

class MessageEvent(val message: String,
                   val contentId: String? = "") {
    companion object { private val TAG = MessageEvent::class.java.simpleName }
    enum class AudioNoteEvents(private val text: String) {
        START_PLAYING("START_PLAYING"),
        STOP_PLAYING("STOP_PLAYING"),
        END_PLAYING("END_PLAYING"),
        ADDED_TO_QUEUE("ADDED_TO_QUEUE"),
        REMOVED_FROM_QUEUE("REMOVED_FROM_QUEUE"),
        CLEANED_QUEUE("CLEANED_QUEUE"),
        TIME_CHANGED("TIME_CHANGED"),
        SENT_TO_TOP("SENT_TO_TOP"),
        PLAYER_ERROR("PLAYER_ERROR"),
        AUDIO_CHANGED("AUDIO_CHANGED");
        override fun toString(): String { return text }

        companion object {
            /**
             * This checks every constant in turn, so the match is exact and case-sensitive. An
             * unknown name returns null rather than throwing.
             */
            fun findByValue(name: String): AudioNoteEvents? {
                for(v in values()) {
                    if(v.text == name) {
                        return v
                    }
                }
                return null
            }
        }
    }
}
