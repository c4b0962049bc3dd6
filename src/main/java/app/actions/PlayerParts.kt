/*
 * Defines the player's value types (channels, stream info, episodes, playback items, alerts,
 * resize modes) and the Compose pieces drawn over playback: dialogs, the blocked and PIN screens,
 * the live OSD and control bar, the next-episode card, the VOD title bar, the track picker and the
 * error card. The composables keep little state of their own. Focus flags, the countdown, the
 * resize mode and the alert arrive as MutableState from the caller and are written back, and
 * actions leave through callbacks or PlayerViewModel.
 */
package app.actions

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.cbplayer.testecb.R
import com.torbevio.cbplayer.CBPlayerApplication
import com.torbevio.cbplayer.feature.player.NextEpisode
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdSettings
import com.torbevio.cbplayer.feature.player.osd.OsdUiState
import com.google.gson.annotations.SerializedName

/** A live channel of the panel. */
data class LiveChannel(
    @SerializedName("stream_id") val id: Int = 0,
    val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    val num: Int = 0,
    val added: String? = null,
    @SerializedName("tv_archive") val tvArchive: Int = 0,
)

/**
 * Live-specific data attached to a PlaybackItem. LiveOverlayPanel reads categoryId to load the
 * channels of the same category and num for its title line.
 */
data class LiveStreamInfo(
    val name: String,
    val id: Int,
    val streamIcon: String?,
    val categoryId: String,
    val epgChannelId: String?,
    val num: Int,
    val added: String?,
    val tvArchive: Int,
    val flags: Int,
)

/** Season and episode of a series item, with its series for the next-episode lookup. */
data class EpisodeInfo(val season: Int, val episode: Int, val seriesId: Int = 0)

/** What the player plays: movie, series episode or live channel. */
data class PlaybackItem(
    val id: Int,
    val title: String,
    val name: String,
    val streamUrl: String?,
    val posterUrl: String?,
    val categoryName: String?,
    val description: String? = null,
    val rating: Double = 0.0,
    val contentType: String = "movie",
    val liveStream: LiveStreamInfo? = null,
    val details: Any? = null,
    val backdropUrl: String? = null,
)

/**
 * Title and message of a one-button alert; ErrorDetailsCard builds one and PlayerAlertDialog shows
 * one.
 */
data class PlayerAlert(val title: String, val message: String)

/** How the video fills the screen; the key is what is saved. */
class ResizeMode private constructor(val key: String, val frameMode: Int) {
    /**
     * The constructor is private, so these three are the only modes. ResizeMode does not override
     * equals, so indexOf on all depends on being given one of these very instances.
     */
    companion object {
        val FIT = ResizeMode("fit", AspectRatioFrameLayout.RESIZE_MODE_FIT)
        val FILL = ResizeMode("fill", AspectRatioFrameLayout.RESIZE_MODE_FILL)
        val ZOOM = ResizeMode("zoom", AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
        /**
         * Both resize buttons cycle in this order: the next mode is at index + 1 mod 3, so FIT
         * goes to FILL, FILL to ZOOM and ZOOM back to FIT.
         */
        val all = listOf(FIT, FILL, ZOOM)
    }
}

fun interface PlayerNavigator {
    fun navigateBack()
}

object PlayerColors {
    val Surface = Color(0xFF1E293B)
    val Accent = Color(0xFF3B82F6)
}

/**
 * A dismiss request and the confirm button both call onDismiss; the dialog stays up until the
 * caller stops composing it.
 */
@Composable
fun PlayerAlertDialog(alert: PlayerAlert, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(alert.title) },
        text = { Text(alert.message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_confirm)) } }
    )
}

/**
 * Full-screen black box with a centred column: the title, optional extra content, then a cancel
 * button that calls onBack. The blocked and PIN screens both use it.
 */
@Composable
private fun CenteredMessage(title: String, onBack: () -> Unit, content: @Composable () -> Unit = {}) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, color = Color.White)
            content()
            TextButton(onClick = onBack) { Text(stringResource(R.string.common_cancel)) }
        }
    }
}

/** The item's category is blocked (kids mode or parental control): nothing plays. */
@Composable
fun ContentBlockedScreen(item: PlaybackItem, onBack: () -> Unit, message: String?) {
    // A null message falls back to the blocked-content string formatted with the item's title.
    CenteredMessage(message ?: stringResource(R.string.player_content_blocked, item.title), onBack)
}

/**
 * Parental PIN before a protected item plays. Label 13 fires the check once 4 digits are in; a
 * null [expectedPin] means the parental PIN of the app's settings.
 */
@Composable
fun PinLockScreen(item: PlaybackItem, onPinVerified: () -> Unit, onBack: () -> Unit, expectedPin: String?) {
    val context = LocalContext.current
    // The typed digits and the wrong-PIN flag are remembered, so they survive recomposition but
    // reset if the screen leaves composition.
    val pin = remember { mutableStateOf("") }
    val wrong = remember { mutableStateOf(false) }
    // With no expectedPin, this reads the parental_pin entry of the app's settings through the
    // application object on every composition.
    val expected = expectedPin
        ?: (context.applicationContext as CBPlayerApplication).settings.getString("parental_pin", "0000")
    // The effect is keyed on the PIN text, so each edit cancels the running check and starts a new
    // one with the pin state. The lambda compares the value the task hands it with expected by
    // equality.
    LaunchedEffect(pin.value) {
        runTask<Any?>(SuspendActionTask({ entered: Any? ->
            if (entered == expected) onPinVerified() else {
                // A wrong entry raises the error flag and empties the field. Emptying the field
                // changes the key, so the effect restarts for the empty PIN.
                wrong.value = true
                pin.value = ""
            }
        }, pin, null))
    }
    CenteredMessage(stringResource(R.string.player_pin_required, item.title), onBack) {
        // Edits keep only digits, and at most four of them: pasting 12a345 leaves 1234. Any edit
        // also clears the wrong flag, which hides the retry line.
        OutlinedTextField(
            value = pin.value,
            onValueChange = {
                pin.value = it.filter(Char::isDigit).take(4)
                wrong.value = false
            },
            isError = wrong.value,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation()
        )
        if (wrong.value) Text(stringResource(R.string.settings_kids_pin_wrong_retry), color = Color.Red)
    }
}

/** Live OSD: channel info, the category's channel list and the EPG. */
@Composable
fun OsdOverlay(
    state: OsdUiState,
    onPlay: (LiveChannel) -> Unit,
    onKeyEvent: (KeyEvent) -> Boolean,
    onHide: () -> Unit,
    onPreviousCategory: () -> Unit,
    onNextCategory: () -> Unit,
    onShowEpg: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // When the channel list, EPG and info are all hidden, nothing is drawn, so keys no longer pass
    // through onKeyEvent here either.
    if (!state.isChannelListVisible && !state.isEpgVisible && !state.isInfoVisible) return
    // onPreviewKeyEvent gives onKeyEvent each key before the buttons inside it; returning true
    // consumes the key, so the buttons never see it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.7f))
            .padding(16.dp)
            .onPreviewKeyEvent(onKeyEvent),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        state.channel?.let { Text("${it.num}  ${it.name}", color = Color.White) }
        // The category arrows only ask the caller to switch; the new categoryName and channels
        // arrive with the next state.
        if (state.isChannelListVisible) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onPreviousCategory) { Text(stringResource(R.string.player_previous_category)) }
                Text(state.categoryName.orEmpty(), color = Color.White)
                TextButton(onClick = onNextCategory) { Text(stringResource(R.string.player_next_category)) }
            }
            state.channels.forEach { channel ->
                Text(
                    channel.name,
                    color = Color.White,
                    modifier = Modifier.clickable { onPlay(channel) }.padding(4.dp)
                )
            }
        }
        if (state.isEpgVisible) state.epg.forEach { Text("${it.start}  ${it.title}", color = Color.LightGray) }
        Row {
            TextButton(onClick = onShowEpg) { Text(stringResource(R.string.player_epg)) }
            TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.settings_title)) }
            TextButton(onClick = onHide) { Text(stringResource(R.string.common_cancel)) }
        }
    }
}

/**
 * Shows only the auto-hide time from settings. Confirm and dismiss both call onClose, and key
 * events reach onKeyEvent first.
 */
@Composable
fun OsdSettingsDialog(settings: OsdSettings, onKeyEvent: (KeyEvent) -> Boolean, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.onPreviewKeyEvent(onKeyEvent),
        title = { Text(stringResource(R.string.settings_title)) },
        text = { Text(stringResource(R.string.player_osd_hide_after, settings.autoHideSeconds)) },
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.common_confirm)) } }
    )
}

/**
 * Text button whose highlight follows focus: onFocusChanged writes the caller's flag and the
 * background reads it, so the same flag can be watched from outside.
 */
@Composable
private fun OverlayButton(
    text: String,
    requester: FocusRequester,
    focused: MutableState<Boolean>,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.focusRequester(requester).onFocusChanged { focused.value = it.isFocused }
            .background(if (focused.value) PlayerColors.Accent.copy(alpha = 0.5f) else Color.Transparent)
    ) { Text(text, color = Color.White) }
}

/** The live channel controls; every button reports an interaction so the overlay stays up. */
@Composable
fun LiveOverlayPanel(
    onInteraction: () -> Unit,
    onBack: () -> Unit,
    backFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    qualityLabel: String?,
    subtitleFocusRequester: FocusRequester,
    audioFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    backFocused: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
    resizeFocusRequester: FocusRequester,
    onResizeModeChange: (ResizeMode) -> Unit,
    favoriteFocused: MutableState<Boolean>,
    resizeFocused: MutableState<Boolean>,
    showResizeLabel: Boolean,
    resizeMode: ResizeMode,
    stream: PlaybackItem,
    tracksFocusRequester: FocusRequester,
    onToggleFavorite: () -> Unit,
    onOpenTrackSettings: () -> Unit,
    settingsFocused: MutableState<Boolean>,
    onChannelSelected: (Int) -> Unit,
    audioFocused: MutableState<Boolean>,
    subtitleFocused: MutableState<Boolean>,
    tracksFocused: MutableState<Boolean>,
    isFavorite: Boolean
) {
    // "-" and "+" pick the previous and next channel of the playing one's category, wrapping around
    val app = LocalContext.current.applicationContext as CBPlayerApplication
    // The category of the playing channel, or null for an item without live data; it keys the
    // channel load below.
    val categoryId = stream.liveStream?.categoryId
    // produceState starts from an empty list and loads the category's live streams through
    // app.panelList, reloading when categoryId changes. Until the load returns, the channel steps
    // do nothing.
    val channels by produceState(emptyList<LiveChannel>(), categoryId) {
        value = app.panelList { it.liveStreams(categoryId) }
    }
    val position = channels.indexOfFirst { it.id == stream.id }
    // Kotlin's mod is never negative, so steps wrap. With 10 channels, +1 from index 9 gives 0 and
    // -1 from index 0 gives 9. If the playing channel is absent (position -1), +1 gives 0 and -1
    // gives 8. The caller gets an index into this list, not a channel id.
    val step: (Int) -> Unit = { if (channels.isNotEmpty()) onChannelSelected((position + it).mod(channels.size)) }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Number, title, category and quality are joined by two spaces; null parts are
                // dropped rather than shown as blanks.
                Text(
                    listOfNotNull(stream.liveStream?.num?.toString(), stream.title, stream.categoryName, qualityLabel)
                        .joinToString("  "),
                    color = Color.White
                )
                if (showResizeLabel) Text("  " + resizeMode.key.uppercase(), color = PlayerColors.Accent)
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // Back, audio, subtitles and settings call onInteraction before their action.
                // Favourite, resize, tracks and the two channel steps call only their own handler.
                OverlayButton(stringResource(R.string.common_cancel), backFocusRequester, backFocused) {
                    onInteraction()
                    onBack()
                }
                OverlayButton(
                    stringResource(if (isFavorite) R.string.player_favorite_on else R.string.player_favorite_off),
                    favoriteFocusRequester,
                    favoriteFocused
                ) { onToggleFavorite() }
                OverlayButton(resizeMode.key, resizeFocusRequester, resizeFocused) {
                    // Only the next mode is passed on; unlike VodControlsOverlay, nothing here
                    // saves it or raises the resize label.
                    onResizeModeChange(ResizeMode.all[(ResizeMode.all.indexOf(resizeMode) + 1) % ResizeMode.all.size])
                }
                // Audio and subtitles both open the same track settings as the tracks button.
                OverlayButton(stringResource(R.string.player_audio), audioFocusRequester, audioFocused) {
                    onInteraction()
                    onOpenTrackSettings()
                }
                OverlayButton(stringResource(R.string.player_subtitles), subtitleFocusRequester, subtitleFocused) {
                    onInteraction()
                    onOpenTrackSettings()
                }
                OverlayButton(stringResource(R.string.player_tracks), tracksFocusRequester, tracksFocused) {
                    onOpenTrackSettings()
                }
                OverlayButton(stringResource(R.string.settings_title), settingsFocusRequester, settingsFocused) {
                    onInteraction()
                    onOpenSettings()
                }
                // The channel steps get a new FocusRequester on each composition and their own
                // remembered focus flag, so no caller can move focus to them by request.
                OverlayButton(
                    stringResource(R.string.player_previous_channel),
                    FocusRequester(),
                    remember { mutableStateOf(false) }
                ) { step(-1) }
                OverlayButton(
                    stringResource(R.string.player_next_channel),
                    FocusRequester(),
                    remember { mutableStateOf(false) }
                ) { step(1) }
            }
        }
    }
}

@Composable
fun NoticeBanner(notice: String, viewModel: PlayerViewModel) {
    // Padding comes both before and after the background: the outer 16 dp is a clear margin, and
    // the inner 12 dp sits on the surface colour.
    Row(
        Modifier.padding(16.dp).background(PlayerColors.Surface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(notice, color = Color.White)
        TextButton(onClick = { viewModel.dismissNotice() }) { Text(stringResource(R.string.common_confirm)) }
    }
}

/** The next episode prompt: plays it when the countdown ends, or at once, or is cancelled. */
@Composable
fun NextEpisodeCard(
    seriesTitle: String,
    episodeLabel: String?,
    nextEpisode: NextEpisode,
    countdown: MutableState<Int>,
    cancelFocusRequester: FocusRequester,
    playNextFocusRequester: FocusRequester,
    viewModel: PlayerViewModel
) {
    // The effect is keyed on the countdown value, so it reruns on each change and calls playNext
    // when the value reaches 0, at once if it starts there. The card only reads the count; whoever
    // owns the state lowers it.
    LaunchedEffect(countdown.value) {
        if (countdown.value == 0) viewModel.playNext()
    }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(listOfNotNull(seriesTitle, episodeLabel).joinToString("  "), color = Color.White)
        Text(stringResource(R.string.player_next_episode, nextEpisode.title, countdown.value), color = Color.White)
        Row {
            // Play next skips the rest of the countdown; cancel asks the view model to drop the
            // prompt.
            Button(onClick = { viewModel.playNext() }, modifier = Modifier.focusRequester(playNextFocusRequester)) {
                Text(stringResource(R.string.player_play_next))
            }
            TextButton(
                onClick = { viewModel.dismissNextEpisode() },
                modifier = Modifier.focusRequester(cancelFocusRequester)
            ) {
                Text(stringResource(R.string.common_cancel))
            }
        }
    }
}

/** VOD title bar over PlayerView's own controller: back, title, and the resize mode. */
@Composable
fun VodControlsOverlay(
    playFocusRequester: FocusRequester,
    onBack: () -> Unit,
    infoFocused: MutableState<Boolean>,
    seekFocusRequester: FocusRequester,
    playerView: MutableState<PlayerView?>,
    seriesTitle: String,
    episodeLabel: String?,
    progressFocused: MutableState<Boolean>,
    context: Context,
    prefKey: String,
    resizeModeState: MutableState<ResizeMode>,
    showResizeLabel: MutableState<Boolean>
) {
    Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back uses infoFocused as its highlight flag and gets a fresh FocusRequester, so it
            // cannot be focused by request.
            OverlayButton(stringResource(R.string.common_cancel), FocusRequester(), infoFocused, onBack)
            Text(listOfNotNull(seriesTitle, episodeLabel).joinToString("  "), color = Color.White)
            if (showResizeLabel.value) {
                Text("  " + resizeModeState.value.key.uppercase(), color = PlayerColors.Accent)
            }
        }
        Row {
            OverlayButton(
                stringResource(R.string.player_play_pause),
                playFocusRequester,
                remember { mutableStateOf(false) }
            ) {
                // Toggles playback on the PlayerView's player; with no view or no player attached,
                // the click does nothing.
                playerView.value?.player?.let { if (it.isPlaying) it.pause() else it.play() }
            }
            // The label is the player's position in ms formatted by formatTime, or 0 without a
            // player. currentPosition is not Compose state, so the text changes only when
            // something else recomposes this overlay. Clicking shows PlayerView's own controller.
            OverlayButton(
                formatTime(playerView.value?.player?.currentPosition ?: 0L),
                seekFocusRequester,
                progressFocused
            ) {
                playerView.value?.showController()
            }
            OverlayButton(resizeModeState.value.key, FocusRequester(), remember { mutableStateOf(false) }) {
                // Same cycle as the live bar: FIT to FILL to ZOOM and back to FIT.
                val next = ResizeMode.all[(ResizeMode.all.indexOf(resizeModeState.value) + 1) % ResizeMode.all.size]
                resizeModeState.value = next
                showResizeLabel.value = true
                // Saves the mode's key, not the object, under prefKey in the cb_player_prefs file.
                // apply writes in the background, so the click does not wait on disk.
                context.getSharedPreferences("cb_player_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString(prefKey, next.key)
                    .apply()
            }
        }
    }
}

/** Audio and subtitle tracks of the player; picking one overrides the selection for its type. */
@Composable
fun TrackSelectionDialog(player: ExoPlayer, onDismiss: () -> Unit) {
    // Tracks are read from the player when the dialog composes, and only audio and text groups are
    // listed.
    val groups = player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                groups.forEach { group ->
                    for (i in 0 until group.length) {
                        val format = group.getTrackFormat(i)
                        // Each row reads the track's language and label joined by a space. With
                        // both null, it falls back to type/index, such as 3/0 for the first track
                        // of a text group, since C.TRACK_TYPE_TEXT is 3.
                        Text(
                            listOfNotNull(format.language, format.label)
                                .joinToString(" ")
                                .ifEmpty { "${group.type}/$i" },
                            modifier = Modifier.clickable {
                                // setOverrideForType replaces any override of the same track type,
                                // so choosing an audio track drops an earlier audio choice but
                                // keeps a subtitle one; the dialog then closes.
                                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i)).build()
                                onDismiss()
                            }.padding(6.dp)
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
    )
}

/** The error card: message, code, retry, and the details alert with the technical information. */
@Composable
fun ErrorDetailsCard(
    stream: PlaybackItem,
    technicalInfo: String?,
    message: String,
    errorCode: String?,
    onRetry: () -> Unit,
    context: Context,
    errorDetails: String?,
    errorAlert: MutableState<PlayerAlert?>,
    isDetailsFocused: MutableState<Boolean>,
    isRetryFocused: MutableState<Boolean>
) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stream.title, color = Color.White)
        Text(message, color = Color.White)
        if (errorCode != null) Text(errorCode, color = Color.Gray)
        Row {
            // Retry calls onRetry directly and mirrors its focus into isRetryFocused for the
            // caller.
            Button(
                onClick = onRetry,
                modifier = Modifier.onFocusChanged { isRetryFocused.value = it.isFocused }.focusable()
            ) {
                Text(context.getString(R.string.player_retry))
            }
            // Details only sets errorAlert. The title is the error code, or the message when there
            // is no code. The body is the details and technical info on separate lines, with nulls
            // dropped, and is empty when both are null. Showing the alert is left to whoever holds
            // errorAlert.
            TextButton(
                onClick = {
                    errorAlert.value = PlayerAlert(
                        errorCode ?: message,
                        listOfNotNull(errorDetails, technicalInfo).joinToString("\n")
                    )
                },
                modifier = Modifier.onFocusChanged { isDetailsFocused.value = it.isFocused }.focusable()
            ) { Text(context.getString(R.string.player_error_details)) }
        }
    }
}
