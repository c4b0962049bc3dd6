package com.torbevio.cbplayer.core.favorites

import app.actions.FavoriteChannelRequest
import app.actions.RestoreResult
import app.actions.SuspendActionTask
import app.actions.runTask
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The backend's answer to a favorites backup request. */
data class RestoreResponse(
    val success: Boolean? = null,
    val error: String? = null,
    val has_backup: Boolean? = null,
    val favorites: List<FavoriteChannelRequest>? = null,
)

/** Restores a user's live favorites from the backend's backup. */
class FavoritesBackupService {
    @JvmField
    val gson = Gson()

    suspend fun restore(userKey: String): RestoreResult = withContext(Dispatchers.IO) {
        runTask(SuspendActionTask(userKey, this@FavoritesBackupService, null, 5))
    }
}
