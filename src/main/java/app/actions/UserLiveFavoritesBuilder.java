/*
 * A protobuf-lite builder for UserLiveFavorites. Each mutator calls copyOnWrite before editing, so
 * a message already built from this builder is never changed afterwards.
 */
package app.actions;

import com.google.protobuf.GeneratedMessageLite;
import com.torbevio.cbplayer.core.cache.LiveFavoriteItem;
import com.torbevio.cbplayer.core.cache.UserLiveFavorites;

public final class UserLiveFavoritesBuilder
        extends GeneratedMessageLite.Builder<UserLiveFavorites, UserLiveFavoritesBuilder> {
    public UserLiveFavoritesBuilder(UserLiveFavorites defaultInstance) {
        super(defaultInstance);
    }

    public UserLiveFavoritesBuilder clearItems() {
        copyOnWrite();
        instance.internalClearItems();
        return this;
    }

    public UserLiveFavoritesBuilder addAllItems(Iterable<? extends LiveFavoriteItem> values) {
        copyOnWrite();
        instance.internalAddAllItems(values);
        return this;
    }
}
