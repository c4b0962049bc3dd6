/*
 * Loads the panel's series and their categories into one state flow and narrows the visible list
 * to a chosen category. Loading runs as task 19, which calls back into load, and filtering runs as
 * task 18.
 */
package com.torbevio.cbplayer.feature.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.SeriesItem
import app.actions.SeriesUiState
import app.actions.SuspendActionTask
import app.actions.runTask
import com.torbevio.cbplayer.CBPlayerApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The panel's series: categories and the list (label 19 loads both), filtered by category (label 18). */
class SeriesViewModel(private val app: CBPlayerApplication) : ViewModel() {
    private val _uiState = MutableStateFlow(SeriesUiState())
    val uiState: StateFlow<SeriesUiState> = _uiState
    /**
     * Full, unfiltered list, kept for the category filter and exposed through accessAllSeries.
     */
    private var allSeries: List<SeriesItem> = emptyList()

    init {
        // Loading starts as soon as the model is created.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch { runTask<Any?>(SuspendActionTask(this@SeriesViewModel, null, 19)) }
    }

    fun selectCategory(categoryId: String) {
        viewModelScope.launch {
            val series = runTask<List<SeriesItem>>(SuspendActionTask(this@SeriesViewModel, categoryId, null, 18))
            // The selection and its filtered list are set together once task 18 returns.
            _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId, visibleSeries = series)
        }
    }

    /** Load 2 fills the categories, load 3 the series and ends the loading. */
    suspend fun load(label: Int) {
        try {
            // Any label other than 2 loads the series.
            if (label == 2) {
                val categories = app.withPanel { it.categories("series") }.orEmpty()
                _uiState.value = _uiState.value.copy(categories = categories)
            } else {
                allSeries = app.withPanel { it.series() }.orEmpty()
                _uiState.value = _uiState.value.copy(series = allSeries, visibleSeries = allSeries, isLoading = false)
            }
        } catch (e: Exception) {
            // A failure in either step ends loading and shows the message; data loaded earlier
            // stays.
            _uiState.value = _uiState.value.copy(isLoading = false, hasError = true, errorMessage = e.message)
        }
    }

    /**
     * Static bridges that let code outside the class read the full list and write the state flow.
     */
    companion object {
        @JvmStatic fun accessAllSeries(model: SeriesViewModel): Iterable<SeriesItem> = model.allSeries

        @JvmStatic fun accessUiState(model: SeriesViewModel): MutableStateFlow<SeriesUiState> = model._uiState
    }
}
