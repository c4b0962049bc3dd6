/*
 * Protobuf-lite builder for Account with one setter, which calls copyOnWrite so edits land on the
 * builder's own copy and then passes all five values to the message at once.
 */
package app.actions;

import com.google.protobuf.GeneratedMessageLite;
import com.torbevio.cbplayer.core.cache.Account;

public final class AccountBuilder extends GeneratedMessageLite.Builder<Account, AccountBuilder> {
    public AccountBuilder(Account defaultInstance) {
        super(defaultInstance);
    }

    public AccountBuilder setFields(String id, String username, String password, String serverUrl, String name) {
        copyOnWrite();
        instance.internalSet(id, username, password, serverUrl, name);
        return this;
    }
}
