package app.zenvono

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Dia da conta no servidor (shift.php / shift-reset.php): totais de todos os aparelhos.
 */
object ShiftApi {
    private const val TAG = "ShiftApi"

    /** Parte de um aparelho no dia da conta. */
    data class Device(
        val deviceId: String,
        val totalFare: Double,
        val rideCount: Int,
        val sessionStartMs: Long,
        val lastEndMs: Long,
    )

    data class Remote(
        val ok: Boolean,
        val stale: Boolean = false,
        val day: String = "",
        val totalFare: Double = 0.0,
        val rideCount: Int = 0,
        val sessionStartMs: Long = 0L,
        val lastEndMs: Long = 0L,
        val resetSeq: Int = 0,
        val selfDeviceId: String = "",
        val devices: List<Device> = emptyList(),
    )

    fun get(context: Context, day: String): Remote =
        request(context, "shift.php?day=" + URLEncoder.encode(day, "UTF-8"), null)

    fun put(
        context: Context,
        day: String,
        totalFare: Double,
        rideCount: Int,
        sessionStartMs: Long,
        lastEndMs: Long,
        resetSeq: Int,
    ): Remote =
        request(
            context,
            "shift.php",
            JSONObject()
                .put("day", day)
                .put("total_fare", totalFare)
                .put("ride_count", rideCount)
                .put("session_start_ms", sessionStartMs)
                .put("last_end_ms", lastEndMs)
                .put("reset_seq", resetSeq),
        )

    fun reset(context: Context, day: String): Remote =
        request(context, "shift-reset.php", JSONObject().put("day", day))

    /** Sem token não há requisição; qualquer falha volta como ok = false. */
    private fun request(context: Context, path: String, payload: JSONObject?): Remote {
        val token = LicensePrefs.token(context)
        if (token.isNullOrBlank()) return Remote(ok = false)
        val base = System.getProperty("zenvono.api", "https://zenvono-api.example/locacao/apps/api")
        val conn = (URL("$base/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 10000
            requestMethod = if (payload == null) "GET" else "POST"
            doOutput = payload != null
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Device-Id", DeviceId.get(context))
        }
        return try {
            payload?.let { json ->
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).buffered().use { it.write(json.toString()) }
            }
            val code = conn.responseCode
            if (code !in 200..299) return Remote(ok = false)
            parse(BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() })
        } catch (e: Exception) {
            Log.w(TAG, path, e)
            Remote(ok = false)
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(body: String): Remote {
        val o = JSONObject(body)
        val arr = o.optJSONArray("devices")
        val devices = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map { d ->
            Device(
                deviceId = d.optString("device_id"),
                totalFare = d.optDouble("total_fare", 0.0),
                rideCount = d.optInt("ride_count"),
                sessionStartMs = d.optLong("session_start_ms"),
                lastEndMs = d.optLong("last_end_ms"),
            )
        }
        return Remote(
            ok = o.optBoolean("ok", false),
            stale = o.optBoolean("stale", false),
            day = o.optString("day"),
            totalFare = o.optDouble("total_fare", 0.0),
            rideCount = o.optInt("ride_count"),
            sessionStartMs = o.optLong("session_start_ms"),
            lastEndMs = o.optLong("last_end_ms"),
            resetSeq = o.optInt("reset_seq"),
            selfDeviceId = o.optString("self_device_id"),
            devices = devices,
        )
    }
}
