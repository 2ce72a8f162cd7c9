/*
 * Formats money, per-km, per-hour and rating values using Brazilian Portuguese digit grouping and
 * decimal separators.
 */
package app.zenvono

import java.util.Locale

object OfferFormatter {
    private val locale: Locale = Locale("pt", "BR")

    /**
     * For example, 1234.5 becomes "R$ 1.234,50".
     */
    fun brl(value: Double): String = String.format(locale, "R$ %,.2f", value)

    fun perKm(value: Double): String = String.format(locale, "R$ %,.2f/km", value)

    fun perHour(value: Double): String = String.format(locale, "R$ %,.0f/h", value)

    fun rating(value: Double): String = String.format(locale, "%,.2f", value)
}
