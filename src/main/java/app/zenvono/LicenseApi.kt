/*
 * Talks to a license server with JSON over HTTP. register and login POST the credentials plus the
 * device id, and status sends a GET with a bearer token and a device header. Every call passes its
 * response body through parse, so a network failure, an error status or a bad body comes back as a
 * Result with ok false instead of an exception.
 */
package app.zenvono

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object LicenseApi {
  /**
   * The getter runs on every access, so a system property set at runtime applies to the next
   * request.
   */
  private val BASE get() = System.getProperty("zenvono.licenseApi", BuildConfig.LICENSE_API_BASE)

  /**
   * A failure has ok false, and error holds the server's error field, an http_ code, json or an
   * exception message.
   */
  data class Result(
    val ok: Boolean,
    val licensed: Boolean = false,
    val token: String? = null,
    val email: String? = null,
    val name: String? = null,
    val subscriptionUntil: String? = null,
    val error: String? = null,
    val message: String? = null,
  )

  fun register(context: Context, name: String, email: String, password: String): Result =
    postJson(
      "$BASE/register.php",
      JSONObject()
        .put("name", name)
        .put("email", email)
        .put("password", password)
        .put("device_id", DeviceId.get(context)),
    )

  fun login(context: Context, email: String, password: String): Result =
    postJson(
      "$BASE/login.php",
      JSONObject()
        .put("email", email)
        .put("password", password)
        .put("device_id", DeviceId.get(context)),
    )

  fun status(context: Context, token: String): Result {
    val url = URL("$BASE/status.php")
    val conn = (url.openConnection() as HttpURLConnection).apply {
      connectTimeout = 8_000
      readTimeout = 10_000
      requestMethod = "GET"
      setRequestProperty("Accept", "application/json")
      setRequestProperty("Authorization", "Bearer $token")
      setRequestProperty("X-Device-Id", DeviceId.get(context))
    }
    return try {
      val code = conn.responseCode
      // Error responses still send a body through errorStream. That stream can be null, which
      // leaves the body empty, so parse reports a bodiless 500 as http_500.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      // Passing the current token keeps it in the Result when the status reply carries no new
      // token.
      parse(body, code, existingToken = token)
    } catch (e: Exception) {
      Result(ok = false, error = e.message ?: "rede")
    } finally {
      conn.disconnect()
    }
  }

  private fun postJson(urlStr: String, json: JSONObject): Result {
    val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
      connectTimeout = 8_000
      readTimeout = 10_000
      requestMethod = "POST"
      doOutput = true
      setRequestProperty("Content-Type", "application/json; charset=utf-8")
      setRequestProperty("Accept", "application/json")
    }
    return try {
      // The JSON is written and the stream closed before responseCode is read, because reading the
      // code sends the request and reads the reply.
      conn.outputStream.bufferedWriter().use { it.write(json.toString()) }
      val code = conn.responseCode
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      parse(body, code, null)
    } catch (e: Exception) {
      Result(ok = false, error = e.message ?: "rede")
    } finally {
      conn.disconnect()
    }
  }

  // Fields are read from the nested "license" object first, then from the top level.
  private fun parse(body: String, code: Int, existingToken: String?): Result {
    if (body.isBlank()) {
      return Result(ok = false, error = "http_$code")
    }
    return try {
      val o = JSONObject(body)
      val lic = o.optJSONObject("license")
      // If a license object is present, its licensed flag, which defaults to false, overrides the
      // top-level value.
      val licensed = lic?.optBoolean("licensed") ?: o.optBoolean("licensed", false)
      val token = o.optString("token").takeIf { it.isNotBlank() } ?: existingToken
      // ok falls back to whether the code was 2xx only when the body has no ok field. For example,
      // a 200 reply with ok false is a failure.
      Result(
        ok = o.optBoolean("ok", code in 200..299),
        licensed = licensed,
        token = token,
        email = lic?.optString("email")?.takeIf { it.isNotBlank() } ?: o.optString("email").takeIf { it.isNotBlank() },
        name = lic?.optString("name")?.takeIf { it.isNotBlank() } ?: o.optString("name").takeIf { it.isNotBlank() },
        subscriptionUntil = lic?.optString("subscription_until")?.takeIf { it.isNotBlank() }
          ?: o.optString("subscription_until").takeIf { it.isNotBlank() },
        error = o.optString("error").takeIf { it.isNotBlank() },
        message = o.optString("message").takeIf { it.isNotBlank() },
      )
    } catch (_: Exception) {
      // A body that is not JSON, such as an HTML error page, gives the error json.
      Result(ok = false, error = "json")
    }
  }
}
