package com.torbevio.cbplayer.core.cache;

import app.actions.AccountsStateBuilder;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** The saved accounts and the active one's id (protobuf-lite: 1 repeated Account, 2 string). */
public final class AccountsState extends GeneratedMessageLite<AccountsState, AccountsStateBuilder> {
    private static final AccountsState DEFAULT_INSTANCE = new AccountsState();
    private static volatile Parser<AccountsState> PARSER;

    static {
        registerDefaultInstance(AccountsState.class, DEFAULT_INSTANCE);
    }

    private Internal.ProtobufList<Account> accounts_ = emptyProtobufList();
    private String activeAccountId_ = "";

    public List<Account> getAccountsList() { return accounts_; }
    public String getActiveAccountId() { return activeAccountId_; }

    /** Mutators for {@link AccountsStateBuilder}, called on its private copy only. */
    public void internalSetActiveAccountId(String value) { activeAccountId_ = value; }

    public void internalAddAccount(Account value) { mutableAccounts().add(value); }

    public void internalRemoveAccount(int index) { mutableAccounts().remove(index); }

    private Internal.ProtobufList<Account> mutableAccounts() {
        if (!accounts_.isModifiable()) {
            accounts_ = mutableCopy(accounts_);
        }
        return accounts_;
    }

    public static AccountsState getDefaultInstance() { return DEFAULT_INSTANCE; }

    public static AccountsState parseFrom(InputStream input) throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: return new AccountsState();
            case NEW_BUILDER: return new AccountsStateBuilder(DEFAULT_INSTANCE);
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u001b\u0002\u0208",
                        new Object[] {"accounts_", Account.class, "activeAccountId_"});
            case GET_DEFAULT_INSTANCE: return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<AccountsState> parser = PARSER;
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
