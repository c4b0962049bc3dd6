/*
 * startLogin checks the form in LoginUiState, asks the panel for user_info on the IO dispatcher,
 * and only when auth is 1 builds and saves an Account. For reason "account_switch" it also marks
 * that account active in the accounts store. The outcome, either success with status and expiry or
 * failure with a message, replaces the UI state in one write at the end of the coroutine. The
 * companion exposes the private state, startLogin and the application context outside the class.
 */
package com.torbevio.cbplayer.feature.login

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.LoginUiState
import com.cbplayer.testecb.R
import com.torbevio.cbplayer.CBPlayerApplication
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.panel.PanelClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Logs in against the panel with the form's credentials and saves the account. */
class LoginViewModel(private val app: CBPlayerApplication) : ViewModel() {
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState

    private fun startLogin(reason: String) {
        val s = _uiState.value
        // require throws before the coroutine starts, so the caller gets this error and the catch
        // block below does not.
        require(!s.username.isNullOrBlank() && !s.serverUrl.isNullOrBlank()) { "missing username or server" }
        // These assertions hold because require has just checked both values.
        val server = s.serverUrl!!
        val user = s.username!!
        viewModelScope.launch {
            val next = try {
                val info = withContext(Dispatchers.IO) { PanelClient(server, user, s.password.orEmpty()).userInfo() }
                // A refused login throws here and goes to the catch branch, so no account is
                // saved.
                check(info.auth == 1) { "login refused by the panel" }
                // Example: user "ann" on server "srv" gives id "ann@srv", so the same user on the
                // same server URL always maps to one id.
                val id = "$user@$server"
                val account = Account.newBuilder()
                    .setFields(id, user, s.password.orEmpty(), server, s.accountName.orEmpty())
                    .build()
                app.saveAccount(account)
                if (reason == "account_switch") {
                    app.accountsStore.updateData { it.toBuilder().setActiveAccountId(id).build() }
                }
                _uiState.value.copy(
                    isLoading = false, loginSuccess = true, isLoggedIn = true,
                    status = info.status, expiryDate = info.expDate, isExpired = info.isExpired(),
                    loginReason = reason, accountId = id, errorMessage = null
                )
            } catch (e: Exception) {
                // Failed switches wrap the message in a string resource; other failures show the
                // raw message, which may be null.
                val message = if (reason == "account_switch") {
                    app.getString(R.string.error_switching_account_detail, e.message.orEmpty())
                } else {
                    e.message
                }
                _uiState.value.copy(isLoading = false, loginSuccess = false, errorMessage = message)
            }
            // The state is written only after the try or catch has produced its copy.
            _uiState.value = next
        }
    }

    companion object {
        @JvmStatic fun accessUiState(model: LoginViewModel): MutableStateFlow<LoginUiState> = model._uiState

        @JvmStatic fun accessStartLogin(model: LoginViewModel, reason: String) = model.startLogin(reason)

        @JvmStatic fun accessContext(model: LoginViewModel): Context = model.app
    }
}
