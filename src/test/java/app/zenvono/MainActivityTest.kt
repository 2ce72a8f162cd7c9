package app.zenvono

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun withoutSessionGoesBackToLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun savedSessionSkipsTheLoginForm() {
        saveLicensedSession()
        val login = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsSurvivePauseAndReopenAndEmptyFieldsKeepTheirValue() {
        saveLicensedSession()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().findViewById<EditText>(R.id.minPerKm).setText("2,5")
        first.get().findViewById<EditText>(R.id.minPerHour).setText("")
        first.get().findViewById<EditText>(R.id.timeAdjust99).setText("x")
        first.get().findViewById<CheckBox>(R.id.showFare).isChecked = false
        first.get().findViewById<EditText>(R.id.phraseRuim).setText("Cuidado")
        first.pause()

        val t = RidePrefs.targets(app)
        assertEquals(2.5, t.perKm, 1e-6)
        assertEquals(RidePrefs.DEFAULT_PER_HOUR, t.perHour, 1e-6)
        assertEquals(0, t.timeAdjust99)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("2.50", again.findViewById<EditText>(R.id.minPerKm).text.toString())
        assertEquals("60.00", again.findViewById<EditText>(R.id.minPerHour).text.toString())
        assertFalse(again.findViewById<CheckBox>(R.id.showFare).isChecked)
        assertEquals("Cuidado", again.findViewById<EditText>(R.id.phraseRuim).text.toString())
    }

    @Test
    fun exampleLineShowsTheParsedFigures() {
        saveLicensedSession()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(
            "R$ 22,40 · R$ 1,96/km · R$ 61/h · nota 4,94",
            activity.findViewById<TextView>(R.id.exampleResult).text.toString(),
        )
    }

    @Test
    fun accountStatusAndLogout() {
        saveLicensedSession()
        RidePrefs.saveStatus(app, "Uber: R$ 22,40")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("ana@exemplo.com · assinatura até 2027-01-31", activity.findViewById<TextView>(R.id.licenseAccount).text.toString())
        assertEquals("Uber: R$ 22,40", activity.findViewById<TextView>(R.id.lastStatus).text.toString())
        assertEquals("Hoje: nenhuma corrida ainda.", activity.findViewById<TextView>(R.id.shiftToday).text.toString())
        assertEquals("Leitura da tela desligada.", activity.findViewById<TextView>(R.id.accessibilityStatus).text.toString())

        activity.findViewById<Button>(R.id.logoutButton).performClick()
        assertNull(LicensePrefs.token(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
