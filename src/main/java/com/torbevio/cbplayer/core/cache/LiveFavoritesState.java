package com.torbevio.cbplayer.core.cache;

import app.actions.LiveFavoritesStateBuilder;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;
import java.io.IOException;
import java.io.InputStream;

/** Favorite channels by user key (protobuf-lite: 1 map<string, UserLiveFavorites>). */
public final class LiveFavoritesState extends GeneratedMessageLite<LiveFavoritesState, LiveFavoritesStateBuilder> {
    private static final LiveFavoritesState DEFAULT_INSTANCE = new LiveFavoritesState();
    private static volatile Parser<LiveFavoritesState> PARSER;

    static {
        registerDefaultInstance(LiveFavoritesState.class, DEFAULT_INSTANCE);
    }

    private static final class DefaultEntryHolder {
        static final MapEntryLite<String, UserLiveFavorites> defaultEntry = MapEntryLite.newDefaultInstance(
                WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, UserLiveFavorites.getDefaultInstance());
    }

    private MapFieldLite<String, UserLiveFavorites> favoritesByUser_ = MapFieldLite.emptyMapField();

    public UserLiveFavorites getFavoritesByUserOrDefault(String key, UserLiveFavorites defaultValue) {
        UserLiveFavorites value = favoritesByUser_.get(key);
        return value != null ? value : defaultValue;
    }

    /** Mutator for {@link LiveFavoritesStateBuilder}, called on its private copy only. */
    public void internalPutFavoritesByUser(String key, UserLiveFavorites value) {
        if (!favoritesByUser_.isMutable()) {
            favoritesByUser_ = favoritesByUser_.mutableCopy();
        }
        favoritesByUser_.put(key, value);
    }

    public static LiveFavoritesState getDefaultInstance() { return DEFAULT_INSTANCE; }

    public static LiveFavoritesState parseFrom(InputStream input) throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new LiveFavoritesState();
            case NEW_BUILDER: return new LiveFavoritesStateBuilder(DEFAULT_INSTANCE);
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u00012",
                        new Object[] {"favoritesByUser_", DefaultEntryHolder.defaultEntry});
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<LiveFavoritesState> parser = PARSER;
                if (parser == null) {
                    PARSER = parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: return (byte) 1;
            default: return null;
        }
    }
}
