package com.torbevio.cbplayer

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.media3.exoplayer.ExoPlayer
import app.actions.BackendRequests
import app.actions.SecurityCheck
import app.actions.SuspendActionTask
import app.actions.UserAgentConfig
import app.actions.runTask
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.protobuf.MessageLite
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.AccountsState
import com.torbevio.cbplayer.core.cache.LiveFavoritesState
import com.torbevio.cbplayer.core.favorites.FavoritesBackupService
import com.torbevio.cbplayer.core.panel.PanelClient
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The backend's provisioning answer for this device. */
data class Provisioning(
    val registered: Boolean = false,
    val blocked: Boolean = false,
    @SerializedName("block_reason") val blockReason: String? = null,
    val account: ProvisionedAccount? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("background_url") val backgroundUrl: String? = null,
    @SerializedName("recommend_url") val recommendUrl: String? = null,
    @SerializedName("sports_schedule") val sportsSchedule: Boolean = false,
)

data class ProvisionedAccount(
    val username: String = "",
    val password: String = "",
    @SerializedName("server_url") val serverUrl: String = "",
    val name: String = "",
)

private class ProtoSerializer<T : MessageLite>(
    override val defaultValue: T,
    private val parse: (InputStream) -> T
) : Serializer<T> {
    override suspend fun readFrom(input: InputStream): T = parse(input)
    override suspend fun writeTo(t: T, output: OutputStream) = t.writeTo(output)
}

/** The app: the one place that creates the shared services that the view models take. */
class CBPlayerApplication : Application() {
    /** Security-check results (device or panel blocked), fed by the backend's provisioning answer. */
    val securityChecks = MutableStateFlow<SecurityCheck?>(null)
    val provisioning = MutableStateFlow<Provisioning?>(null)
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var accountsStore: DataStore<AccountsState>
    lateinit var favoritesStore: DataStore<LiveFavoritesState>
    val favoritesBackup = FavoritesBackupService()
    val settings by lazy { getSharedPreferences("cb_settings", Context.MODE_PRIVATE) }
    val deviceId: String by lazy {
        settings.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { settings.edit().putString("device_id", it).apply() }
    }

    override fun onCreate() {
        super.onCreate()
        BackendRequests.baseUrl = settings.getString("backend_url", null) ?: BackendRequests.baseUrl
        UserAgentConfig.customUserAgent = settings.getString("user_agent", null)?.ifBlank { null }
        accountsStore = DataStoreFactory.create(
            ProtoSerializer(AccountsState.getDefaultInstance(), AccountsState::parseFrom)
        ) {
            File(filesDir, "datastore/accounts.pb")
        }
        favoritesStore = DataStoreFactory.create(
            ProtoSerializer(LiveFavoritesState.getDefaultInstance(), LiveFavoritesState::parseFrom)
        ) {
            File(filesDir, "datastore/live_favorites.pb")
        }
        appScope.launch { refreshProvisioning() }
    }

    /** Asks the backend for this device's provisioning; a block becomes a security check. */
    suspend fun refreshProvisioning() {
        val answer = try {
            val json = runTask<String>(SuspendActionTask(deviceId, Build.MODEL ?: "device", null, 10))
            Gson().fromJson(json, Provisioning::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        provisioning.value = answer
        if (answer.blocked) securityChecks.value = SecurityCheck(answer.blockReason ?: "blocked")
        answer.account?.takeIf { it.username.isNotEmpty() }?.let {
            val id = it.username + "@" + it.serverUrl
            if (accountsStore.data.first().accountsList.none { a -> a.id == id }) {
                saveAccount(Account.newBuilder().setFields(id, it.username, it.password, it.serverUrl, it.name).build())
            }
        }
    }

    /** Saves (or replaces) an account; the first one saved becomes active. */
    suspend fun saveAccount(account: Account) {
        accountsStore.updateData { state ->
            val builder = state.toBuilder()
            state.accountsList.indexOfFirst { it.id == account.id }
                .takeIf { it >= 0 }
                ?.let { builder.removeAccounts(it) }
            builder.addAccounts(account).build()
        }
        accountsStore.updateData { state -> runTask(SuspendActionTask(account, null, 0), state) }
    }

    suspend fun activeAccount(): Account? {
        val state = accountsStore.data.first()
        return state.accountsList.firstOrNull { it.id == state.activeAccountId }
    }

    suspend fun activePanel(): PanelClient? = activeAccount()?.let { PanelClient(it) }

    /** Kids mode is on and [category] is not among its allowed ones for [type] (live, vod, series). */
    fun kidsModeBlocks(type: String, category: String?): Boolean =
        settings.getBoolean("kids_mode", false) &&
            category !in settings.getStringSet("kids_allowed_$type", emptySet())!!

    /** Parental control is on and [category] is among its blocked ones for [type]. */
    fun parentalControlLocks(type: String, category: String?): Boolean =
        settings.getBoolean("parental_enabled", false) &&
            category in settings.getStringSet("blocked_$type", emptySet())!!

    /** The active account's subscription has ended; an unreachable panel does not count as ended. */
    suspend fun subscriptionExpired(): Boolean = try {
        withPanel { it.userInfo().isExpired() } ?: false
    } catch (e: Exception) {
        false
    }

    /** A new player that prefers the audio and subtitle languages of the settings (empty: no preference). */
    fun buildPlayer(): ExoPlayer = ExoPlayer.Builder(this).build().apply {
        trackSelectionParameters = trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(settings.getString("audio_lang", null)?.ifEmpty { null })
            .setPreferredTextLanguage(settings.getString("text_lang", null)?.ifEmpty { null })
            .build()
    }

    /** Runs a panel call off the main thread. */
    suspend fun <T> withPanel(block: (PanelClient) -> T): T? = withContext(Dispatchers.IO) { activePanel()?.let(block) }

    /** A list from the panel; no account or an unreachable panel gives an empty list. */
    suspend fun <T> panelList(block: (PanelClient) -> List<T>): List<T> = try {
        withPanel(block).orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

    /** Starts the launcher again in a fresh process, so a new app language applies everywhere. */
    fun restartProcessForLocaleChange() {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        Process.killProcess(Process.myPid())
    }
}
