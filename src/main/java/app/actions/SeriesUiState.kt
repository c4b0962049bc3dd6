/*
 * Holds one immutable snapshot of a series catalogue screen: its category and series lists,
 * selection, search, paging, view mode, kids and parental filters, and loading and error flags.
 * Every field has a default, so a call with no arguments gives an idle, empty screen. A change
 * means building a new instance, either with the data class's own copy or with the companion's
 * mask-driven copy, which needs no named or default arguments. Both follow the declared field
 * order, and the companion's bit numbering depends on that order.
 */
package app.actions

import com.torbevio.cbplayer.core.panel.Category

/** A series catalogue screen's state, filled by the two panel loads. */
data class SeriesUiState(
    val categories: List<Category> = emptyList(),
    val series: List<SeriesItem> = emptyList(),
    val isLoading: Boolean = false,
    val selectedCategoryId: String? = null,
    val visibleSeries: List<SeriesItem> = emptyList(),
    val errorMessage: String? = null,
    val searchQuery: String? = null,
    val isSearching: Boolean = false,
    val showSearch: Boolean = false,
    val page: Int = 0,
    val totalPages: Int = 0,
    val recentSeries: List<SeriesItem> = emptyList(),
    val favoriteSeries: List<SeriesItem> = emptyList(),
    val selectedSeason: Int? = null,
    val isFavoritesSelected: Boolean = false,
    val isRecentSelected: Boolean = false,
    val isGridView: Boolean = false,
    val focusedSeriesId: Int? = null,
    val sortOrder: String? = null,
    val showSortDialog: Boolean = false,
    val continueWatching: List<SeriesItem> = emptyList(),
    val lastPlayedId: Int? = null,
    val isKidsMode: Boolean = false,
    val blockedCategories: Set<String> = emptySet(),
    val allowedCategories: Set<String> = emptySet(),
    val isParentalLocked: Boolean = false,
    val heroSeries: SeriesItem? = null,
    val backdropUrl: String? = null,
    val panelLogoUrl: String? = null,
    val isRefreshing: Boolean = false,
    val hasError: Boolean = false,
    val selectedSeries: SeriesItem? = null,
) {
    /**
     * The 32 fields map to bits 0 to 31 in declaration order, so one Int mask covers them exactly,
     * and bit 31 is the sign bit. A mask of -1 returns a field-for-field copy of state. A slot's
     * argument is read and cast only when its bit is clear, so arguments in kept slots are ignored
     * and may be null or any object. Example: mask = -1 xor (1 shl 2) xor (1 shl 9), with f2 =
     * true and f9 = 3, keeps every field but sets isLoading = true and page = 3. A wrong class in
     * a taken String?, Int? or SeriesItem? slot throws ClassCastException; List and Set casts
     * check only the outer type.
     */
    companion object {
        /** Java's copy: a set bit i of [mask] keeps the state's own field i, a clear one takes argument i. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun copy(
            state: SeriesUiState,
            f0: Any?, f1: Any?, f2: Boolean, f3: Any?, f4: Any?, f5: Any?, f6: Any?, f7: Boolean, f8: Boolean,
            f9: Int, f10: Int, f11: Any?, f12: Any?, f13: Any?, f14: Boolean, f15: Boolean, f16: Boolean, f17: Any?,
            f18: Any?, f19: Boolean, f20: Any?, f21: Any?, f22: Boolean, f23: Any?, f24: Any?, f25: Boolean,
            f26: Any?, f27: Any?, f28: Any?, f29: Boolean, f30: Boolean, f31: Any?,
            mask: Int
        ): SeriesUiState = SeriesUiState(
            if (mask and (1 shl 0) != 0) state.categories else f0 as List<Category>,
            if (mask and (1 shl 1) != 0) state.series else f1 as List<SeriesItem>,
            if (mask and (1 shl 2) != 0) state.isLoading else f2,
            if (mask and (1 shl 3) != 0) state.selectedCategoryId else f3 as String?,
            if (mask and (1 shl 4) != 0) state.visibleSeries else f4 as List<SeriesItem>,
            if (mask and (1 shl 5) != 0) state.errorMessage else f5 as String?,
            if (mask and (1 shl 6) != 0) state.searchQuery else f6 as String?,
            if (mask and (1 shl 7) != 0) state.isSearching else f7,
            if (mask and (1 shl 8) != 0) state.showSearch else f8,
            if (mask and (1 shl 9) != 0) state.page else f9,
            if (mask and (1 shl 10) != 0) state.totalPages else f10,
            if (mask and (1 shl 11) != 0) state.recentSeries else f11 as List<SeriesItem>,
            if (mask and (1 shl 12) != 0) state.favoriteSeries else f12 as List<SeriesItem>,
            if (mask and (1 shl 13) != 0) state.selectedSeason else f13 as Int?,
            if (mask and (1 shl 14) != 0) state.isFavoritesSelected else f14,
            if (mask and (1 shl 15) != 0) state.isRecentSelected else f15,
            if (mask and (1 shl 16) != 0) state.isGridView else f16,
            if (mask and (1 shl 17) != 0) state.focusedSeriesId else f17 as Int?,
            if (mask and (1 shl 18) != 0) state.sortOrder else f18 as String?,
            if (mask and (1 shl 19) != 0) state.showSortDialog else f19,
            if (mask and (1 shl 20) != 0) state.continueWatching else f20 as List<SeriesItem>,
            if (mask and (1 shl 21) != 0) state.lastPlayedId else f21 as Int?,
            if (mask and (1 shl 22) != 0) state.isKidsMode else f22,
            if (mask and (1 shl 23) != 0) state.blockedCategories else f23 as Set<String>,
            if (mask and (1 shl 24) != 0) state.allowedCategories else f24 as Set<String>,
            if (mask and (1 shl 25) != 0) state.isParentalLocked else f25,
            if (mask and (1 shl 26) != 0) state.heroSeries else f26 as SeriesItem?,
            if (mask and (1 shl 27) != 0) state.backdropUrl else f27 as String?,
            if (mask and (1 shl 28) != 0) state.panelLogoUrl else f28 as String?,
            if (mask and (1 shl 29) != 0) state.isRefreshing else f29,
            if (mask and (1 shl 30) != 0) state.hasError else f30,
            if (mask and (1 shl 31) != 0) state.selectedSeries else f31 as SeriesItem?,
        )
    }
}
