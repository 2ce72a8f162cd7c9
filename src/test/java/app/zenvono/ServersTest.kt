package app.zenvono

import android.widget.Button
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's own classes against the stand-in server in stubs/server. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val card = """
        UberX
        R$ 18,50
        6 min (2,4 km)
        Rua Itapeva, 120 - Jardim Satélite
        Viagem de 20 min (9,8 km)
        Avenida Doutor Cassiano Ricardo, 500 - Jardim Aquarius
        Selecionar
    """.trimIndent()
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun start() = useStubServer()

    @Test
    fun loginIsRefused() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginEmail).setText("ana@exemplo.com")
        login.findViewById<EditText>(R.id.loginPassword).setText("segredo1")
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("E-mail ou senha inválidos.", ShadowToast.getTextOfLatestToast())
        assertNull(LicensePrefs.token(app))
    }

    @Test
    fun fieldChecksAndRegisterRefusalGiveTheirMessages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun toastAfter(button: Int): String? {
            ShadowToast.reset()
            login.findViewById<Button>(button).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        login.findViewById<EditText>(R.id.loginEmail).setText("ana@exemplo.com")
        login.findViewById<EditText>(R.id.loginPassword).setText("12345")
        assertEquals("E-mail e senha (mín. 6).", toastAfter(R.id.loginButton))
        login.findViewById<EditText>(R.id.registerName).setText("A")
        assertEquals("Preencha nome, e-mail e senha.", toastAfter(R.id.registerButton))
        login.findViewById<EditText>(R.id.registerName).setText("Ana")
        login.findViewById<EditText>(R.id.registerEmail).setText("ana@exemplo.com")
        login.findViewById<EditText>(R.id.registerPassword).setText("segredo1")
        assertEquals("Falha: cadastro_fechado.", toastAfter(R.id.registerButton))

        login.findViewById<Button>(R.id.openSiteButton).performClick()
        val site = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://orbe.example/locacao/#app", site.dataString)
    }

    @Test
    fun networkFailureKeepsTheOfflineGrace() {
        saveLicensedSession()
        val live = System.getProperty("zenvono.licenseApi")
        var allowed: Boolean? = null
        try {
            System.setProperty("zenvono.licenseApi", "http://127.0.0.1:9")
            LicenseGate.refreshAsync(app) { allowed = it }
            waitFor { allowed != null }
        } finally {
            System.setProperty("zenvono.licenseApi", live)
        }
        assertTrue(allowed!!)
        assertTrue(LicenseGate.allows(app))
    }

    @Test
    fun refusedStatusCheckClearsTheSession() {
        saveLicensedSession()
        var allowed: Boolean? = null
        LicenseGate.refreshAsync(app) { allowed = it }
        waitFor { allowed != null }
        assertFalse(allowed!!)
        assertNull(LicensePrefs.token(app))
        assertFalse(LicenseGate.allows(app))
    }

    @Test
    fun serverParsesTheCard() {
        saveLicensedSession()
        val m = OfferServerApi.parse(app, card, -1)!!
        assertEquals(18.5, m.fare, 1e-9)
        assertEquals(12.2, m.kilometers, 1e-9)
        assertEquals(18.5 / 12.2, m.perKm, 1e-9)
        assertEquals(18.5 / (25.0 / 60.0), m.perHour, 1e-9)
        assertEquals(2.4, m.claimedPickupKm!!, 1e-9)
        assertNull(OfferServerApi.parse(app, "Procurando viagens", 0))
    }

    @Test
    fun pickupCheckGivesTheDistance() {
        saveLicensedSession()
        val r = PickupApi.check(app, card, "uber", -23.1794, -45.8869, DestinationZones.pickupBlob(card), 2.4)
        assertTrue(r.ok && r.show && r.suspicious)
        assertEquals(5.12, r.actualKm!!, 0.01)
        assertFalse(PickupApi.check(app, card, "uber", -23.2254, -45.8846, "Rua Itapeva, 120 - Jardim Satélite", 2.4).suspicious)
    }

    @Test
    fun acceptedAndFinishedRideIsSyncedAndOtherDevicesAddUp() {
        saveLicensedSession("token-shift-sync")
        ShiftEarnings.noteOffer(app, 22.40)
        assertTrue(ShiftEarnings.markAccepted(app))
        assertTrue(ShiftEarnings.markEnded(app))
        waitFor { ShiftApi.get(app, today).rideCount == 1 }

        val now = System.currentTimeMillis()
        fromPhoneB("shift.php", """{"day":"$today","total_fare":30.0,"ride_count":1,"session_start_ms":${now - 3_600_000},"last_end_ms":$now,"reset_seq":0}""")
        assertTrue(ShiftEarnings.syncNow(app))
        val snap = ShiftEarnings.snapshot(app)
        assertEquals(52.40, snap.totalFare, 1e-6)
        assertEquals(2, snap.rideCount)
    }

    @Test
    fun resetOnAnotherDeviceClearsThisOneAtItsNextSync() {
        saveLicensedSession("token-shift-reset")
        ShiftEarnings.noteOffer(app, 22.40)
        ShiftEarnings.markAccepted(app)
        ShiftEarnings.markEnded(app)
        waitFor { ShiftApi.get(app, today).rideCount == 1 }

        fromPhoneB("shift-reset.php", """{"day":"$today"}""")
        assertTrue(ShiftEarnings.syncNow(app))
        assertEquals("Hoje: nenhuma corrida ainda.", ShiftEarnings.snapshot(app).label())
        assertEquals(0, ShiftApi.get(app, today).rideCount)

        // Clearing this phone alone keeps the day's reset, so the next ride is not wiped at its sync.
        ShiftEarnings.resetToday(app, accountWide = false)
        ShiftEarnings.noteOffer(app, 15.0)
        ShiftEarnings.markAccepted(app)
        ShiftEarnings.markEnded(app)
        waitFor { ShiftApi.get(app, today).rideCount == 1 }
    }

    @Test
    fun mainScreenShowsTheAccountsDayAndLongPressResetsIt() {
        saveLicensedSession()
        val now = System.currentTimeMillis()
        fromPhoneB("shift.php", """{"day":"$today","total_fare":30.0,"ride_count":1,"session_start_ms":${now - 3_600_000},"last_end_ms":$now,"reset_seq":0}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shift = main.findViewById<TextView>(R.id.shiftToday)
        waitFor { shift.text.startsWith("Hoje: R$ 30,00 · 1 corrida") }

        shift.performLongClick()
        assertEquals("Hoje: nenhuma corrida ainda.", shift.text.toString())
        waitFor { ShiftApi.get(app, today).let { it.resetSeq == 1 && it.rideCount == 0 } }
    }

    @Test
    fun geocoderGivesLocalResultsAndAsksAgainOnceBackOnline() {
        val hits = AddressGeocoder.lookupAll("Avenida Doutor Cassiano Ricardo, 500 - Jardim Aquarius", "k1")
        assertEquals("Avenida Doutor Cassiano Ricardo", hits.first().road)
        assertEquals("Jardim Aquarius", hits.first().suburb)
        assertEquals("Zona Oeste", DestinationZones.resolveFromGeocodeAll(app, hits)!!.label)

        val live = System.getProperty("zenvono.osrmroute")
        try {
            System.setProperty("zenvono.osrmroute", "http://127.0.0.1:9")
            System.setProperty("zenvono.nominatim", "http://127.0.0.1:9")
            assertTrue(AddressGeocoder.lookupAll("Rua Sete de Setembro, 10", "k1").isEmpty())
        } finally {
            System.setProperty("zenvono.osrmroute", live)
            System.setProperty("zenvono.nominatim", live)
        }
        // A lookup made offline is no miss: it is asked again once the services answer.
        assertEquals("Centro", AddressGeocoder.lookupAll("Rua Sete de Setembro, 10", "k1").first().suburb)
        assertEquals("Centro", AddressGeocoder.lookupAll("Rua Sete de Setembro, 12", "").first().suburb)
    }

    /** What another install of the app on the same account sends. */
    private fun fromPhoneB(path: String, json: String) {
        val conn = URL(System.getProperty("zenvono.api") + "/" + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer ${LicensePrefs.token(app)}")
        conn.setRequestProperty("X-Device-Id", "phone-b")
        conn.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, conn.responseCode)
    }
}
