package app.actions

import com.google.gson.annotations.SerializedName

/** A security check result: a non-null reason blocks the app. */
class SecurityCheck(@JvmField val reason: String?)

/** A live channel to keep as favorite; also the entry format of the backend's favorites backup. */
data class FavoriteChannelRequest(
    @JvmField val userKey: String,
    @JvmField val channelId: Int,
    @JvmField val channelName: String,
    @JvmField val logoUrl: String?,
    @JvmField val categoryId: String,
    @JvmField val streamUrl: String,
)

data class AccountCredentials(
    @JvmField val username: String,
    @JvmField val password: String,
    @JvmField val serverUrl: String,
    @JvmField val accountName: String,
)

/** An item picked in the catalogue: its id and type ("movie" or "series"). */
data class ContentSelection(val id: Int, val type: String)

enum class OsdAction { ShowChannelList, ShowEpg, PreviousCategory, NextCategory, OpenSettings, CloseSettings, Hide }

fun interface PendingTask {
    fun execute()
}

data class ScreenState(@JvmField val ready: Boolean, @JvmField val handled: Boolean)

data class ProvisionDeleteRequest(val deviceId: String, val username: String, val serverUrl: String)

class ProvisionDeleteResponse(@SerializedName("success") val isSuccess: Boolean = false, val error: String? = null)

sealed interface RestoreResult
data class RestoreSuccess(val favorites: List<FavoriteChannelRequest>) : RestoreResult
data class RestoreFailed(val error: String) : RestoreResult
object RestoreEmpty : RestoreResult

/** A movie of the panel's VOD list. */
data class MovieItem(
    @SerializedName("stream_id") val streamId: Int = 0,
    val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    val rating: String? = null,
)

/** A series of the panel's list. */
data class SeriesItem(
    @SerializedName("series_id") val seriesId: Int = 0,
    val name: String = "",
    val cover: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
)
