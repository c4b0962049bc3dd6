/*
 * Holds the splash screen's state as a StateFlow that starts at Ready. The init block hands each
 * value of the injected security-check flow to SecurityBlockCollector, which receives this view
 * model and so can write _uiState.
 */
package com.torbevio.cbplayer.feature.splash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.SecurityCheck
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

sealed interface SplashUiState {
    data object Ready : SplashUiState
    data class PanelSecurityBlocked(val reason: String?) : SplashUiState
}

/** Runs first: collects the app's security-check results and turns a block into its state. */
class SplashViewModel(securityChecks: Flow<SecurityCheck?>) : ViewModel() {
    @JvmField
    val _uiState = MutableStateFlow<SplashUiState>(SplashUiState.Ready)
    val uiState: StateFlow<SplashUiState> get() = _uiState

    init {
        // Collection runs in viewModelScope, so it stops when the view model is cleared.
        viewModelScope.launch { securityChecks.collect(SecurityBlockCollector(this@SplashViewModel)) }
    }
}
