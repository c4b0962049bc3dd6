package com.torbevio.cbplayer.core.cache;

import app.actions.UserLiveFavoritesBuilder;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;
import java.util.List;

/** One user's favorite channels, newest first (protobuf-lite: 1 repeated LiveFavoriteItem). */
public final class UserLiveFavorites extends GeneratedMessageLite<UserLiveFavorites, UserLiveFavoritesBuilder> {
    private static final UserLiveFavorites DEFAULT_INSTANCE = new UserLiveFavorites();
    private static volatile Parser<UserLiveFavorites> PARSER;

    static {
        registerDefaultInstance(UserLiveFavorites.class, DEFAULT_INSTANCE);
    }

    private Internal.ProtobufList<LiveFavoriteItem> items_ = emptyProtobufList();

    public List<LiveFavoriteItem> getItemsList() { return items_; }

    /** Mutators for {@link UserLiveFavoritesBuilder}, called on its private copy only. */
    public void internalClearItems() { items_ = emptyProtobufList(); }

    public void internalAddAllItems(Iterable<? extends LiveFavoriteItem> values) {
        if (!items_.isModifiable()) {
            items_ = mutableCopy(items_);
        }
        addAll(values, items_);
    }

    public static UserLiveFavorites getDefaultInstance() { return DEFAULT_INSTANCE; }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new UserLiveFavorites();
            case NEW_BUILDER: return new UserLiveFavoritesBuilder(DEFAULT_INSTANCE);
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b",
                        new Object[] {"items_", LiveFavoriteItem.class});
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<UserLiveFavorites> parser = PARSER;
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
