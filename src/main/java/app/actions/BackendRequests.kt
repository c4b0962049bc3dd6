/*
 * Sends blocking HTTP requests to a backend whose base URL can be changed at runtime, and returns
 * each response body as text. The public calls only build a path and an optional JSON body for the
 * shared request helper, which opens the connection, writes, reads and always disconnects.
 */
package app.actions

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** HTTP calls to the app's backend; [baseUrl] comes from the app's "backend_url" setting. */
object BackendRequests {
    @Volatile
    var baseUrl: String = "http://127.0.0.1:8090"

    fun performFavoritesBackupGet(userKey: String): String =
        request("GET", "/favorites/backup?user_key=" + URLEncoder.encode(userKey, "UTF-8"), null)

    fun performDeviceProvisionReconcile(deviceId: String, deviceName: String): String =
        request(
            "POST",
            "/device/provision/reconcile",
            """{"deviceId":${quote(deviceId)},"deviceName":${quote(deviceName)}}"""
        )

    fun performDeviceProvisionDelete(json: String): String = request("POST", "/device/provision/delete", json)

    /**
     * Gson turns the text into a quoted, escaped JSON string, so a device name containing a quote
     * still gives valid JSON.
     */
    private fun quote(text: String) = Gson().toJson(text)

    private fun request(method: String, path: String, body: String?): String {
        // trimEnd('/') keeps a base that ends in a slash from producing a double slash in front of
        // paths such as /favorites/backup.
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // A status of 400 or more reads the error stream instead, so a failed request returns
            // its body rather than throwing. A missing stream gives an empty string.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            return stream?.use { it.readBytes().decodeToString() }.orEmpty()
        } finally {
            connection.disconnect()
        }
    }
}
