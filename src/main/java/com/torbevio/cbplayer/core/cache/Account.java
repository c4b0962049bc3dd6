package com.torbevio.cbplayer.core.cache;

import app.actions.AccountBuilder;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/** A saved panel account (protobuf-lite message, fields 1-5 as strings). */
public final class Account extends GeneratedMessageLite<Account, AccountBuilder> {
    private static final Account DEFAULT_INSTANCE = new Account();
    private static volatile Parser<Account> PARSER;

    static {
        registerDefaultInstance(Account.class, DEFAULT_INSTANCE);
    }

    private String id_ = "";
    private String username_ = "";
    private String password_ = "";
    private String serverUrl_ = "";
    private String name_ = "";

    public String getId() { return id_; }
    public String getUsername() { return username_; }
    public String getPassword() { return password_; }
    public String getServerUrl() { return serverUrl_; }
    public String getName() { return name_; }

    /** Mutators for {@link AccountBuilder}, called on its private copy only. */
    public void internalSet(String id, String username, String password, String serverUrl, String name) {
        id_ = id;
        username_ = username;
        password_ = password;
        serverUrl_ = serverUrl;
        name_ = name;
    }

    public static AccountBuilder newBuilder() { return DEFAULT_INSTANCE.createBuilder(); }

    public static Account getDefaultInstance() { return DEFAULT_INSTANCE; }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new Account();
            case NEW_BUILDER: return new AccountBuilder(DEFAULT_INSTANCE);
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000"
                        + "\u0001\u0208\u0002\u0208\u0003\u0208\u0004\u0208\u0005\u0208",
                        new Object[] {"id_", "username_", "password_", "serverUrl_", "name_"});
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<Account> parser = PARSER;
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
