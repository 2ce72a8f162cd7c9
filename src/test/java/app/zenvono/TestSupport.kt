package app.zenvono

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Context get() = RuntimeEnvironment.getApplication()

/** A session the licence check allows, saved as a login would save it. */
fun saveLicensedSession(token: String = "token-ana", context: Context = app) =
    LicensePrefs.saveLogin(context, token, "ana@exemplo.com", "Ana", true, "2027-01-31")

/** Runs the main looper until [done] holds, while background threads answer. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}
