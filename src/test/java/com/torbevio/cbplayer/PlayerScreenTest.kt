package com.torbevio.cbplayer

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import com.torbevio.cbplayer.feature.player.PlayerViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import app.actions.formatTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

    private fun launch(screen: String, id: Int, position: Long? = null): ActivityScenario<MainActivity> {
        // the buffering spinner animates forever: the test drives the frame clock itself
        rule.mainClock.autoAdvance = false
        val intent = Intent(stands.app, MainActivity::class.java).putExtra("screen", screen).putExtra("id", id)
        position?.let { intent.putExtra("position", it) }
        return ActivityScenario.launch(intent)
    }

    private fun <T : ViewModel> ActivityScenario<MainActivity>.vm(type: Class<T>): T {
        var vm: T? = null
        onActivity { vm = ViewModelProvider(it)[type] }
        return vm!!
    }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(10)
            Thread.sleep(5)
        }
        frames()
    }

    private fun frames() = repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); rule.mainClock.advanceTimeBy(16) }

    @Test
    fun liveChannelPlays() {
        val scenario = launch("live", 101)
        // extendedRetries turns on once the channel has played (READY)
        until { runCatching { scenario.vm(LivePlayerViewModel::class.java).uiState.value.extendedRetries }.getOrDefault(false) }
        assertTrue(scenario.vm(LivePlayerViewModel::class.java).uiState.value.extendedRetries)
        rule.onNodeWithText("1  News One HD  News  HD", substring = true).assertExists()
    }

    @Test
    fun vodItemPlays() {
        val scenario = launch("vod", 201)
        // the sample lasts 2 s: READY or already ENDED, without an error, both mean it played
        val played = { p: Player? -> p != null && p.playerError == null && p.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        until { runCatching { played(scenario.vm(PlayerViewModel::class.java).uiState.value.player) }.getOrDefault(false) }
        assertTrue(played(scenario.vm(PlayerViewModel::class.java).uiState.value.player))
    }

    @Test
    fun streamErrorShowsTheErrorCardAndRetryStartsAgain() {
        val scenario = launch("vod", 203)
        until { runCatching { scenario.vm(PlayerViewModel::class.java).uiState.value.errorCode != null }.getOrDefault(false) }
        rule.onNodeWithText("Retry").assertExists()
        rule.onNodeWithText("Details").performClick()
        frames()
        rule.onNodeWithText("url=", substring = true).assertExists()
        rule.onNodeWithText("Confirm").performClick()
        frames()
        rule.onNodeWithText("Retry").performClick()
        assertEquals(null, scenario.vm(PlayerViewModel::class.java).uiState.value.errorCode)
        until { runCatching { scenario.vm(PlayerViewModel::class.java).uiState.value.errorCode != null }.getOrDefault(false) }
        assertTrue(scenario.vm(PlayerViewModel::class.java).uiState.value.technicalInfo!!.contains("/movie/demo/demo/203.mkv"))
    }

    @Test
    fun kidsModeBlocksACategoryThatIsNotAllowed() {
        stands.app.settings.edit().putBoolean("kids_mode", true).putStringSet("kids_allowed_vod", setOf("Horror")).commit()
        val scenario = launch("vod", 201)
        until { runCatching { scenario.vm(PlayerViewModel::class.java).uiState.value.isBlocked }.getOrDefault(false) }
        rule.onNodeWithText("The Chase is blocked on this device").assertExists()
    }

    @Test
    fun parentalBlockedCategoryPlaysOnlyAfterTheRightPinFromTheGivenPosition() {
        stands.app.settings.edit().putBoolean("parental_enabled", true).putString("parental_pin", "2468")
            .putStringSet("blocked_vod", setOf("Action")).commit()
        val scenario = launch("vod", 201, position = 1_500)
        until { runCatching { scenario.vm(PlayerViewModel::class.java).uiState.value.isPinRequired }.getOrDefault(false) }
        rule.onNode(hasSetTextAction()).performTextInput("1111")
        repeat(50) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); rule.mainClock.advanceTimeBy(10) }
        assertTrue(scenario.vm(PlayerViewModel::class.java).uiState.value.isPinRequired)
        rule.onNode(hasSetTextAction()).performTextInput("2468")
        until { runCatching { scenario.vm(PlayerViewModel::class.java).uiState.value.player != null }.getOrDefault(false) }
        assertFalse(scenario.vm(PlayerViewModel::class.java).uiState.value.isPinRequired)
        rule.onNodeWithText("Resuming from 00:01").assertExists()
    }

    @Test
    fun liveFavoriteTogglesAndPersists() {
        val scenario = launch("live", 101)
        until { runCatching { scenario.vm(LivePlayerViewModel::class.java).uiState.value.player != null }.getOrDefault(false) }
        scenario.vm(LivePlayerViewModel::class.java).toggleFavorite()
        until { scenario.vm(LivePlayerViewModel::class.java).uiState.value.isFavorite }
        val stored = runBlocking { stands.app.favoritesStore.data.first() }.getFavoritesByUserOrDefault(
            runBlocking { stands.app.activeAccount()!!.id }, null)
        assertEquals(listOf(101, 102), stored.itemsList.map { it.channelId })
    }

    @Test
    fun upAndDownStepTheChannelWithinTheCategory() {
        val scenario = launch("live", 101)
        until { runCatching { scenario.vm(LivePlayerViewModel::class.java).uiState.value.extendedRetries }.getOrDefault(false) }
        scenario.vm(LivePlayerViewModel::class.java).stepChannel(1)
        until { scenario.vm(LivePlayerViewModel::class.java).uiState.value.channel?.id == 102 }
        scenario.vm(LivePlayerViewModel::class.java).stepChannel(1)
        until { scenario.vm(LivePlayerViewModel::class.java).uiState.value.channel?.id == 101 }
        assertEquals(101, scenario.vm(LivePlayerViewModel::class.java).uiState.value.channel?.id)
    }

    @Test
    fun plusOnTheLastChannelOfACategoryWrapsToItsFirst() {
        val scenario = launch("live", 102)
        until { runCatching { scenario.vm(LivePlayerViewModel::class.java).uiState.value.extendedRetries }.getOrDefault(false) }
        // the button row scrolls sideways on a narrow screen
        rule.onNode(hasScrollAction(), useUnmergedTree = true).performTouchInput { swipeLeft() }
        frames()
        rule.onNodeWithText("+").performClick()
        until { scenario.vm(LivePlayerViewModel::class.java).uiState.value.channel?.id == 101 }
        assertEquals(101, scenario.vm(LivePlayerViewModel::class.java).uiState.value.channel?.id)
    }

    @Test
    fun savedLanguagesAreTheCreatedPlayersPreferredOnes() {
        stands.app.settings.edit().putString("audio_lang", "pt").putString("text_lang", "").commit()
        val scenario = launch("live", 101)
        until { runCatching { scenario.vm(LivePlayerViewModel::class.java).uiState.value.player != null }.getOrDefault(false) }
        val parameters = scenario.vm(LivePlayerViewModel::class.java).uiState.value.player!!.trackSelectionParameters
        assertEquals(listOf("pt"), parameters.preferredAudioLanguages)
        assertEquals(emptyList<String>(), parameters.preferredTextLanguages)
    }

    @Test
    fun formatTimeEdges() {
        assertEquals("00:00", formatTime(-5))
        assertEquals("00:00", formatTime(999))
        assertEquals("01:05", formatTime(65_000))
        assertEquals("1:02:05", formatTime(3_725_000))
        assertEquals("25:00:00", formatTime(90_000_000))
    }

    @Test
    fun seriesEpisodeShowsTheStrippedTitleAndOffersTheNextEpisode() {
        val scenario = launch("series", 301)
        rule.onNodeWithText("Harbour Lights  T01E01").let { until { runCatching { it.assertExists() }.isSuccess } }
        rule.onNodeWithText("Harbour Lights  T01E01").assertExists()
        until { runCatching { scenario.vm(PlayerViewModel::class.java).uiState.value.nextEpisode != null }.getOrDefault(false) }
        rule.onNodeWithText("Next: Harbour Lights - S01E02 in 10 s").assertExists()
        rule.mainClock.advanceTimeBy(3_000)
        frames()
        rule.onNodeWithText("Next: Harbour Lights - S01E02 in 7 s").assertExists()
        rule.mainClock.advanceTimeBy(7_100)
        until { scenario.vm(PlayerViewModel::class.java).uiState.value.item?.id == 3012 }
        assertEquals(null, scenario.vm(PlayerViewModel::class.java).uiState.value.nextEpisode)
    }

    @Test
    fun brokenLiveStreamCountsReconnectAttemptsThenShowsUnavailable() {
        val scenario = launch("live", 104)
        until { runCatching { scenario.vm(LivePlayerViewModel::class.java).uiState.value.isReconnecting }.getOrDefault(false) }
        rule.onNodeWithText("Reconnecting… attempt 1 of 3").assertExists()
        until { scenario.vm(LivePlayerViewModel::class.java).uiState.value.isContentUnavailable }
        assertEquals(3, scenario.vm(LivePlayerViewModel::class.java).uiState.value.reconnectAttempt)
        rule.onNodeWithContentDescription("Content unavailable").assertExists()
    }

    private fun key(code: Int) = androidx.compose.ui.input.key.KeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))

    @Test
    fun osdKeysOpenSettingsEpgAndCategoriesAndItHidesAfterInactivity() {
        val scenario = launch("live", 101)
        until { runCatching { scenario.vm(LivePlayerViewModel::class.java).uiState.value.player != null }.getOrDefault(false) }
        val osd = scenario.vm(com.torbevio.cbplayer.feature.player.osd.OsdViewModel::class.java)
        assertTrue(osd.onKeyEvent(key(android.view.KeyEvent.KEYCODE_MENU)))
        frames()
        rule.onNodeWithText("The OSD hides after 5 s without a key").assertExists()
        assertTrue(osd.onKeyEvent(key(android.view.KeyEvent.KEYCODE_BACK)))
        assertFalse(osd.uiState.value.isSettingsVisible)
        assertTrue(osd.onKeyEvent(key(android.view.KeyEvent.KEYCODE_GUIDE)))
        until { osd.uiState.value.epg.isNotEmpty() }
        rule.onNodeWithText("2026-12-18 08:00:00  Morning News").assertExists()
        assertTrue(osd.onKeyEvent(key(android.view.KeyEvent.KEYCODE_DPAD_LEFT)))
        until { osd.uiState.value.channels.isNotEmpty() }
        assertEquals("News", osd.uiState.value.categoryName)
        assertTrue(osd.onKeyEvent(key(android.view.KeyEvent.KEYCODE_PAGE_UP)))
        until { osd.uiState.value.categoryName == "Adults" }
        assertEquals(listOf(103, 104), osd.uiState.value.channels.map { it.id })
        assertFalse(osd.onKeyEvent(key(android.view.KeyEvent.KEYCODE_A)))
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertFalse(osd.uiState.value.isChannelListVisible || osd.uiState.value.isEpgVisible)
    }

    @Test
    fun expiredSubscriptionShowsTheAlertAndDismissLeaves() {
        runBlocking {
            stands.app.saveAccount(com.torbevio.cbplayer.core.cache.Account.newBuilder().setFields("old@x", "old", "old", stands.panel.url, "Old").build())
            stands.app.accountsStore.updateData { it.toBuilder().setActiveAccountId("old@x").build() }
        }
        val scenario = launch("vod", 201)
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        until { runCatching { scenario.vm(PlayerViewModel::class.java).uiState.value.alertEvent != null }.getOrDefault(false) }
        assertEquals(null, scenario.vm(PlayerViewModel::class.java).uiState.value.player)
        rule.onNodeWithText("Subscription expired").assertExists()
        rule.onNodeWithText("Confirm").performClick()
        frames()
        assertTrue(activity!!.isFinishing)
    }
}
