/*
 * Plays one item at a time on the player screen, using a single ExoPlayer that is built on first
 * use and kept. The player's listener feeds buffering, errors and end of stream back into one UI
 * state flow. startPlayback chooses between blocked, PIN-gated and immediate playback. play is the
 * only place that loads a stream into the player, and onPinVerified, retry, playNeighbour and
 * playFromOsd all end in it. The episode list is fetched on the first ended episode and reused for
 * next and previous. releasePlayer clears both the field and the copy held in state.
 */
package com.torbevio.cbplayer.feature.player

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.actions.EpisodeInfo
import app.actions.LiveChannel
import app.actions.LiveStreamInfo
import app.actions.PlaybackItem
import app.actions.PlayerAlert
import app.actions.SuspendActionTask
import app.actions.formatTime
import app.actions.runTask
import com.cbplayer.testecb.R
import com.torbevio.cbplayer.CBPlayerApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Offered when an episode ends; item is a ready-to-play copy, so playNeighbour can start it
 * without another lookup.
 */
data class NextEpisode(val episodeId: Int, val title: String, val item: PlaybackItem)

/**
 * Snapshot read by the screen; player is filled only while the item may actually play, so it stays
 * null while blocked, waiting for a PIN or after an expired subscription.
 */
data class PlayerUiState(
    val item: PlaybackItem? = null,
    val alertEvent: String? = null,
    val isLive: Boolean = false,
    val isPinRequired: Boolean = false,
    val isBlocked: Boolean = false,
    val errorMessage: String? = null,
    val errorCode: String? = null,
    val errorDetails: String? = null,
    val technicalInfo: String? = null,
    val player: ExoPlayer? = null,
    val isBuffering: Boolean = false,
    val notice: String? = null,
    val nextEpisode: NextEpisode? = null,
)

/** Plays a movie, series episode or live item with ExoPlayer, under parental and kids rules. */
class PlayerViewModel(private val app: CBPlayerApplication) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState
    /**
     * True while the latest security check carries a reason; with Eagerly, collection starts at
     * creation and the value is false until the first check arrives.
     */
    val securityBlocked: StateFlow<Boolean> =
        app.securityChecks.map { it?.reason != null }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Created on the first obtainPlayer and reused by every later play until releasePlayer.
     */
    private var player: ExoPlayer? = null
    /**
     * Remembers across onStop and onStart whether playback was wanted, so an item paused by the
     * user stays paused.
     */
    private var resumeOnStart = false
    /**
     * Series episodes loaded by onEnded; while empty, playNeighbour finds no neighbour and only
     * the offered next episode can play.
     */
    private var episodes: List<PlaybackItem> = emptyList()
    /**
     * Start position kept from startPlayback, so onPinVerified starts at the same point after the
     * PIN dialog.
     */
    private var resumeFromMs = 0L

    /**
     * Every state change goes through here as a changed copy of the current snapshot.
     */
    private fun update(change: (PlayerUiState) -> PlayerUiState) {
        _uiState.value = change(_uiState.value)
    }

    /**
     * Returns the existing player or builds one on the main dispatcher; isLive does not affect the
     * result.
     */
    suspend fun obtainPlayer(isLive: Boolean): ExoPlayer =
        withContext(Dispatchers.Main.immediate) { player ?: newPlayer() }

    /**
     * Stores the new player before returning it and attaches one listener that maps playback state
     * to isBuffering and routes end of stream and errors to onEnded and onError.
     */
    private fun newPlayer(): ExoPlayer = app.buildPlayer().also { p ->
        player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                update { it.copy(isBuffering = state == Player.STATE_BUFFERING) }
                // STATE_ENDED has already cleared isBuffering on the line above before the
                // next-episode lookup starts.
                if (state == Player.STATE_ENDED) onEnded()
            }

            override fun onPlayerError(error: PlaybackException) = onError(error)
        })
    }

    /** Starts [item]: blocked (kids mode), PIN first (parental) or straight to playback. */
    suspend fun startPlayback(player: ExoPlayer, item: PlaybackItem, startPositionMs: Long, resume: Boolean) {
        // Movies are checked under the vod type used by kids mode and parental control; any other
        // type is passed on unchanged, e.g. series stays series.
        val type = if (item.contentType == "movie") "vod" else item.contentType
        val category = item.categoryName.orEmpty()
        val blocked = app.kidsModeBlocks(type, category)
        val pin = app.parentalControlLocks(type, category)
        // Only a resume request keeps the position, otherwise 0; onPinVerified reads this value
        // later.
        resumeFromMs = if (resume) startPositionMs else 0L
        update {
            // A blocked item never gets the PIN flag, since it never reaches that step; the player
            // is withheld whenever the item cannot play yet.
            it.copy(
                item = item, isLive = item.contentType == "live", isBlocked = blocked, isPinRequired = pin && !blocked,
                errorMessage = null, nextEpisode = null, player = if (blocked || pin) null else player
            )
        }
        // An expired subscription raises the alert and removes the player even for an unblocked
        // item, and nothing is loaded.
        if (app.subscriptionExpired()) return update { it.copy(alertEvent = "expired", player = null) }
        // Blocked items stop here for good; PIN items wait for onPinVerified.
        if (blocked || pin) return
        withContext(Dispatchers.Main.immediate) { play(player, item, resumeFromMs) }
    }

    private fun play(player: ExoPlayer, item: PlaybackItem, positionMs: Long) {
        // Clears every earlier error field so a new start does not keep showing the old failure.
        update {
            it.copy(
                item = item, player = player,
                errorMessage = null, errorCode = null, errorDetails = null, technicalInfo = null
            )
        }
        // Sets the item and its start position in one call, so no separate seek follows prepare.
        player.setMediaItem(MediaItem.fromUri(item.streamUrl.orEmpty()), positionMs)
        player.prepare()
        player.playWhenReady = true
        // The resume notice appears only for a positive position, e.g. 90000 ms passed through
        // formatTime; a start at 0 shows none.
        if (positionMs > 0) {
            update { it.copy(notice = app.getString(R.string.player_notice_resume, formatTime(positionMs))) }
        }
    }

    private fun onError(error: PlaybackException) {
        // The URL is taken from the current item before the state changes; it feeds the technical
        // line and the follow-up task.
        val url = _uiState.value.item?.streamUrl.orEmpty()
        update {
            // When the exception has no message, its error code name is shown instead.
            it.copy(
                errorMessage = error.message ?: error.errorCodeName, errorCode = error.errorCodeName,
                errorDetails = error.cause?.toString(), technicalInfo = "url=$url code=${error.errorCode}",
                isBuffering = false
            )
        }
        // Runs task 15 with the URL and this model on the IO dispatcher; its result is discarded.
        viewModelScope.launch(Dispatchers.IO) { runTask<Any?>(SuspendActionTask(url, this@PlayerViewModel, null, 15)) }
    }

    /** At the end of an episode, the next one of its series is offered. */
    private fun onEnded() {
        val item = _uiState.value.item ?: return
        // Only items whose details are EpisodeInfo get a next-episode offer; movies and live items
        // end without one.
        val episode = item.details as? EpisodeInfo ?: return
        viewModelScope.launch {
            // Loaded once per model, on the first ended episode.
            if (episodes.isEmpty()) episodes = loadEpisodes(episode.seriesId, item)
            // An unknown id gives index -1, so the first episode is offered; after the last one,
            // getOrNull returns null and nothing is offered. Example: ids [11,12,13] with current
            // 12 gives index 2, id 13.
            val next = episodes.getOrNull(episodes.indexOfFirst { it.id == item.id } + 1) ?: return@launch
            update { it.copy(nextEpisode = NextEpisode(next.id, next.title, next)) }
        }
    }

    /**
     * Each episode is a copy of the current item, so fields such as content type and category
     * carry over; it gets its own id, title, stream URL and season data.
     */
    private suspend fun loadEpisodes(seriesId: Int, current: PlaybackItem): List<PlaybackItem> =
        app.panelList { panel ->
            panel.seriesEpisodes(seriesId).map {
                current.copy(
                    id = it.id.toInt(), title = it.title, name = it.title,
                    streamUrl = panel.episodeUrl(it.id, it.containerExtension),
                    details = EpisodeInfo(it.season, it.episodeNum, seriesId)
                )
            }
        }

    /**
     * The event is not inspected: each call returns the expired-subscription title and message.
     */
    fun createAlert(context: Context, event: String): PlayerAlert = PlayerAlert(
        context.getString(R.string.player_alert_expired_title),
        context.getString(R.string.player_alert_expired_message)
    )

    /**
     * Stops but keeps the player, so the next play can reuse it.
     */
    fun stopPlayback() {
        player?.stop()
    }

    /**
     * After this, the next obtainPlayer builds a new player with a fresh listener.
     */
    fun releasePlayer() {
        player?.release()
        player = null
        update { it.copy(player = null) }
    }

    suspend fun onStop() {
        // Records whether playback was wanted before pausing, so onStart restarts only what was
        // playing.
        resumeOnStart = player?.playWhenReady == true
        player?.pause()
    }

    suspend fun onStart() {
        if (resumeOnStart) player?.play()
    }

    fun onPinVerified() {
        val item = _uiState.value.item ?: return
        update { it.copy(isPinRequired = false) }
        // Plays the stored item from resumeFromMs, getting or building the player first.
        viewModelScope.launch { play(obtainPlayer(_uiState.value.isLive), item, resumeFromMs) }
    }

    /**
     * Starts the item directly through play, with the same resume rule as startPlayback but
     * without its kids, PIN and subscription steps.
     */
    fun retry(item: PlaybackItem, startPositionMs: Long, resume: Boolean) {
        viewModelScope.launch {
            play(obtainPlayer(item.contentType == "live"), item, if (resume) startPositionMs else 0L)
        }
    }

    /**
     * Re-prepares the current media in place; only errorMessage is cleared, and the other error
     * fields stay until the next play.
     */
    fun retryPlayback() {
        val p = player ?: return
        update { it.copy(errorMessage = null) }
        p.prepare()
        p.play()
    }

    fun playNext() = playNeighbour(+1)

    fun playPrevious() = playNeighbour(-1)

    private fun playNeighbour(step: Int) {
        val state = _uiState.value
        val item = state.item ?: return
        // Forward prefers the offered next episode; otherwise the neighbour is found by id in the
        // loaded list. Example: ids [11,12,13], current 11 and step -1 give index -1 and no move.
        val target = if (step > 0 && state.nextEpisode != null) state.nextEpisode.item
        else episodes.getOrNull(episodes.indexOfFirst { it.id == item.id } + step) ?: return
        // Without a player nothing plays, but the offer is still cleared.
        player?.let { play(it, target, 0L) }
        update { it.copy(nextEpisode = null) }
    }

    fun dismissNextEpisode() = update { it.copy(nextEpisode = null) }

    fun dismissNotice() = update { it.copy(notice = null) }

    fun seekBy(seconds: Int) {
        // Relative seek in whole seconds, clamped at zero: at 4000 ms, seekBy(-10) goes to 0.
        player?.let { it.seekTo((it.currentPosition + seconds * 1000L).coerceAtLeast(0)) }
    }

    /** Starts the channel picked in the OSD as the current item, under the same checks as [startPlayback]. */
    fun playFromOsd(channel: LiveChannel) {
        // Needs a current item to copy; without one the pick is ignored.
        val item = _uiState.value.item ?: return
        viewModelScope.launch {
            // When withPanel gives null the pick is dropped. A failing categories call leaves
            // categoryName null instead of stopping the switch. Flags carry over from the previous
            // live item, or 0 if it had none.
            val picked = app.withPanel { panel ->
                item.copy(
                    id = channel.id, title = channel.name, name = channel.name, streamUrl = panel.liveUrl(channel.id),
                    categoryName = runCatching { panel.categories("live") }.getOrNull()
                        ?.firstOrNull { it.id == channel.categoryId }?.name,
                    liveStream = LiveStreamInfo(
                        channel.name, channel.id, channel.streamIcon, channel.categoryId, channel.epgChannelId,
                        channel.num, channel.added, channel.tvArchive, item.liveStream?.flags ?: 0
                    )
                )
            } ?: return@launch
            // The old stream stops before startPlayback runs its checks, so a blocked channel
            // leaves nothing playing.
            stopPlayback()
            startPlayback(obtainPlayer(true), picked, 0L, false)
        }
    }

    /**
     * Lower-case hex of at most max bytes, two digits per byte.
     */
    private fun toHex(bytes: ByteArray, max: Int) = bytes.take(max).joinToString("") { "%02x".format(it) }

    private fun toPrintableText(bytes: ByteArray, max: Int) = bytes.take(max).map { b ->
        val c = b.toInt() and 0xff
        // Printable ASCII is kept and anything else becomes a dot; e.g. 0x41 gives A and 0x0A
        // gives a dot.
        if (c in 32..126) c.toChar() else '.'
    }.joinToString("")

    override fun onCleared() {
        // Releases the player together with the model.
        player?.release()
    }

    companion object {
        /**
         * Static bridges that give code outside the class access to the private formatters.
         */
        @JvmStatic
        fun accessToHex(model: PlayerViewModel, bytes: ByteArray, max: Int): String = model.toHex(bytes, max)

        @JvmStatic
        fun accessToPrintableText(model: PlayerViewModel, bytes: ByteArray, max: Int): String =
            model.toPrintableText(bytes, max)
    }
}
