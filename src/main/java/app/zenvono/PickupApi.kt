/*
 * Asks the card-check endpoint to check an offer card, with optional location, pickup address and
 * claimed pickup km, and returns a Result that says whether to show the card, whether it looks
 * suspicious and what distance the server found. No failure returns null. Each failure becomes a
 * Result with ok=false and an error code: sem_token, http_<code>, json, or the exception message
 * with rede as fallback. check builds the payload and POSTs it with bearer-token and device-id
 * headers, then parse maps the body whatever the status code.
 */
package app.zenvono

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Verificação do pedido + acesso + km estimado (card-check.php).
 */
object PickupApi {
    private const val TAG = "PickupApi"

    /**
     * Only ok is required; the defaults keep failure results down to ok and error.
     */
    data class Result(
        val ok: Boolean,
        val show: Boolean = false,
        val suspicious: Boolean = false,
        val actualKm: Double? = null,
        /** Descrição curta vinda do servidor (opcional) */
        val label: String? = null,
        val error: String? = null,
    )

    fun check(
        context: Context,
        cardText: String,
        app: String,
        lat: Double? = null,
        lon: Double? = null,
        pickupAddress: String? = null,
        claimedPickupKm: Double? = null,
    ): Result {
        val token = LicensePrefs.token(context)
        if (token.isNullOrBlank()) return Result(ok = false, error = "sem_token")

        val payload = JSONObject()
            .put("card_text", cardText.take(12000))
            .put("app", app)
        /**
         * Coordinates are sent only as a pair; a lone lat or lon is dropped.
         */
        if (lat != null && lon != null) {
            payload.put("lat", lat).put("lon", lon)
        }
        if (!pickupAddress.isNullOrBlank()) {
            payload.put("pickup_address", pickupAddress)
        }
        /**
         * A zero or negative claimed distance is left out of the payload.
         */
        if (claimedPickupKm != null && claimedPickupKm > 0) {
            payload.put("claimed_pickup_km", claimedPickupKm)
        }

        val url = URL(System.getProperty("zenvono.api", "https://zenvono-api.example/locacao/apps/api") + "/card-check.php")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // These timeouts (8 s connect, 14 s read) are much longer than the 2.5 s used for
            // offer parsing.
            connectTimeout = 8000
            readTimeout = 14000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Device-Id", DeviceId.get(context))
        }
        return try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).buffered().use {
                it.write(payload.toString())
            }
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } }
                .orEmpty()
            // Non-2xx bodies are parsed too, so the error and label fields in a server error reply
            // reach the caller.
            parse(body, code)
        } catch (e: Exception) {
            Log.w(TAG, "card-check", e)
            Result(ok = false, error = e.message ?: "rede")
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(body: String, code: Int): Result {
        // An empty body, for example a 502 with no content, gives error "http_502".
        if (body.isBlank()) return Result(ok = false, error = "http_${code}")
        return try {
            val o = JSONObject(body)
            Result(
                ok = o.optBoolean("ok", code in 200..299),
                show = o.optBoolean("show", false),
                suspicious = o.optBoolean("suspicious", false),
                actualKm = o.optDouble("actual_km", Double.NaN).takeIf { it.isFinite() },
                label = o.optString("label").takeIf { it.isNotBlank() },
                error = o.optString("error").takeIf { it.isNotBlank() },
            )
        } catch (e: Exception) {
            Result(ok = false, error = "json")
        }
    }
}
