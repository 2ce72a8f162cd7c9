/*
 * Stores ride-filter targets, passenger-rating thresholds and spoken phrases, plus the overlay
 * position, scale and status text, all in one private SharedPreferences file. targets reads the
 * stored settings into an immutable Targets snapshot, filling in defaults and normalizing values.
 * saveTargets writes the settings back, and any argument the caller leaves out is taken from a
 * fresh targets read. Both paths pass the three rating thresholds through orderRatingThresholds,
 * so thresholds are kept within 1..5 and in descending order. Writes use apply, so later reads in
 * the same process see them at once, while the disk write happens in the background.
 */
package app.zenvono

import android.content.Context

object RidePrefs {
    /**
     * Defaults used when a key has never been stored.
     */
    const val DEFAULT_PER_KM = 2.0
    const val DEFAULT_PER_HOUR = 60.0
    /**
     * The default thresholds already descend (regular >= ruim >= horrível), which is the order
     * orderRatingThresholds enforces.
     */
    const val DEFAULT_RATING_REGULAR_MAX = 4.96
    const val DEFAULT_RATING_RUIM_MAX = 4.92
    const val DEFAULT_RATING_HORRIVEL_MAX = 4.86
    const val DEFAULT_PHRASE_REGULAR = "Nota passageiro regular"
    const val DEFAULT_PHRASE_RUIM = "Nota passageiro ruim"
    const val DEFAULT_PHRASE_HORRIVEL = "Nota passageiro horrível"
    /**
     * Name of the SharedPreferences file; renaming it would make every stored setting read back as
     * its default.
     */
    private const val FILE = "zenvono"
    private const val MIN_KM = "min_km"
    private const val MIN_HOUR = "min_hour"
    private const val WAIT = "include_wait"
    /**
     * Legacy key: targets reads it only as the fallback for the Uber offset, and saveTargets keeps
     * writing the Uber offset into it.
     */
    private const val TIME_ADJUST = "time_adjust_min"
    private const val TIME_ADJUST_UBER = "time_adjust_uber"
    private const val TIME_ADJUST_99 = "time_adjust_99"
    private const val SHOW_FARE = "show_fare"
    private const val SHOW_DESTINATION = "show_destination"
    private const val SPEAK_ADVICE = "speak_advice"
    private const val SPEAK_ZONE_HOURS = "speak_zone_hours"
    private const val SHOW_PICKUP_GAP = "show_pickup_gap"
    private const val SHOW_RATING = "show_rating"
    private const val SHOW_RATING_ONLY_LOW = "show_rating_only_low"
    private const val MIN_RATING = "min_rating"
    private const val SPEAK_RATING = "speak_rating"
    private const val SPEAK_RATING_MIN = "speak_rating_min"
    /**
     * Read only as the second fallback for phraseRuim; nothing here writes it.
     */
    private const val SPEAK_RATING_PHRASE = "speak_rating_phrase"
    private const val RATING_REGULAR_MAX = "rating_regular_max"
    private const val RATING_RUIM_MAX = "rating_ruim_max"
    private const val RATING_HORRIVEL_MAX = "rating_horrivel_max"
    private const val PHRASE_REGULAR = "phrase_rating_regular"
    private const val PHRASE_RUIM = "phrase_rating_ruim"
    private const val PHRASE_HORRIVEL = "phrase_rating_horrivel"
    private const val POS_X = "pos_x"
    private const val POS_Y = "pos_y"
    private const val SCALE = "overlay_scale"
    private const val STATUS = "last_status"

    /**
     * Snapshot of all settings. Its constructor defaults match the fallbacks in targets, and
     * timeAdjustUber's -1 equals the fallback used when no offset key exists.
     */
    data class Targets(
        val perKm: Double,
        val perHour: Double,
        val includeWaitMinute: Boolean = false,
        val timeAdjustUber: Int = -1,
        val timeAdjust99: Int = 0,
        val showFare: Boolean = true,
        val showDestination: Boolean = false,
        val speakAdvice: Boolean = true,
        val speakZoneHours: Boolean = false,
        val showPickupGap: Boolean = true,
        val showPassengerRating: Boolean = false,
        val showRatingOnlyWhenLow: Boolean = true,
        val minPassengerRating: Double = DEFAULT_RATING_REGULAR_MAX,
        val speakRatingBad: Boolean = true,
        val ratingRegularMax: Double = DEFAULT_RATING_REGULAR_MAX,
        val ratingRuimMax: Double = DEFAULT_RATING_RUIM_MAX,
        val ratingHorrivelMax: Double = DEFAULT_RATING_HORRIVEL_MAX,
        val phraseRegular: String = DEFAULT_PHRASE_REGULAR,
        val phraseRuim: String = DEFAULT_PHRASE_RUIM,
        val phraseHorrivel: String = DEFAULT_PHRASE_HORRIVEL
    ) {
        /** Equivale ao offset Uber. */
        val timeAdjustMinutes: Int get() = timeAdjustUber

        /**
         * Alias for ratingRegularMax; it has no stored value of its own.
         */
        val speakRatingMin: Double get() = ratingRegularMax

        /**
         * Alias for phraseRuim.
         */
        val speakRatingPhrase: String get() = phraseRuim

        /**
         * Offset lookup: only the 99 package gets timeAdjust99, and any other name, including
         * null, gets the Uber offset.
         */
        fun timeAdjustFor(packageName: String?): Int = when (packageName) {
            DriverApps.NINETY_NINE -> timeAdjust99
            else -> timeAdjustUber
        }
    }

    /**
     * Every call rereads the file, so a returned Targets does not change when settings are saved
     * later.
     */
    fun targets(context: Context): Targets {
        val p = prefs(context)
        // Legacy fallback. An install with time_adjust_min=3 and no time_adjust_uber gets an Uber
        // offset of 3, and with neither key it gets -1. A stored 15 is then clamped to 10.
        val legacyTime = p.getInt(TIME_ADJUST, -1)
        // Thresholds are stored as floats, so 4.96 comes back close to, but not exactly, 4.96.
        // Reordering means swapped stored values still come out descending.
        val (regularMax, ruimMax, horrivelMax) = orderRatingThresholds(
            p.getFloat(RATING_REGULAR_MAX, DEFAULT_RATING_REGULAR_MAX.toFloat()).toDouble(),
            p.getFloat(RATING_RUIM_MAX, DEFAULT_RATING_RUIM_MAX.toFloat()).toDouble(),
            p.getFloat(RATING_HORRIVEL_MAX, DEFAULT_RATING_HORRIVEL_MAX.toFloat()).toDouble()
        )
        // includeWaitMinute, showDestination and speakZoneHours are fixed to false, whatever is
        // stored. A blank phrase falls back to its default. phraseRuim tries phrase_rating_ruim,
        // then speak_rating_phrase, then the default.
        return Targets(
            perKm = p.getFloat(MIN_KM, DEFAULT_PER_KM.toFloat()).toDouble(),
            perHour = p.getFloat(MIN_HOUR, DEFAULT_PER_HOUR.toFloat()).toDouble(),
            includeWaitMinute = false,
            timeAdjustUber = p.getInt(TIME_ADJUST_UBER, legacyTime).coerceIn(-10, 10),
            timeAdjust99 = p.getInt(TIME_ADJUST_99, 0).coerceIn(-10, 10),
            showFare = p.getBoolean(SHOW_FARE, true),
            showDestination = false,
            speakAdvice = p.getBoolean(SPEAK_ADVICE, true),
            speakZoneHours = false,
            showPickupGap = p.getBoolean(SHOW_PICKUP_GAP, true),
            showPassengerRating = p.getBoolean(SHOW_RATING, false),
            showRatingOnlyWhenLow = p.getBoolean(SHOW_RATING_ONLY_LOW, true),
            minPassengerRating = regularMax,
            speakRatingBad = p.getBoolean(SPEAK_RATING, true),
            ratingRegularMax = regularMax,
            ratingRuimMax = ruimMax,
            ratingHorrivelMax = horrivelMax,
            phraseRegular = p.getString(PHRASE_REGULAR, DEFAULT_PHRASE_REGULAR)
                ?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_PHRASE_REGULAR,
            // Sem frase própria, usa a chave speak_rating_phrase
            phraseRuim = p.getString(PHRASE_RUIM, null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: p.getString(SPEAK_RATING_PHRASE, DEFAULT_PHRASE_RUIM)?.trim()?.takeIf { it.isNotEmpty() }
                ?: DEFAULT_PHRASE_RUIM,
            phraseHorrivel = p.getString(PHRASE_HORRIVEL, DEFAULT_PHRASE_HORRIVEL)
                ?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_PHRASE_HORRIVEL,
        )
    }

    /**
     * Each omitted argument calls targets again, so a call giving only perKm and perHour rereads
     * the file once per default before anything is written. The new values are merged with the
     * current ones this way.
     */
    fun saveTargets(
        context: Context,
        perKm: Double,
        perHour: Double,
        includeWaitMinute: Boolean = false,
        timeAdjustUber: Int = targets(context).timeAdjustUber,
        timeAdjust99: Int = targets(context).timeAdjust99,
        showFare: Boolean = targets(context).showFare,
        showDestination: Boolean = false,
        speakAdvice: Boolean = targets(context).speakAdvice,
        speakZoneHours: Boolean = false,
        showPickupGap: Boolean = targets(context).showPickupGap,
        showPassengerRating: Boolean = targets(context).showPassengerRating,
        showRatingOnlyWhenLow: Boolean = targets(context).showRatingOnlyWhenLow,
        speakRatingBad: Boolean = targets(context).speakRatingBad,
        ratingRegularMax: Double = targets(context).ratingRegularMax,
        ratingRuimMax: Double = targets(context).ratingRuimMax,
        ratingHorrivelMax: Double = targets(context).ratingHorrivelMax,
        phraseRegular: String = targets(context).phraseRegular,
        phraseRuim: String = targets(context).phraseRuim,
        phraseHorrivel: String = targets(context).phraseHorrivel
    ) {
        // Normalized before storing, so the file never holds unordered or out-of-range thresholds.
        val (regularMax, ruimMax, horrivelMax) = orderRatingThresholds(
            ratingRegularMax, ratingRuimMax, ratingHorrivelMax
        )
        // The Uber offset goes to both its own key and the legacy key, so the legacy fallback in
        // targets agrees with it. Phrases are trimmed, replaced by the default when blank, and cut
        // to 80 characters. min_rating mirrors regularMax.
        prefs(context).edit()
            .putFloat(MIN_KM, perKm.toFloat())
            .putFloat(MIN_HOUR, perHour.toFloat())
            .putBoolean(WAIT, false)
            .putInt(TIME_ADJUST_UBER, timeAdjustUber.coerceIn(-10, 10))
            .putInt(TIME_ADJUST_99, timeAdjust99.coerceIn(-10, 10))
            .putInt(TIME_ADJUST, timeAdjustUber.coerceIn(-10, 10))
            .putBoolean(SHOW_FARE, showFare)
            .putBoolean(SHOW_DESTINATION, false)
            .putBoolean(SPEAK_ADVICE, speakAdvice)
            .putBoolean(SPEAK_ZONE_HOURS, false)
            .putBoolean(SHOW_PICKUP_GAP, showPickupGap)
            .putBoolean(SHOW_RATING, showPassengerRating)
            .putBoolean(SHOW_RATING_ONLY_LOW, showRatingOnlyWhenLow)
            .putFloat(MIN_RATING, regularMax.toFloat())
            .putBoolean(SPEAK_RATING, speakRatingBad)
            .putFloat(RATING_REGULAR_MAX, regularMax.toFloat())
            .putFloat(RATING_RUIM_MAX, ruimMax.toFloat())
            .putFloat(RATING_HORRIVEL_MAX, horrivelMax.toFloat())
            .putString(PHRASE_REGULAR, phraseRegular.trim().ifEmpty { DEFAULT_PHRASE_REGULAR }.take(80))
            .putString(PHRASE_RUIM, phraseRuim.trim().ifEmpty { DEFAULT_PHRASE_RUIM }.take(80))
            .putString(PHRASE_HORRIVEL, phraseHorrivel.trim().ifEmpty { DEFAULT_PHRASE_HORRIVEL }.take(80))
            .apply()
    }

    /** Limita os valores a 1..5 e garante regular >= ruim >= horrível. */
    fun orderRatingThresholds(
        regular: Double,
        ruim: Double,
        horrivel: Double
    ): Triple<Double, Double, Double> {
        // Each value is clamped first. For example, (4.8, 4.95, 6.0) becomes (4.8, 4.95, 5.0).
        val r = regular.coerceIn(1.0, 5.0)
        val u = ruim.coerceIn(1.0, 5.0)
        val h = horrivel.coerceIn(1.0, 5.0)
        // The sort assigns values by rank, not by argument position, so the example above returns
        // (5.0, 4.95, 4.8).
        val sorted = listOf(r, u, h).sortedDescending()
        return Triple(sorted[0], sorted[1], sorted[2])
    }

    /**
     * Returns an empty string when no status has been saved.
     */
    fun status(context: Context): String = prefs(context).getString(STATUS, "") ?: ""

    fun saveStatus(context: Context, status: String) {
        // Status text is cut to 400 characters before storing.
        prefs(context).edit().putString(STATUS, status.take(400)).apply()
    }

    fun position(context: Context): Pair<Int, Int>? {
        val p = prefs(context)
        // Null unless both coordinates were saved, so callers can tell "never placed" apart from a
        // saved (0, 0).
        if (!p.contains(POS_X) || !p.contains(POS_Y)) return null
        return p.getInt(POS_X, 0) to p.getInt(POS_Y, 0)
    }

    fun savePosition(context: Context, x: Int, y: Int) {
        prefs(context).edit().putInt(POS_X, x).putInt(POS_Y, y).apply()
    }

    /**
     * Falls back to 1f when no scale has been saved. The stored value is returned without any
     * range check.
     */
    fun scale(context: Context): Float = prefs(context).getFloat(SCALE, 1f)

    fun saveScale(context: Context, scale: Float) {
        // Stored exactly as given; no bounds are applied here.
        prefs(context).edit().putFloat(SCALE, scale).apply()
    }

    /**
     * Every accessor opens the same named file, so all of them share one store.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
