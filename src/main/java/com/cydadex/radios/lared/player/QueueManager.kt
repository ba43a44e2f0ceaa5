/*
 * Holds the shared queue of Content items. Each change writes the whole list through
 * PreferencesManager and then posts an EventBus MessageEvent so views can refresh; adding and
 * removing a single item also send analytics. Removals call checkEmptyQueue, which posts
 * CLEANED_QUEUE once the list is empty, while removeAll posts it directly. cleanUp and sendToTop
 * find items by uniqueId, whereas removeItemFrom works by index.
 */
package com.cydadex.radios.lared.player

import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.view.adapter.QueueAdapter

import org.greenrobot.eventbus.EventBus

class QueueManager {
    /**
     * removeItemsUntil assigns a new list here, so a reference taken earlier may no longer be the
     * live queue.
     */
    var queue: MutableList<Content> = ArrayList<Content>()

    /**
     * Appends to the end without checking for an existing entry, so the same content can be queued
     * twice.
     */
    fun addItem(queueItem: Content) {
        queue.add(queueItem)
        PreferencesManager.saveQueue(queue)
        val content = queue.find {
            it.contentId == queueItem.contentId
        }
        val position = queue.indexOfFirst {
            it.contentId == content?.contentId
        }
        AnalyticsManager.getInstance().trackAudioNoteEvent(
            queueItem.title,
            queueItem.contentId, (queueItem.streamUrl ?: queueItem.streaming?.url),
            AnalyticsManager.AudioNoteTrackEvent.ADDED_TO_QUEUE
        )

        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.ADDED_TO_QUEUE.toString()))
    }

    /**
     * Removes the first element equal to queueItem; if none matches, the list is unchanged but is
     * still saved, and the event and analytics are still sent.
     */
    fun removeItem(queueItem: Content) {
        queue.remove(queueItem)
        PreferencesManager.saveQueue(queue)
        checkEmptyQueue()
        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.REMOVED_FROM_QUEUE.toString()))
        AnalyticsManager.getInstance().trackAudioNoteEvent(
            queueItem.title,
            queueItem.contentId, (queueItem.streamUrl ?: queueItem.streaming?.url),
            AnalyticsManager.AudioNoteTrackEvent.REMOVED_FROM_QUEUE
        )
    }

    fun removeItemFrom(position:Int) {
        // The playing slot is removed only when the audio-note player is absent or not playing;
        // REMOVED_FROM_QUEUE is posted in either case.
        if (position == QueueAdapter.PLAYING_ITEM_POSITION) {
            val player = AudioNoteManager.getInstance().player
            if (player == null || !player.isPlaying()) {
                queue.removeAt(position)
                PreferencesManager.saveQueue(queue)
                checkEmptyQueue()
            }
        } else {
            queue.removeAt(position)
            PreferencesManager.saveQueue(queue)
            checkEmptyQueue()
        }
        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.REMOVED_FROM_QUEUE.toString()))
    }

    /**
     * Keeps the items from position to the end: with 4 items and position 2, items 2 and 3 remain.
     * A queue of one item is cleared whatever position is, and position must lie within 0..size.
     */
    fun removeItemsUntil(position: Int) {
        if (queue.size > 1) {
            queue = queue.subList(position, queue.size)
        } else {
            queue.clear()
        }
        PreferencesManager.saveQueue(queue)
        checkEmptyQueue()
        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.REMOVED_FROM_QUEUE.toString()))
    }

    fun removeAll() {
        queue.clear()
        PreferencesManager.saveQueue(queue)
        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.CLEANED_QUEUE.toString()))
        AnalyticsManager.getInstance().trackAudioNoteEvent(
            "", "", "",
            AnalyticsManager.AudioNoteTrackEvent.QUEUE_CLEANED
        )
    }

    /**
     * Posts CLEANED_QUEUE only when the queue is empty, so calling it on a non-empty queue does
     * nothing.
     */
    fun checkEmptyQueue() {
        if (queue.size == 0) {
            EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.CLEANED_QUEUE.toString()))
        }
    }

    /**
     * If uniqueId is not found, the position is taken as 0, so a queue of more than one item keeps
     * all its items.
     */
    fun cleanUp(uniqueId: String) {
        val position = queue.indexOfFirst {
            it.uniqueId == uniqueId
        }
        removeItemsUntil(position.coerceAtLeast(0))
    }

    /**
     * Moves the matching item to index 0, so [A, B, C] with C gives [C, A, B]; with no match or a
     * null id, nothing is saved or posted.
     */
    fun sendToTop(uniqueId: String?) {
        val content = queue.find {
            it.uniqueId == uniqueId
        }
        content?.let {
            queue.remove(it)
            queue.add(0, it)
            PreferencesManager.saveQueue(queue)
            EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.SENT_TO_TOP.toString()))
        }
    }

    companion object {
        /**
         * The single shared queue that all callers reach through getInstance.
         */
        @JvmField val instance = QueueManager()

        fun getInstance(): QueueManager {
            return instance
        }
    }
}
