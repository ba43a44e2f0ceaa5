package com.cydadex.radios.lared.view.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the live screen and its embedded home feed: whether the match panel is showing.
 */
class LiveViewModel : ViewModel() {

    /**
     * Holds no value until a setter runs; setValue must be called on the main thread.
     */
    private val showingMAM = MutableLiveData<Boolean>()

    fun isShowingMAM(): LiveData<Boolean> = showingMAM

    fun setMAMIsShowing() {
        showingMAM.value = true
    }

    fun setMAMIsNotShowing() {
        showingMAM.value = false
    }
}
