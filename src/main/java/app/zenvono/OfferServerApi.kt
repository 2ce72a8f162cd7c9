/*
 * Sends an offer card's text and a minute adjustment to the server and turns the JSON reply into
 * OfferMetrics, returning null whenever anything is missing or fails. parse needs a stored license
 * token and non-blank text, then POSTs a JSON body with bearer-token and device-id headers. It
 * reads either the success or the error stream and hands only 2xx bodies to fromJson. fromJson
 * accepts a reply only when ok is true and both per_km and per_hour are finite, and doubles cleans
 * up the numeric arrays. Errors are logged under TAG and never thrown, so callers only ever see
 * null.
 */
package app.zenvono

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse do card da oferta no servidor.
 */
object OfferServerApi {
    private const val TAG = "OfferServer"

    fun parse(context: Context, cardText: String, timeAdjustMinutes: Int): OfferMetrics? {
        val token = LicensePrefs.token(context)
        if (token.isNullOrBlank() || cardText.isBlank()) return null

        val payload = JSONObject()
            .put("card_text", cardText.take(12000))
            .put("time_adjust", timeAdjustMinutes)

        // The base URL comes from the JVM system property zenvono.api when it is set; the path is
        // appended with its own leading slash, so a base ending in a slash gives a doubled slash.
        val url = URL(System.getProperty("zenvono.api", "https://zenvono-api.example/locacao/apps/api") + "/offer-parse.php")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Both timeouts are 2.5 s, so a slow server quickly ends in the catch block and a null
            // result.
            connectTimeout = 2500
            readTimeout = 2500
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Device-Id", DeviceId.get(context))
        }
        return try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).buffered().use { it.write(payload.toString()) }
            val code = conn.responseCode
            // errorStream may be null on a non-2xx reply; the safe call and orEmpty turn that into
            // an empty string, so the warning still logs the status code.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } }
                .orEmpty()
            if (code !in 200..299) {
                Log.w(TAG, "http $code $body")
                null
            } else {
                fromJson(body)
            }
        } catch (e: Exception) {
            Log.w(TAG, "parse", e)
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun fromJson(body: String): OfferMetrics? {
        if (body.isBlank()) return null
        return try {
            val o = JSONObject(body)
            // A reply whose ok field is missing or false is rejected even when the HTTP status was
            // 200.
            if (!o.optBoolean("ok", false)) return null
            val perKm = o.optDouble("per_km", Double.NaN)
            val perHour = o.optDouble("per_hour", Double.NaN)
            // The NaN defaults reject missing keys as well: {"ok":true,"per_km":1.2} has no
            // per_hour, so it gives null.
            if (perKm.isInfinite() || perKm.isNaN() || perHour.isInfinite() || perHour.isNaN()) return null

            OfferMetrics(
                fare = o.optDouble("fare", 0.0),
                kilometers = o.optDouble("kilometers", 0.0),
                driveMinutes = o.optDouble("drive_minutes", 0.0),
                waitMinute = false,
                perKm = perKm,
                perHour = perHour,
                perKmFromUber = o.optBoolean("per_km_from_card", false),
                perHourFromUber = o.optBoolean("per_hour_from_card", false),
                kmParts = doubles(o.optJSONArray("km_parts")),
                minParts = doubles(o.optJSONArray("min_parts")),
                passengerRating = o.optDouble("passenger_rating", Double.NaN).takeIf { it.isFinite() },
                passengerTrips = if (o.has("passenger_trips") && !o.isNull("passenger_trips"))
                    o.optInt("passenger_trips") else null,
                claimedPickupKm = o.optDouble("claimed_pickup_km", Double.NaN)
                    .takeIf { it.isFinite() && it > 0.0 },
            )
        } catch (e: Exception) {
            Log.w(TAG, "json", e)
            null
        }
    }

    /**
     * Entries that are not finite numbers are dropped instead of failing the parse, so [1.5,"x",2]
     * becomes [1.5, 2.0] and later positions shift.
     */
    private fun doubles(arr: JSONArray?): List<Double> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Double>()
        for (i in 0 until arr.length()) {
            val v = arr.optDouble(i, Double.NaN)
            if (v.isFinite()) out.add(v)
        }
        return out
    }
}
