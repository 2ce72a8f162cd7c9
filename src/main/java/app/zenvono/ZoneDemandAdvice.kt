/*
 * Decides whether to show a short demand hint for trips to the central or western zone.
 * phraseForDestination checks the enabled flag, then matches the destination label, then asks slot
 * for the current São Paulo time window. slot returns no window on weekends or on holidays from
 * isBrazilianHoliday, which combines fixed dates with offsets from a computed Easter Sunday.
 */
package app.zenvono

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** Hot tip for Zona Centro/Oeste during fixed time slots (Brasília/São Paulo time). */
object ZoneDemandAdvice {
    enum class Slot { WEAK, GOOD }

    private val ZONE_SP: ZoneId = ZoneId.of("America/Sao_Paulo")

    fun isCentroOrOeste(destinationLabel: String?): Boolean {
        if (destinationLabel.isNullOrBlank()) return false
        val n = DestinationZones.normalize(destinationLabel)
        // The bare "centro" or "oeste" must equal the whole normalized label, while "zona centro"
        // or "zona oeste" may appear anywhere inside it.
        return n.contains("zona centro") || n == "centro" || n.contains("zona oeste") || n == "oeste"
    }

    fun slot(now: ZonedDateTime = ZonedDateTime.now(ZONE_SP)): Slot? {
        val dow = now.dayOfWeek
        if (dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY) return null
        if (isBrazilianHoliday(now.toLocalDate())) return null
        val h = now.hour
        // The ranges are half-open and leave gaps, so hours 10, 15 and from 20 onward give null.
        // For example, 12:59 gives GOOD and 13:00 gives WEAK.
        return when {
            h in 6 until 10 -> Slot.WEAK
            h in 11 until 13 -> Slot.GOOD
            h in 13 until 15 -> Slot.WEAK
            h in 16 until 20 -> Slot.GOOD
            else -> null
        }
    }

    fun phraseForDestination(
        destinationLabel: String?,
        enabled: Boolean,
        now: ZonedDateTime = ZonedDateTime.now(ZONE_SP),
    ): String? {
        if (!enabled) return null
        if (!isCentroOrOeste(destinationLabel)) return null
        return when (slot(now)) {
            Slot.WEAK -> "Horário fraco"
            Slot.GOOD -> "Horário bom"
            null -> null
        }
    }

    /** Feriados nacionais + Corpus Christi. */
    fun isBrazilianHoliday(date: LocalDate): Boolean {
        val y = date.year
        // The set is rebuilt on each call with the date's own year, so any year works.
        val fixed = setOf(
            LocalDate.of(y, 1, 1),
            LocalDate.of(y, 4, 21),
            LocalDate.of(y, 5, 1),
            LocalDate.of(y, 9, 7),
            LocalDate.of(y, 10, 12),
            LocalDate.of(y, 11, 2),
            LocalDate.of(y, 11, 15),
            LocalDate.of(y, 11, 20),
            LocalDate.of(y, 12, 25),
        )
        if (date in fixed) return true
        val pascoa = easterSunday(y)
        val movable = setOf(
            pascoa.minusDays(48), // Carnaval seg
            pascoa.minusDays(47), // Carnaval ter
            pascoa.minusDays(2),  // Sexta-feira Santa
            pascoa.plusDays(60),  // Corpus Christi
        )
        return date in movable
    }

    /**
     * Uses only integer arithmetic on the year. For example, when h + l - 7 * m + 114 is 123,
     * month is 123 / 31 = 3 and day is 123 % 31 + 1 = 31.
     */
    private fun easterSunday(year: Int): LocalDate {
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = ((h + l - 7 * m + 114) % 31) + 1
        return LocalDate.of(year, month, day)
    }
}
