/*
 * Exercises runTask, mostly with SuspendActionTask objects built from test values plus a number
 * that the test names label N. Each test checks the result in one of several places: the returned
 * value, the passed-in state or mutable states, view-model uiState, or logged output. Because
 * JUnit makes a new instance for each test method, every test gets its own Stands: fresh local
 * servers on free ports, BackendRequests pointed at them, and provisioning redone. The @After
 * method stops those servers.
 */
package com.torbevio.cbplayer

import androidx.compose.runtime.mutableStateOf
import app.actions.AccountCredentials
import app.actions.BackendRequests
import app.actions.ContentSelection
import app.actions.EmptyMarker
import app.actions.FavoriteChannelRequest
import app.actions.PendingTask
import app.actions.RestoreEmpty
import app.actions.RestoreFailed
import app.actions.RestoreSuccess
import app.actions.ScreenState
import app.actions.StateMarker
import app.actions.SuspendActionTask
import app.actions.runTask
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.AccountsState
import com.torbevio.cbplayer.core.cache.LiveFavoritesState
import com.torbevio.cbplayer.feature.details.ContentDetailsViewModel
import com.torbevio.cbplayer.feature.episodes.EpisodeSelectionViewModel
import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel
import com.torbevio.cbplayer.feature.login.LoginViewModel
import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.series.SeriesViewModel
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * A new instance per test also resets BackendRequests.baseUrl, which
     * label5MapsTheBackupAnswers repoints at a dead address.
     */
    private val stands = Stands()

    @After fun stop() = stands.stop()

    private fun account(id: String) = Account.newBuilder().setFields(id, id, "p", "http://x", id).build()

    @Test
    fun label0SetsTheAccountActiveOnlyWhenNoneIs() = runBlocking {
        val state = AccountsState.getDefaultInstance().toBuilder()
            .addAccounts(account("a"))
            .addAccounts(account("b"))
            .build()
        val set = runTask<AccountsState>(SuspendActionTask(account("b"), null, 0), state)
        assertEquals("b", set.activeAccountId)
        assertEquals("b", runTask<AccountsState>(SuspendActionTask(account("a"), null, 0), set).activeAccountId)
        assertEquals("", runTask<AccountsState>(SuspendActionTask(account("c"), null, 0), state).activeAccountId)
    }

    @Test
    fun label7PutsTheNewFavoriteFirstAndDropsTheOldEntryOfTheChannel() = runBlocking {
        fun request(id: Int) = FavoriteChannelRequest("u", id, "ch$id", null, "1", "url$id")
        var state = LiveFavoritesState.getDefaultInstance()
        // The requests are applied in the order 1, 2, 1: [1], then [2, 1], then [1, 2], because
        // the repeated channel 1 moves to the front and its old entry is removed.
        for (id in listOf(1, 2, 1)) state = runTask(SuspendActionTask(request(id), null, 7), state)
        // A serialize-and-parse round trip checks that the result is a valid message; the
        // request's null logo reads back as "", since proto strings are never null.
        val reread = LiveFavoritesState.parseFrom(state.toByteArray().inputStream())
        assertEquals(listOf(1, 2), reread.getFavoritesByUserOrDefault("u", null).itemsList.map { it.channelId })
        assertEquals("", reread.getFavoritesByUserOrDefault("u", null).itemsList[0].logoUrl)
    }

    @Test
    fun label5MapsTheBackupAnswers() = runBlocking {
        // The backend server looks up backups by the part of user_key before '@'. So demo@server
        // finds the backup holding channel 102, nobody@server finds none, and a port with no
        // server expected gives RestoreFailed.
        val restored = stands.app.favoritesBackup.restore("demo@server")
        assertEquals(listOf(102), (restored as RestoreSuccess).favorites.map { it.channelId })
        assertEquals(RestoreEmpty, stands.app.favoritesBackup.restore("nobody@server"))
        BackendRequests.baseUrl = "http://127.0.0.1:1"
        assertTrue(stands.app.favoritesBackup.restore("demo") is RestoreFailed)
    }

    @Test
    fun label6TurnsAnInterruptOnCancellationIntoCancellationException() = runBlocking {
        // The latch makes cancel() happen while the block is inside Thread.sleep, not before
        // runTask has started it.
        val started = CountDownLatch(1)
        val job = async(Dispatchers.IO) {
            runTask<Any?>(SuspendActionTask({
                started.countDown()
                Thread.sleep(10_000)
            }, null))
        }
        started.await()
        job.cancel()
        val failure = runCatching { job.await() }.exceptionOrNull()
        assertTrue(failure is CancellationException)
        // A later call from the test thread still returns the block's value, so the earlier
        // cancellation leaves runTask usable.
        assertEquals(42, runTask<Any?>(SuspendActionTask({ 42 }, null)))
    }

    @Test
    fun label13FiresOnlyAtExactlyFourCharacters() = runBlocking {
        val seen = mutableListOf<Any?>()
        val callback = { p: Any? -> seen.add(p) }
        // Only the 4-character text reaches the callback; "123" and "12345" are ignored, and the
        // callback receives the state's text itself.
        for (text in listOf("123", "1234", "12345")) {
            runTask<Any?>(SuspendActionTask(callback, mutableStateOf(text), null))
        }
        assertEquals(listOf("1234"), seen)
    }

    @Test
    fun label24ComparesMarkersByIdentity() = runBlocking {
        val a = object : StateMarker {}
        assertEquals(true, runTask<Any?>(SuspendActionTask(a, null, 24), a))
        assertEquals(false, runTask<Any?>(SuspendActionTask(a, null, 24), object : StateMarker {}))
        // Two distinct markers compare false. EmptyMarker compares false even with itself, so it
        // never matches despite being the same object.
        assertEquals(false, runTask<Any?>(SuspendActionTask(EmptyMarker, null, 24), EmptyMarker))
    }

    /**
     * Polls for up to 10 s of wall time, running main-looper tasks between checks. On timeout it
     * returns silently, so a failure shows up in the assertions that follow.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    @Test
    fun labels8And12And19SetTheLoadingFlagsAndFillTheListsFromThePanel() {
        val live = LiveTVViewModel(stands.app)
        val movies = MoviesViewModel(stands.app)
        val series = SeriesViewModel(stands.app)
        val loaded = {
            !live.uiState.value.isLoadingChannels && !live.uiState.value.isLoadingCategories &&
                !movies.uiState.value.isLoading && !series.uiState.value.isLoading
        }
        // Waits for all loading flags to be clear, so the refreshes below start from a settled
        // state and any flag seen true comes from them.
        idleUntil(loaded)
        // each refresh again, watched from before it starts; runTask returns once both loads are done
        val seen = mutableSetOf<String>()
        runBlocking {
            // Unconfined starts each collector at once, so all three are subscribed to their
            // StateFlow before the first runTask. Each collector first receives the current,
            // non-loading value.
            val watch = launch(Dispatchers.Unconfined) {
                // Live counts only when both of its flags are true in the same emitted state.
                launch { live.uiState.collect { if (it.isLoadingCategories && it.isLoadingChannels) seen += "live" } }
                launch { movies.uiState.collect { if (it.isLoading) seen += "movies" } }
                launch { series.uiState.collect { if (it.isLoading) seen += "series" } }
            }
            runTask<Any?>(SuspendActionTask(live, null, 8))
            runTask<Any?>(SuspendActionTask(movies, null, 12))
            runTask<Any?>(SuspendActionTask(series, null, 19))
            // Collecting a StateFlow never completes by itself, so runBlocking would not return
            // without this cancel.
            watch.cancel()
        }
        assertEquals(setOf("live", "movies", "series"), seen)
        assertTrue(loaded())
        // The expected names and ids are those served by PanelStub from its panel data, in the
        // order it lists them.
        assertEquals(listOf("News", "Adults"), live.uiState.value.categories.map { it.name })
        assertEquals(listOf(101, 102, 103, 104), live.uiState.value.channels.map { it.id })
        assertEquals(listOf(201, 202, 203), movies.uiState.value.movies.map { it.streamId })
        assertEquals(listOf(301), series.uiState.value.series.map { it.seriesId })
    }

    @Test
    fun labels11And18FilterByCategory() {
        val movies = MoviesViewModel(stands.app)
        val series = SeriesViewModel(stands.app)
        idleUntil { !movies.uiState.value.isLoading && !series.uiState.value.isLoading }
        // Category "10" keeps movies 201 and 203, and "99" matches no series. Selection takes
        // effect asynchronously, hence the wait on selectedCategoryId.
        movies.selectCategory("10")
        series.selectCategory("99")
        idleUntil { movies.uiState.value.selectedCategoryId == "10" && series.uiState.value.selectedCategoryId == "99" }
        assertEquals(listOf(201, 203), movies.uiState.value.visibleMovies.map { it.streamId })
        assertEquals(emptyList<Any>(), series.uiState.value.visibleSeries)
    }

    @Test
    fun label9ShowsTheLocalizedErrorWhenTheSwitchCannotStart() = runBlocking {
        val login = LoginViewModel(stands.app)
        // The username and server are empty, so the switch fails before any request. The exact
        // English error text and a cleared loading flag are expected.
        runTask<Any?>(SuspendActionTask(login, AccountCredentials("", "p", "", "nameless"), null, 9))
        val state = login.uiState.value
        assertEquals("Error switching account: missing username or server", state.errorMessage)
        assertEquals(false, state.isLoading)
    }

    @Test
    fun label15LogsTheProbeOfTheStream() = runBlocking {
        val player = PlayerViewModel(stands.app)
        // PanelStub lists stream 201, so it answers 200 with the sample media; 999 is not listed
        // and gets a 404. The logs are expected in call order, with status, content type and the
        // first bytes as hex and as text.
        runTask<Any?>(SuspendActionTask(stands.panel.url + "/movie/demo/demo/201.wav", player, null, 15))
        runTask<Any?>(SuspendActionTask(stands.panel.url + "/movie/demo/demo/999.wav", player, null, 15))
        val logs = ShadowLog.getLogsForTag("PlayerViewModel").map { it.msg }
        assertTrue(logs[0], logs[0].contains("code=200 contentType=audio/wav firstBytesHex=52494646"))
        assertTrue(logs[0], logs[0].contains("firstBytesText='RIFF"))
        assertTrue(logs[1], logs[1].contains("code=404"))
    }

    @Test
    fun publicCallLabels() = runBlocking {
        val position = mutableStateOf<Any?>(5L)
        val flag = mutableStateOf(true)
        // Label 1 resets the position to 0L and the flag to false.
        runTask<Any?>(SuspendActionTask(position, flag, null, 1))
        assertEquals(0L to false, position.value to flag.value)
        val busy = mutableStateOf(true)
        // Label 3 leaves the busy flag set for a non-empty list and clears it only for an empty
        // one.
        runTask<Any?>(SuspendActionTask(listOf(1), busy, null, 3))
        assertEquals(true, busy.value)
        runTask<Any?>(SuspendActionTask(emptyList<Any>(), busy, null, 3))
        assertEquals(false, busy.value)
        val details = ContentDetailsViewModel()
        val episodes = EpisodeSelectionViewModel()
        runTask<Any?>(SuspendActionTask(details, ContentSelection(201, "movie"), null, 2))
        runTask<Any?>(SuspendActionTask(episodes, ContentSelection(301, "series"), null, 4))
        assertEquals(201 to 301, details.selection.value!!.id to episodes.selection.value!!.id)
        var fired = 0
        // Of the three screen states, only ScreenState(true, false) fires the callback, hence a
        // count of 1.
        for (screen in listOf(ScreenState(true, false), ScreenState(true, true), ScreenState(false, false))) {
            runTask<Any?>(SuspendActionTask({ fired++ }, mutableStateOf(screen), null, 16))
        }
        assertEquals(1, fired)
        // The PendingTask body throws, yet runTask returns Unit and nothing escapes the call.
        assertEquals(Unit, runTask<Any?>(SuspendActionTask(PendingTask { error("boom") }, null, 17)))
    }
}
