package app.zenvono

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command: opens the app as the launcher does and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensTheLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val lines = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) {
                lines += (v.text?.takeIf { it.isNotEmpty() } ?: v.hint?.let { "[$it]" } ?: "").toString()
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        println("${activity.title}\n" + lines.filter { it.isNotBlank() }.joinToString("\n") { "  $it" })
        assertTrue(lines.containsAll(listOf("[E-mail]", "[Senha]", "Entrar", "Cadastrar", "Abrir o site")))
    }
}
