/*
 * Classifies text captured from the screens of two ride-hailing driver apps into offer cards,
 * accepted or ongoing trips, navigation, empty lists and cancel screens, and pulls the BRL fares
 * listed on an offer. Each check lowercases the text and tests it against substring lists,
 * word-bounded tokens and small regexes. The higher-level predicates, such as looksLikeOfferCard,
 * looksLikeActiveTrip and liveCardInCapture, combine the same private signal sets in a fixed
 * order, and the first rule that matches decides the result. The object holds no mutable state, so
 * callers pass in timestamps for the cooldown checks and earlier fares for the comparisons, which
 * use a 4.0 minimum and a 0.15 tolerance.
 */
package app.zenvono

import kotlin.math.abs

object DriverApps {
    const val UBER = "com.ubercab.driver"
    const val NINETY_NINE = "com.app99.driver"

    /** Cooldown após viagem ativa em que o GPS de embarque real é ignorado (Uber). */
    const val ACTIVE_TRIP_GPS_COOLDOWN_MS = 240_000L

    /** Cooldown após viagem ativa: suprime publicação de OFERTAS novas sem UI forte de oferta. */
    const val ACTIVE_TRIP_OFFER_COOLDOWN_MS = 90_000L
    val ALL: Set<String> = setOf(UBER, NINETY_NINE)
    /**
     * Captures the amount after "R$" in one of two forms: thousands grouped with dots and a comma
     * decimal ("1.234,56"), or plain digits with a dot or comma and exactly two decimals ("37.90",
     * "37,90"). IGNORE_CASE also lets "r$" match.
     */
    private val BRL_FARE = Regex("R\\$\\s*(\\d{1,3}(?:\\.\\d{3})*,\\d{2}|\\d+[.,]\\d{2})", RegexOption.IGNORE_CASE)

    /**
     * A null package name or any package outside ALL returns false.
     */
    fun isSupported(packageName: String?): Boolean =
        packageName != null && packageName in ALL

    /**
     * A null or unknown package falls back to "app".
     */
    fun label(packageName: String?): String = when (packageName) {
        UBER -> "Uber"
        NINETY_NINE -> "99"
        else -> "app"
    }

    /** Rótulo do app pelo pacote ou, sem pacote conhecido, pelos nomes de produto no card. */
    fun sniffApiLabel(packageName: String?, cardText: String): String {
        // The product-name lists below match the ones in hasProductName and hasUberProduct, so a
        // change to one list should be made in all of them.
        val lower = cardText.lowercase()
        val has99Product = lower.contains("99pop") || lower.contains("99 pop") ||
            lower.contains("99plus") || lower.contains("99moto") ||
            lower.contains("99táxi") || lower.contains("99taxi")
        val hasUberProduct = lower.contains("uberx") || lower.contains("uber x") ||
            lower.contains("uber black") || lower.contains("uber comfort")
        // A known package always wins over the card text. Otherwise only one app's product names
        // may appear: for example, text with both "UberX" and "99Pop" gives "unknown".
        return when {
            packageName == UBER -> "uber"
            packageName == NINETY_NINE -> "99"
            hasUberProduct && !has99Product -> "uber"
            has99Product && !hasUberProduct -> "99"
            else -> "unknown"
        }
    }

    /**
     * Expects text that is already lowercase, as do the other helpers that take `lower`. Accented
     * and unaccented spellings are both listed because captured text may contain either.
     */
    fun hasStrongOfferHints(lower: String): Boolean =
        hasOfferActionButton(lower) || lower.contains("priority") ||
            lower.contains("exclusiv") || lower.contains("tarifa base") || lower.contains("dinâmica") ||
            lower.contains("dinamica") || lower.contains("cpf verif") || lower.contains("área de risco") ||
            lower.contains("area de risco")

    fun hasProductName(lower: String): Boolean =
        lower.contains("99pop") || lower.contains("99 pop") || lower.contains("99plus") ||
            lower.contains("99moto") || lower.contains("99táxi") || lower.contains("99taxi") ||
            lower.contains("uberx") || lower.contains("uber x") ||
            lower.contains("uber black") || lower.contains("uber comfort")

    fun hasUberProduct(lower: String): Boolean =
        lower.contains("uberx") || lower.contains("uber x") ||
            lower.contains("uber black") || lower.contains("uber comfort")

    /**
     * This is a superset of hasStrongOfferHints. Because the check is a plain substring test,
     * "embarque" also matches inside "desembarque".
     */
    fun hasOfferHints(lower: String): Boolean =
        hasStrongOfferHints(lower) || lower.contains("embarque") || lower.contains("máquina cartão") ||
            lower.contains("maquina cartao") || lower.contains("perfil premium") ||
            lower.contains("por deslocamento") || lower.contains("entre áreas") ||
            lower.contains("entre areas") || lower.contains("/km aprox") || lower.contains("km aprox") ||
            lower.contains("corridas")

    /**
     * Detecta card de oferta na tela.
     * Produto Uber sem botão de oferta (e fora do formato "Est. de") não conta como oferta.
     */
    fun looksLikeOfferCard(text: String): Boolean {
        val lower = text.lowercase()
        // A confirmed-trip phrase without an accept or reject button rules out an offer, even when
        // prices and ETAs are visible.
        if (hasConfirmedTripSignals(lower) && !hasOfferActionButton(lower)) return false
        if (looksLikeUberEstOffer(lower)) return true
        // An Uber product name without a button counts as an offer only when the "Est. de" check
        // above has already matched.
        if (hasUberProduct(lower) && !hasOfferActionButton(lower)) return false
        if (hasStrongOfferHints(lower)) return true
        if (!hasSoftOfferShape(lower)) return false
        // With no turn-by-turn phrases, the price and ETA shape is enough. Example: "R$ 12,00 5
        // min 8 min vire à direita" has that shape plus navigation and no "corridas" or token, so
        // it returns false.
        if (!hasWeakNavigationSignals(lower)) return true
        return lower.contains("corridas") || hasToken(lower, "embarque") || hasToken(lower, "desembarque")
    }

    /**
     * Lowercases its own input, so callers may pass raw text. "negocia" matches as a prefix, and
     * the regex matches "interesse" only as a whole word.
     */
    fun hasOfferActionButton(text: String): Boolean {
        val lower = text.lowercase()
        return lower.contains("aceitar") ||
            lower.contains("selecionar") ||
            lower.contains("tenho interesse") ||
            lower.contains("tenho interes") ||
            Regex("\\binteresse\\b").containsMatchIn(lower) ||
            lower.contains("recusar") ||
            lower.contains("rejeitar") ||
            lower.contains("negocia")
    }

    /**
     * The regex also catches forms such as "est.de r$" that have no space before "de".
     */
    fun hasUberPrintedRate(lower: String): Boolean =
        lower.contains("est. de") || lower.contains("est de") ||
            lower.contains("/km aprox") || lower.contains("km aprox") ||
            Regex("est\\.?\\s*de\\s*r\\s*\\$").containsMatchIn(lower)

    /** Oferta Uber: tarifa impressa "Est. de R$X" + ao menos duas linhas "N min". */
    fun looksLikeUberEstOffer(lower: String): Boolean {
        if (hasConfirmedTripSignals(lower)) return false
        // The word "uber" anywhere in the text is enough here, even without a product name.
        if (!hasUberProduct(lower) && !lower.contains("uber")) return false
        if (!hasUberPrintedRate(lower)) return false
        if (!Regex("r\\s*\\$\\s*\\d").containsMatchIn(lower)) return false
        // Needs two separate "N min" matches. Example: "UberX Est. de R$ 18,50 4 min 12 min"
        // returns true, while a single ETA returns false.
        return Regex("\\d+\\s*min").findAll(lower).count() >= 2
    }

    /** Viagem aceita na tela, não oferta. */
    fun looksLikeActiveTrip(text: String): Boolean {
        val lower = text.lowercase()
        // An offer button vetoes the active-trip result before any trip phrase is considered.
        if (hasOfferActionButton(lower)) return false
        if (hasConfirmedTripSignals(lower)) return true
        if (hasStrongOfferHints(lower)) return false
        // A price and ETA shape together with "corridas" or a standalone embarque or desembarque
        // token is treated as an offer, so it is not a trip.
        if (hasSoftOfferShape(lower) &&
            (lower.contains("corridas") || hasToken(lower, "embarque") || hasToken(lower, "desembarque"))
        ) {
            return false
        }
        // The last fallback includes weak navigation phrases, which hasConfirmedTripUi leaves out.
        return hasActiveTripSignals(lower)
    }

    /**
     * Unlike looksLikeActiveTrip, this check ignores offer buttons and offer hints, so a card that
     * mixes an offer with trip UI still returns true.
     */
    fun hasTripUiSignals(text: String): Boolean = hasActiveTripSignals(text.lowercase())

    /**
     * UI de viagem confirmada, sem botão de oferta.
     * Não usa navegação fraca.
     */
    fun hasConfirmedTripUi(text: String): Boolean {
        val lower = text.lowercase()
        if (hasOfferActionButton(lower)) return false
        return hasConfirmedTripSignals(lower)
    }

    /**
     * Uber: pula GPS de embarque real logo após viagem ativa (dentro do cooldown)
     * ou quando [cardText] mistura sinais fortes de oferta com sinais de viagem.
     */
    fun shouldSkipRealPickupGps(
        packageName: String?,
        cardText: String,
        lastActiveTripAtMs: Long,
        nowMs: Long,
        cooldownMs: Long = ACTIVE_TRIP_GPS_COOLDOWN_MS,
    ): Boolean {
        if (packageName != UBER) return false
        // `-` binds tighter than `in`, so the elapsed time must lie in [0, cooldown). A zero or
        // negative last time means no trip was recorded, and a clock that went backwards gives a
        // negative elapsed time, which is outside the range. Example: last=1_000_000 and
        // now=1_200_000 give 200_000 < 240_000, so the result is true. At now=1_240_000 the
        // elapsed time reaches the limit, and the text check decides.
        if (lastActiveTripAtMs > 0L && nowMs - lastActiveTripAtMs in 0L until cooldownMs) return true
        val lower = cardText.lowercase()
        // Outside the cooldown, the real pickup GPS is skipped only when the text mixes strong
        // offer hints with active-trip signals.
        return hasStrongOfferHints(lower) && hasActiveTripSignals(lower)
    }

    /**
     * A price is required. After that the result is true if there are two "N min" matches, both
     * embarque and desembarque tokens, or a km rate together with "corridas". The later branches
     * add no other case.
     */
    private fun hasSoftOfferShape(lower: String): Boolean {
        if (!Regex("r\\s*\\$\\s*\\d").containsMatchIn(lower)) return false
        val hasKmRate = lower.contains("/km") || lower.contains("por km") || lower.contains("km aprox")
        val hasCorridas = lower.contains("corridas")
        val hasManyMin = Regex("\\d+\\s*min").findAll(lower).count() >= 2
        // hasToken uses word boundaries, so "embarque" does not match inside "desembarque",
        // because the "s" before it is a word character.
        val hasPickupDrop = hasToken(lower, "embarque") && hasToken(lower, "desembarque")
        if (hasKmRate && (hasCorridas || hasManyMin || hasPickupDrop)) return true
        if (hasCorridas && hasManyMin) return true
        if (Regex("r\\s*\\$\\s*\\d").containsMatchIn(lower) && hasManyMin) return true
        if (hasPickupDrop) return true
        return false
    }

    private fun hasConfirmedTripSignals(lower: String): Boolean {
        // Plain substring tests, so short entries such as "cheguei", "deslize p" or "para o
        // destino" fire wherever they appear. The list also includes earnings screens and "modo
        // destino", so those screens count as confirmed trip UI and are never taken for offers.
        if (lower.contains("coletar pagamento") || lower.contains("cobrar passageiro") ||
            lower.contains("complete o pagamento") ||
            lower.contains("iniciar viagem") || lower.contains("iniciar corrida") ||
            lower.contains("comece a viagem") || lower.contains("começar a viagem") ||
            lower.contains("começar corrida") || lower.contains("comecar a viagem") ||
            lower.contains("comecar corrida") ||
            lower.contains("mensagem ao passageiro") ||
            lower.contains("contato do passageiro") ||
            lower.contains("ligar para o passageiro") ||
            lower.contains("ligue para o passageiro") ||
            lower.contains("ligar para passageiro") ||
            lower.contains("toque para ligar") ||
            lower.contains("chamar passageiro") ||
            lower.contains("cheguei no local") ||
            lower.contains("cheguei ao local") ||
            lower.contains("confirmar embarque") ||
            lower.contains("passageiro a caminho") ||
            lower.contains("a caminho do passageiro") ||
            lower.contains("a caminho do embarque") ||
            lower.contains("buscar o passageiro") || lower.contains("buscar passageiro") ||
            lower.contains("indo buscar") || lower.contains("aguarde o passageiro") ||
            lower.contains("em viagem") ||
            lower.contains("você está em viagem") || lower.contains("voce esta em viagem") ||
            lower.contains("a caminho do destino") ||
            lower.contains("finalizar viagem") ||
            lower.contains("encerrar viagem") ||
            lower.contains("encerrar uber") ||
            lower.contains("complete a viagem") || lower.contains("completar viagem") ||
            lower.contains("completar a viagem") ||
            lower.contains("deslize para") || lower.contains("deslize p") ||
            lower.contains("cheguei") || lower.contains("deixar o passageiro") ||
            lower.contains("deixar passageiro") ||
            lower.contains("até o destino") || lower.contains("ate o destino") ||
            lower.contains("para o destino") ||
            lower.contains("min restantes") || lower.contains("km restantes") ||
            lower.contains("para o passageiro") ||
            lower.contains("ganhos de hoje") || lower.contains("faturamento") ||
            lower.contains("seus ganhos") ||
            lower.contains("encontro com") ||
            lower.contains("modo destino") || lower.contains("no modo destino") ||
            lower.contains("perto de rua") || lower.contains("perto de avenida") ||
            lower.contains("perto de av.")
        ) return true
        return false
    }

    /**
     * Turn-by-turn phrases. looksLikeOfferCard uses them only to settle a borderline case, and
     * hasActiveTripSignals checks them last.
     */
    private fun hasWeakNavigationSignals(lower: String): Boolean =
        lower.contains("tempo restante") ||
            lower.contains("chegando em") ||
            lower.contains("siga em frente") ||
            lower.contains("siga reto") ||
            lower.contains("continue em frente") ||
            lower.contains("próxima rua") || lower.contains("proxima rua") ||
            lower.contains("vire à") || lower.contains("vire a") ||
            lower.contains("mantenha-se") || lower.contains("mantenha se")

    /**
     * The token is escaped, so regex metacharacters in it are matched literally.
     */
    private fun hasToken(lower: String, token: String): Boolean =
        Regex("\\b${Regex.escape(token)}\\b").containsMatchIn(lower)

    private fun hasActiveTripSignals(lower: String): Boolean {
        if (hasConfirmedTripSignals(lower)) return true
        if (lower.contains("navegar até") || lower.contains("navegar ate") ||
            lower.contains("abrir no waze") || lower.contains("abrir no maps") ||
            lower.contains("google maps") ||
            lower.contains("como chegar") ||
            lower.contains("chegando ao destino") ||
            lower.contains("você chegou") || lower.contains("voce chegou") ||
            lower.contains("próxima rua") || lower.contains("proxima rua") ||
            lower.contains("vire à") || lower.contains("vire a") ||
            lower.contains("mantenha-se") || lower.contains("mantenha se")
        ) return true
        // A drop-off token with no pickup token and no offer shape of any kind is read as a trip
        // heading to its destination.
        if (hasToken(lower, "desembarque") &&
            !hasToken(lower, "embarque") &&
            !hasOfferActionButton(lower) &&
            !hasStrongOfferHints(lower) &&
            !hasSoftOfferShape(lower)
        ) return true
        // A pickup token counts as a trip toward the pickup only when no offer marker is present
        // ("corridas", "/km", buttons, strong hints) and "min" appears. "min" is a substring test,
        // so "minutos" also satisfies it.
        if (hasToken(lower, "embarque") &&
            !hasOfferActionButton(lower) &&
            !lower.contains("corridas") &&
            !lower.contains("/km") &&
            !hasToken(lower, "desembarque") &&
            !hasStrongOfferHints(lower) &&
            lower.contains("min")
        ) return true
        if (hasWeakNavigationSignals(lower)) return true
        return false
    }

    /** Navegação Uber (ETA em min e km) sem card de oferta nem tarifa impressa. */
    fun looksLikeUberNavWithoutOffer(text: String): Boolean {
        val lower = text.lowercase()
        if (hasOfferActionButton(lower)) return false
        if (looksLikeUberEstOffer(lower)) return false
        // Any printed rate, even without a full "Est. de" match, rules out navigation.
        if (hasUberPrintedRate(lower)) return false
        if (hasConfirmedTripSignals(lower)) return true
        val hasMinEta = Regex("\\d+\\s*min").containsMatchIn(lower)
        // Matches distances such as "3,4 km" or "12km". Example: "8 min 3,4 km vire à direita"
        // returns true.
        val hasKmEta = Regex("\\d+[.,]?\\d*\\s*km").containsMatchIn(lower)
        return hasMinEta && hasKmEta && (
            hasWeakNavigationSignals(lower) || lower.contains("limite") || hasUberProduct(lower)
        )
    }

    /**
     * Dentro do cooldown após viagem ativa, suprime a publicação
     * quando não há card nem botão de oferta.
     */
    fun shouldSuppressOfferPublish(
        lastActiveTripAtMs: Long,
        nowMs: Long,
        cardText: String,
        cooldownMs: Long = ACTIVE_TRIP_OFFER_COOLDOWN_MS,
    ): Boolean {
        if (lastActiveTripAtMs <= 0L) return false
        // Outside [0, cooldown), or with no recorded trip (checked just above), nothing is
        // suppressed. Example: a cooldown of 90_000, an elapsed time of 30_000 and text reading
        // only "em viagem" make the result true.
        if (nowMs - lastActiveTripAtMs !in 0L until cooldownMs) return false
        if (looksLikeOfferCard(cardText)) return false
        return !hasOfferActionButton(cardText)
    }

    /** Texto do clique parece rejeitar/fechar a oferta nativa. */
    fun looksLikeRejectClick(text: String): Boolean {
        // trim lets a label padded with spaces still equal "x" or "close" exactly.
        val lower = text.lowercase().trim()
        // Accept or select text wins, so "Aceitar e fechar" returns false even though it contains
        // "fechar".
        if (lower.contains("aceitar") || lower.contains("selecionar")) return false
        return lower.contains("recusar") ||
            lower.contains("rejeitar") ||
            lower.contains("dispensar") ||
            lower.contains("fechar") ||
            lower.contains("não quero") || lower.contains("nao quero") ||
            lower == "x" || lower == "close"
    }

    /** Card de oferta visível no recorte atual. */
    fun liveCardInCapture(text: String): Boolean {
        // An offer button in the raw text is decisive, ahead of every trip or navigation signal.
        if (hasOfferActionButton(text)) return true
        val lower = text.lowercase()
        if (hasConfirmedTripSignals(lower)) return false
        if (looksLikeUberNavWithoutOffer(text)) return false
        if (looksLikeUberEstOffer(lower)) return true
        if (hasUberProduct(lower) && !hasOfferActionButton(lower)) return false
        val hasPriceLine = Regex("r\\s*\\$\\s*\\d").containsMatchIn(lower)
        val hasMinEta = Regex("\\d+\\s*min").containsMatchIn(lower)
        // 99Pop names count as a card as soon as either a price or one ETA is present, a looser
        // rule than the two-ETA rule used elsewhere.
        val hasStrongOffer = (lower.contains("99pop") || lower.contains("99 pop")) &&
            (hasPriceLine || hasMinEta)
        if (hasStrongOffer) return true
        // Any other card needs a price and at least two "N min" matches.
        if (hasPriceLine && Regex("\\d+\\s*min").findAll(lower).count() >= 2) return true
        return false
    }

    /**
     * Card de oferta sumiu do recorte atual: sem card vivo, mesmo sem as linhas do overlay,
     * e restou texto (só preços ou ao menos 12 caracteres).
     */
    fun cardGoneFromCapture(text: String): Boolean {
        // Both the raw text and the text with overlay lines removed must fail the live-card test.
        if (liveCardInCapture(text)) return false
        val withoutOverlay = stripAtlasOverlayLines(text).trim()
        if (liveCardInCapture(withoutOverlay)) return false
        // Empty text after stripping is not taken as proof that the card left.
        if (withoutOverlay.isBlank()) return false
        val oneLine = withoutOverlay.replace('\n', ' ').trim()
        // A capture holding only prices counts as gone even when shorter than 12 characters.
        // Example: "R$ 12,00" has 8 characters and still returns true.
        if (Regex("""(?i)^(?:r\$\s*\d+[.,]\d{2}\s*)+$""").containsMatchIn(oneLine)) return true
        return withoutOverlay.length >= 12
    }

    /** Lista vazia explícita ("procurando viagem"). */
    fun looksLikeNoOffer(text: String): Boolean {
        // Any offer detected on screen vetoes the empty-list result, even when "procurando viagem"
        // also appears.
        if (looksLikeOfferOnScreen(text)) return false
        val lower = text.lowercase()
        return lower.contains("procurando viagem") || lower.contains("procurando viagens") ||
            lower.contains("buscando corrida") || lower.contains("buscando viagens") ||
            lower.contains("sem corridas") || lower.contains("nenhuma corrida")
    }

    fun looksLikeOfferOnScreen(text: String): Boolean {
        if (looksLikeOfferCard(text)) return true
        if (hasOfferActionButton(text)) return true
        val lower = text.lowercase()
        return hasStrongOfferHints(lower)
    }

    /** Botão de oferta visível e o último preço listado difere do preço atual. */
    fun looksLikeSwappedOffer(text: String, currentFare: Double): Boolean {
        // Fares below 4.0 are outside what listedOfferFares returns, so such a current fare could
        // never be matched and is rejected early.
        if (currentFare < 4.0) return false
        if (!hasOfferActionButton(text)) return false
        val numerics = listedOfferFares(text)
        if (numerics.isEmpty()) return false
        val candidate = numerics.last()
        // Only the last listed fare is compared. Example: with a current fare of 18.50, the list
        // [18.50, 21.90] gives a difference of 3.40 and returns true, while [21.90, 18.50] returns
        // false.
        return abs(candidate - currentFare) >= 0.15
    }

    /** Algum número bate com o preço já exibido — seguro ler origem/destino. */
    fun isSameLiveOffer(text: String, currentFare: Double): Boolean {
        if (currentFare < 4.0) return false
        val numerics = listedOfferFares(text)
        // Any listed fare within 0.15 of the current one counts. Example: 18.45 against 18.50
        // differ by 0.05, so the result is true.
        if (numerics.any { abs(it - currentFare) < 0.15 }) return true
        // If fares are listed but none matches, the result is false. With no fares at all, the
        // result depends on whether an offer is visible.
        if (numerics.isNotEmpty()) return false
        return hasOfferActionButton(text) || looksLikeOfferOnScreen(text)
    }

    /**
     * Keeps only a–z, digits and the listed Portuguese accented letters, then truncates to 40
     * characters. Example: a blob of "Av. Paulista, 1000" becomes "avpaulista1000".
     */
    fun placeKey(text: String): String =
        DestinationZones.destinationBlob(text)
            .lowercase()
            .replace(Regex("[^a-záéíóúâêôãõç0-9]+"), "")
            .take(40)

    /** Reler a oferta quando o último preço listado difere do último preço lido. */
    fun shouldRereadOffer(text: String, lastFare: Double, lastPlace: String): Boolean {
        if (lastFare < 4.0) return false
        if (!hasOfferActionButton(text) && !looksLikeOfferOnScreen(text)) return false
        // Text with no parseable fare never triggers a reread.
        val listed = listedOfferFares(text).lastOrNull() ?: return false
        return abs(listed - lastFare) >= 0.15
    }

    fun stripAtlasOverlayLines(text: String): String =
        text.lineSequence()
            .filterNot { line ->
                val lower = line.lowercase().trim()
                // Line rules run in order, and the first that matches decides. A waiting banner is
                // always dropped.
                if (lower.contains("esperando a próxima") || lower.contains("esperando próxima")) {
                    return@filterNot true
                }
                // Lines carrying an Uber estimate ("est.", "est de", "aprox") are kept before any
                // of the rate filters below can remove them.
                if (lower.contains("est.") || lower.contains("est de") || lower.contains("aprox")) {
                    return@filterNot false
                }
                // Drops lines that hold only an hourly rate, such as "r$ 45,00/h".
                if (Regex("""^r\$\s*\d+[.,]?\d*\s*/\s*h\s*$""").containsMatchIn(lower)) {
                    return@filterNot true
                }
                if (lower.contains("/km") && Regex("""/\s*h\b""").containsMatchIn(lower)) {
                    return@filterNot true
                }
                if (lower.contains("/km")) {
                    // Needs one or two decimals, so "R$ 5/km" yields null and the line is kept.
                    val kmRate = Regex("""(\d+[.,]\d{1,2})\s*/\s*km""").find(lower)
                        ?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
                    // Per-km rates above 4.0 are dropped as overlay lines. Example: "R$ 5,50/km"
                    // is dropped, while "R$ 2,10/km" is kept.
                    if (kmRate != null && kmRate > 4.0) return@filterNot true
                }
                false
            }
            .joinToString("\n")

    fun listedOfferFares(text: String): List<Double> {
        val fares = ArrayList<Double>()
        for (m in BRL_FARE.findAll(text)) {
            // Takes up to 9 characters after the match, clipped at the end of the text, to detect
            // a rate suffix. Example: "R$ 1,80/km" is skipped.
            val tail = text.substring(m.range.last + 1, minOf(text.length, m.range.last + 10))
            val tailLower = tail.lowercase()
            if (tailLower.contains("/km") || tailLower.contains("/h") || tailLower.contains("aprox")) continue
            // With a comma, every dot is dropped and the comma becomes the decimal point, so
            // "1.234,56" turns into 1234.56 and "37,90" into 37.9; "37.90" keeps its dot.
            val v = m.groupValues[1].let { if (it.contains(',')) it.replace(".", "") else it }.replace(',', '.').toDoubleOrNull() ?: continue
            // The bounds are inclusive. The result keeps the order of appearance and keeps
            // duplicates, which matters because callers read its last element.
            if (v in 4.0..800.0) fares.add(v)
        }
        return fares
    }

    /** Menu "Cancelar viagem" (heurística conservadora). */
    fun looksLikeCancelFlow(text: String): Boolean {
        val lower = text.lowercase()
        // looksLikeCancelledTrip returns false whenever a cancel-question phrase is present, so
        // this veto applies only to confirmation screens without one.
        if (looksLikeCancelledTrip(lower)) return false
        return lower.contains("motivo do cancelamento") ||
            lower.contains("motivo da cancel") ||
            lower.contains("por que você quer cancelar") ||
            lower.contains("por que voce quer cancelar") ||
            lower.contains("porque você quer cancelar") ||
            lower.contains("porque voce quer cancelar") ||
            lower.contains("escolha um motivo") ||
            lower.contains("selecione um motivo") ||
            lower.contains("cancelar viagem?") ||
            lower.contains("cancelar corrida?") ||
            lower.contains("quer cancelar")
    }

    /** UI mostra corrida já cancelada (confirmação pós-cancelamento). */
    fun looksLikeCancelledTrip(text: String): Boolean {
        val lower = text.lowercase()
        // A question still on screen means the cancel flow is open, so the screen is not reported
        // as cancelled even if "viagem cancelada" also appears.
        if (lower.contains("cancelar viagem?") || lower.contains("cancelar corrida?") ||
            lower.contains("motivo do cancelamento") || lower.contains("quer cancelar")
        ) return false
        return lower.contains("viagem cancelada") ||
            lower.contains("corrida cancelada") ||
            lower.contains("você cancelou") ||
            lower.contains("voce cancelou") ||
            lower.contains("cancelamento confirmado") ||
            lower.contains("a viagem foi cancelada") ||
            lower.contains("a corrida foi cancelada")
    }
}
