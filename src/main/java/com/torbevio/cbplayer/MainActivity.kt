/*
 * Applies the stored app language before any resources load, then builds a Compose tree gated on
 * the splash view model's state. The splash state is fed by the application's shared
 * security-check flow. Each route loads its item through app.withPanel inside produceState and
 * draws nothing until that value arrives. Almost every navigation callback finishes the activity.
 */
package com.torbevio.cbplayer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.actions.EpisodeInfo
import app.actions.LiveChannel
import app.actions.LivePlayerScreen
import app.actions.PlaybackItem
import app.actions.PlayerScreen
import app.actions.SettingsScreen
import app.actions.SuspendActionTask
import app.actions.runTask
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
import com.torbevio.cbplayer.feature.splash.SplashUiState
import com.torbevio.cbplayer.feature.splash.SplashViewModel
import java.util.Locale

/**
 * The start: runs the splash security check first, then shows the screen the launching intent
 * asks for: extra "screen" = settings (default), vod, series or live, with extra "id" (the
 * panel's stream, series or channel id; the first one when absent) and, for vod and series, extra
 * "position" (ms to resume from). Callbacks whose screens are not part of this program return to the
 * caller (the Activity finishes).
 */
class MainActivity : ComponentActivity() {
    private val app get() = application as CBPlayerApplication

    /**
     * attachBaseContext runs before onCreate, so the locale is in place for every resource lookup.
     * It reads the same "cb_settings" file that the application uses.
     */
    override fun attachBaseContext(base: Context) {
        val code = base.getSharedPreferences("cb_settings", Context.MODE_PRIVATE)
            .getString("app_language", "")
            .orEmpty()
        // A missing language setting becomes empty through orEmpty and keeps the system locale.
        if (code.isEmpty()) return super.attachBaseContext(base)
        // The current configuration is copied, so only the locale changes; for example, "pt"
        // yields Portuguese resources.
        val config = Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(code)) }
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // The factory runs only on first use. Later recompositions get the same view model
                // from the activity's store, so the security-check flow is passed once.
                val splash = viewModel { SplashViewModel(app.securityChecks) }
                val splashState by splash.uiState.collectAsState()
                when (val s = splashState) {
                    is SplashUiState.PanelSecurityBlocked -> Message(s.reason.orEmpty())
                    // A null or unknown "screen" goes to settings. A missing "id" reads as 0, and
                    // the routes then fall back to the first item when no id matches.
                    SplashUiState.Ready -> when (intent.getStringExtra("screen")) {
                        "vod", "series" -> VodRoute(intent.getStringExtra("screen")!!, intent.getIntExtra("id", 0))
                        "live" -> LiveRoute(intent.getIntExtra("id", 0))
                        else -> SettingsRoute()
                    }
                }
            }
        }
    }

    @Composable
    private fun SettingsRoute() {
        val vm = viewModel { SettingsViewModel(app) }
        val state = vm.uiState.collectAsState()
        // This effect restarts, cancelling the previous run, each time the flag changes. The task
        // gets the State holder, not a snapshot, so it sees current values.
        LaunchedEffect(state.value.dialogDismissRequested) {
            val onShown = { shown: Boolean -> if (!shown) vm.dismissSwitchAccountDialog() }
            runTask<Any?>(SuspendActionTask(onShown, state, null, 20))
        }
        // A change in either key restarts the effect.
        LaunchedEffect(state.value.actionCompleted, state.value.actionPending) {
            runTask<Any?>(SuspendActionTask({ finish() }, state, null, 21))
        }
        LaunchedEffect(state.value.languageChanged) {
            runTask<Any?>(SuspendActionTask(this@MainActivity, state, null, 22))
        }
        // Apart from onOpenUrl, every callback ends the activity. An ACTION_VIEW intent with no
        // handler throws ActivityNotFoundException.
        SettingsScreen(
            onBack = { finish() },
            onDeviceRegistered = { finish() },
            onOpenUrl = { _, url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
            onOpenSportsSchedule = { finish() },
            onPlaylistSwitch = { finish() },
            onLogout = { finish() },
            onSubscriptionExpired = { finish() },
            viewModel = vm
        )
    }

    @Composable
    private fun VodRoute(type: String, id: Int) {
        // produceState starts at null and the coroutine sets it once. withPanel yields null
        // without an active account, so the screen then stays empty.
        val item by produceState<PlaybackItem?>(null) {
            value = app.withPanel { panel ->
                val categories = panel.categories(type)
                if (type == "vod") {
                    val movies = panel.vodStreams()
                    // An unmatched id takes the first movie; with an empty list, first() throws
                    // NoSuchElementException.
                    val movie = movies.firstOrNull { it.streamId == id } ?: movies.first()
                    PlaybackItem(
                        movie.streamId, movie.name, movie.name,
                        panel.movieUrl(movie.streamId, movie.containerExtension), movie.streamIcon,
                        categories.firstOrNull { it.id == movie.categoryId }?.name,
                        contentType = "movie"
                    )
                } else {
                    // Series lookup falls back the same way, and playback starts at the first
                    // episode the panel returns.
                    val series = panel.series().let { list -> list.firstOrNull { it.seriesId == id } ?: list.first() }
                    val episode = panel.seriesEpisodes(series.seriesId).first()
                    PlaybackItem(
                        episode.id.toInt(), episode.title, episode.title,
                        panel.episodeUrl(episode.id, episode.containerExtension), series.cover,
                        categories.firstOrNull { it.id == series.categoryId }?.name,
                        contentType = "series",
                        details = EpisodeInfo(episode.season, episode.episodeNum, series.seriesId)
                    )
                }
            }
        }
        // Returning early while loading draws nothing for this route.
        val current = item ?: return
        // resumePlayback is true only when a "position" extra exists. For example, 90000 resumes
        // at 1:30; without the extra, playback starts at 0.
        PlayerScreen(
            item = current,
            startPositionMs = intent.getLongExtra("position", 0L),
            resumePlayback = intent.hasExtra("position"),
            navigator = { finish() },
            onSecurityBlocked = { finish() },
            viewModel = viewModel { PlayerViewModel(app) },
            osdViewModel = viewModel { OsdViewModel(app) }
        )
    }

    @Composable
    private fun LiveRoute(id: Int) {
        val channel by produceState<LiveChannel?>(null) {
            // Same fallback: an unmatched id plays the first live channel.
            value = app.withPanel { panel ->
                panel.liveStreams().let { list -> list.firstOrNull { it.id == id } ?: list.first() }
            }
        }
        val current = channel ?: return
        LivePlayerScreen(current, { finish() }, viewModel { LivePlayerViewModel(app) }, viewModel { OsdViewModel(app) })
    }
}

/**
 * Shows a security-block reason centred in the error colour; a null reason becomes empty text.
 */
@Composable
private fun Message(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}
