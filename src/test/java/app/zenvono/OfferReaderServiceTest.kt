package app.zenvono

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The accessibility service driven by the events a driver app's screen sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferReaderServiceTest {
    private val uberCard = OfferParser.EXAMPLE.trimIndent()
    private val ninetyNineCard = "99Pop\nR$ 15,00\n4 min (1,2 km)\nViagem de 16 min (7,8 km)\nAceitar"
    private lateinit var service: OfferReaderService

    @Before
    fun start() {
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun startService(licensed: Boolean = true) {
        if (licensed) saveLicensedSession()
        service = Robolectric.setupService(OfferReaderService::class.java)
    }

    private fun screen(text: String, pkg: String = DriverApps.UBER) {
        val root = AccessibilityNodeInfo.obtain()
        for (line in text.lines()) shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { this.text = line })
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg },
        )
    }

    private fun click(text: String, pkg: String = DriverApps.UBER) =
        service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
                packageName = pkg
                this.text.add(text)
            },
        )

    private fun overlayViews(): List<View> =
        (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    private fun overlay(id: Int): TextView = overlayViews().single().findViewById(id)

    private fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun uberOfferIsShownSpokenAndSaved() {
        startService()
        screen(uberCard)
        assertEquals("R$ 22,40", overlay(R.id.fare).text.toString())
        assertEquals("R$ 1,96/km", overlay(R.id.perKm).text.toString())
        assertEquals("R$ 61/h", overlay(R.id.perHour).text.toString())
        assertEquals(0xFFFF6B6B.toInt(), overlay(R.id.perKm).currentTextColor)
        assertEquals(0xFF2DD4A8.toInt(), overlay(R.id.perHour).currentTextColor)
        assertEquals(listOf("Corrida fraca", "Nota passageiro regular"), spoken())
        assertEquals("Uber: R$ 22,40 · R$ 1,96/km · R$ 61/h", RidePrefs.status(app))
    }

    @Test
    fun sameOfferSeenTwiceIsSpokenOnce() {
        startService()
        screen(uberCard)
        screen(uberCard)
        assertEquals(listOf("Corrida fraca", "Nota passageiro regular"), spoken())
    }

    @Test
    fun ninetyNineCardTakesItsOwnTimeOffset() {
        RidePrefs.saveTargets(app, perKm = 1.5, perHour = 30.0, timeAdjustUber = -1, timeAdjust99 = 4)
        startService()
        screen(ninetyNineCard, DriverApps.NINETY_NINE)
        assertEquals("R$ 38/h", overlay(R.id.perHour).text.toString())
        assertEquals(listOf("Corrida boa"), spoken())
        assertTrue(RidePrefs.status(app).startsWith("99: R$ 15,00"))
    }

    @Test
    fun activeTripScreenIdlesTheOverlay() {
        startService()
        screen(uberCard)
        screen("A caminho do passageiro\nRua Itapeva, 120\nCheguei")
        assertEquals("Esperando a próxima", overlay(R.id.fare).text.toString())
        assertEquals(View.GONE, overlay(R.id.perKm).visibility)
    }

    @Test
    fun acceptThenFinishAddsTheFareToToday() {
        startService()
        screen(uberCard)
        click("Selecionar")
        click("Finalizar viagem")
        // The account's copy from the background sync replaces the local total once it answers.
        waitFor { ShiftEarnings.snapshot(app).rideCount == 1 }
        assertEquals(22.40, ShiftEarnings.snapshot(app).totalFare, 1e-4)
    }

    @Test
    fun cancelConfirmedAfterAcceptAddsNothing() {
        startService()
        screen(uberCard)
        click("Selecionar")
        click("Cancelar")
        click("Sim, cancelar corrida")
        click("Finalizar viagem")
        screen(ninetyNineCard, DriverApps.NINETY_NINE)
        click("Aceitar", DriverApps.NINETY_NINE)
        click("Finalizar viagem", DriverApps.NINETY_NINE)
        waitFor { ShiftEarnings.snapshot(app).rideCount == 1 }
        assertEquals(15.00, ShiftEarnings.snapshot(app).totalFare, 1e-4)
    }

    @Test
    fun withoutLicenceNothingIsShown() {
        startService(licensed = false)
        screen(uberCard)
        assertTrue(overlayViews().isEmpty())
        assertEquals("", RidePrefs.status(app))
    }

    @Test
    fun cardTheDeviceRejectsIsShownFromTheServersParse() {
        useStubServer()
        startService()
        screen("UberX\nR$ 95,00\nViagem de 1 h 38 min (81,26 km)\nSelecionar")
        waitFor { overlayViews().isNotEmpty() }
        assertEquals("R$ 95,00", overlay(R.id.fare).text.toString())
        assertEquals("R$ 1,17/km", overlay(R.id.perKm).text.toString())
    }

    @Test
    fun pickupDistanceFromTheDeviceLocation() {
        useStubServer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -23.1794
                longitude = -45.8869
            },
        )
        startService()
        screen(
            "UberX\nR$ 18,50\n6 min (2,4 km)\nRua Itapeva, 120 - Jardim Satélite\n" +
                "Viagem de 20 min (9,8 km)\nAvenida Doutor Cassiano Ricardo, 500\nSelecionar",
        )
        waitFor { overlay(R.id.destination).text.isNotEmpty() }
        assertEquals("Dist Real: 5,1 km", overlay(R.id.destination).text.toString())
        assertEquals(0xFFFF6B6B.toInt(), overlay(R.id.destination).currentTextColor)
    }

    @Test
    fun twoFingerSpreadSavesALargerOverlayForTheNextOffer() {
        startService()
        screen(uberCard)
        shadowOf(Looper.getMainLooper()).idle()
        val v = overlayViews().single()
        val width = v.width
        fun touch(action: Int, vararg xs: Float) = v.dispatchTouchEvent(
            MotionEvent.obtain(
                0, 0, action, xs.size,
                Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i } },
                Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = 400f } },
                0, 0, 1f, 1f, 0, 0, 0, 0,
            ),
        )
        touch(MotionEvent.ACTION_DOWN, 250f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250f, 350f)
        for (half in listOf(150f, 225f, 300f)) touch(MotionEvent.ACTION_MOVE, 300f - half, 300f + half)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 600f)
        touch(MotionEvent.ACTION_UP, 0f)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(v.width > width)
        assertEquals(2f, RidePrefs.scale(app), 0.01f)
        service.onDestroy()
        startService()
        screen(uberCard)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(overlayViews().single().width > width)
    }

    @Test
    fun emptyWindowGoesToScreenCaptureAndChangesNothingWhenItFails() {
        startService()
        screen("")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(overlayViews().isEmpty())
        assertEquals("", RidePrefs.status(app))
    }
}
