/*
 * Holds what the live on-screen display shows: channel info, a channel list browsed by category, a
 * short EPG and a settings panel, each with a visibility flag in one state flow. Key presses
 * become actions that go to task 14 together with this model. onAction applies actions directly
 * and restarts the auto-hide timer. Categories come from the panel, and the channels of the
 * selected category are fetched again on each category change, with the index wrapping at both
 * ends.
 */
package com.torbevio.cbplayer.feature.player.osd

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.LiveChannel
import app.actions.OsdAction
import app.actions.PlaybackItem
import app.actions.SuspendActionTask
import app.actions.runTask
import com.torbevio.cbplayer.CBPlayerApplication
import com.torbevio.cbplayer.core.panel.Category
import com.torbevio.cbplayer.core.panel.EpgEntry
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Seconds without interaction before the panels hide; 5 by default.
 */
data class OsdSettings(val autoHideSeconds: Int = 5)

/**
 * categoryIndex points into categories; categoryName and channels match that index once
 * showCategory has run.
 */
data class OsdUiState(
    val channel: LiveChannel? = null,
    val isInfoVisible: Boolean = false,
    val isChannelListVisible: Boolean = false,
    val isEpgVisible: Boolean = false,
    val isSettingsVisible: Boolean = false,
    val settings: OsdSettings = OsdSettings(),
    val categories: List<Category> = emptyList(),
    val categoryIndex: Int = 0,
    val categoryName: String? = null,
    val channels: List<LiveChannel> = emptyList(),
    val epg: List<EpgEntry> = emptyList(),
)

/** The live OSD: channel info, channel list by category, EPG, settings; keys become actions (label 14). */
class OsdViewModel(private val app: CBPlayerApplication) : ViewModel() {
    private val _uiState = MutableStateFlow(OsdUiState())
    val uiState: StateFlow<OsdUiState> = _uiState
    /**
     * The single pending auto-hide; each interaction replaces it.
     */
    private var hideJob: Job? = null
    private var livePlayer: LivePlayerViewModel? = null

    private fun update(change: (OsdUiState) -> OsdUiState) {
        _uiState.value = change(_uiState.value)
    }

    /**
     * Changes the channel without showing info or restarting the timer.
     */
    fun updateChannel(channel: LiveChannel) = update { it.copy(channel = channel) }

    fun showChannelInfo(channel: LiveChannel) {
        update { it.copy(channel = channel, isInfoVisible = true) }
        onUserInteraction()
    }

    fun attachLivePlayer(viewModel: LivePlayerViewModel) {
        livePlayer = viewModel
    }

    fun onItemOpened(item: PlaybackItem, isLive: Boolean) {
        // Only live items load categories; the item's category is preselected, or the first one
        // when it is missing.
        if (isLive) viewModelScope.launch { loadCategories(item.liveStream?.categoryId) }
    }

    fun onItemChanged(item: PlaybackItem, isLive: Boolean) {
        val s = item.liveStream
        if (isLive && s != null) {
            // Rebuilds the channel from the item's live stream data, so the info follows channel
            // changes; other items leave it unchanged.
            update { it.copy(channel = LiveChannel(s.id, s.name, s.streamIcon, s.categoryId, s.epgChannelId, s.num)) }
        }
    }

    /** Menu opens settings, Guide the EPG, Left the channel list, page keys the category, Back hides. */
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only key-down counts, so each press is handled once and key-ups return false.
        if (event.type != KeyEventType.KeyDown) return false
        val s = _uiState.value
        val action = when (event.key) {
            Key.Menu -> OsdAction.OpenSettings
            Key.Guide -> OsdAction.ShowEpg
            // Left opens the list only while it is hidden; once shown, the key is not consumed.
            Key.DirectionLeft -> if (s.isChannelListVisible) null else OsdAction.ShowChannelList
            // PageUp moves to the next category and PageDown to the previous one.
            Key.PageUp -> OsdAction.NextCategory
            Key.PageDown -> OsdAction.PreviousCategory
            // Back closes settings first, then any open panel; with nothing open the method
            // returns false.
            Key.Back -> when {
                s.isSettingsVisible -> OsdAction.CloseSettings
                s.isChannelListVisible || s.isEpgVisible || s.isInfoVisible -> OsdAction.Hide
                else -> null
            }
            else -> null
        } ?: return false
        // Consumed keys go to task 14 with this model and the action; true is returned without
        // waiting for it.
        viewModelScope.launch { runTask<Any?>(SuspendActionTask(this@OsdViewModel, action, null, 14)) }
        return true
    }

    fun onAction(action: OsdAction) {
        when (action) {
            OsdAction.ShowChannelList -> {
                update { it.copy(isChannelListVisible = true) }
                // Categories load only when none are held yet, around the current channel's
                // category.
                if (_uiState.value.categories.isEmpty()) {
                    viewModelScope.launch { loadCategories(_uiState.value.channel?.categoryId) }
                }
            }
            OsdAction.ShowEpg -> showEpg()
            OsdAction.PreviousCategory -> previousCategory()
            OsdAction.NextCategory -> nextCategory()
            OsdAction.OpenSettings -> openSettings()
            OsdAction.CloseSettings -> closeSettings()
            OsdAction.Hide -> hide()
        }
        // Every action, Hide included, restarts the auto-hide timer.
        onUserInteraction()
    }

    /**
     * Settings visibility is not reset here, so the auto-hide timer never closes the settings
     * panel.
     */
    fun hide() = update { it.copy(isInfoVisible = false, isChannelListVisible = false, isEpgVisible = false) }

    fun previousCategory() = moveCategory(-1)

    fun nextCategory() = moveCategory(+1)

    private fun moveCategory(step: Int) {
        val categories = _uiState.value.categories
        if (categories.isEmpty()) return
        // mod wraps both ways: with 4 categories, index 3 plus 1 gives 0 and index 0 minus 1 gives
        // 3.
        val index = (_uiState.value.categoryIndex + step).mod(categories.size)
        // The new index is stored only after its channels load, in showCategory.
        viewModelScope.launch { showCategory(index) }
    }

    fun showEpg() {
        // Without a channel no EPG is shown.
        val channel = _uiState.value.channel ?: return
        update { it.copy(isEpgVisible = true) }
        viewModelScope.launch {
            // The panel is shown before the entries arrive; the earlier list stays until then.
            val epg = app.panelList { it.shortEpg(channel.id) }
            update { it.copy(epg = epg) }
        }
    }

    fun openSettings() = update { it.copy(isSettingsVisible = true) }

    fun closeSettings() = update { it.copy(isSettingsVisible = false) }

    /** Restarts the inactivity timer: the OSD hides after the set seconds without a key. */
    fun onUserInteraction() {
        hideJob?.cancel()
        hideJob = viewModelScope.launch {
            // The setting is read when the timer starts; the default 5 gives 5000 ms.
            delay(_uiState.value.settings.autoHideSeconds * 1000L)
            hide()
        }
    }

    private suspend fun loadCategories(categoryId: String?) {
        val categories = app.panelList { it.categories("live") }
        update { it.copy(categories = categories) }
        // An unknown or null category id falls back to index 0.
        showCategory(categories.indexOfFirst { it.id == categoryId }.coerceAtLeast(0))
    }

    private suspend fun showCategory(index: Int) {
        // Indexes outside the list are ignored.
        val category = _uiState.value.categories.getOrNull(index) ?: return
        val channels = app.panelList { it.liveStreams(category.id) }
        update { it.copy(categoryIndex = index, categoryName = category.name, channels = channels) }
    }
}
