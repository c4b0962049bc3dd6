/*
 * Protobuf-lite builder for LiveFavoritesState whose only edit stores a UserLiveFavorites under a
 * string key, calling copyOnWrite first so messages already built stay unchanged.
 */
package app.actions;

import com.google.protobuf.GeneratedMessageLite;
import com.torbevio.cbplayer.core.cache.LiveFavoritesState;
import com.torbevio.cbplayer.core.cache.UserLiveFavorites;

public final class LiveFavoritesStateBuilder
        extends GeneratedMessageLite.Builder<LiveFavoritesState, LiveFavoritesStateBuilder> {
    public LiveFavoritesStateBuilder(LiveFavoritesState defaultInstance) {
        super(defaultInstance);
    }

    public LiveFavoritesStateBuilder putFavoritesByUser(String key, UserLiveFavorites value) {
        copyOnWrite();
        instance.internalPutFavoritesByUser(key, value);
        return this;
    }
}
