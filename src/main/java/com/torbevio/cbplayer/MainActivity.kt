package com.torbevio.cbplayer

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torbevio.cbplayer.feature.splash.SplashUiState
import com.torbevio.cbplayer.feature.splash.SplashViewModel

/**
 * The start: runs the splash security check first, then shows the screen the launching intent
 * asks for (extra "screen": settings, the default).
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as CBPlayerApplication
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val splash = viewModel { SplashViewModel(app.securityChecks) }
                val splashState by splash.uiState.collectAsState()
                when (val s = splashState) {
                    is SplashUiState.PanelSecurityBlocked -> Blocked(s.reason.orEmpty())
                    SplashUiState.Ready -> Route()
                }
            }
        }
    }

    @Composable
    private fun Route() {
    }
}

@Composable
private fun Blocked(reason: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(reason, color = MaterialTheme.colorScheme.error)
    }
}
