/*
 * Exposes live TV state as a StateFlow that starts at LiveTVUiState defaults and is refreshed once
 * on creation. refresh hands label 8 to runTask, while load does the panel work: label 2 fetches
 * live categories and any other label fetches every live stream. Each write copies the current
 * state and changes only its own fields and loading flag.
 */
package com.torbevio.cbplayer.feature.livetv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.LiveTVUiState
import app.actions.SuspendActionTask
import app.actions.runTask
import com.torbevio.cbplayer.CBPlayerApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The panel's live TV: categories and channels, loaded together by label 8. */
class LiveTVViewModel(private val app: CBPlayerApplication) : ViewModel() {
    private val _uiState = MutableStateFlow(LiveTVUiState())
    val uiState: StateFlow<LiveTVUiState> = _uiState

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch { runTask<Any?>(SuspendActionTask(this@LiveTVViewModel, null, 8)) }
    }

    /** Load 2 fills the categories, load 3 the channels; each ends its own loading flag. */
    suspend fun load(label: Int) {
        try {
            if (label == 2) {
                // withPanel may return null, which orEmpty turns into an empty list.
                val categories = app.withPanel { it.categories("live") }.orEmpty()
                _uiState.value = _uiState.value.copy(categories = categories, isLoadingCategories = false)
            } else {
                val channels = app.withPanel { it.liveStreams() }.orEmpty()
                // The full channel list also becomes visibleChannels, so any earlier narrowing of
                // the visible list is reset.
                _uiState.value =
                    _uiState.value.copy(channels = channels, visibleChannels = channels, isLoadingChannels = false)
            }
        } catch (e: Exception) {
            // Any failure clears both loading flags and records the message with hasError.
            _uiState.value = _uiState.value.copy(
                isLoadingCategories = false, isLoadingChannels = false, hasError = true, errorMessage = e.message
            )
        }
    }

    companion object {
        @JvmStatic fun accessUiState(model: LiveTVViewModel): MutableStateFlow<LiveTVUiState> = model._uiState
    }
}
