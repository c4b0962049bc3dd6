/*
 * Robolectric UI tests that start MainActivity on a player screen chosen by intent extras, then
 * check playback, errors, kids and parental blocks, favourites, channel stepping, the overlay keys
 * and expiry handling. JUnit makes a new instance for each test, so each test gets its own Stands,
 * which is stopped afterwards. Tests launch with the compose clock under manual control. They then
 * poll view model state with until, which steps the main looper and the compose clock together,
 * and use frames so that recompositions land before UI assertions. View models are read through
 * the activity's ViewModelProvider, so a test sees the same instances as the screen.
 */
package com.torbevio.cbplayer

import android.content.Intent
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import app.actions.formatTime
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stands = Stands()

    @After fun stop() = stands.stop()

    /**
     * Screen and id are always passed as extras, and position only when it is given, so an omitted
     * position leaves the extra absent rather than zero. autoAdvance is switched off before the
     * launch so the first frames are already under test control.
     */
    private fun launch(screen: String, id: Int, position: Long? = null): ActivityScenario<MainActivity> {
        // the buffering spinner animates forever: the test drives the frame clock itself
        rule.mainClock.autoAdvance = false
        val intent = Intent(stands.app, MainActivity::class.java).putExtra("screen", screen).putExtra("id", id)
        position?.let { intent.putExtra("position", it) }
        return ActivityScenario.launch(intent)
    }

    /**
     * onActivity runs the block on the main thread and returns after it, so vm is set by the time
     * of the !!. The provider returns the instance already stored for that class in the activity
     * and creates one only if none exists.
     */
    private fun <T : ViewModel> ActivityScenario<MainActivity>.vm(type: Class<T>): T {
        var vm: T? = null
        onActivity { vm = ViewModelProvider(it)[type] }
        return vm!!
    }

    /**
     * Returns a snapshot of the state, so each poll inside until reads it afresh.
     */
    private fun ActivityScenario<MainActivity>.live() = vm(LivePlayerViewModel::class.java).uiState.value

    private fun ActivityScenario<MainActivity>.vod() = vm(PlayerViewModel::class.java).uiState.value

    /**
     * Polls the condition for up to 20 s of wall-clock time. Each round idles the main looper 10
     * ms and advances the compose clock by the same 10 ms, so coroutines and animations move
     * together. The 5 ms sleep gives background threads time to run. A timeout does not fail the
     * test: the assertion that follows does.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(10)
            Thread.sleep(5)
        }
        frames()
    }

    /**
     * Five 16 ms steps, about 80 ms or roughly five frames at 60 Hz, let a click or a state change
     * recompose before the next UI check.
     */
    private fun frames() = repeat(5) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        rule.mainClock.advanceTimeBy(16)
    }

    @Test
    fun liveChannelPlays() {
        val scenario = launch("live", 101)
        // extendedRetries turns on once the channel has played (READY)
        until { runCatching { scenario.live().extendedRetries }.getOrDefault(false) }
        assertTrue(scenario.live().extendedRetries)
        rule.onNodeWithText("1  News One HD  News  HD", substring = true).assertExists()
    }

    @Test
    fun vodItemPlays() {
        val scenario = launch("vod", 201)
        // the sample lasts 2 s: READY or already ENDED, without an error, both mean it played
        val played = { p: Player? ->
            p != null && p.playerError == null && p.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED)
        }
        until { runCatching { played(scenario.vod().player) }.getOrDefault(false) }
        assertTrue(played(scenario.vod().player))
    }

    @Test
    fun streamErrorShowsTheErrorCardAndRetryStartsAgain() {
        // The test expects Retry to clear errorCode at once, then a new attempt to fail again with
        // technical info that names the same 203 file path. The Details dialog has to show the url
        // before Confirm closes it.
        val scenario = launch("vod", 203)
        until { runCatching { scenario.vod().errorCode != null }.getOrDefault(false) }
        rule.onNodeWithText("Retry").assertExists()
        rule.onNodeWithText("Details").performClick()
        frames()
        rule.onNodeWithText("url=", substring = true).assertExists()
        rule.onNodeWithText("Confirm").performClick()
        frames()
        rule.onNodeWithText("Retry").performClick()
        assertEquals(null, scenario.vod().errorCode)
        until { runCatching { scenario.vod().errorCode != null }.getOrDefault(false) }
        assertTrue(scenario.vod().technicalInfo!!.contains("/movie/demo/demo/203.mkv"))
    }

    @Test
    fun kidsModeBlocksACategoryThatIsNotAllowed() {
        // commit() writes synchronously, so the flags are stored before the activity reads them.
        // Only Horror is allowed, so 201 is blocked; the parental test below blocks the same item
        // through Action.
        stands.app.settings.edit()
            .putBoolean("kids_mode", true)
            .putStringSet("kids_allowed_vod", setOf("Horror"))
            .commit()
        val scenario = launch("vod", 201)
        until { runCatching { scenario.vod().isBlocked }.getOrDefault(false) }
        rule.onNodeWithText("The Chase is blocked on this device").assertExists()
    }

    @Test
    fun parentalBlockedCategoryPlaysOnlyAfterTheRightPinFromTheGivenPosition() {
        stands.app.settings.edit().putBoolean("parental_enabled", true).putString("parental_pin", "2468")
            .putStringSet("blocked_vod", setOf("Action")).commit()
        // 1,500 ms is shown as 00:01 because formatTime drops the part below a full second;
        // formatTimeEdges shows 999 giving 00:00.
        val scenario = launch("vod", 201, position = 1_500)
        until { runCatching { scenario.vod().isPinRequired }.getOrDefault(false) }
        rule.onNode(hasSetTextAction()).performTextInput("1111")
        // A wrong PIN must leave the prompt up. There is no condition to wait for, so 50 steps of
        // 10 ms give the check 500 ms to run.
        repeat(50) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(10)
        }
        assertTrue(scenario.vod().isPinRequired)
        rule.onNode(hasSetTextAction()).performTextInput("2468")
        until { runCatching { scenario.vod().player != null }.getOrDefault(false) }
        assertFalse(scenario.vod().isPinRequired)
        rule.onNodeWithText("Resuming from 00:01").assertExists()
    }

    @Test
    fun liveFavoriteTogglesAndPersists() {
        val scenario = launch("live", 101)
        until { runCatching { scenario.live().player != null }.getOrDefault(false) }
        // The toggle is called on the view model directly rather than through the UI.
        scenario.vm(LivePlayerViewModel::class.java).toggleFavorite()
        until { scenario.live().isFavorite }
        // Reads the persisted favourites of the active account straight from the store, with null
        // as the default. Channel 102 is not the one toggled, so it was already stored before the
        // toggle.
        val stored = runBlocking { stands.app.favoritesStore.data.first() }.getFavoritesByUserOrDefault(
            runBlocking { stands.app.activeAccount()!!.id }, null)
        assertEquals(listOf(101, 102), stored.itemsList.map { it.channelId })
    }

    @Test
    fun upAndDownStepTheChannelWithinTheCategory() {
        val scenario = launch("live", 101)
        until { runCatching { scenario.live().extendedRetries }.getOrDefault(false) }
        // Two steps of +1 from 101 land back on 101 (101 to 102 to 101), so the category holds two
        // channels and stepping wraps around.
        scenario.vm(LivePlayerViewModel::class.java).stepChannel(1)
        until { scenario.live().channel?.id == 102 }
        scenario.vm(LivePlayerViewModel::class.java).stepChannel(1)
        until { scenario.live().channel?.id == 101 }
        assertEquals(101, scenario.live().channel?.id)
    }

    @Test
    fun plusOnTheLastChannelOfACategoryWrapsToItsFirst() {
        val scenario = launch("live", 102)
        until { runCatching { scenario.live().extendedRetries }.getOrDefault(false) }
        // the button row scrolls sideways on a narrow screen
        rule.onNode(hasScrollAction(), useUnmergedTree = true).performTouchInput { swipeLeft() }
        frames()
        rule.onNodeWithText("+").performClick()
        until { scenario.live().channel?.id == 101 }
        assertEquals(101, scenario.live().channel?.id)
    }

    @Test
    fun centerOnTheHiddenOverlayOpensItWithFocusOnTheQualityChannelsSubtitleButton() {
        val scenario = launch("live", 101)
        until { runCatching { scenario.live().extendedRetries }.getOrDefault(false) }
        // the overlay hides 5 s after the last interaction
        rule.mainClock.advanceTimeBy(6_000)
        frames()
        scenario.onActivity {
            // The key goes to the activity rather than to a node, so it passes through the
            // activity's own key handling.
            it.dispatchKeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_DPAD_CENTER))
        }
        // runCatching turns a failed focus assertion into "not yet" so that until keeps polling.
        until { runCatching { rule.onNodeWithText("CC").assertIsFocused() }.isSuccess }
        rule.onNodeWithText("CC").assertIsFocused()
    }

    @Test
    fun savedLanguagesAreTheCreatedPlayersPreferredOnes() {
        // The test expects an empty text_lang to become an empty preferred list, not a list
        // holding an empty string.
        stands.app.settings.edit().putString("audio_lang", "pt").putString("text_lang", "").commit()
        val scenario = launch("live", 101)
        until { runCatching { scenario.live().player != null }.getOrDefault(false) }
        val parameters = scenario.live().player!!.trackSelectionParameters
        assertEquals(listOf("pt"), parameters.preferredAudioLanguages)
        assertEquals(emptyList<String>(), parameters.preferredTextLanguages)
    }

    @Test
    fun formatTimeEdges() {
        // Negative input gives 00:00, and parts below a second are dropped. Hours appear only from
        // 3,600,000 ms, without padding, and are not capped at 24. For example, 3,725,000 ms is 1
        // h 2 min 5 s, and 90,000,000 ms is 25 h.
        assertEquals("00:00", formatTime(-5))
        assertEquals("00:00", formatTime(999))
        assertEquals("01:05", formatTime(65_000))
        assertEquals("1:02:05", formatTime(3_725_000))
        assertEquals("25:00:00", formatTime(90_000_000))
    }

    @Test
    fun seriesEpisodeShowsTheStrippedTitleAndOffersTheNextEpisode() {
        val scenario = launch("series", 301)
        // The let form waits until the title node exists before the plain assertion.
        rule.onNodeWithText("Harbour Lights  T01E01").let { until { runCatching { it.assertExists() }.isSuccess } }
        rule.onNodeWithText("Harbour Lights  T01E01").assertExists()
        until { runCatching { scenario.vod().nextEpisode != null }.getOrDefault(false) }
        rule.onNodeWithText("Next: Harbour Lights - S01E02 in 10 s").assertExists()
        // The countdown starts at 10 s, reads 7 s after 3,000 ms, and a further 7,100 ms passes
        // zero. The next episode, 3012, then loads and nextEpisode is cleared.
        rule.mainClock.advanceTimeBy(3_000)
        frames()
        rule.onNodeWithText("Next: Harbour Lights - S01E02 in 7 s").assertExists()
        rule.mainClock.advanceTimeBy(7_100)
        until { scenario.vod().item?.id == 3012 }
        assertEquals(null, scenario.vod().nextEpisode)
    }

    @Test
    fun brokenLiveStreamCountsReconnectAttemptsThenShowsUnavailable() {
        val scenario = launch("live", 104)
        // Channel 104 is expected to fail. The test waits for the first reconnect, then for the
        // unavailable state after the third and last attempt.
        until { runCatching { scenario.live().isReconnecting }.getOrDefault(false) }
        rule.onNodeWithText("Reconnecting… attempt 1 of 3").assertExists()
        until { scenario.live().isContentUnavailable }
        assertEquals(3, scenario.live().reconnectAttempt)
        rule.onNodeWithContentDescription("Content unavailable").assertExists()
    }

    /**
     * Wraps an Android ACTION_DOWN event into the Compose KeyEvent that OsdViewModel.onKeyEvent
     * takes.
     */
    private fun key(code: Int) = KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, code))

    @Test
    fun osdKeysOpenSettingsEpgAndCategoriesAndItHidesAfterInactivity() {
        val scenario = launch("live", 101)
        until { runCatching { scenario.live().player != null }.getOrDefault(false) }
        val osd = scenario.vm(OsdViewModel::class.java)
        // onKeyEvent returns true for keys it handles. Here MENU opens settings, BACK closes them,
        // GUIDE loads the EPG, DPAD_LEFT loads the current category's channels and PAGE_UP moves
        // to another category.
        assertTrue(osd.onKeyEvent(key(AndroidKeyEvent.KEYCODE_MENU)))
        frames()
        rule.onNodeWithText("The OSD hides after 5 s without a key").assertExists()
        assertTrue(osd.onKeyEvent(key(AndroidKeyEvent.KEYCODE_BACK)))
        assertFalse(osd.uiState.value.isSettingsVisible)
        assertTrue(osd.onKeyEvent(key(AndroidKeyEvent.KEYCODE_GUIDE)))
        until { osd.uiState.value.epg.isNotEmpty() }
        rule.onNodeWithText("2026-12-18 08:00:00  Morning News").assertExists()
        assertTrue(osd.onKeyEvent(key(AndroidKeyEvent.KEYCODE_DPAD_LEFT)))
        until { osd.uiState.value.channels.isNotEmpty() }
        assertEquals("News", osd.uiState.value.categoryName)
        assertTrue(osd.onKeyEvent(key(AndroidKeyEvent.KEYCODE_PAGE_UP)))
        until { osd.uiState.value.categoryName == "Adults" }
        assertEquals(listOf(103, 104), osd.uiState.value.channels.map { it.id })
        // An unhandled key returns false.
        assertFalse(osd.onKeyEvent(key(AndroidKeyEvent.KEYCODE_A)))
        // Six seconds of looper time passes the 5 s inactivity timeout, so both panels should be
        // hidden.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertFalse(osd.uiState.value.isChannelListVisible || osd.uiState.value.isEpgVisible)
    }

    @Test
    fun expiredSubscriptionShowsTheAlertAndDismissLeaves() {
        // Saves an account and makes it active before launch. The test expects it to be reported
        // as expired, so no player is created and confirming the alert finishes the activity.
        runBlocking {
            stands.app.saveAccount(
                Account.newBuilder().setFields("old@x", "old", "old", stands.panel.url, "Old").build()
            )
            stands.app.accountsStore.updateData { it.toBuilder().setActiveAccountId("old@x").build() }
        }
        val scenario = launch("vod", 201)
        // The activity is captured while it is live, because isFinishing is read after the alert
        // has closed it.
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        until { runCatching { scenario.vod().alertEvent != null }.getOrDefault(false) }
        assertEquals(null, scenario.vod().player)
        rule.onNodeWithText("Subscription expired").assertExists()
        rule.onNodeWithText("Confirm").performClick()
        frames()
        assertTrue(activity!!.isFinishing)
    }
}
