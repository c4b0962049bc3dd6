package com.torbevio.cbplayer.feature.splash;

import app.MutableUiStateHolder;
import app.actions.SecurityCheck;
import app.UiStateHolder;
import app.ValueCollector;
import app.VoidResult;

import kotlin.coroutines.Continuation;

// Switches the splash screen to the blocked state when a security check result arrives.
public final class SecurityBlockCollector implements ValueCollector {
    public final SplashViewModel viewModel;

    public SecurityBlockCollector(SplashViewModel viewModel) {
        super();
        this.viewModel = viewModel;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        // A value of any other type throws ClassCastException here.
        SecurityCheck check = (SecurityCheck) value;
        // A null result leaves the splash state unchanged.
        if (check != null) {
            UiStateHolder uiState = this.viewModel._uiState;
            ((MutableUiStateHolder) uiState)
                    .update(null, new SplashUiState.PanelSecurityBlocked(check.reason));
        }
        // Returned whether or not the state changed.
        return VoidResult.INSTANCE;
    }
}
