package app.zenvono

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

val app: Context get() = RuntimeEnvironment.getApplication()

/** A session the licence check allows, saved as a login would save it. */
fun saveLicensedSession(token: String = "token-${System.nanoTime()}", context: Context = app) =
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

/** Starts the stand-in server once for the whole run and points the app's addresses at it. */
fun useStubServer() {
    if (System.getProperty("zenvono.api") != null) return
    val base = StubServer.start(0)
    System.setProperty("zenvono.licenseApi", "$base/locacao/apps/api")
    System.setProperty("zenvono.api", "$base/locacao/apps/api")
    System.setProperty("zenvono.osrmroute", base)
    System.setProperty("zenvono.nominatim", base)
}
