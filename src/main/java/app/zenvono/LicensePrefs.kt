/*
 * Keeps the login session and the last known license state in a private SharedPreferences file, so
 * the app can stay unlocked offline for a limited time after a successful check. saveLogin writes
 * a whole session, updateStatus overwrites only the license fields, and withinGrace reads those
 * fields back to decide whether the cached unlock still holds. Every write goes through apply,
 * which updates the in-memory values at once and saves to disk in the background.
 */
package app.zenvono

import android.content.Context
import android.content.SharedPreferences

/** Cache da licença + sessão (fail-safe offline após liberar uma vez). */
object LicensePrefs {
    private const val FILE = "zenvono_license"
    private const val TOKEN = "token"
    private const val EMAIL = "email"
    private const val NAME = "name"
    private const val LICENSED = "licensed"
    private const val UNTIL = "subscription_until"
    private const val LAST_OK_AT = "last_ok_at"

    // 3 dias sem internet mantendo a liberação local
    const val GRACE_MS = 72L * 60L * 60L * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A blank stored token is returned as null, so callers only need a null check to tell whether
     * a session exists.
     */
    fun token(context: Context): String? =
        prefs(context).getString(TOKEN, null)?.takeIf { it.isNotBlank() }

    fun email(context: Context): String = prefs(context).getString(EMAIL, "") ?: ""

    fun saveLogin(
        context: Context,
        token: String,
        email: String,
        name: String,
        licensed: Boolean,
        subscriptionUntil: String?,
    ) {
        // LAST_OK_AT is reset to 0 when the account is not licensed, so withinGrace returns false
        // until a licensed status is saved again.
        prefs(context).edit()
            .putString(TOKEN, token)
            .putString(EMAIL, email)
            .putString(NAME, name)
            .putBoolean(LICENSED, licensed)
            .putString(UNTIL, subscriptionUntil ?: "")
            .putLong(LAST_OK_AT, if (licensed) System.currentTimeMillis() else 0L)
            .apply()
    }

    fun updateStatus(
        context: Context,
        licensed: Boolean,
        subscriptionUntil: String?,
        email: String? = null,
        name: String? = null,
    ) {
        val e = prefs(context).edit()
            .putBoolean(LICENSED, licensed)
            .putString(UNTIL, subscriptionUntil ?: "")
        // Unlike saveLogin, an unlicensed update leaves LAST_OK_AT untouched; withinGrace still
        // returns false because LICENSED is now false.
        if (licensed) e.putLong(LAST_OK_AT, System.currentTimeMillis())
        // A null email or name keeps the stored value, but an empty string overwrites it.
        if (email != null) e.putString(EMAIL, email)
        if (name != null) e.putString(NAME, name)
        e.apply()
    }

    /**
     * This also removes the token, so token() returns null afterwards.
     */
    fun clear(context: Context) = prefs(context).edit().clear().apply()

    fun cachedLicensed(context: Context): Boolean =
        prefs(context).getBoolean(LICENSED, false)

    fun lastOkAt(context: Context): Long = prefs(context).getLong(LAST_OK_AT, 0L)

    fun subscriptionUntil(context: Context): String = prefs(context).getString(UNTIL, "") ?: ""

    /** True se já liberou uma vez e ainda está dentro da carência offline. */
    fun withinGrace(context: Context): Boolean {
        if (!cachedLicensed(context)) return false
        val last = lastOkAt(context)
        if (last <= 0L) return false
        // GRACE_MS is 259,200,000 ms. With a last success at time T, the check still passes at
        // exactly T + 259,200,000 and fails one millisecond later.
        return System.currentTimeMillis() - last <= GRACE_MS
    }
}
