/*
 * Decides from stored license state whether the app is unlocked, and refreshes that state in the
 * background. allows only reads LicensePrefs. refreshAsync calls LicenseApi.status on one worker
 * thread and writes the outcome back to LicensePrefs for later allows calls. The checking flag
 * keeps at most one refresh running at a time.
 */
package app.zenvono

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object LicenseGate {
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val checking = AtomicBoolean(false)

  fun allows(context: Context): Boolean {
    val ctx = context.applicationContext
    if (LicensePrefs.token(ctx).isNullOrBlank()) return false
    return LicensePrefs.withinGrace(ctx)
  }

  fun refreshAsync(context: Context, onDone: ((Boolean) -> Unit)? = null) {
    val ctx = context.applicationContext
    val token = LicensePrefs.token(ctx)
    if (token == null) {
      onDone?.invoke(false)
      return
    }
    // A call made while a check is still running returns without invoking onDone.
    if (!checking.compareAndSet(false, true)) return
    executor.execute {
      try {
        val r = LicenseApi.status(ctx, token)
        if (r.ok) {
          LicensePrefs.updateStatus(
            ctx,
            r.licensed,
            r.subscriptionUntil,
            r.email,
            r.name,
          )
          // onDone runs on the executor thread, not on the caller's thread.
          onDone?.invoke(r.licensed)
          return@execute
        }
        // The server rejected the token or the device: drop the stored license.
        if (r.error == "token_invalido" || r.error == "sem_token" || r.error == "device_outro") {
          LicensePrefs.clear(ctx)
          onDone?.invoke(false)
          return@execute
        }
        // Any other failure falls back to the stored grace-period check.
        onDone?.invoke(LicensePrefs.withinGrace(ctx))
      } catch (_: Exception) {
        onDone?.invoke(LicensePrefs.withinGrace(ctx))
      } finally {
        checking.set(false)
      }
    }
  }
}
