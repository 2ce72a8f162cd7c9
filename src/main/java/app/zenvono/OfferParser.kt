/*
 * Turns raw OCR text from a ride-offer screen into an OfferMetrics with fare, distance, minutes,
 * per-km and per-hour rates, and an optional passenger rating, or null when the text does not hold
 * a believable offer. parse normalizes the text, cuts out the last offer card, and reads the
 * card's own per-km rate before anything else, because fare divided by that rate becomes the
 * target distance. That target guides fare choice, leg selection and the minute repairs that
 * follow. Legs come from labeled sections first, then min/km pairs, then loose km and minute hits.
 * The object keeps only compiled regexes and no state between calls.
 */
package app.zenvono

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object OfferParser {

  /**
   * Lowercase substrings matched with plain contains, so "interesse" also matches inside longer
   * words. A hit sets sawPlatform, which lets money without "R$" count as a fare and keeps long
   * cards from being rejected. New entries must stay lowercase.
   */
  private val strongHints =
      listOf(
          "aceitar",
          "selecionar",
          "tenho interesse",
          "interesse",
          "recusar",
          "rejeitar",
          "embarque",
          "oferta",
          "exclusiv",
          "priority",
          "uberx",
          "negocia",
          "99pop",
          "99 pop",
          "99plus",
          "99moto",
          "99táxi",
          "99taxi",
          "máquina cartão",
          "maquina cartao",
          "corridas",
          "perfil premium",
          "tarifa base",
          "dinâmica",
          "dinamica",
          "est. de",
          "est de",
      )

  /**
   * Group 1 accepts Brazilian thousands ("1.234,56") or any number with exactly two decimals and
   * either separator. For example, "R$ 22,40" yields "22,40".
   */
  private val fareWithSymbol = Regex("""R\$\s*(\d{1,3}(?:\.\d{3})*,\d{2}|\d+[.,]\d{2})""", RegexOption.IGNORE_CASE)
  /**
   * The lookarounds stop a match from starting or ending inside a longer digit run. Small values
   * such as "1,96" still match here; pickFare drops them with its 4.0 floor and the isRate check.
   */
  private val looseMoney = Regex("""(?<!\d)(\d{1,3}(?:\.\d{3})*,\d{2}|\d+,\d{2})(?!\d)""")
  // Taxa por km: R$ 1,96/km | 1,96/km | por km 1,96
  private val perKmRate =
      Regex(
          """R\$\s*(\d{1,2}(?:[.,]\d{1,2})?)\s*/\s*km|(?<!\d)(\d{1,2}(?:[.,]\d{1,2})?)\s*/\s*km|(?:por\s*km)\s*:?\s*R?\$?\s*(\d{1,2}(?:[.,]\d{1,2})?)""",
          RegexOption.IGNORE_CASE,
      )
  /**
   * An "aprox" rate outranks a generic rate in extractUberPerKm. In pickFare, the last one's
   * position also bounds which fare candidates are preferred.
   */
  private val perKmAprox = Regex("""R\$\s*(\d{1,2}(?:[.,]\d{1,2})?)\s*/\s*km\s*aprox""", RegexOption.IGNORE_CASE)
  private val perKmEst = Regex("""Est\.?\s*de\s*R\$\s*(\d{1,2}(?:[.,]\d{1,2})?)\s*/\s*km""", RegexOption.IGNORE_CASE)
  /**
   * The bare and "por hora" alternatives need two or three integer digits, so a lone "5/h" is not
   * read as an hourly rate.
   */
  private val perHourRate =
      Regex(
          """R\$\s*(\d{1,3}(?:\.\d{3})*(?:,\d{2})?|\d+[.,]?\d{0,2})\s*/\s*h(?:ora)?s?|(?<!\d)(\d{2,3}(?:[.,]\d{1,2})?)\s*/\s*h(?:ora)?s?|(?:por\s*hora|/\s*h)\s*:?\s*R?\$?\s*(\d{2,3}(?:[.,]\d{1,2})?)""",
          RegexOption.IGNORE_CASE,
      )
  /**
   * Three alternatives, each with optional hours, then minutes, then a distance. The first reads
   * meters in parentheses (groups 1–3), the second reads km right after, optionally parenthesized
   * (groups 4–6), and the third reads km up to 90 characters later, lazily (groups 7–9).
   * extractPairedLegs indexes these groups by number, so reordering the alternatives changes its
   * results.
   */
  private val pairedMinKm =
      Regex(
          """(?:(\d{1,2})\s*h(?:oras?)?(?:\s*e)?\s*)?(\d{1,3})\s*min(?:utos)?\s*\(\s*(\d{2,4})\s*m(?![a-z])\s*\)|""" +
          """(?:(\d{1,2})\s*h(?:oras?)?(?:\s*e)?\s*)?(\d{1,3})\s*min(?:utos)?\s*\(?\s*(\d{1,3}(?:[.,]+\d{1,2})?)\s*km\s*\)?|""" +
              """(?:(\d{1,2})\s*h(?:oras?)?(?:\s*e)?\s*)?(\d{1,3})\s*min(?:utos)?[\s\S]{0,90}?(\d{1,3}(?:[.,]+\d{1,2})?)\s*km""",
          RegexOption.IGNORE_CASE,
      )
  /**
   * The "[.,]+" part tolerates repeated separators from OCR; parseBr collapses them into one
   * decimal point.
   */
  private val kilometers = Regex("""(\d{1,3}(?:[.,]+\d{1,2})?)\s*(?:km|quil[oô]metros?)""", RegexOption.IGNORE_CASE)
  /**
   * Needs 2–4 digits and an "m" not followed by a letter, so "min" and "km" are not read as
   * meters.
   */
  private val meters = Regex("""(?<!\d)(\d{2,4})\s*m(?![a-z])""", RegexOption.IGNORE_CASE)
  /**
   * Group 1 holds hours and group 2 optional trailing minutes. "1h 20min" gives 1 and 20.
   */
  private val hours = Regex("""(\d+)\s*h(?:oras?)?(?:\s*e)?(?:\s*(\d+)\s*min(?:utos)?)?""", RegexOption.IGNORE_CASE)
  private val minutes = Regex("""(\d{1,3})\s*min(?:utos)?""", RegexOption.IGNORE_CASE)
  // Nota do passageiro: 4,94 (510) | 4.94 · 510 | Verificado
  private val passengerRatingCorridas =
      Regex("""(?<!\d)([3-5][.,]\d{1,2})\s*[·•\*★⭐]?\s*(\d{1,5})\s*corridas?""", RegexOption.IGNORE_CASE)
  /**
   * The trip count is in any bracket pair, as in "4,94 (510)".
   */
  private val passengerRatingWithTrips =
      Regex("""(?<!\d)([3-5][.,]\d{1,2})\s*[\(\[\{]\s*(\d{1,5})\s*[\)\]\}]""")
  /**
   * The trip count follows a dot, pipe or slash. Two to five digits are needed so a single digit
   * is not taken.
   */
  private val passengerRatingDotTrips =
      Regex("""(?<!\d)([3-5][.,]\d{1,2})\s*[·•|/]\s*(\d{2,5})(?!\d)""")
  /**
   * The rating needs exactly two decimals and "Verificado" on the same or a following line.
   */
  private val passengerRatingVerified =
      Regex("""(?<!\d)([3-5][.,]\d{2})\s*(?:\n|\s)+Verificado\b""", RegexOption.IGNORE_CASE)
  /**
   * The star may come before (group 1) or after (group 2) the number. Callers take whichever group
   * is filled.
   */
  private val passengerRatingStar =
      Regex("""(?:★|⭐|✩|☆)\s*([3-5][.,]\d{1,2})|([3-5][.,]\d{1,2})\s*(?:★|⭐|✩|☆)""")
  private val passengerRatingNota =
      Regex("""(?i)nota(?:\s+do\s+passageiro)?\s*:?\s*([3-5][.,]\d{1,2})""")
  private val passengerRatingBare =
      Regex("""(?<!\d)([3-5][.,]\d{1,2})(?!\d)""")

  /** Número mais provável como nota: muitas decimais e/ou maior valor (ex.: 4,95 vs 4,9). */
  private val ratingPreference =
      compareBy<Triple<Double, Int, Int>>({ it.second })
          .thenBy { if (it.first in 4.0..4.99) 1 else 0 }
          .thenBy { it.first }
          .thenByDescending { it.third }

  /**
   * Sample card used as a worked example. The fare is 22,40 and the rate 1,96/km, giving a target
   * of 11.43 km. The legs 5 min/1,8 km and 18 min/9,6 km sum to 11.4 km and 23 min. The fare 22,40
   * lies within 15% of the expected 1.96 × 11.4 = 22.34. The per-hour value is 22.40 / (23/60) ≈
   * 58.4. The rating is 4,94 with 510 trips from the bracket pattern.
   */
  const val EXAMPLE: String =
      """
        UberX
        R${'$'} 22,40
        R${'$'} 1,96/km
        4,94 (510)
        Verificado
        5 min
        1,8 km
        18 min
        9,6 km
        Selecionar
    """

  fun parse(
      raw: String,
      includeWaitMinute: Boolean = false,
      timeAdjustMinutes: Int = 0,
  ): OfferMetrics? {
    // Normalization must come first because every regex below expects "km", "min" and "R$" in
    // canonical form.
    val text = normalize(raw)
    if (text.isBlank()) return null

    // Later extraction reads only the card window. The platform hint check alone also looks at the
    // whole text.
    val card = currentCardWindow(text)
    val cardLower = card.lowercase()
    val sawPlatform = strongHints.any { cardLower.contains(it) } || strongHints.any { text.lowercase().contains(it) }
    // The per-km rate is read before the fare because pickFare uses it to compute an expected
    // fare.
    val uberLikePerKm = extractUberPerKm(card)
    val ninetyNinePlatform = looksLikeNinetyNine(cardLower)
    // When the card looks like the other platform (words such as "corridas" or "tarifa base"), no
    // hourly rate is taken from the card.
    val uberPerHour =
        if (ninetyNinePlatform) {
          null
        } else {
          extractFirstRate(card, perHourRate, skipBubbleHour = true)
        }

    val fare = pickFare(card, sawPlatform, uberLikePerKm)?.value
    // A fare outside R$4–2500 rejects the whole offer. A missing fare does not, so offers carrying
    // only a rate can still pass.
    if (fare != null && fare !in 4.0..2500.0) return null

    var legs = extractLabeled(card)
    // Labeled sections are tried first. resolveLegs gets fareIndex 0 and the card length, so it
    // scans the whole card.
    if (legs == null) {
      legs = resolveLegs(text = card, fareIndex = 0, cardEnd = card.length, fare = fare, uberPerKm = uberLikePerKm)
    }
    var km = legs?.first ?: emptyList()
    var minutes = legs?.second ?: emptyList()

    // This only fires when one leg lacks its minutes or distance. It runs before the repairs so a
    // synthesized leg is checked by them too.
    completeMissingTrip(fare, uberLikePerKm, km, minutes)?.let { (k, m) ->
      km = k
      minutes = m
    }
    val crawlFixed = repairCrawlMinutes(km, minutes)
    km = crawlFixed.first
    minutes = crawlFixed.second
    // The hour repair sees the crawl-corrected minutes. Swapping the two repairs changes which
    // speed each one measures.
    val hourFixedPair = repairUnrealisticHourMinutes(fare, uberLikePerKm, km, minutes, ninetyNinePlatform)
    km = hourFixedPair.first
    minutes = hourFixedPair.second
    val sumKm = km.sum()
    val sumMin = minutes.sum()
    // Totals count only when distance is 0.2–400 km and time is 1–600 min. Later rate math and
    // flags depend on this single check.
    val hasTotals = sumKm in 0.2..400.0 && sumMin in 1.0..600.0
    // Par único longo sem outra perna confiável (ex.: 81,26 km + 1h38 em pickup)
    if (hasTotals && km.size < 2 && minutes.size < 2 && uberLikePerKm == null) {
      return null
    }
    // An offer needs at least a fare or a rate, and either usable totals or a rate. Very long
    // cards with no hint word and no per-km rate are rejected as likely non-offer screens.
    if (fare == null && uberLikePerKm == null && uberPerHour == null) return null
    if (!hasTotals && uberLikePerKm == null && uberPerHour == null) return null
    if (!sawPlatform && card.length > 900 && uberLikePerKm == null) return null

    val includeWait = includeWaitMinute && hasTotals
    val wait = if (includeWait) 1.0 else 0.0
    // The adjustment is clamped to ±10 min, and baseMinutes never falls below 1. For example, 3
    // min with an adjustment of −10 gives 1 min, not −7.
    val adjust = timeAdjustMinutes.coerceIn(-10, 10).toDouble()
    val baseMinutes =
        if (hasTotals) {
          (sumMin + wait + adjust).coerceAtLeast(1.0)
        } else {
          0.0
        }

    // A card rate outside 0.4–4.0 per km is ignored, and the per-km value then falls back to fare
    // divided by summed km.
    val perKmFixed = uberLikePerKm?.takeIf { it in 0.4..4.0 }
    // Fare divided by the card rate is preferred over the summed legs. In the example this gives
    // 22.40 / 1.96 = 11.43 km instead of 11.4.
    val profitKmRaw =
        when {
      fare != null && perKmFixed != null -> fare / perKmFixed
      hasTotals -> sumKm
      else -> 0.0
    }
    val ridePerKm = if (hasTotals && fare != null && sumKm > 0.05) fare / sumKm else null
    val estimatedPerHour =
        if (hasTotals && fare != null && baseMinutes > 0.0) fare / (baseMinutes / 60.0) else null

    // Without a card rate or a fare-and-distance ratio there is no per-km value, and parse returns
    // null.
    val perKm = perKmFixed ?: ridePerKm ?: return null
    val perHour =
        estimatedPerHour
            ?: run {
              // Sem minutos confiáveis: estima o tempo pela distância (~26 km/h)
              val kmForHour = if (profitKmRaw in 0.2..400.0) profitKmRaw else if (hasTotals) sumKm else 0.0
              // Example: fare 20 and 13 km give 13/26×60 = 30 min, so 40 per hour. Time is clamped
              // to 8–150 min. Without a fare or distance, the card's hourly rate is used.
              val fromDistance =
                  if (fare != null && kmForHour >= 0.2) {
                    fare / ((kmForHour / 26.0 * 60.0).coerceIn(8.0, 150.0) / 60.0)
                  } else {
                    uberPerHour
                  }
              fromDistance ?: uberPerHour ?: return null
            }
    // This final range check also rejects a per-hour value inflated by very short estimated times.
    if (perKm !in 0.05..80.0 || perHour !in 1.0..800.0) return null

    // Fare and per-km are passed in so a number equal to either is not mistaken for a rating.
    val rating = extractPassengerRating(card, fare, perKm)
    val profitKm = if (profitKmRaw in 0.2..400.0) profitKmRaw else if (hasTotals) sumKm else 0.0
    // A first leg is used as pickup distance only if it lies within 0.05–15 km.
    val pickupKm = DestinationZones.pickupKm(card) ?: km.firstOrNull()?.takeIf { it in 0.05..15.0 }

    // The constructor arguments are positional, so their order must match OfferMetrics. The
    // thirteenth and fourteenth arguments are always null and false here.
    return OfferMetrics(
        fare ?: 0.0,
        profitKm,
        if (hasTotals) sumMin else 0.0,
        includeWait,
        perKm,
        perHour,
        perKmFixed != null,
        estimatedPerHour == null && uberPerHour != null,
        km,
        minutes,
        rating?.first,
        rating?.second,
        null,
        false,
        pickupKm,
    )
  }

  private fun normalize(raw: String): String {
    // Non-breaking spaces become plain spaces so the "\s" patterns below match them.
    var t = raw.replace('\u00A0', ' ')
    // Spacing or dots between the letters, as in "k m" or "k·m", collapse into "km".
    t = Regex("""(?i)k[\s·.•]*m\b""").replace(t, "km")
    // "M i n" ou "M·i·n" (OCR) → min
    t = Regex("""(?i)\bm[\s·.•]*i[\s·.•]*n\b""").replace(t, "min")
    // Rewrites "18 min • 9,6 km" as "18 min (9,6 km)" so the second pairedMinKm alternative reads
    // it as one leg.
    t = Regex("""(?i)(min(?:utos)?)\s*[•·⋅|]\s*(\d{1,3}(?:[.,]+\d{1,2})?\s*km)""").replace(t) { m ->
      "${m.groupValues[1]} (${m.groupValues[2]})"
    }
    // OCR: "Ο4 min" ou "O4 min" (letra O/Q resto) → 4 min
    t = Regex("""(?i)(?<![A-Za-z0-9])[ODoQ](\d{1,2})\s*min""").replace(t) { m -> "${m.groupValues[1]} min" }
    // "R $" becomes "R$". fareWithSymbol and the rate patterns need the symbol joined.
    t = Regex("""(?i)R\s*\$""").replace(t) { "R$" }
    // Joins "/ km" so isRate and the "/km" line checks see one token.
    t = Regex("""/\s+km""").replace(t, "/km")
    // Remove linhas de debug/OSD do overlay antes de segmentar o card
    t =
        t.replace(
            Regex(
                """(?im)^.*\b(?:falar sugest|mostrar valor da corrida|reais por km|janela no canto|leitura da tela|dist real:).*$""",
            ),
            "",
        )
    // Runs after every other rewrite, so it sees the cleaned text.
    t = DestinationZones.fixOcrDecimals(t)
    return t
  }

  /** Indicadores de oferta 99Pop / 99Plus / 99Moto. */
  private fun looksLikeNinetyNine(textLower: String): Boolean =
      textLower.contains("corridas") ||
          textLower.contains("tarifa base") ||
          textLower.contains("99pop") ||
          textLower.contains("99 pop") ||
          textLower.contains("99plus") ||
          textLower.contains("99moto")

  /**
   * Returns the value of the first match that survives the filters, not the best one. If that
   * value parses to zero or less, the result is null and later matches are not tried.
   */
  private fun extractFirstRate(
      text: String,
      pattern: Regex,
      skipBubbleHour: Boolean = false,
  ): Double? {
    for (m in pattern.findAll(text)) {
      // Ignora taxas ganhas no Uber/99 (ex.: "Hoje Ganhas R$1,90/km")
      val before = text.substring(max(m.range.first - 8, 0), m.range.first).lowercase()
      if (before.contains("hoje")) continue
      if (skipBubbleHour) {
        // With skipBubbleHour, a match is dropped if its whole line contains both "/km" and "/h",
        // as in a combined rate bubble.
        val lineStart = text.lastIndexOf('\n', m.range.first).let { if (it < 0) 0 else it + 1 }
        var lineEnd = text.indexOf('\n', m.range.last)
        if (lineEnd < 0) lineEnd = text.length
        val line = text.substring(lineStart, lineEnd).lowercase()
        if (line.contains("/km") && (line.contains("/h") || line.contains("/ h"))) continue
      }
      // Only one alternative's group is filled per match. The first non-blank group is the number.
      val value = m.groupValues.drop(1).firstOrNull { it.isNotBlank() } ?: continue
      return parseBr(value)?.takeIf { it > 0.0 }
    }
    return null
  }

  /** Nota 3,5–5,0 + corridas do passageiro, não pode ser um dos eixos principais da oferta. */
  private fun extractPassengerRating(
      text: String,
      fare: Double?,
      perKm: Double?,
  ): Pair<Double, Int?>? {
    // The patterns are tried from most to least specific: trip word, brackets, "Verificado",
    // "nota", dot-separated count, star, then bare number. The first accepted result is returned.
    passengerRatingCorridas.find(text)?.let { m ->
      val r = parseBr(m.groupValues[1]) ?: return@let
      val c = m.groupValues[2].toIntOrNull() ?: return@let
      if (r in 3.5..5.0 && c >= 1 && !isExcludedMetric(r, fare, perKm)) return r to c
    }
    // A bracketed count followed by a unit or an "x" is a rate or multiplier, not a rating.
    passengerRatingWithTrips.findAll(text).firstNotNullOfOrNull { m ->
      if (isRate(text, m.range.last)) return@firstNotNullOfOrNull null
      if (isSurgeMultiplier(text, m.range.last)) return@firstNotNullOfOrNull null
      val r = parseBr(m.groupValues[1]) ?: return@firstNotNullOfOrNull null
      val c = m.groupValues[2].toIntOrNull() ?: return@firstNotNullOfOrNull null
      if (r in 3.5..5.0 && c >= 1 && !isExcludedMetric(r, fare, perKm)) r to c else null
    }?.let { return it }
    passengerRatingVerified.find(text)?.let { m ->
      val r = parseBr(m.groupValues[1]) ?: return@let
      if (r in 3.5..5.0 && !isExcludedMetric(r, fare, perKm)) return r to null
    }
    passengerRatingNota.find(text)?.let { m ->
      val r = parseBr(m.groupValues[1])?.takeIf { it in 3.5..5.0 } ?: return@let
      if (!isExcludedMetric(r, fare, perKm)) return r to null
    }
    // A dot-separated pair followed within 9 characters by "km" or "min" is trip data. This form
    // also needs at least 10 trips.
    passengerRatingDotTrips.findAll(text).firstNotNullOfOrNull { m ->
      if (isRate(text, m.range.last)) return@firstNotNullOfOrNull null
      if (isSurgeMultiplier(text, m.range.last)) return@firstNotNullOfOrNull null
      val tail = text.substring(m.range.last + 1, min(text.length, m.range.last + 10)).lowercase()
      if (tail.contains("km") || tail.contains("min")) return@firstNotNullOfOrNull null
      val r = parseBr(m.groupValues[1]) ?: return@firstNotNullOfOrNull null
      val c = m.groupValues[2].toIntOrNull() ?: return@firstNotNullOfOrNull null
      if (r in 3.5..5.0 && c >= 10 && !isExcludedMetric(r, fare, perKm)) r to c else null
    }?.let { return it }
    pickBestStarRating(text, fare, perKm)?.let { return it to null }
    // Bare numbers are the last resort and get the strictest plausibility filter.
    return pickBestBareRating(text, fare, perKm)
  }

  private fun pickBestBareRating(text: String, fare: Double?, perKm: Double?): Pair<Double, Int?>? {
    // Ratings sit above the trip lines, so candidates before the first minutes figure are
    // preferred. If none come before it, all are used.
    val firstMinute = Regex("""(?i)\d{1,3}\s*min(?:utos)?""").find(text)?.range?.first ?: text.length
    val candidates =
        passengerRatingBare.findAll(text).mapNotNull { m ->
          if (!isPlausibleBareRating(text, m, fare, perKm)) return@mapNotNull null
          val num = m.groupValues[1]
          val r = parseBr(num) ?: return@mapNotNull null
          // Decimal places are counted on whichever separator the number uses.
          val decimals = if (num.contains(',')) num.substringAfter(',').length else num.substringAfter('.', "").length
          if (isLonelyPerfectFive(r, decimals)) return@mapNotNull null
          Triple(r, decimals, m.range.first)
        }.toList()
    if (candidates.isEmpty()) return null
    // The ordering favors more decimals, then values in 4.0–4.99, then higher values, then the
    // earlier position. For example, "4,95" beats "4,9", and two equal "4,94" resolve to the
    // first.
    val best =
        candidates
            .let { list ->
              list.filter { it.third < firstMinute }.ifEmpty { list }
            }
            .maxWithOrNull(ratingPreference)
            ?: return null
    // A one-decimal value under 4.0 is too weak alone. "3,8" gives null, while "3,85" passes.
    if (best.second < 2 && best.first < 4.0) return null
    return best.first to null
  }

  /** Nota com estrela (★/⭐). Tem prioridade sobre número sem símbolo. */
  private fun pickBestStarRating(text: String, fare: Double?, perKm: Double?): Double? {
    val candidates =
        passengerRatingStar.findAll(text).mapNotNull { m ->
          if (isSurgeMultiplier(text, m.range.last)) return@mapNotNull null
          // The star pattern fills group 1 or group 2 depending on which side the symbol is on.
          val num = m.groupValues.drop(1).firstOrNull { it.isNotBlank() } ?: return@mapNotNull null
          val r = parseBr(num)?.takeIf { it in 3.5..5.0 } ?: return@mapNotNull null
          if (isExcludedMetric(r, fare, perKm)) return@mapNotNull null
          val decimals = if (num.contains(',')) num.substringAfter(',').length else num.substringAfter('.', "").length
          if (isLonelyPerfectFive(r, decimals)) return@mapNotNull null
          Triple(r, decimals, m.range.first)
        }.toList()
    if (candidates.isEmpty()) return null
    return candidates.maxWithOrNull(ratingPreference)?.first
  }

  /** Um 5,00 é quase sempre taxa/erro; nunca é aceito como nota. */
  private fun isLonelyPerfectFive(rating: Double, decimals: Int): Boolean = abs(rating - 5.0) < 0.001

  /**
   * Looks at up to 5 characters after the match, skipping leading spaces. "1,5 x" counts as a
   * multiplier.
   */
  private fun isSurgeMultiplier(text: String, endInclusive: Int): Boolean {
    val tail = text.substring(endInclusive + 1, min(text.length, endInclusive + 6)).trimStart().lowercase()
    return tail.startsWith('x')
  }

  /**
   * A number within 0.02 of the fare or the per-km value is treated as that metric. For example,
   * with a per-km value of 4.50, a candidate "4,50" is rejected.
   */
  private fun isExcludedMetric(rating: Double, fare: Double?, perKm: Double?): Boolean {
    if (fare != null && abs(rating - fare) < 0.02) return true
    return perKm != null && abs(rating - perKm) < 0.02
  }

  private fun isPlausibleBareRating(text: String, match: MatchResult, fare: Double?, perKm: Double?): Boolean {
    if (isRate(text, match.range.last)) return false
    if (isBonusMoney(text, match.range.first, match.range.last)) return false
    // Any "R" or "$" in the 8 characters before marks money. This includes an "r" ending a
    // preceding word such as "por".
    val before = text.substring(max(0, match.range.first - 8), match.range.first)
    if (before.contains('R', ignoreCase = true) || before.contains('$')) return false
    if (before.trimEnd().endsWith('x', ignoreCase = true)) return false
    // Only the same line is checked for units. The remainder of the 15-character window is then
    // checked for a "km" starting the next line.
    val after = text.substring(match.range.last + 1, min(text.length, match.range.last + 16)).lowercase()
    val afterLine = after.substringBefore('\n')
    if (afterLine.contains("km") || afterLine.contains("/h") || afterLine.contains("min")) return false
    if (afterLine.trimStart().startsWith('x')) return false
    if (afterLine.contains("aprox")) return false
    val nextLine = after.substring(afterLine.length)
    if (nextLine.trimStart().trimStart('\n').startsWith("km")) return false
    val r = parseBr(match.groupValues[1]) ?: return false
    if (r !in 3.5..5.0) return false
    return !isExcludedMetric(r, fare, perKm)
  }

  /**
   * A numeric hit with its start offset in the scanned text. Offsets decide text order and
   * position tie-breaks.
   */
  data class Hit(val value: Double, val start: Int)

  /**
   * "Est. de" and "aprox" rates take precedence over generic ones, and the latest such rate in the
   * card wins.
   */
  private fun extractUberPerKm(text: String): Double? {
    val estHits =
        perKmEst.findAll(text).mapNotNull { m ->
          val v = parseBr(m.groupValues[1])?.takeIf { it in 0.4..4.0 } ?: return@mapNotNull null
          Hit(v, m.range.first)
        }.toList()
    val aproxHits =
        perKmAprox.findAll(text).mapNotNull { m ->
          val v = parseBr(m.groupValues[1])?.takeIf { it in 0.4..4.0 } ?: return@mapNotNull null
          Hit(v, m.range.first)
        }.toList()
    if (estHits.isNotEmpty() || aproxHits.isNotEmpty()) {
      return (estHits + aproxHits).maxByOrNull { it.start }?.value
    }
    /**
     * A generic rate with "/h" within 23 characters after it belongs to a combined bubble and is
     * skipped. The last remaining one by position wins.
     */
    val allRate =
        perKmRate
            .findAll(text)
            .mapNotNull { m ->
              val raw = m.groupValues.drop(1).firstOrNull { it.isNotBlank() } ?: return@mapNotNull null
              val v = parseBr(raw)?.takeIf { it in 0.4..4.0 } ?: return@mapNotNull null
              val tail = text.substring(m.range.last + 1, min(text.length, m.range.last + 24)).lowercase()
              if (tail.contains("/h") || tail.contains("/ h")) return@mapNotNull null
              Hit(v, m.range.first)
            }
            .toList()
    return allRate.maxByOrNull { it.start }?.value
  }

  /** Card com tarifa + uma só perna min/km: estima a perna que falta pelo total de km. */
  private fun completeMissingTrip(
      fare: Double?,
      uberPerKm: Double?,
      km: List<Double>,
      minutes: List<Double>,
  ): Pair<List<Double>, List<Double>>? {
    // Requires a fare and a rate of at least 0.4, so fare divided by rate gives a total distance
    // between 1 and 250 km.
    if (fare == null || uberPerKm == null || uberPerKm < 0.4) return null
    val totalKm = fare / uberPerKm
    if (totalKm !in 1.0..250.0) return null
    when {
      km.size == 1 && minutes.size == 1 -> {
        val k1 = km[0]
        val m1 = minutes[0]
        // Example: fare 30 at rate 2 gives 15 km total. A known leg of 2 km leaves 13 km,
        // estimated at 33 km/h as 23.6 min. A known leg of 75% of the total or more is treated as
        // the whole trip.
        if (k1 >= totalKm * 0.75) return null
        val k2 = totalKm - k1
        if (k2 < 0.5) return null
        val m2 = (k2 / 33.0 * 60.0).coerceIn(5.0, 180.0)
        return listOf(k1, k2) to listOf(m1, m2)
      }
      km.size == 2 && minutes.size == 1 -> {
        // With two distances and one minutes value, the second leg's minutes come from its km at
        // 33 km/h, clamped to 5–180 min.
        val m2 = (km[1] / 33.0 * 60.0).coerceIn(5.0, 180.0)
        return km to listOf(minutes[0], m2)
      }
    }
    return null
  }

  /** Tempo ~min(s) com km plausível de fogo lento → estima pelo km (ex.: 2 km · 39 min). */
  private fun repairCrawlMinutes(km: List<Double>, minutes: List<Double>): Pair<List<Double>, List<Double>> {
    // Per-leg repair needs km and minutes to align by index. Otherwise the lists are returned
    // unchanged.
    if (km.isEmpty() || km.size != minutes.size) return km to minutes
    val fixed = minutes.mapIndexed { i, m ->
      val k = km[i]
      val speed = if (m > 0.0) k / (m / 60.0) else 0.0
      // A leg of at least 25 min, at most 12 km and under 8 km/h is re-estimated at 28 km/h. For
      // example, 2 km in 39 min (3.1 km/h) becomes 4.3 min.
      val crawl = m >= 25.0 && k <= 12.0 && speed < 8.0
      if (crawl) crawlEstimate(k) else m
    }.toMutableList()
    val totalKm = km.sum()
    val totalMin = fixed.sum()
    // If the corrected totals still average under 8 km/h, every leg's minutes are scaled by the
    // same factor so the total matches the 28 km/h estimate.
    if (totalKm >= 1.0 && totalMin >= 30.0) {
      val totalSpeed = if (totalMin > 0.0) totalKm / (totalMin / 60.0) else 0.0
      if (totalSpeed < 8.0) {
        val target = crawlEstimate(totalKm)
        val scale = target / totalMin
        return km to fixed.map { it * scale }
      }
    }
    return km to fixed
  }

  private fun crawlEstimate(km: Double): Double =
      (km / 28.0 * 60.0).coerceIn(3.0, 90.0)

  /** OCR: minutos ~1h mas distância curta → estima pelo km. */
  private fun repairUnrealisticHourMinutes(
      fare: Double?,
      uberPerKm: Double?,
      km: List<Double>,
      minutes: List<Double>,
      ninetyNine: Boolean,
  ): Pair<List<Double>, List<Double>> {
    // The total distance prefers fare divided by rate over the summed legs, as parse does.
    val totalKm =
        when {
          fare != null && uberPerKm != null && uberPerKm > 0.05 -> fare / uberPerKm
          else -> km.sum()
        }
    if (totalKm !in 0.8..250.0) return km to minutes
    val totalMin = minutes.sum()
    // With no minutes at all, a single estimated time is returned even when km holds two legs.
    if (totalMin <= 0.0) return km to listOf(hourEstimate(totalKm))
    val speedKmh = totalKm / (totalMin / 60.0)
    // Example: one entry of 5 min for 10 km is 120 km/h, so it is replaced by 10/26×60 ≈ 23 min.
    val implausiblyFastHour = speedKmh > 40.0 && totalKm <= 25.0 && minutes.size < 2
    val slowCrawl = speedKmh < 8.0 && totalMin >= 25.0 && totalKm <= 15.0
    if (!implausiblyFastHour && !slowCrawl) return km to minutes
    val target = hourEstimate(totalKm)
    return if (minutes.size >= 2 && implausiblyFastHour) {
      val t1 = minutes[0].coerceIn(3.0, 40.0)
      val t2 = (target - t1).coerceIn(4.0, 120.0)
      km to listOf(t1, t2)
    } else {
      km to listOf(target)
    }
  }

  /**
   * Minutes at 26 km/h, clamped to 8–150 min. This is the same speed parse uses for its
   * distance-based hourly estimate.
   */
  private fun hourEstimate(totalKm: Double): Double =
      (totalKm / 26.0 * 60.0).coerceIn(8.0, 150.0)

  /** Só o último card (até o último Selecionar) — prints podem ter várias ofertas. */
  private fun currentCardWindow(text: String): String {
    // The last action word ends the card. Without one, the card runs to the end of the text.
    val lastSelect = Regex("""(?i)\b(?:selecionar|aceitar|tenho\s+interesse)\b""")
        .findAll(text)
        .lastOrNull()
        ?.range
        ?.first ?: text.length
    // The card starts at the last product word before the end. Failing that, it starts 80
    // characters before the last rate, and failing that, 500 characters before the end.
    val cardStarts =
        Regex("""(?i)\b(?:uber\s*x|uberx|priority|comfort|black|premier|moto|bag|99\s*pop|99pop|99\s*plus|99moto)\b""")
            .findAll(text)
            .map { it.range.first }
            .filter { it < lastSelect }
            .toList()
    val rateStarts =
        perKmRate.findAll(text)
            .map { it.range.first }
            .filter { it < lastSelect }
            .toList()
    val start =
        when {
          cardStarts.isNotEmpty() -> cardStarts.last()
          rateStarts.isNotEmpty() -> (rateStarts.last() - 80).coerceAtLeast(0)
          else -> (lastSelect - 500).coerceAtLeast(0)
        }
    // The window stops just before the action word itself. max keeps the substring bounds valid.
    return text.substring(start, max(lastSelect, start))
  }

  /**
   * A fare must be at least 4.0 and must not be a rate, a bonus or a rating with a trip count.
   */
  private fun pickFareAccept(text: String, match: MatchResult, value: Double): Hit? {
    if (value < 4.0) return null
    if (isRate(text, match.range.last)) return null
    if (isBonusMoney(text, match.range.first, match.range.last)) return null
    if (isPassengerRatingNumber(text, match.range.last)) return null
    return Hit(value, match.range.first)
  }

  private fun pickFare(
      text: String,
      allowLoose: Boolean,
      uberPerKm: Double?,
  ): Hit? {
    val withSymbol =
        fareWithSymbol.findAll(text).mapNotNull { m ->
          pickFareAccept(text, m, parseBr(m.groupValues[1]) ?: return@mapNotNull null)
        }.toList()
    // Amounts without "R$" are considered only when no "R$" amount exists and a hint word was
    // seen.
    val candidates =
        if (withSymbol.isNotEmpty()) {
          withSymbol
        } else if (allowLoose) {
          looseMoney.findAll(text).mapNotNull { m ->
            val v = parseBr(m.groupValues[1])?.takeIf { it >= 4.0 } ?: return@mapNotNull null
            pickFareAccept(text, m, v)
          }.toList()
        } else {
          emptyList()
        }

    // Fares listed before the last "aprox" rate are preferred. If there are none, all candidates
    // are kept.
    val lastAproxAt =
        perKmAprox.findAll(text).lastOrNull()?.range?.first
    val filtered =
        if (lastAproxAt != null) {
          candidates.filter { it.start < lastAproxAt }.ifEmpty { candidates }
        } else {
          candidates
        }

    val expectedFare = expectedFareFromRate(text, uberPerKm)

    // The earliest of "corridas", "tarifa base" or the first minutes-then-digit pair marks where
    // trip details begin. Fares before that point win.
    val corridasAt = Regex("""(?i)corridas""").find(text)?.range?.first
    val tarifaBaseAt = Regex("""(?i)tarifa\s+base""").find(text)?.range?.first
    val pairedTripAt = Regex("""(?i)\d+\s*min(?:utos)?\s*\(?\s*\d""").find(text)?.range?.first
    val stopAt = listOfNotNull(corridasAt, tarifaBaseAt, pairedTripAt).minOrNull()
    if (stopAt != null) {
      val beforePaired = candidates.filter { it.start < stopAt }
      if (beforePaired.isNotEmpty()) {
        // Before that boundary, the earliest amount within 15% of the expected fare wins.
        // Otherwise the latest amount before the boundary wins.
        if (expectedFare != null) {
          beforePaired.filter { abs(it.value - expectedFare) / expectedFare <= 0.15 }
              .minByOrNull { it.start }
              ?.let { return it }
        }
        return beforePaired.maxByOrNull { it.start }
      }
    }

    // Without a boundary, the tolerance is 12%, and the latest filtered candidate is the fallback.
    if (expectedFare != null && filtered.isNotEmpty()) {
      filtered.filter { abs(it.value - expectedFare) / expectedFare <= 0.12 }
          .minByOrNull { it.start }
          ?.let { return it }
    }
    if (filtered.isNotEmpty()) {
      return filtered.maxByOrNull { it.start }
    }
    // With no candidates, the fare is computed from the rate and rounded to cents. For example,
    // 1.96 × 11.4 = 22.344 becomes 22.34.
    if (expectedFare != null) {
      val rounded = (Math.rint(expectedFare * 100.0)) / 100.0
      return Hit(rounded, lastAproxAt ?: 0)
    }
    return null
  }

  /**
   * Uses the first two paired legs in text order. The result is dropped if it falls outside
   * R$4–2500.
   */
  private fun expectedFareFromRate(text: String, uberPerKm: Double?): Double? {
    if (uberPerKm == null || uberPerKm <= 0.05) return null
    val pairs = extractPairedLegs(text)
    if (pairs.size < 2) return null
    val (a, b) = orderPickupFirst(pairs[0], pairs[1])
    val total = uberPerKm * (a.km + b.km)
    return total.takeIf { it in 4.0..2500.0 }
  }

  /**
   * A "+" within 4 characters before marks a bonus. So does "inclu", "para embarque" or a tariff
   * word on the same line, or a next line with tariff text and no "r$".
   */
  private fun isBonusMoney(text: String, start: Int, endInclusive: Int): Boolean {
    val lead = text.substring(max(0, start - 4), start)
    if (lead.contains('+')) return true
    val tail = text.substring(endInclusive + 1, min(text.length, endInclusive + 80)).lowercase()
    val line = tail.substringBefore('\n')
    val afterNl = tail.substring(line.length)
    val nextLine = afterNl.trimStart().substringBefore('\n').trimStart()
    val nextTariffLine =
        !nextLine.contains("r\$") &&
            (nextLine.contains("tarifa base") || nextLine.contains("dinamica") || nextLine.contains("dinâmica"))
    return line.contains("inclu") ||
        line.contains("para embarque") ||
        line.contains("tarifa base") ||
        line.contains("dinamica") ||
        line.contains("dinâmica") ||
        nextTariffLine
  }

  /** Número seguido da contagem de corridas (ex.: 4,94 (510)) é nota do passageiro, não tarifa. */
  private fun isPassengerRatingNumber(text: String, endInclusive: Int): Boolean {
    val after = text.substring(endInclusive + 1, min(text.length, endInclusive + 28))
    return Regex("""^\s*\(\s*\d{1,5}\s*\)""").containsMatchIn(after) ||
        Regex("""(?i)^\s*[·•*\s]*\d{1,5}\s*corridas?""").containsMatchIn(after)
  }

  /**
   * The leg appearing earlier in the text is taken as the pickup leg.
   */
  private fun orderPickupFirst(x: Leg, y: Leg): Pair<Leg, Leg> =
      if (x.start <= y.start) x to y else y to x

  /**
   * Any following word starting with "h" counts, as do "/", "km" and "aprox", after skipping
   * spaces.
   */
  private fun isRate(text: String, endInclusive: Int): Boolean {
    val tail = text.substring(endInclusive + 1, min(text.length, endInclusive + 14)).trimStart().lowercase()
    return tail.startsWith("/") ||
        tail.startsWith("por km") ||
        tail.startsWith("por hora") ||
        tail.startsWith("km") ||
        tail.startsWith("h") ||
        tail.startsWith("aprox")
  }

  /**
   * Order of attempts: the best pair of paired legs, then separate km and minute hits, then a
   * single paired leg.
   */
  private fun resolveLegs(
      text: String,
      fareIndex: Int,
      cardEnd: Int,
      fare: Double?,
      uberPerKm: Double?,
  ): Pair<List<Double>, List<Double>>? {
    val window = text.substring(fareIndex, min(cardEnd, text.length))

    val paired = extractPairedLegs(window)
    val targetKm =
        when {
          fare != null && uberPerKm != null && uberPerKm > 0.05 -> fare / uberPerKm
          else -> null
        }

    if (paired.size >= 2) {
      chooseBestPairs(paired, targetKm)?.let { return it }
    }

    val kmHits = extractKilometerHits(window)
    val minHits = extractMinuteHits(window)
    selectSeparateLegs(kmHits, minHits, targetKm)?.let { return it }

    if (paired.size == 1) {
      return listOf(paired[0].km) to listOf(paired[0].minutes)
    }
    return null
  }

  private fun extractPairedLegs(text: String): List<Leg> {
    return pairedMinKm.findAll(text).mapNotNull { m ->
      val g = m.groupValues
      // True only when the meters alternative matched. It picks hours from group 1, 4 or 7 and
      // minutes from group 2, 5 or 8.
      val hasHourMeters = g[2].isNotBlank() && g[3].isNotBlank() && g[5].isBlank() && g[8].isBlank()
      val hours = when {
        hasHourMeters -> g[1].toDoubleOrNull() ?: 0.0
        g[5].isNotBlank() -> g[4].toDoubleOrNull() ?: 0.0
        else -> g[7].toDoubleOrNull() ?: 0.0
      }
      val minsOnly = when {
        hasHourMeters -> g[2].toDoubleOrNull()
        g[5].isNotBlank() -> g[5].toDoubleOrNull()
        else -> g[8].toDoubleOrNull()
      } ?: return@mapNotNull null
      val min = hours * 60.0 + minsOnly
      val km = when {
        // Meters are converted to km. The other alternatives read km through parseBr from group 6
        // or 9.
        hasHourMeters -> (g[3].toDoubleOrNull() ?: return@mapNotNull null) / 1000.0
        else -> parseBr(if (g[6].isNotBlank()) g[6] else g[9]) ?: return@mapNotNull null
      }
      if (min !in 1.0..480.0 || km !in 0.05..300.0) return@mapNotNull null
      // Pairs of at least 30 min, at most 10 km and over 6 min per km are dropped. For example, 2
      // km in 39 min is 19.5 min/km.
      val crawl = min >= 30.0 && km <= 10.0 && (min / km) > 6.0
      if (crawl) return@mapNotNull null
      Leg(min, km, m.range.first)
    }.toList()
  }

  private fun chooseBestPairs(
      pairs: List<Leg>,
      targetKm: Double?,
  ): Pair<List<Double>, List<Double>>? {
    if (pairs.size == 1) return null
    // The start offset is part of the key, so only identical matches at the same spot collapse.
    val unique = pairs.distinctBy { "${it.minutes}:${it.km}:${it.start}" }
    if (unique.size < 2) return null
    var best: Pair<Leg, Leg>? = null
    var bestScore = Double.MAX_VALUE
    // Every unordered pair is scored once, and the lowest score wins.
    for (i in unique.indices) {
      for (j in i + 1 until unique.size) {
        val ordered = orderPickupFirst(unique[i], unique[j])
        val score = chooseBestPairsScore(targetKm, ordered.first, ordered.second)
        if (score < bestScore) {
          bestScore = score
          best = ordered
        }
      }
    }
    val (a, b) = best ?: return null
    var km = listOf(a.km, b.km)
    val min = listOf(a.minutes, b.minutes)
    if (targetKm != null) {
      val sum = km.sum()
      val errorPct = abs(sum - targetKm) / targetKm
      // If the pair is off the target by more than 8%, the second leg becomes the target minus the
      // first. Example: target 11.43 with legs 1.8 + 5.0 becomes 1.8 + 9.63.
      if (errorPct > 0.08) {
        val firstLeg = km[0]
        if (firstLeg in 0.2..10.0 && firstLeg < targetKm) {
          val remainder = targetKm - firstLeg
          if (remainder in 0.3..200.0) {
            km = listOf(firstLeg, remainder)
          }
        }
      }
    }

    // All paired minutes are offered as alternatives when the second leg's time looks wrong.
    return km to repairMinutes(min, km, unique.map { it.minutes })
  }

  /**
   * Lower is better. The score is km error plus 4 if the first leg runs over 2 min longer than the
   * second, 30 per crawling leg, 12 if the second leg is under 3 min while the first is at least
   * 5, and 8 if both total under 4 min. start/10000 breaks ties toward earlier pairs.
   */
  private fun chooseBestPairsScore(targetKm: Double?, a: Leg, b: Leg): Double {
    val sumKm = a.km + b.km
    val sumMin = a.minutes + b.minutes
    val kmError = if (targetKm != null) abs(sumKm - targetKm) else 0.0
    var orderPenalty = 0.0
    if (a.minutes > b.minutes + 2) orderPenalty += 4.0
    if (isCrawl(a.km, a.minutes)) orderPenalty += 30.0
    if (isCrawl(b.km, b.minutes)) orderPenalty += 30.0
    if (b.minutes < 3.0 && a.minutes >= 5.0) orderPenalty += 12.0
    val sumPenalty = if (sumMin < 4.0) 8.0 else 0.0
    return kmError + orderPenalty + sumPenalty + a.start / 10000.0
  }

  private fun selectSeparateLegs(
      kmHits: List<Hit>,
      minHits: List<Hit>,
      targetKm: Double?,
  ): Pair<List<Double>, List<Double>>? {
    var km = kmHits.map { it.value }
    var min = minHits.map { it.value }

    // With a target, every pair of distances in text order is tried, plus any single distance
    // within 10% of the target.
    if (targetKm != null && km.size >= 2) {
      var bestPair: List<Double>? = null
      var bestErr = Double.MAX_VALUE
      for (i in km.indices) {
        for (j in i + 1 until km.size) {
          val pair = listOf(kmHits[i], kmHits[j]).sortedBy { it.start }.map { it.value }
          val err = abs(pair.sum() - targetKm)
          if (err < bestErr) {
            bestErr = err
            bestPair = pair
          }
        }
        val single = km[i]
        val singleErr = abs(single - targetKm)
        if (singleErr < bestErr && singleErr / targetKm <= 0.10) {
          bestErr = singleErr
          bestPair = listOf(single)
        }
      }
      val firstLeg = kmHits.minByOrNull { it.start }?.value
      // This split sums to targetKm by construction, so it nearly always replaces the search
      // result when the earliest distance is 0.2–10 km and below the target.
      if (firstLeg != null && firstLeg in 0.2..10.0 && firstLeg < targetKm) {
        val pickupOnly = listOf(firstLeg, targetKm - firstLeg)
        if (abs(pickupOnly.sum() - targetKm) <= bestErr) {
          bestPair = pickupOnly
        }
      }
      km = bestPair ?: km.take(2)
    } else if (km.size >= 2) {
      km = km.take(2)
    }

    var orderedMin = minHits.sortedBy { it.start }.map { it.value }
    if (orderedMin.size >= 2) {
      orderedMin = repairMinutes(orderedMin.take(2), km, orderedMin)
    }
    min = orderedMin

    if (km.isNotEmpty() && min.isNotEmpty()) {
      return if (km.size <= 2 && min.size <= 2) km to min else null
    }
    return null
  }

  private fun isCrawl(km: Double, min: Double): Boolean =
      min >= 25.0 && km <= 10.0 && (km / (min / 60.0)) < 8.0

  private fun repairMinutes(
      current: List<Double>,
      km: List<Double>,
      allOrdered: List<Double>,
  ): List<Double> {
    if (current.isEmpty()) return current
    if (current.size == 1) return current
    val m0 = current[0]
    var m1 = current[1]
    val k1 = km.getOrNull(1)
    // A second leg under 3 min looks like a misread when the first leg is at least 5 min or the
    // second leg is at least 3 km.
    val looksWrong = m1 < 3.0 && (m0 >= 5.0 || (k1 != null && k1 >= 3.0))
    if (looksWrong) {
      // Example: with current [5, 2] and all minutes [5, 2, 18], the second leg becomes 18. With
      // no alternative, it is estimated from its km at 33 km/h.
      val alt =
          allOrdered
              .filter { it >= 5.0 && abs(it - m0) > 0.1 }
              .maxOrNull()
      if (alt != null) {
        m1 = alt
      } else if (k1 != null && k1 >= 3.0) {
        m1 = (k1 / 33.0 * 60.0).coerceIn(5.0, 180.0)
      }
    }
    return listOf(m0, m1)
  }

  private fun extractLabeled(text: String): Pair<List<Double>, List<Double>>? {
    val label = Regex("""(?i)\b(?:embarque|encontro|partida|viagem|destino|corrida)\b""")
    if (!label.containsMatchIn(text)) return null
    val km = ArrayList<Double>()
    val min = ArrayList<Double>()
    // The lookahead split cuts before each label word without removing it. Text before the first
    // label is also examined.
    val parts = Regex("""(?i)(?=\b(?:embarque|encontro|partida|viagem|destino|corrida)\b)""").split(text)
    for (part in parts) {
      if (km.size >= 2) break
      // Each part contributes its first distance and first minutes. Parts missing either are
      // skipped, and scanning stops after two legs.
      val k = extractKilometerHits(part).minByOrNull { it.start }?.value ?: continue
      val minutes = extractMinuteHits(part).minByOrNull { it.start }?.value ?: continue
      km.add(k)
      min.add(minutes)
    }
    return if (km.size >= 2 && min.size >= 2) km.take(2) to min.take(2) else null
  }

  private fun extractKilometerHits(text: String): List<Hit> {
    val hits =
        kilometers.findAll(text).mapNotNull { m ->
          val km = parseBr(m.groupValues[1]) ?: return@mapNotNull null
          if (km !in 0.1..300.0) return@mapNotNull null
          // Distances followed by a unit or "/" are rates and are skipped.
          if (isRate(text, m.range.last)) return@mapNotNull null
          Hit(km, m.range.first)
        }.toList()
    val metHits =
        meters.findAll(text).mapNotNull { m ->
          val meters = m.groupValues[1].toDoubleOrNull() ?: return@mapNotNull null
          val km = meters / 1000.0
          // Meter readings count only from 50 m to 3 km.
          if (km !in 0.05..3.0) return@mapNotNull null
          Hit(km, m.range.first)
        }.toList()
    return (hits + metHits).sortedBy { it.start }
  }

  private fun extractMinuteHits(text: String): List<Hit> {
    val consumed = text.toCharArray()
    val hits = ArrayList<Hit>()
    // Hour matches are collected first, and their spans are blanked. "1h 20min" gives 80 min, and
    // its "20min" is not counted again.
    hours.findAll(text).forEach { m ->
      val h = m.groupValues[1].toDoubleOrNull() ?: return@forEach
      if (h !in 1.0..12.0) return@forEach
      val mins = m.groupValues[2].toDoubleOrNull() ?: 0.0
      hits.add(Hit(h * 60.0 + mins, m.range.first))
      // Blanking with spaces keeps the string length, so minute offsets still line up with the
      // original text.
      for (i in m.range) consumed[i] = ' '
    }

    minutes.findAll(String(consumed)).forEach { m ->
      val v = m.groupValues[1].toDoubleOrNull() ?: return@forEach
      if (v !in 1.0..240.0) return@forEach
      hits.add(Hit(v, m.range.first))
    }

    return hits.sortedBy { it.start }
  }

  /**
   * minutes may include converted hours, and start is the match offset used for pickup-first
   * ordering.
   */
  private data class Leg(val minutes: Double, val km: Double, val start: Int)

  private fun parseBr(raw: String): Double? {
    var s = DestinationZones.fixOcrDecimals(raw.trim())
    s =
        when {
          // With both separators, the dot is a thousands mark and the comma the decimal.
          // "1.234,56" becomes 1234.56. Without a comma, runs of dots collapse, so "1..8" becomes
          // 1.8, and "1.234" is read as 1.234.
          s.contains(',') && s.contains('.') -> s.replace(".", "").replace(",", ".")
          s.contains(',') -> s.replace(",", ".")
          else -> s.replace(Regex("[.,]+"), ".")
        }
    return s.toDoubleOrNull()
  }
}
