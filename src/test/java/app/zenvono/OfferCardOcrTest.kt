package app.zenvono

import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class OfferCardOcrTest {
    private fun line(text: String, left: Int, top: Int) =
        Text.Line(text, Rect(left, top, left + 300, top + 40), emptyList<Any>(), "pt", null, emptyList<Any>(), 0f, 1f)

    @Test
    fun keepsTheCardLinesAndDropsMapLabels() {
        val lines = listOf(
            line("Jardim Aquarius", 40, 200),
            line("Vila Ema", 700, 400),
            line("UberX", 60, 1200),
            line("R$ 22,40", 60, 1260),
            line("5 min (1,8 km)", 60, 1320),
            line("Rua Itapeva, 120", 60, 1380),
            line("Selecionar", 60, 1500),
        )
        val vision = Text("", listOf(Text.TextBlock("", Rect(0, 0, 1080, 1600), emptyList<Any>(), "pt", null, lines)))
        assertEquals(
            "UberX\nR$ 22,40\n5 min (1,8 km)\nRua Itapeva, 120\nSelecionar",
            OfferCardOcr.fromVision(vision),
        )
    }

    @Test
    fun zoneHoursAdvice() {
        fun at(date: String, hour: Int) = ZonedDateTime.of(
            java.time.LocalDate.parse(date).atTime(hour, 0), ZoneId.of("America/Sao_Paulo"),
        )
        assertEquals("Horário bom", ZoneDemandAdvice.phraseForDestination("Zona Centro", true, at("2026-12-16", 12)))
        assertEquals("Horário fraco", ZoneDemandAdvice.phraseForDestination("Zona Oeste", true, at("2026-12-16", 8)))
        assertNull(ZoneDemandAdvice.phraseForDestination("Zona Oeste", true, at("2026-12-16", 21)))
        assertNull(ZoneDemandAdvice.phraseForDestination("Zona Leste", true, at("2026-12-16", 12)))
        assertNull(ZoneDemandAdvice.phraseForDestination("Zona Centro", false, at("2026-12-16", 12)))
        assertNull(ZoneDemandAdvice.phraseForDestination("Zona Centro", true, at("2026-12-19", 12)))
        assertNull(ZoneDemandAdvice.phraseForDestination("Zona Centro", true, at("2026-12-25", 12)))
        assertNull(ZoneDemandAdvice.phraseForDestination("Zona Centro", true, at("2026-06-04", 12)))
    }
}
