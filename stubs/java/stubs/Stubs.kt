/*
 * Stand-ins for the servers the app talks to, for runs and tests on this machine (127.0.0.1):
 * PanelStub is an IPTV panel (player_api.php and its stream paths) over stubs/panel.json, serving
 * stubs/media/sample.wav as every stream it lists; BackendStub is the app's backend (device
 * provisioning reconcile/delete, favorites backup) over stubs/backend.json.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class Stub(private val name: String, port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (status, type, body) = try {
                handle(ex)
            } catch (e: Exception) {
                Triple(500, "text/plain", e.toString().toByteArray())
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    protected abstract fun handle(ex: HttpExchange): Triple<Int, String, ByteArray>

    protected fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty()
        .split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    protected fun json(value: JsonElement?, status: Int = 200) =
        Triple(status, "application/json", (value ?: JsonArray()).toString().toByteArray())

    fun stop() = server.stop(0)

    override fun toString() = "$name at $url"

    companion object {
        fun file(path: String) = File(System.getProperty("stubs.dir", "stubs"), path)
        fun read(path: String): JsonObject = JsonParser.parseString(file(path).readText()).asJsonObject
    }
}

class PanelStub(port: Int = 0) : Stub("IPTV panel stand-in", port) {
    private val data = read("panel.json")
    private val media = file("media/sample.wav").readBytes()

    private fun user(q: Map<String, String>) =
        data["users"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["username"].asString == q["username"] && it["password"].asString == q["password"] }

    override fun handle(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val path = ex.requestURI.path
        if (path == "/player_api.php") {
            val q = query(ex)
            val user = user(q)
                ?: return json(JsonObject().apply { add("user_info", JsonObject().apply { addProperty("auth", 0) }) })
            return when (val action = q["action"]) {
                null -> json(JsonObject().apply { add("user_info", user.deepCopy().apply { addProperty("auth", 1) }) })
                "get_live_streams" -> json(JsonArray().apply {
                    val category = q["category_id"]
                    data["live_streams"].asJsonArray
                        .filter { category == null || it.asJsonObject["category_id"].asString == category }
                        .forEach(::add)
                })
                "get_series_info" -> json(data["series_info"].asJsonObject[q["series_id"]] ?: JsonObject())
                "get_short_epg" -> json(
                    JsonObject().apply { add("epg_listings", data["epg"].asJsonObject[q["stream_id"]] ?: JsonArray()) }
                )
                else -> json(data[action.removePrefix("get_")])
            }
        }
        // /live|movie|series/<user>/<password>/<id>.<ext>: the sample media for a listed stream
        val parts = path.trim('/').split('/')
        if (parts.size != 4 || user(mapOf("username" to parts[1], "password" to parts[2])) == null) {
            return Triple(404, "text/plain", ByteArray(0))
        }
        val id = parts[3].substringBefore('.')
        val ids = when (parts[0]) {
            "live" -> data["live_streams"].asJsonArray.map { it.asJsonObject["stream_id"].asString }
            "movie" -> data["vod_streams"].asJsonArray.map { it.asJsonObject["stream_id"].asString }
            else -> data["series_info"].asJsonObject.entrySet().flatMap { (_, s) ->
                s.asJsonObject["episodes"].asJsonObject.entrySet()
                    .flatMap { (_, l) -> l.asJsonArray.map { it.asJsonObject["id"].asString } }
            }
        } - data["missing_media"].asJsonArray.map { it.asString }.toSet()
        return if (id in ids) Triple(200, "audio/wav", media) else Triple(404, "text/plain", ByteArray(0))
    }
}

class BackendStub(private val panelUrl: String, port: Int = 0) : Stub("backend stand-in", port) {
    /** The backend's data: devices by id ("*" for any other), favorites backups by user. */
    val data = read("backend.json")
    private val deleted = mutableSetOf<String>()
    val deleteRequests = mutableListOf<JsonObject>()

    private fun device(id: String): JsonObject? =
        (data["devices"].asJsonObject[id] ?: data["devices"].asJsonObject["*"])
            ?.let { JsonParser.parseString(it.toString().replace("\${panel}", panelUrl)).asJsonObject }

    override fun handle(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val body = ex.requestBody.readBytes().decodeToString()
        return when (ex.requestURI.path) {
            "/device/provision/reconcile" -> {
                val id = JsonParser.parseString(body).asJsonObject["deviceId"].asString
                json(if (id in deleted) JsonObject().apply { addProperty("registered", false) } else device(id))
            }
            "/device/provision/delete" -> {
                val request = JsonParser.parseString(body).asJsonObject.also { deleteRequests += it }
                val id = request["deviceId"].asString
                val account = device(id)?.getAsJsonObject("account")
                if (account != null && account["username"].asString == request["username"].asString && id !in deleted) {
                    deleted += id
                    json(JsonObject().apply { addProperty("success", true) })
                } else {
                    json(
                        JsonObject().apply {
                            addProperty("success", false)
                            addProperty("error", "not_found")
                        }
                    )
                }
            }
            "/favorites/backup" -> {
                val favorites = data["backups"].asJsonObject[query(ex)["user_key"].orEmpty().substringBefore('@')]
                json(JsonObject().apply {
                    addProperty("success", true)
                    addProperty("has_backup", favorites != null)
                    favorites?.let { add("favorites", it) }
                })
            }
            else -> json(JsonObject().apply { addProperty("error", "unknown path") }, 404)
        }
    }
}

/** Starts both stand-ins on fixed ports, for trying the app by hand: java stubs.StubsKt */
fun main() {
    val panel = PanelStub(8091)
    println(panel)
    println(BackendStub(panel.url, 8090))
}
