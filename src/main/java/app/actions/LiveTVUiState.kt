/*
 * Immutable snapshot of the live TV screen. It holds the catalogue data (categories, all channels,
 * the visible ones, EPG), selection and focus, search, favourites and recents, preview and
 * fullscreen flags, kids and parental filters, and loading and error flags. Every field has a
 * default, so LiveTVUiState() is an empty state. Changes are made by copying, either with the data
 * class copy or with the companion's mask-driven copy, which rebuilds the whole state from 29
 * field slots.
 */
package app.actions

import com.torbevio.cbplayer.core.panel.Category
import com.torbevio.cbplayer.core.panel.EpgEntry

/** The live TV screen's state, filled by the two panel loads. */
data class LiveTVUiState(
    val categories: List<Category> = emptyList(),
    val channels: List<LiveChannel> = emptyList(),
    val selectedCategoryId: String? = null,
    val visibleChannels: List<LiveChannel> = emptyList(),
    val selectedChannel: LiveChannel? = null,
    val epg: List<EpgEntry> = emptyList(),
    val errorMessage: String? = null,
    val searchQuery: String? = null,
    val isLoadingCategories: Boolean = false,
    val isLoadingChannels: Boolean = false,
    val isSearching: Boolean = false,
    val favorites: List<LiveChannel> = emptyList(),
    val recentChannels: List<LiveChannel> = emptyList(),
    val previewUrl: String? = null,
    val isPreviewPlaying: Boolean = false,
    val isFullscreen: Boolean = false,
    val panelLogoUrl: String? = null,
    val backdropUrl: String? = null,
    val isKidsMode: Boolean = false,
    val isParentalLocked: Boolean = false,
    val showSearch: Boolean = false,
    val isGridView: Boolean = false,
    val blockedCategories: Set<String> = emptySet(),
    val allowedCategories: Set<String> = emptySet(),
    val isRefreshing: Boolean = false,
    val focusedChannelId: Int? = null,
    val sortOrder: String? = null,
    val hasError: Boolean = false,
    val lastChannel: LiveChannel? = null,
) {
    /**
     * copy walks the 29 slots in declaration order, and bit i of mask, from 0 to 28, decides slot
     * i. Passing (1 shl 29) - 1 = 536870911 returns an equal state. Clearing bit 6 as well gives
     * 536870847, which replaces only errorMessage with f6. Arguments in kept slots are ignored,
     * but the Boolean ones still need a value. A taken slot is cast to its field type: null for a
     * non-null list or set, or a value of the wrong class, throws at the cast, while list element
     * types go unchecked.
     */
    companion object {
        /** Java's copy: a set bit i of [mask] keeps the state's own field i, a clear one takes argument i. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun copy(
            state: LiveTVUiState,
            f0: Any?, f1: Any?, f2: Any?, f3: Any?, f4: Any?, f5: Any?, f6: Any?, f7: Any?, f8: Boolean,
            f9: Boolean, f10: Boolean, f11: Any?, f12: Any?, f13: Any?, f14: Boolean, f15: Boolean, f16: Any?,
            f17: Any?, f18: Boolean, f19: Boolean, f20: Boolean, f21: Boolean, f22: Any?, f23: Any?, f24: Boolean,
            f25: Any?, f26: Any?, f27: Boolean, f28: Any?,
            mask: Int
        ): LiveTVUiState = LiveTVUiState(
            if (mask and (1 shl 0) != 0) state.categories else f0 as List<Category>,
            if (mask and (1 shl 1) != 0) state.channels else f1 as List<LiveChannel>,
            if (mask and (1 shl 2) != 0) state.selectedCategoryId else f2 as String?,
            if (mask and (1 shl 3) != 0) state.visibleChannels else f3 as List<LiveChannel>,
            if (mask and (1 shl 4) != 0) state.selectedChannel else f4 as LiveChannel?,
            if (mask and (1 shl 5) != 0) state.epg else f5 as List<EpgEntry>,
            if (mask and (1 shl 6) != 0) state.errorMessage else f6 as String?,
            if (mask and (1 shl 7) != 0) state.searchQuery else f7 as String?,
            if (mask and (1 shl 8) != 0) state.isLoadingCategories else f8,
            if (mask and (1 shl 9) != 0) state.isLoadingChannels else f9,
            if (mask and (1 shl 10) != 0) state.isSearching else f10,
            if (mask and (1 shl 11) != 0) state.favorites else f11 as List<LiveChannel>,
            if (mask and (1 shl 12) != 0) state.recentChannels else f12 as List<LiveChannel>,
            if (mask and (1 shl 13) != 0) state.previewUrl else f13 as String?,
            if (mask and (1 shl 14) != 0) state.isPreviewPlaying else f14,
            if (mask and (1 shl 15) != 0) state.isFullscreen else f15,
            if (mask and (1 shl 16) != 0) state.panelLogoUrl else f16 as String?,
            if (mask and (1 shl 17) != 0) state.backdropUrl else f17 as String?,
            if (mask and (1 shl 18) != 0) state.isKidsMode else f18,
            if (mask and (1 shl 19) != 0) state.isParentalLocked else f19,
            if (mask and (1 shl 20) != 0) state.showSearch else f20,
            if (mask and (1 shl 21) != 0) state.isGridView else f21,
            if (mask and (1 shl 22) != 0) state.blockedCategories else f22 as Set<String>,
            if (mask and (1 shl 23) != 0) state.allowedCategories else f23 as Set<String>,
            if (mask and (1 shl 24) != 0) state.isRefreshing else f24,
            if (mask and (1 shl 25) != 0) state.focusedChannelId else f25 as Int?,
            if (mask and (1 shl 26) != 0) state.sortOrder else f26 as String?,
            if (mask and (1 shl 27) != 0) state.hasError else f27,
            if (mask and (1 shl 28) != 0) state.lastChannel else f28 as LiveChannel?,
        )
    }
}
