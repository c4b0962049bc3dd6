/*
 * Keeps movie lists in MoviesUiState. Creation triggers refresh, which passes label 12 to runTask,
 * and load then fetches vod categories for label 2 or every vod stream for any other label.
 * selectCategory passes a category id with label 11 and shows the returned list as visibleMovies.
 */
package com.torbevio.cbplayer.feature.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.MovieItem
import app.actions.MoviesUiState
import app.actions.SuspendActionTask
import app.actions.runTask
import com.torbevio.cbplayer.CBPlayerApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The panel's movies: categories and the list (label 12 loads both), filtered by category (label 11). */
class MoviesViewModel(private val app: CBPlayerApplication) : ViewModel() {
    private val _uiState = MutableStateFlow(MoviesUiState())
    val uiState: StateFlow<MoviesUiState> = _uiState
    /**
     * The full list is held outside the UI state and is exposed through accessAllMovies.
     */
    private var allMovies: List<MovieItem> = emptyList()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch { runTask<Any?>(SuspendActionTask(this@MoviesViewModel, null, 12)) }
    }

    fun selectCategory(categoryId: String) {
        viewModelScope.launch {
            // Only visibleMovies and the selected id change; the full movies list stays as loaded.
            val movies = runTask<List<MovieItem>>(SuspendActionTask(this@MoviesViewModel, categoryId, null, 11))
            _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId, visibleMovies = movies)
        }
    }

    /** Load 2 fills the categories, load 3 the movies and ends the loading. */
    suspend fun load(label: Int) {
        try {
            if (label == 2) {
                val categories = app.withPanel { it.categories("vod") }.orEmpty()
                // The category load leaves isLoading as it is; only the movie load or an error
                // clears it.
                _uiState.value = _uiState.value.copy(categories = categories)
            } else {
                allMovies = app.withPanel { it.vodStreams() }.orEmpty()
                _uiState.value = _uiState.value.copy(movies = allMovies, visibleMovies = allMovies, isLoading = false)
            }
        } catch (e: Exception) {
            // Any failure ends loading and records the message with hasError.
            _uiState.value = _uiState.value.copy(isLoading = false, hasError = true, errorMessage = e.message)
        }
    }

    companion object {
        @JvmStatic fun accessAllMovies(model: MoviesViewModel): Iterable<MovieItem> = model.allMovies

        @JvmStatic fun accessUiState(model: MoviesViewModel): MutableStateFlow<MoviesUiState> = model._uiState
    }
}
