/*
 * Plays one live channel at a time through a single ExoPlayer that is built on first use and keeps
 * its UI state in one flow. playChannel applies kids mode, parental control and the subscription
 * check, then loads the panel's stream. The player's listener resets the reconnect counters once
 * playback reaches READY and passes errors to reconnect, which re-prepares after two seconds until
 * a limit is reached. Channel stepping works over the category list loaded by the last
 * playChannel, and every switch goes back through playChannel. The favorite flag comes from the
 * per-account favorites store, which is first restored from the backend backup when the account
 * has no entry.
 */
package com.torbevio.cbplayer.feature.player.live

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.actions.FavoriteChannelRequest
import app.actions.LiveChannel
import app.actions.PlayerAlert
import app.actions.RestoreSuccess
import app.actions.SuspendActionTask
import app.actions.runTask
import com.cbplayer.testecb.R
import com.torbevio.cbplayer.CBPlayerApplication
import com.torbevio.cbplayer.core.cache.UserLiveFavorites
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * extendedRetries becomes true once the channel reaches READY and selects the 10-try limit;
 * pendingChannel and isSwitchingChannel mark a requested switch until READY or a final failure.
 */
data class LivePlayerUiState(
    val channel: LiveChannel? = null,
    val categoryName: String? = null,
    val streamUrl: String? = null,
    val alertEvent: String? = null,
    val isBlocked: Boolean = false,
    val player: ExoPlayer? = null,
    val isBuffering: Boolean = false,
    val isReconnecting: Boolean = false,
    val reconnectAttempt: Int = 0,
    val extendedRetries: Boolean = false,
    val isContentUnavailable: Boolean = false,
    val unavailableReason: String? = null,
    val isRetrying: Boolean = false,
    val isSwitchingChannel: Boolean = false,
    val pendingChannel: LiveChannel? = null,
    val isFavorite: Boolean = false,
)

/**
 * Plays a live channel: reconnects on errors (3 tries, 10 once the channel had played), steps
 * through its category, keeps favorites per account in the live favorites store (label 7).
 */
class LivePlayerViewModel(private val app: CBPlayerApplication) : ViewModel() {
    private val _uiState = MutableStateFlow(LivePlayerUiState())
    val uiState: StateFlow<LivePlayerUiState> = _uiState
    /**
     * Built by obtainPlayer and kept across channels until onCleared.
     */
    private var player: ExoPlayer? = null
    /**
     * Streams of the current channel's category, replaced on each playChannel; stepChannel and
     * selectChannel index into it.
     */
    private var channels: List<LiveChannel> = emptyList()
    /**
     * At most one re-prepare is pending; a new error cancels the older wait.
     */
    private var reconnectJob: Job? = null
    private var resumeOnStart = false

    private fun update(change: (LivePlayerUiState) -> LivePlayerUiState) {
        _uiState.value = change(_uiState.value)
    }

    /**
     * Returns the existing player or builds one and attaches one listener; playChannel calls it on
     * the main dispatcher.
     */
    private fun obtainPlayer(): ExoPlayer = player ?: app.buildPlayer().also { p ->
        player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                update { it.copy(isBuffering = state == Player.STATE_BUFFERING) }
                // READY means the stream works: the counters reset, extendedRetries is set so
                // later drops get 10 tries, and the retry and switching flags clear.
                if (state == Player.STATE_READY) {
                    update {
                        it.copy(
                            isReconnecting = false, reconnectAttempt = 0, extendedRetries = true,
                            isContentUnavailable = false, unavailableReason = null,
                            isRetrying = false, isSwitchingChannel = false, pendingChannel = null
                        )
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) = reconnect(error)
        })
    }

    /** Plays [channel]: blocked by kids mode or parental control, else its stream from the panel. */
    suspend fun playChannel(channel: LiveChannel) {
        // A null panel does not stop the checks below; it only skips starting playback.
        val panel = app.activePanel()
        val categories = app.panelList { it.categories("live") }
        // The category name is what the kids and parental rules match; an unknown category id
        // gives null.
        val categoryName = categories.firstOrNull { it.id == channel.categoryId }?.name
        // Either rule blocks outright; live playback here has no PIN step.
        val blocked = app.kidsModeBlocks("live", categoryName) || app.parentalControlLocks("live", categoryName)
        val expired = app.subscriptionExpired()
        // Loaded even when the channel will not play, so stepping still works from a blocked
        // channel.
        channels = app.panelList { it.liveStreams(channel.categoryId) }
        update {
            it.copy(
                channel = channel, categoryName = categoryName, isBlocked = blocked,
                alertEvent = if (expired) "expired" else null
            )
        }
        // Runs before the early return, so blocked channels still show their favorite state.
        refreshFavorite()
        if (blocked || expired || panel == null) return
        val url = panel.liveUrl(channel.id)
        withContext(Dispatchers.Main.immediate) {
            val p = obtainPlayer()
            update {
                // A new channel starts with the 3-try limit and a zero count until it reaches
                // READY.
                it.copy(
                    streamUrl = url, player = p, isContentUnavailable = false,
                    reconnectAttempt = 0, extendedRetries = false
                )
            }
            // The same player is reused; setMediaItem replaces the old channel's stream.
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            p.playWhenReady = true
        }
    }

    private fun reconnect(error: PlaybackException) {
        val state = _uiState.value
        // Example: a channel that has not yet played and fails at reconnectAttempt 3 is marked
        // unavailable; one that has played keeps retrying until attempt 10.
        val max = if (state.extendedRetries) 10 else 3
        // At the limit, the error code name is shown and no further re-prepare is scheduled.
        if (state.reconnectAttempt >= max) {
            update {
                it.copy(
                    isReconnecting = false, isRetrying = false, isSwitchingChannel = false,
                    isContentUnavailable = true, unavailableReason = error.errorCodeName
                )
            }
            return
        }
        // The attempt is counted before the wait, so the numbers shown run from 1 to max.
        update { it.copy(isReconnecting = true, reconnectAttempt = it.reconnectAttempt + 1) }
        reconnectJob?.cancel()
        reconnectJob = viewModelScope.launch {
            // Two-second pause before each re-prepare of the same media.
            delay(2000)
            player?.prepare()
        }
    }

    /**
     * The event is not inspected: each call returns the expired-subscription title and message.
     */
    fun createAlert(context: Context, event: String): PlayerAlert = PlayerAlert(
        context.getString(R.string.player_alert_expired_title),
        context.getString(R.string.player_alert_expired_message)
    )

    suspend fun onStop() {
        // Records whether playback was wanted before pausing, so onStart restarts only what was
        // playing.
        resumeOnStart = player?.playWhenReady == true
        player?.pause()
    }

    suspend fun onStart() {
        if (resumeOnStart) player?.play()
    }

    fun retry() {
        // Resets the count so the retry budget starts over; the limit stays whichever one
        // extendedRetries selects.
        update { it.copy(reconnectAttempt = 0) }
        player?.prepare()
    }

    fun reloadChannel() {
        // Like retry, but also sets isRetrying, which READY or the final failure clears.
        update { it.copy(isRetrying = true, reconnectAttempt = 0) }
        player?.prepare()
    }

    /** Next (+1) or previous (-1) channel of the category, wrapping around. */
    fun stepChannel(step: Int) {
        // current is -1 when the channel is not in the list, so +1 goes to the first channel and
        // -1 to the second to last.
        val current = channels.indexOfFirst { it.id == _uiState.value.channel?.id }
        if (channels.isEmpty()) return
        // mod keeps the index within 0..size-1: with 5 channels, index 4 plus 1 gives 0 and index
        // 0 minus 1 gives 4.
        selectChannel((current + step).mod(channels.size))
    }

    fun selectChannel(index: Int) {
        // Indexes outside the list are ignored.
        val channel = channels.getOrNull(index) ?: return
        switchTo(channel)
    }

    fun playFromOsd(channel: LiveChannel) = switchTo(channel)

    private fun switchTo(channel: LiveChannel) {
        // The switch is marked before loading; READY or the final failure clears these flags.
        update { it.copy(isSwitchingChannel = true, pendingChannel = channel) }
        viewModelScope.launch { playChannel(channel) }
    }

    /** Adds the channel to this account's favorites, first, or removes it. */
    fun toggleFavorite() {
        val state = _uiState.value
        val channel = state.channel ?: return
        viewModelScope.launch {
            // Favorites are kept under the active account id; with no active account nothing
            // changes.
            val userKey = app.activeAccount()?.id ?: return@launch
            // Uses the flag from the state captured at the call, not a fresh read.
            if (state.isFavorite) {
                app.favoritesStore.updateData { s ->
                    val mine = s.getFavoritesByUserOrDefault(userKey, UserLiveFavorites.getDefaultInstance())
                    // Drops every entry with this channel id and keeps the rest in their order.
                    val others = mine.itemsList.filter { it.channelId != channel.id }
                    val kept = mine.toBuilder().clearItems().addAllItems(others).build()
                    s.toBuilder().putFavoritesByUser(userKey, kept).build()
                }
            } else {
                val request = FavoriteChannelRequest(
                    userKey, channel.id, channel.name, channel.streamIcon, channel.categoryId, state.streamUrl.orEmpty()
                )
                // Adding runs task 7 with the request and the store's current data; its result
                // becomes the stored data.
                app.favoritesStore.updateData { s -> runTask(SuspendActionTask(request, null, 7), s) }
            }
            // Reads the store again, so isFavorite follows the stored result.
            refreshFavorite()
        }
    }

    /** Reads the favorite flag; an account without favorites here gets its backend backup first. */
    private suspend fun refreshFavorite() {
        val userKey = app.activeAccount()?.id ?: return
        val channelId = _uiState.value.channel?.id
        // A null default separates an account with no entry from one with an empty list; only the
        // former is restored.
        var mine = app.favoritesStore.data.first().getFavoritesByUserOrDefault(userKey, null)
        // A result other than RestoreSuccess restores nothing, so the next refresh tries again.
        // Entries are added in reverse, one update each, under this account's key; if each add
        // goes first, as toggleFavorite's comment states, this keeps the backup's order.
        if (mine == null) {
            (app.favoritesBackup.restore(userKey) as? RestoreSuccess)?.favorites?.reversed()?.forEach { f ->
                app.favoritesStore.updateData { s -> runTask(SuspendActionTask(f.copy(userKey = userKey), null, 7), s) }
            }
            mine = app.favoritesStore.data.first().getFavoritesByUserOrDefault(userKey, null)
        }
        // False when the account still has no entry or the state holds no channel.
        update { it.copy(isFavorite = mine?.itemsList?.any { f -> f.channelId == channelId } == true) }
    }

    override fun onCleared() {
        player?.release()
    }
}
