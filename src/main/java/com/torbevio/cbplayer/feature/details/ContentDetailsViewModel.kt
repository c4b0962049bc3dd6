/*
 * Holds the item chosen for the details screen as a StateFlow. It stays null until select runs,
 * and each call replaces the previous selection.
 */
package com.torbevio.cbplayer.feature.details

import androidx.lifecycle.ViewModel
import app.actions.ContentSelection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The item whose details are shown. */
class ContentDetailsViewModel : ViewModel() {
    private val _selection = MutableStateFlow<ContentSelection?>(null)
    val selection: StateFlow<ContentSelection?> = _selection

    fun select(selection: ContentSelection) {
        _selection.value = selection
    }
}
