/*
 * Backs the settings screen with one state flow built from the app's preferences. Three
 * long-running collectors then keep it current: the accounts store supplies account labels,
 * provisioning supplies branding and registration status, and a poll refreshes provisioning every
 * five seconds until the device is registered. Setters write the preference first and then mirror
 * the value into the state. Panel data fills the category pickers and the subscription flag, and
 * is loaded again after a successful account switch. Accounts are matched by display label, so
 * when two share a label the first one is used.
 */
package com.torbevio.cbplayer.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.actions.AccountCredentials
import app.actions.LanguagePreference
import app.actions.SettingsUiState
import app.actions.SuspendActionTask
import app.actions.UserAgentConfig
import app.actions.runTask
import coil.ImageLoader
import com.cbplayer.testecb.R
import com.torbevio.cbplayer.CBPlayerApplication
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.feature.login.LoginViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceInfo(val deviceId: String)

/** Settings: kept in the app's preferences, accounts in the accounts store, lists from the panel. */
class SettingsViewModel(private val app: CBPlayerApplication) : ViewModel() {
    /**
     * Every preference read and write below goes through this one object.
     */
    private val prefs = app.settings
    private val deviceInfo = DeviceInfo(app.deviceId)
    /**
     * Initial state read synchronously from preferences at construction.
     */
    private val _uiState = MutableStateFlow(load())
    val uiState: StateFlow<SettingsUiState> = _uiState
    /**
     * Set from the panel's user info on each loadPanel.
     */
    private val _subscriptionExpired = MutableStateFlow(false)
    val subscriptionExpired: StateFlow<Boolean> = _subscriptionExpired
    /**
     * Its memory cache is emptied by clearCache.
     */
    val panelImageLoader: ImageLoader = ImageLoader.Builder(app).build()
    /**
     * Latest accounts from the store; used to resolve names in switchAccount and removeAccount and
     * to decide a logout in onActivityResult.
     */
    private var accounts: List<Account> = emptyList()

    init {
        viewModelScope.launch {
            // Each store change relabels every account and finds the active one by id; when none
            // matches, the current account is empty text.
            app.accountsStore.data.collect { state ->
                accounts = state.accountsList
                val active = accounts.firstOrNull { it.id == state.activeAccountId }
                update { it.copy(accounts = accounts.map(::label), currentAccount = active?.let(::label).orEmpty()) }
            }
        }
        viewModelScope.launch {
            // A null provisioning value is skipped, keeping the last values shown.
            app.provisioning.collect { p ->
                if (p == null) return@collect
                update {
                    it.copy(
                        logoUrl = p.logoUrl, backgroundUrl = p.backgroundUrl, recommendEnabled = true,
                        recommendUrl = p.recommendUrl.orEmpty(), sportsScheduleEnabled = p.sportsSchedule,
                        // true only when the device gets registered while this screen is open
                        deviceRegistered = if (p.registered) {
                            // A registered device shows true only right after a false; any other
                            // earlier value becomes null, and an unregistered device always shows
                            // false.
                            if (it.deviceRegistered == false) true else null
                        } else {
                            false
                        }
                    )
                }
            }
        }
        viewModelScope.launch {
            // While this device is not registered, the backend is asked again (label 10), so a registration
            // made on the panel meanwhile reaches the screen
            while (app.provisioning.value?.registered != true) {
                delay(5_000)
                // Runs on IO; the loop ends once provisioning reports registered, or when the
                // model's scope is cancelled.
                withContext(Dispatchers.IO) { app.refreshProvisioning() }
            }
        }
        viewModelScope.launch { loadPanel() }
    }

    private suspend fun loadPanel() {
        try {
            app.withPanel { panel ->
                _subscriptionExpired.value = panel.userInfo().isExpired()
                // Category names per type in this order: index 0 live, 1 vod, 2 series.
                val names = listOf("live", "vod", "series").map { type -> panel.categories(type).map { it.name } }
                update {
                    // The kids pickers offer the same names as the normal ones.
                    it.copy(
                        liveCategories = names[0], vodCategories = names[1], seriesCategories = names[2],
                        kidsLiveCategories = names[0], kidsVodCategories = names[1], kidsSeriesCategories = names[2]
                    )
                }
            }
        } catch (e: Exception) {
            // Any panel failure is shown under the account section title with the exception text.
            showMessage(app.getString(R.string.settings_section_account), e.message.orEmpty())
        }
    }

    /**
     * Missing keys fall back to the given defaults, so the PINs start as 0000 when none is saved.
     * The user agent field starts from the value in memory, not from the saved user_agent
     * preference.
     */
    private fun load() = SettingsUiState(
        visualLayout = prefs.getString("visual_layout", "")!!,
        appLanguage = prefs.getString("app_language", "")!!,
        liteMode = prefs.getBoolean("lite_mode", false),
        blockedLiveCategories = set("blocked_live"), blockedVodCategories = set("blocked_vod"),
        blockedSeriesCategories = set("blocked_series"),
        kidsSectionVisible = prefs.getBoolean("kids_mode", false),
        kidsAllowedLiveCategories = set("kids_allowed_live"), kidsAllowedVodCategories = set("kids_allowed_vod"),
        kidsAllowedSeriesCategories = set("kids_allowed_series"),
        kidsPin = prefs.getString("kids_pin", "0000")!!, kidsExitPinEnabled = prefs.getBoolean("kids_exit_pin", false),
        parentalEnabled = prefs.getBoolean("parental_enabled", false),
        parentalPin = prefs.getString("parental_pin", "0000")!!,
        preferredAudioLanguage = prefs.getString("audio_lang", "")!!,
        preferredTextLanguage = prefs.getString("text_lang", "")!!,
        inputDialogValue = UserAgentConfig.customUserAgent.orEmpty(),
    )

    /**
     * Copies the stored set, since a set returned by SharedPreferences must not be modified.
     */
    private fun set(key: String): Set<String> = prefs.getStringSet(key, emptySet())!!.toSet()

    /**
     * An account with an empty name is shown by its username.
     */
    private fun label(account: Account) = account.name.ifEmpty { account.username }

    private inline fun update(change: (SettingsUiState) -> SettingsUiState) {
        _uiState.value = change(_uiState.value)
    }

    /**
     * apply writes asynchronously; the state update that follows does not wait for the disk.
     */
    private fun save(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    private fun showMessage(title: String, text: String) =
        update { it.copy(showMessageDialog = true, messageDialogTitle = title, messageDialogText = text) }

    /** Back from the login screen: a cancelled login with no account left logs out. */
    fun onActivityResult(result: ActivityResult) {
        // Only a result other than OK with no accounts left leads to a logout.
        if (result.resultCode != Activity.RESULT_OK && accounts.isEmpty()) update { it.copy(loggedOut = true) }
    }

    /** Opens the login screen; without one in this program, the user is logged out to the caller. */
    fun startLogin(context: Context, launcher: ActivityResultLauncher<Intent>) {
        // Clears the launch request first, so it fires once.
        update { it.copy(launchLogin = false) }
        val intent = Intent("com.torbevio.cbplayer.LOGIN").setPackage(context.packageName)
        // Only an activity in this app's own package that answers the LOGIN action is started.
        if (context.packageManager.resolveActivity(intent, 0) != null) {
            launcher.launch(intent)
        } else {
            update { it.copy(loggedOut = true) }
        }
    }

    fun setLiteMode(enabled: Boolean) {
        // Processing is set and cleared within this one call.
        update { it.copy(liteModeProcessing = true) }
        save { putBoolean("lite_mode", enabled) }
        update { it.copy(liteMode = enabled, liteModeProcessing = false, showLiteModeDialog = false) }
    }

    fun dismissLiteModeDialog() = update { it.copy(showLiteModeDialog = false) }

    fun setVisualLayout(layout: String) {
        save { putString("visual_layout", layout) }
        update { it.copy(visualLayout = layout) }
    }

    fun setAppLanguage(code: String) {
        save { putString("app_language", code) }
        // languageChanged is true only when the code differs from the one already in state.
        update { it.copy(languageChanged = code != it.appLanguage, appLanguage = code) }
    }

    fun setBlockedCategories(type: String?, categories: Set<String>) {
        // The key is built from the type, e.g. blocked_live; an unknown type is still saved but
        // leaves the state unchanged.
        save { putStringSet("blocked_$type", categories) }
        update {
            when (type) {
                "live" -> it.copy(blockedLiveCategories = categories)
                "vod" -> it.copy(blockedVodCategories = categories)
                "series" -> it.copy(blockedSeriesCategories = categories)
                else -> it
            }
        }
    }

    fun setKidsAllowedCategories(type: String?, categories: Set<String>) {
        // Same scheme with the kids_allowed_ prefix, e.g. kids_allowed_vod.
        save { putStringSet("kids_allowed_$type", categories) }
        update {
            when (type) {
                "live" -> it.copy(kidsAllowedLiveCategories = categories)
                "vod" -> it.copy(kidsAllowedVodCategories = categories)
                "series" -> it.copy(kidsAllowedSeriesCategories = categories)
                else -> it
            }
        }
    }

    fun clearCache(context: Context) {
        // Deletes the whole cache directory of the given context, then the loader's memory cache,
        // and clears the request flag.
        context.cacheDir.deleteRecursively()
        panelImageLoader.memoryCache?.clear()
        update { it.copy(clearCacheRequested = false) }
    }

    fun openSwitchAccountDialog() = update { it.copy(showSwitchAccountDialog = true) }

    fun dismissSwitchAccountDialog() =
        update { it.copy(showSwitchAccountDialog = false, dialogDismissRequested = false) }

    /** Logs in with the chosen account (label 9); on success it becomes active and the cache is cleared. */
    fun switchAccount(name: String) {
        // Unknown names are ignored.
        val account = accounts.firstOrNull { label(it) == name } ?: return
        viewModelScope.launch {
            update { it.copy(switchingAccount = true, actionPending = true, actionCompleted = false) }
            // A new LoginViewModel performs the login as task 9 with the saved credentials.
            val login = LoginViewModel(app)
            val credentials = AccountCredentials(account.username, account.password, account.serverUrl, account.name)
            runTask<Any?>(SuspendActionTask(login, credentials, null, 9))
            // Suspends until the login model reports that it is no longer loading, then reads its
            // result.
            val result = login.uiState.first { !it.isLoading }
            // On success the dialog closes and a cache clear is requested; on failure the dialog
            // stays open.
            update {
                it.copy(
                    switchingAccount = false, actionPending = false, actionCompleted = result.loginSuccess,
                    showSwitchAccountDialog = !result.loginSuccess, clearCacheRequested = result.loginSuccess
                )
            }
            result.errorMessage?.let { showMessage(app.getString(R.string.settings_section_account), it) }
            // Panel lists and the subscription flag are loaded again for the new account.
            if (result.loginSuccess) loadPanel()
        }
    }

    /** Deletes the account here and its provisioning on the backend (label 23). */
    fun removeAccount(name: String) {
        val account = accounts.firstOrNull { label(it) == name } ?: return
        viewModelScope.launch {
            // Task 23 runs first, on IO; an exception from it ends the coroutine before the local
            // removal.
            withContext(Dispatchers.IO) { runTask<Any?>(SuspendActionTask(this@SettingsViewModel, account, null, 23)) }
            // The account is found by equality in the store's current list, and that index is
            // removed.
            val left = app.accountsStore.updateData { state ->
                val builder = state.toBuilder().removeAccounts(state.accountsList.indexOf(account))
                if (state.activeAccountId == account.id) {
                    // If the removed account was active, the first other account becomes active,
                    // or the id is empty when none is left.
                    builder.setActiveAccountId(state.accountsList.firstOrNull { it != account }?.id.orEmpty())
                }
                builder.build()
            }.accountsList
            // With no account left, the login screen is requested and open dialogs are asked to
            // close.
            if (left.isEmpty()) update { it.copy(launchLogin = true, dialogDismissRequested = true) }
        }
    }

    /**
     * Only the languages passed change; a null argument leaves that language as it is.
     */
    fun setPlayerPreference(audioLanguage: LanguagePreference? = null, textLanguage: LanguagePreference? = null) {
        audioLanguage?.let { l ->
            save { putString("audio_lang", l.code) }
            update { it.copy(preferredAudioLanguage = l.code) }
        }
        textLanguage?.let { l ->
            save { putString("text_lang", l.code) }
            update { it.copy(preferredTextLanguage = l.code) }
        }
    }

    fun setKidsExitPinEnabled(enabled: Boolean) {
        save { putBoolean("kids_exit_pin", enabled) }
        update { it.copy(kidsExitPinEnabled = enabled) }
    }

    fun setKidsPin(pin: String) {
        save { putString("kids_pin", pin) }
        update { it.copy(kidsPin = pin) }
    }

    /** Leaves kids mode with the right PIN; a wrong one keeps the dialog with the retry message. */
    fun disableKidsMode(pin: String) {
        // A wrong PIN only sets the error flag; kids mode stays on.
        if (pin != _uiState.value.kidsPin) return update { it.copy(kidsPinError = true) }
        save { putBoolean("kids_mode", false) }
        update { it.copy(kidsSectionVisible = false, showKidsDisableDialog = false, kidsPinError = false) }
    }

    fun dismissKidsDisableDialog() = update { it.copy(showKidsDisableDialog = false, kidsPinError = false) }

    fun setParentalPin(pin: String) {
        save { putString("parental_pin", pin) }
        update { it.copy(parentalPin = pin) }
    }

    fun setParentalControlEnabled(enabled: Boolean) {
        save { putBoolean("parental_enabled", enabled) }
        update { it.copy(parentalEnabled = enabled) }
    }

    fun confirmMessageDialog() = update { it.copy(showMessageDialog = false) }

    fun dismissMessageDialog() = update { it.copy(showMessageDialog = false) }

    /** Saves the custom user agent of panel requests; blank restores the built-in one. */
    fun submitInputDialog(value: String) {
        // Blank input clears the custom user agent in memory, while the preference keeps the raw
        // text.
        UserAgentConfig.customUserAgent = value.ifBlank { null }
        save { putString("user_agent", value) }
        update { it.copy(showInputDialog = false, inputDialogValue = value) }
    }

    fun dismissInputDialog() = update { it.copy(showInputDialog = false) }

    /** Adds a playlist: name and a panel URL carrying username and password. */
    fun submitFormDialog(form: Pair<String, String>) {
        // The username and password are read from the query of the trimmed URL.
        val uri = Uri.parse(form.second.trim())
        val user = uri.getQueryParameter("username")
        val pass = uri.getQueryParameter("password")
        // Rejected when the name is blank, the scheme does not start with http (https passes too),
        // or either credential is missing or empty.
        if (form.first.isBlank() || uri.scheme?.startsWith("http") != true ||
            user.isNullOrEmpty() || pass.isNullOrEmpty()
        ) {
            return update { it.copy(formDialogError = app.getString(R.string.settings_form_invalid)) }
        }
        // Only scheme and authority are kept as the server; path and query are dropped.
        val server = "${uri.scheme}://${uri.authority}"
        viewModelScope.launch {
            // The id is user@server, and the trimmed name becomes the display name.
            val account = Account.newBuilder().setFields("$user@$server", user, pass, server, form.first.trim())
            app.saveAccount(account.build())
            update { it.copy(showFormDialog = false, formDialogError = null) }
        }
    }

    fun clearFormDialogError() = update { it.copy(formDialogError = null) }

    fun dismissFormDialog() = update { it.copy(showFormDialog = false, formDialogError = null) }

    /** Measures a real download of the panel's first live stream (a blocking call, label 6). */
    fun runSpeedTest() {
        viewModelScope.launch {
            // Clears the last result, so none is shown while measuring.
            update { it.copy(actionPending = true, downloadSpeedMbps = null) }
            try {
                val speed = withContext(Dispatchers.IO) {
                    // Without an active panel, the error text is the content-unavailable title.
                    val panel = app.activePanel()
                        ?: throw IllegalStateException(app.getString(R.string.content_unavailable_title))
                    // first() throws when the panel has no live streams, and that lands in the
                    // catch below.
                    val url = panel.liveUrl(panel.liveStreams().first().id)
                    // The result is cast to Double; any other type throws into the catch below.
                    runTask<Any?>(SuspendActionTask({ panel.measureDownload(url) }, null)) as Double
                }
                update { it.copy(downloadSpeedMbps = speed) }
            } catch (e: Exception) {
                showMessage(app.getString(R.string.settings_section_connection), e.message.orEmpty())
            } finally {
                // actionPending clears on success and failure alike.
                update { it.copy(actionPending = false) }
            }
        }
    }

    companion object {
        /**
         * Static bridge to the private device info.
         */
        @JvmStatic
        fun accessDeviceInfo(model: SettingsViewModel): DeviceInfo = model.deviceInfo
    }
}
