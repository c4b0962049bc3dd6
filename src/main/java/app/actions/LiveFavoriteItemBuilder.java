/*
 * Protobuf-lite builder for LiveFavoriteItem with one chained setter per field: the channel id as
 * an int, then channel name, logo URL, category id, user key and stream URL as strings. Each
 * setter calls copyOnWrite before writing, so the default instance and any message already built
 * from this builder are left as they were.
 */
package app.actions;

import com.google.protobuf.GeneratedMessageLite;
import com.torbevio.cbplayer.core.cache.LiveFavoriteItem;

public final class LiveFavoriteItemBuilder
        extends GeneratedMessageLite.Builder<LiveFavoriteItem, LiveFavoriteItemBuilder> {
    public LiveFavoriteItemBuilder(LiveFavoriteItem defaultInstance) {
        super(defaultInstance);
    }

    public LiveFavoriteItemBuilder setChannelId(int value) {
        copyOnWrite();
        instance.internalSetChannelId(value);
        return this;
    }

    public LiveFavoriteItemBuilder setChannelName(String value) {
        copyOnWrite();
        instance.internalSetChannelName(value);
        return this;
    }

    public LiveFavoriteItemBuilder setLogoUrl(String value) {
        copyOnWrite();
        instance.internalSetLogoUrl(value);
        return this;
    }

    public LiveFavoriteItemBuilder setCategoryId(String value) {
        copyOnWrite();
        instance.internalSetCategoryId(value);
        return this;
    }

    public LiveFavoriteItemBuilder setUserKey(String value) {
        copyOnWrite();
        instance.internalSetUserKey(value);
        return this;
    }

    public LiveFavoriteItemBuilder setStreamUrl(String value) {
        copyOnWrite();
        instance.internalSetStreamUrl(value);
        return this;
    }
}
