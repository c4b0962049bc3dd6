/*
 * Robolectric UI tests for the screen that MainActivity shows when launched without extras. They
 * cover layout and language choices, the parental PIN, the connection test, switching and removing
 * accounts, and leaving the screen when the account has expired or the device becomes registered.
 * Here the compose clock advances on its own. settle mixes looper idling with real sleeps so
 * background work can finish before waitForIdle. Most settings are reached in two clicks: first
 * the section entry, then the second node with the same text inside it.
 */
package com.torbevio.cbplayer

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stands = Stands()

    @After fun stop() = stands.stop()

    /**
     * also { settle() } gives every test a laid-out screen before its first lookup.
     */
    private fun open(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(stands.app, MainActivity::class.java)).also { settle() }

    /**
     * 40 rounds of 10 ms looper idling plus a 10 ms sleep, about 400 ms of wall time, then
     * waitForIdle for compose.
     */
    private fun settle() {
        repeat(40) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    @Test
    fun visualLayoutIsSavedAndShownAsSubtitle() {
        open()
        rule.onNodeWithText("About").performScrollTo().performClick()
        settle()
        rule.onNodeWithText("Visual layout").performScrollTo().performClick()
        rule.onNodeWithText("Cinematic").performClick()
        rule.onNodeWithText("Save").performClick()
        settle()
        rule.onNodeWithText("Cinematic").assertExists()
        assertEquals("cinematic", stands.app.settings.getString("visual_layout", ""))
    }

    @Test
    fun parentalOffNeedsTheRightPin() {
        stands.app.settings.edit().putBoolean("parental_enabled", true).putString("parental_pin", "4321").commit()
        open()
        rule.onNodeWithText("Parental control").performScrollTo().performClick()
        settle()
        rule.onAllNodesWithText("Parental control")[1].performScrollTo().performClick()
        // The wrong PIN 1234 must leave parental control on.
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Confirm").performClick()
        settle()
        assertTrue(stands.app.settings.getBoolean("parental_enabled", false))
        // Replacing the text, rather than adding to it, leaves exactly 4321 in the field.
        rule.onNode(hasSetTextAction()).performTextReplacement("4321")
        settle()
        rule.onNodeWithText("Confirm").performClick()
        settle()
        assertFalse(stands.app.settings.getBoolean("parental_enabled", true))
    }

    @Test
    fun speedTestShowsTheBandOfTheMeasuredSpeed() {
        open()
        rule.onNodeWithText("Connection test").performScrollTo().performClick()
        settle()
        rule.onAllNodesWithText("Connection test")[1].performScrollTo().performClick()
        // Ten settle rounds, about 4 s, give the measurement time to finish.
        repeat(10) { settle() }
        rule.onNodeWithText("Quality:", substring = true).performScrollTo().assertExists()
    }

    @Test
    fun expiredAccountLeavesTheScreen() {
        stands.app.settings.edit().clear().commit()
        runBlocking {
            stands.app.saveAccount(
                Account.newBuilder().setFields("old@x", "old", "old", stands.panel.url, "Old").build()
            )
            stands.app.accountsStore.updateData { it.toBuilder().setActiveAccountId("old@x").build() }
        }
        var activity: MainActivity? = null
        open().onActivity { activity = it }
        repeat(5) { settle() }
        assertTrue(activity!!.isFinishing)
    }

    /**
     * Captures the activity once and returns a check to be read later, so a caller can test
     * isFinishing after the screen asks to close.
     */
    private fun finishing(scenario: ActivityScenario<MainActivity>): () -> Boolean {
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        return { activity!!.isFinishing }
    }

    @Test
    fun switchingAccountMakesItActiveAndReturnsToTheCaller() {
        runBlocking {
            stands.app.saveAccount(
                Account.newBuilder().setFields("guest@s", "guest", "guest", stands.panel.url, "Guest").build()
            )
        }
        val finished = finishing(open())
        rule.onNodeWithText("Account").performScrollTo().performClick()
        settle()
        rule.onAllNodesWithText("Account")[1].performScrollTo().performClick()
        settle()
        rule.onNodeWithText("Guest").performClick()
        repeat(5) { settle() }
        // The expected active id is the username, then @, then the panel url.
        assertEquals("guest@" + stands.panel.url, runBlocking { stands.app.activeAccount()!!.id })
        assertTrue(finished())
    }

    @Test
    fun unregisteredDeviceThatTheBackendLaterRegistersLeavesTheScreen() {
        // Marks this device unregistered in the backend data and refreshes provisioning before
        // launch, so the screen stays open. After registered flips to true, the test expects the
        // screen to notice and finish within 5 s of looper time.
        val devices = stands.backend.data["devices"].asJsonObject
        devices.add(stands.app.deviceId, JsonObject().apply { addProperty("registered", false) })
        runBlocking { stands.app.refreshProvisioning() }
        val finished = finishing(open())
        assertFalse(finished())
        devices[stands.app.deviceId].asJsonObject.addProperty("registered", true)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        repeat(3) { settle() }
        assertTrue(finished())
    }

    @Test
    fun newAppLanguageRestartsTheApp() {
        open()
        rule.onNodeWithText("About").performScrollTo().performClick()
        settle()
        rule.onNodeWithText("App language").performScrollTo().performClick()
        rule.onNodeWithText("Español").performClick()
        rule.onNodeWithText("Save").performClick()
        settle()
        val restart = Shadows.shadowOf(stands.app).nextStartedActivity
        // Masking with CLEAR_TASK checks that this flag is set, whatever other flags the restart
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertEquals("es", stands.app.settings.getString("app_language", ""))
    }

    @Test
    fun removingTheLastAccountDeletesItsProvisioningAndLogsOut() {
        val scenario = open()
        val finished = finishing(scenario)
        rule.onNodeWithText("Account").performScrollTo().performClick()
        settle()
        rule.onAllNodesWithText("Account")[1].performScrollTo().performClick()
        settle()
        // The account is removed through the view model, not the UI. single() fails unless exactly
        // one delete request reached the backend, and that request must carry this device id and
        // the username demo.
        scenario.onActivity { ViewModelProvider(it)[SettingsViewModel::class.java].removeAccount("Demo") }
        repeat(5) { settle() }
        val request = stands.backend.deleteRequests.single()
        assertEquals(stands.app.deviceId to "demo", request["deviceId"].asString to request["username"].asString)
        rule.onNodeWithText("Demo").assertDoesNotExist()
        assertTrue(finished())
    }
}
