/*
 * Bundles the computed figures for one offer screen into an immutable value, and derives from them
 * a minute total with an optional extra minute and a pickup-distance label.
 */
package app.zenvono

/** All money and distance for a screen. */
data class OfferMetrics(
    val fare: Double,
    val kilometers: Double,
    val driveMinutes: Double,
    val waitMinute: Boolean,
    val perKm: Double,
    val perHour: Double,
    val perKmFromUber: Boolean = false,
    val perHourFromUber: Boolean = false,
    val kmParts: List<Double> = emptyList(),
    val minParts: List<Double> = emptyList(),
    val passengerRating: Double? = null,
    val passengerTrips: Int? = null,
    val destinationLabel: String? = null,
    val destinationStrong: Boolean = false,
    // Pickup gap fields
    val claimedPickupKm: Double? = null,
    val actualPickupKm: Double? = null,
    val pickupGapSuspicious: Boolean = false,
    val pickupGapNote: String? = null,
) {
    /**
     * Adds one minute when waitMinute is set, so 12.0 drive minutes become 13.0; otherwise it
     * returns driveMinutes unchanged.
     */
    val minutesForHour: Double
        get() = driveMinutes + if (waitMinute) 1.0 else 0.0

    /**
     * A non-null pickupGapNote takes precedence over actualPickupKm, and when both are null the
     * label is null.
     */
    fun getPickupGapLabel(): String? {
        if (pickupGapNote != null) return pickupGapNote
        if (actualPickupKm != null) {
            return "Dist Real: ${PickupGap.formatKm(actualPickupKm)}"
        }
        return null
    }
}
