package com.torbevio.cbplayer.core.cache;

import app.actions.LiveFavoriteItemBuilder;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/** A favorite live channel (protobuf-lite: 1 int32 channel id, 2-6 strings). */
public final class LiveFavoriteItem extends GeneratedMessageLite<LiveFavoriteItem, LiveFavoriteItemBuilder> {
    private static final LiveFavoriteItem DEFAULT_INSTANCE = new LiveFavoriteItem();
    private static volatile Parser<LiveFavoriteItem> PARSER;

    static {
        registerDefaultInstance(LiveFavoriteItem.class, DEFAULT_INSTANCE);
    }

    private int channelId_;
    private String channelName_ = "";
    private String logoUrl_ = "";
    private String categoryId_ = "";
    private String userKey_ = "";
    private String streamUrl_ = "";

    public int getChannelId() { return channelId_; }
    public String getChannelName() { return channelName_; }
    public String getLogoUrl() { return logoUrl_; }
    public String getCategoryId() { return categoryId_; }
    public String getUserKey() { return userKey_; }
    public String getStreamUrl() { return streamUrl_; }

    /** Mutators for {@link LiveFavoriteItemBuilder}, called on its private copy only. */
    public void internalSetChannelId(int value) { channelId_ = value; }
    public void internalSetChannelName(String value) { channelName_ = value; }
    public void internalSetLogoUrl(String value) { logoUrl_ = value; }
    public void internalSetCategoryId(String value) { categoryId_ = value; }
    public void internalSetUserKey(String value) { userKey_ = value; }
    public void internalSetStreamUrl(String value) { streamUrl_ = value; }

    public static LiveFavoriteItemBuilder newBuilder() { return DEFAULT_INSTANCE.createBuilder(); }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new LiveFavoriteItem();
            case NEW_BUILDER: return new LiveFavoriteItemBuilder(DEFAULT_INSTANCE);
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000"
                        + "\u0001\u0004\u0002\u0208\u0003\u0208\u0004\u0208\u0005\u0208\u0006\u0208",
                        new Object[] {
                            "channelId_", "channelName_", "logoUrl_", "categoryId_", "userKey_", "streamUrl_"
                        });
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<LiveFavoriteItem> parser = PARSER;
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
