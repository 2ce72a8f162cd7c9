package app.zenvono

import java.util.Locale

object PickupGap {
    private val locale: Locale = Locale("pt", "BR")

    /** Distância no formato pt-BR: 2.3 vira "2,3 km". */
    fun formatKm(km: Double): String = String.format(locale, "%.1f km", km)
}
