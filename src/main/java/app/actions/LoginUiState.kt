/*
 * Immutable state of the login form: typed username and password with their visibility, server
 * URL, account id and name, status, expiry date and panel name, error text, and the loading,
 * logged-in, success and expired flags. Every field is nullable or defaulted, so LoginUiState() is
 * a blank form.
 */
package app.actions

/** The login form's state; a switch of account fills it from the saved credentials. */
data class LoginUiState(
    val username: String? = null,
    val password: String? = null,
    val passwordVisible: Boolean = false,
    val status: String? = null,
    val expiryDate: String? = null,
    val panelName: String? = null,
    val errorMessage: String? = null,
    val errorDetails: String? = null,
    val loginReason: String? = null,
    val accountId: String? = null,
    val isLoggedIn: Boolean = false,
    val isLoading: Boolean = false,
    val serverUrl: String? = null,
    val accountName: String? = null,
    val loginSuccess: Boolean = false,
    val isExpired: Boolean = false,
) {
    /**
     * There are sixteen slots on bits 0 to 15, so a mask of 65535 keeps everything. A mask of
     * 65532, with bits 0 and 1 clear, takes username and password from f0 and f1 and keeps the
     * rest. A taken String slot accepts null, but a non-String value there throws at the cast.
     */
    companion object {
        /** Java's copy: a set bit i of [mask] keeps the state's own field i, a clear one takes argument i. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun copy(
            state: LoginUiState,
            f0: Any?, f1: Any?, f2: Boolean, f3: Any?, f4: Any?, f5: Any?, f6: Any?, f7: Any?, f8: Any?, f9: Any?,
            f10: Boolean, f11: Boolean, f12: Any?, f13: Any?, f14: Boolean, f15: Boolean,
            mask: Int
        ): LoginUiState = LoginUiState(
            if (mask and (1 shl 0) != 0) state.username else f0 as String?,
            if (mask and (1 shl 1) != 0) state.password else f1 as String?,
            if (mask and (1 shl 2) != 0) state.passwordVisible else f2,
            if (mask and (1 shl 3) != 0) state.status else f3 as String?,
            if (mask and (1 shl 4) != 0) state.expiryDate else f4 as String?,
            if (mask and (1 shl 5) != 0) state.panelName else f5 as String?,
            if (mask and (1 shl 6) != 0) state.errorMessage else f6 as String?,
            if (mask and (1 shl 7) != 0) state.errorDetails else f7 as String?,
            if (mask and (1 shl 8) != 0) state.loginReason else f8 as String?,
            if (mask and (1 shl 9) != 0) state.accountId else f9 as String?,
            if (mask and (1 shl 10) != 0) state.isLoggedIn else f10,
            if (mask and (1 shl 11) != 0) state.isLoading else f11,
            if (mask and (1 shl 12) != 0) state.serverUrl else f12 as String?,
            if (mask and (1 shl 13) != 0) state.accountName else f13 as String?,
            if (mask and (1 shl 14) != 0) state.loginSuccess else f14,
            if (mask and (1 shl 15) != 0) state.isExpired else f15,
        )
    }
}
