/*
 * Protobuf-lite builder for AccountsState with three chained edits: set the active account id,
 * append an account, and remove one by index. Each calls copyOnWrite before touching the instance,
 * so the shared default and any message already built keep their contents.
 */
package app.actions;

import com.google.protobuf.GeneratedMessageLite;
import com.torbevio.cbplayer.core.cache.Account;
import com.torbevio.cbplayer.core.cache.AccountsState;

public final class AccountsStateBuilder extends GeneratedMessageLite.Builder<AccountsState, AccountsStateBuilder> {
    public AccountsStateBuilder(AccountsState defaultInstance) {
        super(defaultInstance);
    }

    public AccountsStateBuilder setActiveAccountId(String value) {
        copyOnWrite();
        instance.internalSetActiveAccountId(value);
        return this;
    }

    public AccountsStateBuilder addAccounts(Account value) {
        copyOnWrite();
        instance.internalAddAccount(value);
        return this;
    }

    public AccountsStateBuilder removeAccounts(int index) {
        copyOnWrite();
        instance.internalRemoveAccount(index);
        return this;
    }
}
