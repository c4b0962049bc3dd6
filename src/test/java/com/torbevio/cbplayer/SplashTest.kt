/*
 * Checks the splash security block two ways: through the application's securityChecks flow with
 * the real activity, and directly on SplashViewModel with a test flow.
 */
package com.torbevio.cbplayer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.actions.SecurityCheck
import com.torbevio.cbplayer.feature.splash.SplashUiState
import com.torbevio.cbplayer.feature.splash.SplashViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun securityBlockShowsTheReasonInsteadOfTheScreens() {
        val app = rule.activity.application as CBPlayerApplication
        // Setting the app-wide flow is expected to replace the screens with the reason text.
        app.securityChecks.value = SecurityCheck("Device blocked by the panel")
        rule.onNodeWithText("Device blocked by the panel").assertExists()
    }

    @Test
    fun nullResultLeavesTheState() = runBlocking {
        val checks = MutableStateFlow<SecurityCheck?>(null)
        val vm = SplashViewModel(checks)
        // Idling the main looper lets the view model's coroutine start collecting, so the null
        // value has been seen before the Ready check.
        ShadowLooper.idleMainLooper()
        assertEquals(SplashUiState.Ready, vm.uiState.value)
        checks.value = SecurityCheck("panel blocked")
        ShadowLooper.idleMainLooper()
        assertEquals(
            SplashUiState.PanelSecurityBlocked("panel blocked"),
            vm.uiState.first { it != SplashUiState.Ready }
        )
    }
}
