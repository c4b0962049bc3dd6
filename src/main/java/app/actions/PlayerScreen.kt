/*
 * Builds the Compose playback screens: LivePlayerScreen for one live channel and PlayerScreen for
 * catalogue items. Each collects view-model state and stacks, in one Box, either a blocked, PIN or
 * error screen or VideoPlayerContent, with the OSD, alerts and prompts drawn above it.
 * VideoPlayerContent hosts a media3 PlayerView over the given ExoPlayer. For live content it runs
 * its own overlay with a 5-second auto-hide and D-pad key handling; for VOD it uses the PlayerView
 * controller and a Compose controls overlay. Both screens forward lifecycle stop and start to
 * their view models and hide the system bars, while the helpers below style the player controls,
 * format times and draw the unavailable and error screens.
 */
package app.actions

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.cbplayer.testecb.R
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen player for a live channel.
 */
@Composable
fun LivePlayerScreen(
    channel: LiveChannel,
    onBack: () -> Unit,
    viewModel: LivePlayerViewModel,
    osdViewModel: OsdViewModel
) {
    // Both flows are collected as Compose state, so each emission from either view model
    // recomposes this screen; uiState decides what is drawn, and osdState feeds the OSD overlay
    // and its settings dialog.
    val uiState by viewModel.uiState.collectAsState()
    val osdState by osdViewModel.uiState.collectAsState()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Falls back to the navigation argument until the view model publishes its own channel; after
    // that, channel switches made inside the view model show up here without a new channel
    // parameter.
    val currentChannel = uiState.channel ?: channel
    val channelId = currentChannel.id
    // Remembered on onBack so the dismiss and back lambdas below, which are keyed on handleBack,
    // keep the same instance across recompositions.
    val handleBack: () -> Unit = remember(onBack) { { onBack() } }

    // Live channels are played through the same item model as VOD content
    val playbackItem = remember(currentChannel, uiState.categoryName, uiState.streamUrl) {
        // Rebuilt only when the current channel, its category name or the stream URL changes, so
        // the blocked screen and VideoPlayerContent get a stable item between unrelated state
        // updates.
        val streamInfo = LiveStreamInfo(
            currentChannel.name,
            currentChannel.id,
            currentChannel.streamIcon,
            currentChannel.categoryId,
            currentChannel.epgChannelId,
            currentChannel.num,
            currentChannel.added,
            currentChannel.tvArchive,
            325
        )
        // The channel name fills both of the first two text slots, the rating is fixed at 0.0 and
        // there is no description; contentType "live" is what VideoPlayerContent uses to pick the
        // "resize_mode_live" preference key.
        PlaybackItem(
            currentChannel.id,
            currentChannel.name,
            currentChannel.name,
            uiState.streamUrl,
            currentChannel.streamIcon,
            uiState.categoryName,
            description = null,
            rating = 0.0,
            contentType = "live",
            liveStream = streamInfo
        )
    }

    // Keyed on the parameter's id rather than on currentChannel, so playback starts once per
    // navigated channel; switches through stepChannel or selectChannel change uiState.channel
    // without restarting this effect.
    LaunchedEffect(channel.id) {
        viewModel.playChannel(channel)
    }

    val pendingAlert = remember { mutableStateOf<PlayerAlert?>(null) }
    // Runs for each new alertEvent object and ignores null; the converted PlayerAlert is held
    // locally, so the dialog stays up until it is dismissed even if the view model state moves on.
    LaunchedEffect(uiState.alertEvent) {
        val event = uiState.alertEvent ?: return@LaunchedEffect
        pendingAlert.value = viewModel.createAlert(context, event)
    }
    val alert = pendingAlert.value
    if (alert != null) {
        // Dismissing clears the alert and then leaves the screen through handleBack, so a player
        // alert here always ends the session.
        val dismissAlert: () -> Unit = remember(handleBack) {
            {
                pendingAlert.value = null
                handleBack()
            }
        }
        PlayerAlertDialog(alert, dismissAlert)
    }

    // Sent again whenever the channel, its EPG id, or the visibility of the channel list or EPG
    // changes, so the OSD holds the current channel when those panels open.
    LaunchedEffect(channelId, currentChannel.epgChannelId, osdState.isChannelListVisible, osdState.isEpgVisible) {
        osdViewModel.updateChannel(currentChannel)
    }
    // Channel info is shown once per channel id, for the first channel and for each later switch.
    LaunchedEffect(channelId) {
        osdViewModel.showChannelInfo(currentChannel)
    }
    // The OSD is attached to the live view model once for the lifetime of this composition.
    LaunchedEffect(Unit) {
        osdViewModel.attachLivePlayer(viewModel)
    }

    val backAction: () -> Unit = remember(handleBack) { { handleBack() } }
    BackHandler(onBack = backAction)

    LaunchedEffect(Unit) {
        // Skipped when the composition's context is not an Activity; otherwise the status and
        // navigation bars are hidden once, when the screen enters composition.
        val activity = context as? Activity ?: return@LaunchedEffect
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer moves to a new owner and is removed on
    // disposal; stop and start run in coroutines of this composition's scope.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> coroutineScope.launch { viewModel.onStop() }
                Lifecycle.Event.ON_START -> coroutineScope.launch { viewModel.onStart() }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Children stack in declaration order, so the reconnect indicator, unavailable screen, OSD and
    // settings dialog draw above the video. onPreviewKeyEvent sees keys before any child, and a
    // true result from the OSD view model keeps the key from VideoPlayerContent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { osdViewModel.onKeyEvent(it) }
    ) {
        // A blocked channel replaces the player entirely; otherwise the player content is drawn
        // only once the view model holds a player.
        if (uiState.isBlocked) {
            ContentBlockedScreen(playbackItem, handleBack, null)
        } else if (uiState.player != null) {
            // uiState is a delegated property, so the null check above cannot smart-cast; the
            // value is copied to a local and checked again.
            val player = uiState.player
            if (player != null) {
                VideoPlayerContent(
                    player = player,
                    stream = playbackItem,
                    onBack = handleBack,
                    isLive = true,
                    isBuffering = uiState.isBuffering,
                    onRetry = { viewModel.retry() },
                    onStep = { viewModel.stepChannel(it) },
                    onChannelSelected = { viewModel.selectChannel(it) },
                    vm = osdViewModel,
                    liveVm = viewModel
                )
            }
        }

        if (uiState.isReconnecting) {
            // The limit shown is 10 when extended retries are on and 3 otherwise; here it only
            // feeds the label.
            ReconnectingIndicator(uiState.reconnectAttempt, if (uiState.extendedRetries) 10 else 3)
        }

        if (uiState.isContentUnavailable && uiState.unavailableReason != null) {
            // Needs both the flag and a reason; while isRetrying is true the screen shows a
            // spinner in place of the retry button that calls reloadChannel.
            LiveContentUnavailable(handleBack, uiState.isRetrying, { viewModel.reloadChannel() })
        }

        if (uiState.player != null) {
            // Drawn only once a player exists; it routes selections, keys, hiding, category
            // paging, EPG and settings requests to the two view models.
            OsdOverlay(
                osdState,
                { viewModel.playFromOsd(it) },
                { osdViewModel.onKeyEvent(it) },
                { osdViewModel.hide() },
                { osdViewModel.previousCategory() },
                { osdViewModel.nextCategory() },
                { osdViewModel.showEpg() },
                { osdViewModel.openSettings() }
            )
        }

        if (osdState.isSettingsVisible) {
            // Depends only on OSD state, so it can also appear over the blocked or unavailable
            // screens.
            OsdSettingsDialog(
                osdState.settings,
                { osdViewModel.onKeyEvent(it) },
                { osdViewModel.closeSettings() }
            )
        }
    }
}

/**
 * Overlay with the live channel controls, faded in and out with [visible].
 */
@Composable
fun LiveContentOverlay(
    stream: PlaybackItem,
    visible: Boolean,
    resizeMode: ResizeMode,
    showResizeLabel: Boolean,
    qualityLabel: String?,
    isFavorite: Boolean,
    onBack: () -> Unit,
    onResizeModeChange: (ResizeMode) -> Unit,
    onChannelSelected: (Int) -> Unit,
    onToggleFavorite: () -> Unit,
    onInteraction: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTrackSettings: () -> Unit,
    backFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    resizeFocusRequester: FocusRequester,
    tracksFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    audioFocusRequester: FocusRequester,
    subtitleFocusRequester: FocusRequester
) {
    // Focus flags of the overlay buttons
    val backFocused = remember { mutableStateOf(false) }
    val favoriteFocused = remember { mutableStateOf(false) }
    val resizeFocused = remember { mutableStateOf(false) }
    val tracksFocused = remember { mutableStateOf(false) }
    val settingsFocused = remember { mutableStateOf(false) }
    val audioFocused = remember { mutableStateOf(false) }
    val subtitleFocused = remember { mutableStateOf(false) }

    // AnimatedVisibility removes the panel from composition after it fades out, which is why the
    // focus flags above are held outside it and survive a hide and show.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Arguments are passed by position, so their order must match LiveOverlayPanel's parameter
        // list; the focus requesters belong to VideoPlayerContent, which uses them to place focus
        // when the overlay opens or closes.
        LiveOverlayPanel(
            onInteraction,
            onBack,
            backFocusRequester,
            favoriteFocusRequester,
            qualityLabel,
            subtitleFocusRequester,
            audioFocusRequester,
            settingsFocusRequester,
            backFocused,
            onOpenSettings,
            resizeFocusRequester,
            onResizeModeChange,
            favoriteFocused,
            resizeFocused,
            showResizeLabel,
            resizeMode,
            stream,
            tracksFocusRequester,
            onToggleFavorite,
            onOpenTrackSettings,
            settingsFocused,
            onChannelSelected,
            audioFocused,
            subtitleFocused,
            tracksFocused,
            isFavorite
        )
    }
}

/**
 * Player screen for movies, series and live items opened from the catalogue.
 */
@Composable
fun PlayerScreen(
    item: PlaybackItem,
    startPositionMs: Long,
    resumePlayback: Boolean,
    navigator: PlayerNavigator,
    onSecurityBlocked: () -> Unit,
    viewModel: PlayerViewModel = hiltViewModel(),
    osdViewModel: OsdViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val osdState by osdViewModel.uiState.collectAsState()
    // A separate flow from uiState; when it becomes true, the caller's onSecurityBlocked runs.
    val securityBlocked by viewModel.securityBlocked.collectAsState()
    val context = LocalContext.current

    val currentItem = uiState.item ?: item
    // Stops playback before navigating back, so the player does not keep running during the exit.
    val handleBack: () -> Unit = {
        viewModel.stopPlayback()
        navigator.navigateBack()
    }

    LaunchedEffect(securityBlocked) {
        if (securityBlocked) {
            onSecurityBlocked()
        }
    }

    val pendingAlert = remember { mutableStateOf<PlayerAlert?>(null) }
    // Same alert flow as the live screen: each new event is converted once, and dismissing clears
    // it and leaves through handleBack, which stops playback first.
    LaunchedEffect(uiState.alertEvent) {
        val event = uiState.alertEvent ?: return@LaunchedEffect
        pendingAlert.value = viewModel.createAlert(context, event)
    }
    val alert = pendingAlert.value
    if (alert != null) {
        val dismissAlert: () -> Unit = remember(handleBack) {
            {
                pendingAlert.value = null
                handleBack()
            }
        }
        PlayerAlertDialog(alert, dismissAlert)
    }

    // onItemOpened follows the navigated item, while onItemChanged follows the item the view model
    // is playing, so moving to the next or previous item triggers only the second.
    LaunchedEffect(item, uiState.isLive) {
        osdViewModel.onItemOpened(item, uiState.isLive)
    }
    LaunchedEffect(currentItem.id, uiState.isLive) {
        osdViewModel.onItemChanged(currentItem, uiState.isLive)
    }
    LaunchedEffect(Unit) {
        val activity = context as? Activity ?: return@LaunchedEffect
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
    }
    DisposableEffect(Unit) {
        // FLAG_KEEP_SCREEN_ON is set on the Activity window while this screen is composed and
        // cleared on disposal; nothing happens when the context is not an Activity.
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Taken from the navigated item rather than uiState.isLive, so the kind of player depends on
    // how the screen was opened.
    val isLiveContent = item.contentType == "live"
    // produceState yields null until obtainPlayer returns and runs again if isLiveContent changes;
    // the playback effect below waits for a non-null player.
    val player by produceState<ExoPlayer?>(null, isLiveContent) {
        value = viewModel.obtainPlayer(isLiveContent)
    }

    // Restarts playback when the player instance, the item's id or type, the start position or the
    // resume flag changes; with no player yet it returns and runs again once the player key
    // changes.
    LaunchedEffect(player, item.id, item.contentType, startPositionMs, resumePlayback) {
        val currentPlayer = player ?: return@LaunchedEffect
        viewModel.startPlayback(currentPlayer, item, startPositionMs, resumePlayback)
    }

    // The player is released only when the screen leaves composition; lifecycle stop is forwarded
    // separately below.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.releasePlayer()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // Same lifecycle forwarding as the live screen, with its own coroutine scope.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> coroutineScope.launch { viewModel.onStop() }
                Lifecycle.Event.ON_START -> coroutineScope.launch { viewModel.onStart() }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Keys go to the OSD first only for live items; for VOD the PlayerView controller and the
    // controls overlay receive them directly.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .then(
                if (uiState.isLive) {
                    Modifier.onPreviewKeyEvent { osdViewModel.onKeyEvent(it) }
                } else {
                    Modifier
                }
            )
    ) {
        // Only one screen is drawn, chosen by priority: PIN entry, then blocked, then error, then
        // the player.
        if (uiState.isPinRequired) {
            PinLockScreen(currentItem, { viewModel.onPinVerified() }, handleBack, null)
        } else if (uiState.isBlocked) {
            ContentBlockedScreen(currentItem, handleBack, null)
        } else if (uiState.errorMessage != null) {
            // Live errors show the unavailable screen without a retry action, since onRecovery
            // stays null; VOD errors show the detailed card, whose retry starts again from the
            // original start position and resume flag.
            if (uiState.isLive) {
                LiveContentUnavailable(onBack = handleBack)
            } else {
                val errorMessage = uiState.errorMessage
                if (errorMessage != null) {
                    ErrorContent(
                        currentItem,
                        errorMessage,
                        handleBack,
                        { viewModel.retry(currentItem, startPositionMs, resumePlayback) },
                        uiState.errorCode,
                        uiState.errorDetails,
                        uiState.technicalInfo
                    )
                }
            }
        } else if (uiState.player != null) {
            val activePlayer = uiState.player
            if (activePlayer != null) {
                // Previous and next map to playPrevious and playNext, and onStep maps to seekBy;
                // liveVm is not passed, so the favorite state and the channel-switching indicator
                // stay off here.
                VideoPlayerContent(
                    player = activePlayer,
                    stream = currentItem,
                    onBack = handleBack,
                    isLive = uiState.isLive,
                    isBuffering = uiState.isBuffering,
                    onRetry = { viewModel.retryPlayback() },
                    onPrevChannel = { viewModel.playPrevious() },
                    onNextChannel = { viewModel.playNext() },
                    onStep = { viewModel.seekBy(it) },
                    vm = osdViewModel
                )
            }
        }

        if (uiState.isLive && uiState.player != null) {
            OsdOverlay(
                osdState,
                { viewModel.playFromOsd(it) },
                { osdViewModel.onKeyEvent(it) },
                { osdViewModel.hide() },
                { osdViewModel.previousCategory() },
                { osdViewModel.nextCategory() },
                { osdViewModel.showEpg() },
                { osdViewModel.openSettings() }
            )
        }

        if (osdState.isSettingsVisible) {
            OsdSettingsDialog(
                osdState.settings,
                { osdViewModel.onKeyEvent(it) },
                { osdViewModel.closeSettings() }
            )
        }

        // The banner stays at the top center for as long as notice is non-null; NoticeBanner
        // receives the view model itself.
        val notice = uiState.notice
        if (notice != null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                AnimatedVisibility(
                    visible = true,
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {
                    NoticeBanner(notice, viewModel)
                }
            }
        }

        val nextEpisode = uiState.nextEpisode
        // The prompt is drawn above everything else while nextEpisode is set; promptId keys the
        // countdown, so a new suggestion starts again from 10.
        if (nextEpisode != null) {
            val promptId = nextEpisode.episodeId
            // Only items whose details are EpisodeInfo get a split title and a label; any other
            // item keeps its full title and gets no label.
            val episode = item.details as? EpisodeInfo
            // Series titles carry an " - SxxEyy" suffix that is shown separately
            val seriesTitle = remember(item.title, episode) {
                if (episode != null) {
                    // The first pattern strips a suffix that has an episode name, e.g. "Show -
                    // S01E02: Pilot" becomes "Show"; the second strips a bare suffix, e.g. "Show -
                    // S1E002 " becomes "Show". A title with no such suffix is only trimmed.
                    val withoutEpisodeName = Regex("\\s*-\\s*S\\d{1,2}E\\d{1,4}:.*$", RegexOption.IGNORE_CASE)
                        .replace(item.title, "")
                    Regex("\\s*-\\s*S\\d{1,2}E\\d{1,4}\\s*$", RegexOption.IGNORE_CASE)
                        .replace(withoutEpisodeName, "")
                        .trim()
                } else {
                    item.title
                }
            }
            val episodeLabel = remember(episode) {
                // Pads to two digits at least, so season 1 episode 5 gives "S01E05" and episode
                // 123 gives "S01E123".
                if (episode != null) {
                    "S" + episode.season.toString().padStart(2, '0') +
                        "E" + episode.episode.toString().padStart(2, '0')
                } else {
                    null
                }
            }
            val playNextFocusRequester = remember { FocusRequester() }
            val cancelFocusRequester = remember { FocusRequester() }
            // Focus goes to the play-next button when the prompt first appears.
            LaunchedEffect(Unit) {
                playNextFocusRequester.requestFocus()
            }
            // Counts down from 10 once per second and stops at 0; a new promptId makes a new
            // counter and restarts the loop. What happens at zero is up to NextEpisodeCard, which
            // receives the state.
            val countdown = remember(promptId) { mutableStateOf(10) }
            LaunchedEffect(promptId) {
                while (countdown.value > 0) {
                    delay(1000)
                    countdown.value = countdown.value - 1
                }
            }

            // A dimming scrim whose empty, ripple-free click handler absorbs taps so they do not
            // reach the player controls underneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.65f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {}
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = PlayerColors.Surface
                ) {
                    NextEpisodeCard(
                        seriesTitle,
                        episodeLabel,
                        nextEpisode,
                        countdown,
                        cancelFocusRequester,
                        playNextFocusRequester,
                        viewModel
                    )
                }
            }
        }
    }
}

/**
 * Reconnect indicator shown at the bottom of screen during auto-reconnect.
 */
@Composable
fun ReconnectingIndicator(attempts: Int, maxAttempts: Int) {
    // The empty tap detector absorbs taps across the whole screen while reconnecting, so they do
    // not reach the player below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures { }
            }
    ) {
        Card(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 80.dp)
                .wrapContentSize(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.Black.copy(alpha = 0.8f)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = Color.White
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Formats the current attempt and the limit passed in, e.g. attempt 2 of 3 from
                // the live screen.
                Text(
                    text = stringResource(R.string.reconnecting_attempt_format, attempts, maxAttempts),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Plays media using the provided ExoPlayer and draws the live or VOD controls over it.
 */
@Composable
fun VideoPlayerContent(
    player: ExoPlayer,
    stream: PlaybackItem,
    onBack: () -> Unit,
    isLive: Boolean,
    isBuffering: Boolean,
    onRetry: () -> Unit,
    onPrevChannel: () -> Unit = {},
    onNextChannel: () -> Unit = {},
    onStep: (Int) -> Unit,
    onChannelSelected: (Int) -> Unit = {},
    vm: OsdViewModel,
    liveVm: LivePlayerViewModel? = null
) {
    val context = LocalContext.current
    val view = LocalView.current

    // controlsVisible mirrors the PlayerView controller for VOD and is also set by the key and
    // click handlers; isOverlayVisible drives the live overlay and starts true for live content,
    // so channel info appears on entry.
    val controlsVisible = remember { mutableStateOf(true) }
    val isOverlayVisible = remember { mutableStateOf(isLive) }
    val showResizeLabel = remember { mutableStateOf(false) }
    val showTrackDialog = remember { mutableStateOf(false) }

    // The resize mode is remembered separately for each content type
    val prefKey = when (stream.contentType) {
        "live" -> "resize_mode_live"
        "movie" -> "resize_mode_movie"
        else -> "resize_mode_series"
    }
    // Read once per preference key from cb_player_prefs; a missing value reads as "fill", and an
    // unknown stored key falls back to ResizeMode.FILL.
    val savedResizeMode = remember(prefKey) {
        val savedKey = context.getSharedPreferences("cb_player_prefs", Context.MODE_PRIVATE)
            .getString(prefKey, "fill") ?: "fill"
        ResizeMode.all.firstOrNull { mode -> mode.key == savedKey } ?: ResizeMode.FILL
    }

    // Seeded from the saved mode on first composition and then changed only by user choice; the
    // live path writes each choice back under the same key.
    val resizeModeState = remember { mutableStateOf(savedResizeMode) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    // Used only as an effect key: each increment restarts the 5-second auto-hide delay below.
    val interactionTick = remember { mutableStateOf(0) }
    val isPaused = remember { mutableStateOf(false) }
    // pendingOverlayFocus and pendingInfoFocus are one-shot requests that the focus effects below
    // consume and reset to false; lastOverlayVisible keeps the previous visibility so the
    // hidden-to-shown change can be detected.
    val pendingOverlayFocus = remember { mutableStateOf(false) }
    val pendingInfoFocus = remember { mutableStateOf(false) }
    val lastOverlayVisible = remember { mutableStateOf(isOverlayVisible.value) }
    val overlayAutoHidden = remember { mutableStateOf(false) }

    // Active only for VOD: the first back closes the track dialog, the next hides the controller,
    // and only then does back call onBack. Live back presses are handled by the key handler below.
    BackHandler(enabled = !isLive, onBack = {
        when {
            showTrackDialog.value -> showTrackDialog.value = false
            controlsVisible.value -> {
                controlsVisible.value = false
                playerView.value?.hideController()
            }
            else -> onBack()
        }
    })

    val backFocusRequester = remember { FocusRequester() }
    val favoriteFocusRequester = remember { FocusRequester() }
    val resizeFocusRequester = remember { FocusRequester() }
    val settingsFocusRequester = remember { FocusRequester() }
    val audioFocusRequester = remember { FocusRequester() }
    val subtitleFocusRequester = remember { FocusRequester() }
    val surfaceFocusRequester = remember { FocusRequester() }
    val tracksFocusRequester = remember { FocusRequester() }

    // Quality label taken from the stream name
    val qualityLabel = remember(stream.title) {
        // Upper-casing makes [^A-Z] reject any following letter, and FHD forms are tested first
        // because "FULL HD" would also match the HD rule. E.g. "NEWS FHD" gives FHD, "NEWS HD2"
        // gives HD, and "HDMI" gives null because M follows HD.
        val upperTitle = stream.title.uppercase(Locale.ROOT)
        if (Regex("\\bFHD(?:[^A-Z]|$)", RegexOption.IGNORE_CASE).containsMatchIn(upperTitle) ||
            Regex("\\bFULL\\s*HD(?:[^A-Z]|$)", RegexOption.IGNORE_CASE).containsMatchIn(upperTitle) ||
            Regex("\\bFULLHD(?:[^A-Z]|$)", RegexOption.IGNORE_CASE).containsMatchIn(upperTitle)
        ) {
            "FHD"
        } else if (Regex("\\bHD(?:[^A-Z]|$)", RegexOption.IGNORE_CASE).containsMatchIn(upperTitle)) {
            "HD"
        } else if (Regex("\\bSD(?:[^A-Z]|$)", RegexOption.IGNORE_CASE).containsMatchIn(upperTitle)) {
            "SD"
        } else {
            null
        }
    }

    // SideEffect sets keepScreenOn again after each successful composition; the DisposableEffect
    // clears it when this content leaves or the view changes.
    SideEffect {
        view.keepScreenOn = true
    }
    DisposableEffect(view) {
        onDispose {
            view.keepScreenOn = false
        }
    }

    // The resize label hides 2 seconds after it appears; the effect restarts only when the flag
    // changes, so another choice while it is still showing keeps the first timer.
    LaunchedEffect(showResizeLabel.value) {
        if (showResizeLabel.value) {
            delay(2000)
            showResizeLabel.value = false
        }
    }

    // Hides the live overlay 5 seconds after it appears or after the last interaction, since each
    // change of interactionTick cancels the running delay and starts a new one; overlayAutoHidden
    // marks a hide that came from the timer.
    LaunchedEffect(isOverlayVisible.value, isLive, interactionTick.value) {
        if (isLive && isOverlayVisible.value) {
            delay(5000)
            isOverlayVisible.value = false
            overlayAutoHidden.value = true
        }
    }

    // For live content the built-in controller is kept hidden, and when the overlay closes, focus
    // is requested on the hosting Android view.
    LaunchedEffect(isOverlayVisible.value, isLive, playerView.value) {
        if (isLive) {
            playerView.value?.hideController()
            if (!isOverlayVisible.value) {
                view.requestFocus()
            }
        }
    }

    // Each hidden-to-shown change queues an info-focus request, and each hide clears the
    // auto-hidden mark.
    LaunchedEffect(isOverlayVisible.value, isLive) {
        if (isLive) {
            if (isOverlayVisible.value && !lastOverlayVisible.value) {
                pendingInfoFocus.value = true
            }
            lastOverlayVisible.value = isOverlayVisible.value
            if (!isOverlayVisible.value) {
                overlayAutoHidden.value = false
            }
        }
    }

    // Consumed after Back closes the overlay: focus goes to the back button if the overlay is
    // still shown, or to the surface box otherwise, then to the hosting view, before the request
    // is cleared.
    LaunchedEffect(pendingOverlayFocus.value, isOverlayVisible.value, isLive) {
        if (isLive && pendingOverlayFocus.value) {
            if (isOverlayVisible.value) {
                backFocusRequester.requestFocus()
            } else {
                surfaceFocusRequester.requestFocus()
            }
            view.requestFocus()
            pendingOverlayFocus.value = false
        }
    }

    // The 50 ms delay lets the overlay panel enter composition before its requesters are used;
    // focus starts on the subtitle button when there is a quality label and on the audio button
    // otherwise.
    LaunchedEffect(pendingInfoFocus.value, isOverlayVisible.value, isLive, qualityLabel) {
        if (isLive && isOverlayVisible.value && pendingInfoFocus.value) {
            delay(50)
            if (qualityLabel != null) {
                subtitleFocusRequester.requestFocus()
            } else {
                audioFocusRequester.requestFocus()
            }
            view.requestFocus()
            pendingInfoFocus.value = false
        }
    }

    val interactionSource = remember { MutableInteractionSource() }

    // Key and click handling is attached only for live content; for VOD, input is left to the
    // PlayerView and the controls overlay.
    val inputModifier = if (isLive) {
        Modifier
            .onPreviewKeyEvent {
                vm.onUserInteraction()
                interactionTick.value = interactionTick.value + 1
                false
            }
            .clickable(interactionSource = interactionSource, indication = null) {
                // A tap toggles the overlay, shows the controls and clears the auto-hidden mark.
                isOverlayVisible.value = !isOverlayVisible.value
                controlsVisible.value = true
                overlayAutoHidden.value = false
            }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    return@onKeyEvent false
                }
                interactionTick.value = interactionTick.value + 1
                when (event.key) {
                    // Center or Enter opens a hidden overlay and queues info focus; when the
                    // overlay is shown, the key is left for the focused button.
                    Key.DirectionCenter, Key.Enter -> {
                        if (!isOverlayVisible.value) {
                            isOverlayVisible.value = true
                            controlsVisible.value = true
                            pendingInfoFocus.value = true
                            true
                        } else {
                            false
                        }
                    }
                    // With the overlay hidden, Up steps by +1 and Down by -1 through onStep; with
                    // it shown, both are left for focus movement.
                    Key.DirectionUp -> {
                        if (!isOverlayVisible.value) {
                            onStep(1)
                            true
                        } else {
                            false
                        }
                    }
                    Key.DirectionDown -> {
                        if (!isOverlayVisible.value) {
                            onStep(-1)
                            true
                        } else {
                            false
                        }
                    }
                    // Back is always consumed: it closes a shown overlay and queues focus
                    // recovery, or otherwise leaves through onBack.
                    Key.Back -> {
                        if (isOverlayVisible.value) {
                            isOverlayVisible.value = false
                            overlayAutoHidden.value = false
                            pendingOverlayFocus.value = true
                        } else {
                            onBack()
                        }
                        true
                    }
                    else -> vm.onKeyEvent(event)
                }
            }
    } else {
        Modifier
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(inputModifier)
    ) {
        // isPlaying is also false while buffering or before the first frame, not only on pause. In
        // the VOD branch, a buffering stall therefore also shows the controls and moves focus to
        // play. The listener follows the player instance and leaves with this content.
        DisposableEffect(player) {
            val listener = object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    isPaused.value = !isPlaying
                }
            }
            player.addListener(listener)
            onDispose {
                player.removeListener(listener)
            }
        }
        // factory runs once, so the controller setting, visibility listener and styling apply to a
        // single PlayerView, which is published through playerView for the back handler, focus
        // effects and controls overlay. update runs on recomposition: it rebinds the player only
        // if the instance changed and applies the current resize mode.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = !isLive
                    setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                        controlsVisible.value = visibility == View.VISIBLE
                    })
                    playerView.value = this
                    applyPlayerControlStyling(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { pv ->
                if (pv.player !== player) {
                    pv.player = player
                }
                pv.resizeMode = resizeModeState.value.frameMode
            }
        )

        // The buffering scrim is drawn over the video but under the overlays declared after it.
        if (isBuffering) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(56.dp),
                    color = Color.White,
                    strokeWidth = 4.dp
                )
            }
        }

        // Collected only when a live view model is given, so for PlayerScreen liveUiState is null
        // and both the switching indicator and the favorite state are skipped.
        val liveUiStateFlow = liveVm?.uiState
        val liveUiStateHolder = liveUiStateFlow?.collectAsState()
        val liveUiState = liveUiStateHolder?.value

        // Shown while the live player switches to another channel
        if (liveUiState != null && liveUiState.isSwitchingChannel) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = Color.White,
                        strokeWidth = 3.dp
                    )
                    val pendingChannel = liveUiState.pendingChannel
                    if (pendingChannel != null) {
                        Text(
                            text = stringResource(R.string.loading_content_title, pendingChannel.name),
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }

        if (isLive) {
            // The live overlay sits inside a focusable box tied to surfaceFocusRequester, which is
            // where focus lands when Back closes the overlay while it is hidden.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(surfaceFocusRequester)
                    .focusable()
            ) {
                // Each resize choice restarts the hide timer, sets the mode that the AndroidView
                // update applies, shows the label for 2 seconds and saves the mode under this
                // content type's key; apply() writes asynchronously.
                val changeResizeMode: (ResizeMode) -> Unit = { mode ->
                    interactionTick.value = interactionTick.value + 1
                    resizeModeState.value = mode
                    showResizeLabel.value = true
                    context.getSharedPreferences("cb_player_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString(prefKey, mode.key)
                        .apply()
                }
                // A channel selection counts as interaction before it is passed to
                // onChannelSelected.
                val selectChannel: (Int) -> Unit = { index ->
                    interactionTick.value = interactionTick.value + 1
                    onChannelSelected(index)
                }
                LiveContentOverlay(
                    stream,
                    isOverlayVisible.value,
                    resizeModeState.value,
                    showResizeLabel.value,
                    qualityLabel,
                    liveUiState?.isFavorite ?: false,
                    onBack,
                    changeResizeMode,
                    selectChannel,
                    {
                        // The toggle goes through liveVm's safe call, so it has no effect when no
                        // live view model was passed.
                        liveVm?.toggleFavorite()
                        interactionTick.value = interactionTick.value + 1
                    },
                    { interactionTick.value = interactionTick.value + 1 },
                    { vm.openSettings() },
                    {
                        // Opening track settings counts as interaction and shows the PlayerView's
                        // built-in controller.
                        interactionTick.value = interactionTick.value + 1
                        playerView.value?.showController()
                    },
                    backFocusRequester,
                    favoriteFocusRequester,
                    resizeFocusRequester,
                    tracksFocusRequester,
                    settingsFocusRequester,
                    audioFocusRequester,
                    subtitleFocusRequester
                )
            }
        } else {
            val episode = stream.details as? EpisodeInfo
            // Series titles carry an " - SxxEyy" suffix that is shown separately
            val seriesTitle = remember(stream.title, episode) {
                if (episode != null) {
                    val withoutEpisodeName = Regex("\\s*-\\s*S\\d{1,2}E\\d{1,4}:.*$", RegexOption.IGNORE_CASE)
                        .replace(stream.title, "")
                    Regex("\\s*-\\s*S\\d{1,2}E\\d{1,4}\\s*$", RegexOption.IGNORE_CASE)
                        .replace(withoutEpisodeName, "")
                        .trim()
                } else {
                    stream.title
                }
            }
            // The VOD label puts the letter T before the season, e.g. season 2 episode 7 gives
            // "T02E07".
            val episodeLabel = remember(episode) {
                if (episode != null) {
                    "T" + episode.season.toString().padStart(2, '0') +
                        "E" + episode.episode.toString().padStart(2, '0')
                } else {
                    null
                }
            }
            val playFocusRequester = remember { FocusRequester() }
            val seekFocusRequester = remember { FocusRequester() }
            val infoFocused = remember { mutableStateOf(false) }
            val progressFocused = remember { mutableStateOf(false) }

            // Follows the play and pause listener: a pause shows the controls and, after 100 ms
            // for the fading-in controls to compose, focuses play; resuming while the controls are
            // shown moves focus to the seek control.
            LaunchedEffect(isPaused.value) {
                if (isPaused.value) {
                    controlsVisible.value = true
                    delay(100)
                    playFocusRequester.requestFocus()
                } else if (controlsVisible.value) {
                    seekFocusRequester.requestFocus()
                }
            }

            AnimatedVisibility(
                visible = controlsVisible.value,
                enter = fadeIn(animationSpec = tween(200)),
                exit = fadeOut(animationSpec = tween(200))
            ) {
                // Receives the same PlayerView state, resize state, label flag and preference key
                // that the live path uses.
                VodControlsOverlay(
                    playFocusRequester,
                    onBack,
                    infoFocused,
                    seekFocusRequester,
                    playerView,
                    seriesTitle,
                    episodeLabel,
                    progressFocused,
                    context,
                    prefKey,
                    resizeModeState,
                    showResizeLabel
                )
            }

            // The track dialog closes through its own callback or on the first back press.
            if (showTrackDialog.value) {
                TrackSelectionDialog(player) {
                    showTrackDialog.value = false
                }
            }
        }
    }
}

/** Tints the seek bar and the built-in control buttons of the PlayerView with the accent color. */
fun applyPlayerControlStyling(view: PlayerView) {
    // The accent is split into red, green and blue so the button tints below can reuse it at other
    // alphas.
    val color = PlayerColors.Accent.toArgb()
    val r = android.graphics.Color.red(color)
    val g = android.graphics.Color.green(color)
    val b = android.graphics.Color.blue(color)

    // findViewById returns null when the controller layout lacks the id, so each view is styled
    // only if present; buffered and unplayed segments use white at alpha 77 and 51, about 30% and
    // 20%.
    val timeBar = view.findViewById<DefaultTimeBar?>(androidx.media3.ui.R.id.exo_progress)
    if (timeBar != null) {
        timeBar.setPlayedColor(color)
        timeBar.setScrubberColor(color)
        timeBar.setBufferedColor(android.graphics.Color.argb(77, 255, 255, 255))
        timeBar.setUnplayedColor(android.graphics.Color.argb(51, 255, 255, 255))
    }

    // Alphas 128 and 153 are about 50% and 60% of the accent color.
    val tintColors = intArrayOf(
        android.graphics.Color.argb(128, r, g, b), // focused
        android.graphics.Color.argb(153, r, g, b), // pressed
        0                                          // default: no tint
    )
    // ColorStateList takes the first matching state set, so a button that is both focused and
    // pressed gets the focused tint, and the empty set matches every other state with 0, which is
    // fully transparent.
    val tintList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        ),
        tintColors
    )
    listOf(
        androidx.media3.ui.R.id.exo_play_pause,
        androidx.media3.ui.R.id.exo_ffwd,
        androidx.media3.ui.R.id.exo_rew,
        androidx.media3.ui.R.id.exo_settings,
        androidx.media3.ui.R.id.exo_next,
        androidx.media3.ui.R.id.exo_prev
    ).forEach { id ->
        view.findViewById<View?>(id)?.backgroundTintList = tintList
    }
}

/** Formats milliseconds as H:MM:SS, or MM:SS when shorter than an hour. */
fun formatTime(ms: Long): String {
    // Zero and negative values both give "00:00".
    if (ms <= 0L) return "00:00"

    // Integer division truncates: 3_725_999 ms gives 3725 s, so 5 s, 62 min becomes 2 min, and 1
    // h, formatted as "1:02:05"; 59_000 ms gives "00:59".
    val totalSeconds = ms / 1000
    val seconds = (totalSeconds % 60).toInt()
    val totalMinutes = totalSeconds / 60
    val minutes = (totalMinutes % 60).toInt()
    val hours = (totalMinutes / 60).toInt()

    if (hours > 0) {
        return String.format("%d:%02d:%02d", hours, minutes, seconds)
    }
    return String.format("%02d:%02d", minutes, seconds)
}

/**
 * Shown when a live channel cannot be played, with an optional retry button.
 */
@Composable
fun LiveContentUnavailable(
    onBack: () -> Unit,
    showFallback: Boolean = false,
    onRecovery: (() -> Unit)? = null
) {
    val isBackFocused = remember { mutableStateOf(false) }
    val isRetryFocused = remember { mutableStateOf(false) }
    val retryFocusRequester = remember { FocusRequester() }

    // The retry button and its initial focus appear only when there is a recovery action and no
    // fallback is in progress; with showFallback, a spinner takes its place.
    val hasRecovery = !showFallback && onRecovery != null

    // Keyed on hasRecovery, so focus moves to retry each time the button comes back, e.g. when a
    // retry spinner ends.
    LaunchedEffect(hasRecovery) {
        if (hasRecovery) {
            retryFocusRequester.requestFocus()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.conteudo_indisponivel),
                contentDescription = stringResource(R.string.content_unavailable_title),
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .padding(32.dp),
                contentScale = ContentScale.Fit
            )
            if (showFallback) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 3.dp
                )
            } else if (onRecovery != null) {
                Button(
                    onClick = onRecovery,
                    modifier = Modifier
                        .focusRequester(retryFocusRequester)
                        .onFocusChanged { isRetryFocused.value = it.isFocused }
                        .focusable()
                        .border(
                            if (isRetryFocused.value) 2.dp else 0.dp,
                            if (isRetryFocused.value) Color.White else Color.Transparent,
                            CircleShape
                        ),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }
        }

        // Drawn after the column so it sits above the centered content; its background turns to
        // the primary color while focused, at 50% alpha either way.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .onFocusChanged { isBackFocused.value = it.isFocused }
                .focusable()
                .background(
                    (if (isBackFocused.value) MaterialTheme.colorScheme.primary else Color.Black).copy(alpha = 0.5f),
                    CircleShape
                )
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = null, tint = Color.White)
        }
    }
}

/**
 * Error screen for VOD playback with the item's backdrop behind the error card.
 */
@Composable
fun ErrorContent(
    stream: PlaybackItem,
    message: String,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    errorCode: String?,
    errorDetails: String?,
    technicalInfo: String?
) {
    val isBackFocused = remember { mutableStateOf(false) }
    val isRetryFocused = remember { mutableStateOf(false) }
    val isDetailsFocused = remember { mutableStateOf(false) }
    val errorAlert = remember { mutableStateOf<PlayerAlert?>(null) }
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        val backdropUrl = stream.backdropUrl
        // The backdrop and gradient are drawn only for a non-empty URL; the gradient runs from
        // transparent at the top to 85% black at the bottom.
        if (!backdropUrl.isNullOrEmpty()) {
            AsyncImage(
                model = stream.backdropUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.6f
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.3f to Color.Black.copy(alpha = 0.3f),
                            0.7f to Color.Black.copy(alpha = 0.6f),
                            1f to Color.Black.copy(alpha = 0.85f)
                        )
                    )
            )
        }

        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .onFocusChanged { isBackFocused.value = it.isFocused }
                .focusable()
                .background(
                    if (isBackFocused.value) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                    } else {
                        Color.Black.copy(alpha = 0.35f)
                    },
                    CircleShape
                )
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = null, tint = Color.White)
        }

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card fills the width up to a maximum of 720 dp.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 720.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.65f))
            ) {
                // Receives the errorAlert state, which lets it raise the dialog drawn at the end
                // of this function.
                ErrorDetailsCard(
                    stream,
                    technicalInfo,
                    message,
                    errorCode,
                    onRetry,
                    context,
                    errorDetails,
                    errorAlert,
                    isDetailsFocused,
                    isRetryFocused
                )
            }
        }
    }

    // Unlike the player alerts, dismissing this one only clears it and keeps the error screen
    // open.
    val alert = errorAlert.value
    if (alert != null) {
        PlayerAlertDialog(alert) {
            errorAlert.value = null
        }
    }
}
