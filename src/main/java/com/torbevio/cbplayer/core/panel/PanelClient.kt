/*
 * Talks to one account's panel through player_api.php. Every API call builds a query URL from the
 * trimmed server address, the URL-encoded username and password, and an optional action, then
 * opens an HttpURLConnection, reads the whole body as text and lets Gson map it onto these data
 * classes or the item types. Playback URLs for live, movie and episode streams are built from the
 * same pieces without any request. Only the credentials and a Gson instance are kept, and every
 * call blocks its thread; LoginViewModel runs userInfo on Dispatchers.IO.
 */
package com.torbevio.cbplayer.core.panel

import app.actions.LiveChannel
import app.actions.MovieItem
import app.actions.SeriesItem
import app.actions.UserAgentConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.torbevio.cbplayer.core.cache.Account
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

/**
 * All parameters have defaults, so Gson can use the no-argument constructor and a missing JSON key
 * keeps its default.
 */
data class Category(
    @SerializedName("category_id") val id: String = "",
    @SerializedName("category_name") val name: String = "",
)

/**
 * Example for isExpired: exp_date "1700000000" becomes 1,700,000,000,000 ms and counts as expired
 * once nowMs passes it. A null or non-numeric date counts as expired only if status is "Expired".
 */
data class UserInfo(
    val auth: Int = 0,
    val status: String? = null,
    @SerializedName("exp_date") val expDate: String? = null,
) {
    /** The subscription has ended: its expiry date (seconds since the epoch) is in the past. */
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean =
        status == "Expired" || (expDate?.toLongOrNull()?.let { it * 1000 < nowMs } ?: false)
}

data class Episode(
    val id: String = "",
    @SerializedName("episode_num") val episodeNum: Int = 0,
    val title: String = "",
    @SerializedName("container_extension") val containerExtension: String = "mp4",
    val season: Int = 0,
)

data class EpgEntry(val title: String = "", val start: String = "", val end: String = "")

/** Client of an IPTV panel's player_api.php for one account. */
class PanelClient(private val serverUrl: String, private val username: String, private val password: String) {
    constructor(account: Account) : this(account.serverUrl, account.username, account.password)

    private val gson = Gson()

    fun userInfo(): UserInfo = gson.fromJson(api(null).getAsJsonObject("user_info"), UserInfo::class.java)

    /**
     * The type is spliced into the action: "live" asks for get_live_categories and "vod" for
     * get_vod_categories.
     */
    fun categories(type: String): List<Category> = list("get_${type}_categories")

    fun liveStreams(categoryId: String? = null): List<LiveChannel> =
        list("get_live_streams", categoryId?.let { "&category_id=" + enc(it) }.orEmpty())

    fun vodStreams(): List<MovieItem> = list("get_vod_streams")

    fun series(): List<SeriesItem> = list("get_series")

    /** Episodes of a series in season and episode order. */
    fun seriesEpisodes(seriesId: Int): List<Episode> {
        // Each value in the episodes object is parsed as an Episode list and its key is ignored; a
        // missing object gives an empty list.
        val episodes = api("get_series_info&series_id=$seriesId").getAsJsonObject("episodes") ?: return emptyList()
        val type = object : TypeToken<List<Episode>>() {}.type
        // Sorting example: (season 2, ep 1), (1, 3), (1, 1) becomes (1, 1), (1, 3), (2, 1).
        return episodes.entrySet().flatMap { (_, list) -> gson.fromJson<List<Episode>>(list, type) }
            .sortedWith(compareBy({ it.season }, { it.episodeNum }))
    }

    /** Short EPG: titles come base64-encoded from the panel. */
    fun shortEpg(streamId: Int): List<EpgEntry> =
        api("get_short_epg&stream_id=$streamId").getAsJsonArray("epg_listings")?.map {
            val e = gson.fromJson(it, EpgEntry::class.java)
            // The decoded bytes are read as UTF-8 text.
            e.copy(title = String(Base64.getDecoder().decode(e.title)))
        }.orEmpty()

    fun liveUrl(streamId: Int) = "${base()}/live/${enc(username)}/${enc(password)}/$streamId.ts"

    fun movieUrl(streamId: Int, extension: String?) =
        "${base()}/movie/${enc(username)}/${enc(password)}/$streamId.${extension ?: "mp4"}"

    fun episodeUrl(episodeId: String, extension: String) =
        "${base()}/series/${enc(username)}/${enc(password)}/$episodeId.$extension"

    /** Downloads [url] for at most [maxBytes] and returns the speed in Mbps. */
    fun measureDownload(url: String, maxBytes: Int = 4_000_000): Double {
        val started = System.nanoTime()
        var total = 0L
        open(url).inputStream.use { input ->
            val buffer = ByteArray(64 * 1024)
            // The limit is checked before each read, so the total can pass maxBytes by up to one
            // 64 KiB buffer.
            while (total < maxBytes) {
                val n = input.read(buffer)
                if (n < 0) break
                total += n
            }
        }
        // The timing includes connecting, and the 1 ms floor avoids dividing by zero. Example:
        // 4,000,000 bytes in 2 s gives 32,000,000 bits / 1e6 / 2 = 16 Mbps.
        val seconds = ((System.nanoTime() - started) / 1e9).coerceAtLeast(1e-3)
        return total * 8 / 1e6 / seconds
    }

    /**
     * reified lets the TypeToken keep List<T> at runtime; a body that Gson reads as null becomes
     * an empty list.
     */
    private inline fun <reified T> list(action: String, extra: String = ""): List<T> =
        gson.fromJson(text(url(action) + extra), object : TypeToken<List<T>>() {}.type) ?: emptyList()

    private fun api(action: String?): JsonObject = gson.fromJson(text(url(action)), JsonObject::class.java)

    /**
     * The action is appended unencoded, so callers can carry extra parameters such as series_id
     * inside it.
     */
    private fun url(action: String?) =
        "${base()}/player_api.php?username=${enc(username)}&password=${enc(password)}" +
            (action?.let { "&action=$it" } ?: "")

    private fun base() = serverUrl.trimEnd('/')

    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")

    /**
     * disconnect runs in finally even when reading fails.
     */
    private fun text(url: String): String = open(url).let { c ->
        try {
            c.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            c.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 8000
        setRequestProperty("User-Agent", UserAgentConfig.customUserAgent ?: DEFAULT_USER_AGENT)
    }

    companion object {
        const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    }
}
