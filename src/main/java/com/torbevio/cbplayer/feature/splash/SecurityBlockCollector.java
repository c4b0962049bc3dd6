/*
 * Kotlin flow collector written in Java: each emitted value is cast to a security check and, when
 * non-null, its reason becomes the view model's new UI state.
 */
package com.torbevio.cbplayer.feature.splash;

import app.actions.SecurityCheck;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

// Switches the splash screen to the blocked state when a security check result arrives.
public final class SecurityBlockCollector implements FlowCollector<Object> {
    public final SplashViewModel viewModel;

    public SecurityBlockCollector(SplashViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        // Any non-null emission of another type throws ClassCastException here.
        SecurityCheck check = (SecurityCheck) value;
        if (check != null) {
            this.viewModel._uiState.setValue(new SplashUiState.PanelSecurityBlocked(check.reason));
        }
        // Returns Unit without suspending, so the flow resumes at once.
        return Unit.INSTANCE;
    }
}
