/*
 * Estimates the destination zone of a ride from OCR text of a trip card, using an offline table of
 * neighborhood keys read from the asset bairro_zonas.tsv plus built-in lists of macro suffixes,
 * named places and streets. Card text is split into legs at each "N min (X km)" anchor, and the
 * last leg's address is cleaned into a destination blob. resolveBlob then tries, in order: a
 * Jacareí mention, an explicit macro suffix, the table, named places and streets, with a city-only
 * fallback. Geocoder results go through the same table, adding alias and fuzzy matching. The table
 * is cached once by ensureLoaded, and resolveLoaded returns null until warmUp or resolve has
 * filled it.
 */
package app.zenvono

import android.content.Context
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Estima a zona do DESTINO a partir do texto do card Uber (endereço embaixo da viagem).
 * Base offline em `assets/bairro_zonas.tsv`.
 */
object DestinationZones {

    /**
     * zone is the internal code ("Jacarei", "SJC", a macro name or a table value), label is
     * display text, and matched is the key or marker that produced the hit, which isWeak inspects.
     */
    data class Hit(val zone: String, val label: String, val matched: String)

    /** Um trecho do card: distância em km + endereço da rota. */
    data class CardLeg(val km: Double, val address: String)

    /**
     * Null until ensureLoaded runs; then holds (key, zone) pairs sorted by key length, longest
     * first.
     */
    private val table = AtomicReference<List<Pair<String, String>>?>(null)
    private val DESTINATION_ANCHOR =
        Regex("""(?:viagem\s+de\s+)?\d{1,3}\s*min(?:utos)?\s*\(?\s*[\dlI]{1,3}(?:[.,][\dlI]{1,2})?\s*km\s*\)?""", RegexOption.IGNORE_CASE)

    /**
     * Action-button words; in parseCardLegs they end the last leg's address when no later anchor
     * exists.
     */
    private val END_ACTION =
        Regex("""(?i)\b(?:selecionar|aceitar|recusar|rejeitar)\b""")

    /** Pré-carrega a tabela de bairros. */
    fun warmUp(context: Context) {
        /**
         * Only assets are read, so the application context is enough.
         */
        ensureLoaded(context.applicationContext)
    }

    fun resolve(context: Context, rawText: String): Hit? {
        // A Jacareí mention in the destination wins before any table lookup or file access.
        if (destinationMentionsJacarei(rawText)) {
            return Hit("Jacarei", "Jacareí", "jacarei")
        }
        val blob = destinationBlob(rawText)
        if (blob.isBlank()) return null
        // May open and parse the asset on the calling thread if the table is not cached yet.
        return resolveBlob(ensureLoaded(context.applicationContext), blob)
            ?: cityOnlyHit(blob)
    }

    /** Resolve com a tabela já carregada — não abre arquivo. */
    fun resolveLoaded(rawText: String): Hit? {
        // Returns null while the table is unloaded, even if the text names a city.
        val entries = table.get() ?: return null
        if (destinationMentionsJacarei(rawText)) {
            return Hit("Jacarei", "Jacareí", "jacarei")
        }
        val blob = destinationBlob(rawText)
        if (blob.isBlank()) return null
        return resolveBlob(entries, blob) ?: cityOnlyHit(blob)
    }

    /**
     * The order sets priority: an explicit macro tail beats any table key, the table beats named
     * places, and streets are the last resort before the caller's city fallback.
     */
    private fun resolveBlob(entries: List<Pair<String, String>>, blob: String): Hit? {
        val normalized = normalize(blob)
        if (normalized.contains("jacarei")) {
            return Hit("Jacarei", "Jacareí", "jacarei")
        }
        resolveExplicitMacroSuffix(blob)?.let { return it }
        match(entries, blob, false)?.let { return it }
        resolveNamedPlace(blob)?.let { return it }
        resolveStreet(blob)?.let { return it }
        return null
    }

    /** OCR às vezes mostra só "…, CENTRO" sem reconhecer o nome do bairro. */
    fun resolveExplicitMacroSuffix(blob: String): Hit? {
        // Splits the cleaned text on commas; at least two non-empty parts are needed so there is
        // something before the suffix. Example: "Rua X 10, Centro" gives tail "centro", so the hit
        // is zone Centro, label "Zona Centro", matched "centro".
        val lines = cleanAddressQuery(blob).split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (lines.size < 2) return null
        val tail = normalize(lines.last())
        // A city name as the last part is not a macro zone, so these tails are rejected here.
        if (tail.startsWith("sao jose dos campos") || tail == "jacarei" || tail == "sjc") return null
        val zone = EXPLICIT_MACRO_TAILS[tail] ?: return null
        val nonMacroParts = lines.dropLast(1).joinToString(" ")
        // The text before the suffix must be at least 5 characters, so a bare "a, sul" is
        // rejected.
        if (nonMacroParts.length < 5) return null
        return Hit(zone, displayZone(zone), tail)
    }

    private fun cityOnlyHit(raw: String): Hit? {
        // Used only after every neighborhood lookup has failed; Jacareí is checked before SJC.
        val normalized = normalize(raw)
        when {
            normalized.contains("jacarei") -> return Hit("Jacarei", "Jacareí", "jacarei")
            normalized.contains("sao jose dos campos") || Regex("""\bsjc\b""").containsMatchIn(normalized) ->
                return Hit("SJC", "São José dos Campos", "sao jose dos campos")
        }
        return null
    }

    /**
     * Runs destinationBlob itself, so resolve parses the card twice.
     */
    fun destinationMentionsJacarei(rawText: String): Boolean =
        normalize(destinationBlob(rawText)).contains("jacarei")

    /** Zona pela rua conhecida, quando o OCR só leu a via. */
    fun resolveStreet(raw: String): Hit? {
        val n = normalize(raw)
        // Under 8 normalized characters no street lookup is tried. Needles are plain substrings,
        // and the first one in STREET_ZONES order wins.
        if (n.length < 8) return null
        for ((needle, zone) in STREET_ZONES) {
            if (n.contains(needle)) return Hit(zone, displayZone(zone), needle)
        }
        return null
    }

    /**
     * Match fraco: nome compartilhado entre cidades ou chave exclusiva de cidade
     * em zona macro.
     */
    fun isWeak(hit: Hit?): Boolean {
        // Null counts as weak. Explicit macro tails stay strong even when shared, so a "centro"
        // hit from resolveExplicitMacroSuffix is strong. Shared names are weak, Jacareí and
        // ordinary neighborhoods are strong, and a macro or SJC hit is weak only when it came from
        // a city-only key, such as SJC matched on "sao jose dos campos".
        if (hit == null) return true
        if (EXPLICIT_MACRO_TAILS.containsKey(hit.matched)) return false
        if (isSharedName(hit.matched)) return true
        if (hit.zone == "Jacarei") return false
        if (hit.zone !in MACRO_ZONES && hit.zone != "SJC") return false
        return hit.matched in CITY_ONLY_KEYS
    }

    /**
     * Also true when one name is the other with extra leading words: "santana" matches "jardim
     * santana", and "residencial santana" matches "santana".
     */
    fun isSharedName(matched: String): Boolean {
        val m = normalize(matched)
        if (m in SHARED_NAMES) return true
        return SHARED_NAMES.any { m == it || m.endsWith(" $it") || it.endsWith(" $m") }
    }

    /** Zona a partir do resultado do geocoder (bairro, rua, cidade). */
    fun resolveFromGeocode(context: Context, geo: AddressGeocoder.Result): Hit? {
        // haystack() is only searched for city names; neighborhood matching uses bairroPieces().
        val h = normalize(geo.haystack())
        if (h.contains("jacarei")) return Hit("Jacarei", "Jacareí", "jacarei")
        val entries = ensureLoaded(context.applicationContext)
        val bairroPieces = geo.bairroPieces()
        // For each piece, take a strong table hit first, then an alias hit; alias hits are not
        // filtered by isWeak.
        for (piece in bairroPieces) {
            match(entries, piece, false)?.takeIf { !isWeak(it) }?.let { return it }
            aliasMatch(entries, piece)?.let { return it }
        }
        // Pieces are joined only for named places and fuzzy matching, which need multi-word text.
        bairroPieces.joinToString(" ").takeIf { it.isNotBlank() }?.let { joined ->
            resolveNamedPlace(joined)?.let { return it }
            fuzzyMatch(entries, joined)?.let { return it }
        }
        geo.road?.let { road ->
            resolveStreet(road)?.let { return it }
        }
        // SJC is the last answer, given only when the geocode text names the city.
        if (h.contains("sao jose dos campos")) return Hit("SJC", "São José dos Campos", "sao jose dos campos")
        return null
    }

    /**
     * Vários resultados do geocoder — prioriza lugar conhecido e rua antes do bairro genérico.
     */
    fun resolveFromGeocodeAll(context: Context, results: List<AddressGeocoder.Result>): Hit? {
        // Priority across all results: any Jacareí mention, then a named place in any result, then
        // the first result's road, then a vote.
        if (results.isEmpty()) return null
        if (results.any { normalize(it.haystack()).contains("jacarei") }) {
            return Hit("Jacarei", "Jacareí", "jacarei")
        }
        results.firstNotNullOfOrNull { resolveNamedPlace(it.haystack()) }?.let { return it }
        // Only the first result's road is used for the street lookup.
        results.first().road?.let { road -> resolveStreet(road)?.let { return it } }
        // Each result is resolved alone and weak hits are dropped; if none remain, the first
        // result's own answer is returned, weak or null.
        val ranked = results.mapNotNull { resolveFromGeocode(context, it) }
            .filter { !isWeak(it) }
        if (ranked.isEmpty()) return resolveFromGeocode(context, results.first())
        // Majority vote by zone. groupBy keeps first-seen order and maxByOrNull keeps the first
        // maximum, so on a tie the zone from the earliest result wins. Zones [Sul, Norte, Sul]
        // give the first Sul hit.
        return ranked
            .groupBy { it.zone }
            .maxByOrNull { it.value.size }
            ?.value?.first()
    }

    /**
     * Match exige fronteira de palavra antes/depois ("Centro" não casa "Centrodermatologista").
     * Em caso de empate de posição, prefere a chave mais longa.
     */
    private fun match(
        entries: List<Pair<String, String>>,
        raw: String,
        allowCityFallback: Boolean = true,
    ): Hit? {
        // Table keys are compared as stored, so they only match when already in normalize() form.
        val n = normalize(raw)
        if (n.isBlank()) return null
        // These flags filter zones below: a Jacareí-only text accepts only Jacarei or SJC zones,
        // and an SJC-only text rejects Jacarei zones.
        val destinationIsJacarei = n.contains("jacarei")
        val destinationIsSjc = n.contains("sao jose dos campos") ||
            Regex("""\bsjc\b""").containsMatchIn(n)
        var best: Hit? = null
        var bestEnd = -1
        var bestLen = -1
        for ((key, zone) in entries) {
            // The loader keeps 3-character keys, but here they are skipped.
            if (key.length < 4) continue
            if (key in CITY_ONLY_KEYS) continue
            // Nome ambíguo só vale como palavra inteira na query.
            if (key in AMBIGUOUS_SHORT && n != key && !n.startsWith("$key ") && !n.endsWith(" $key") &&
                " $n ".contains(" $key ").not()
            ) continue
            val end = indexOfToken(n, key)?.plus(key.length) ?: continue
            if (zone != "Jacarei" && zone != "SJC" && destinationIsJacarei && !destinationIsSjc) continue
            if (zone == "Jacarei" && destinationIsSjc && !destinationIsJacarei) continue
            val hitZone = if (zone == "Jacarei") "Jacareí" else displayZone(zone)
            val candidate = Hit(zone, hitZone, key)
            // Prefers the key ending latest in the text, usually the neighborhood near the end of
            // an address; on equal ends the longer key wins. With keys ending at 20 and 30, the
            // one ending at 30 wins whatever its length.
            if (end > bestEnd || (end == bestEnd && key.length > bestLen)) {
                best = candidate
                bestEnd = end
                bestLen = key.length
            }
        }
        best?.let { return it }
        // A city mention alone becomes a hit only when allowCityFallback is true.
        if (!allowCityFallback) return null
        return when {
            destinationIsJacarei -> Hit("Jacarei", "Jacareí", "jacarei")
            destinationIsSjc -> Hit("SJC", "São José dos Campos", "sao jose dos campos")
            else -> null
        }
    }

    /** `key` é token inteiro na query ("Centro" não casa "Centrodermatologista"). */
    private fun indexOfToken(haystack: String, needle: String): Int? {
        // Scans every occurrence. A boundary before is the start, a space or a digit; after, it is
        // the end, a space, a digit or a comma. For "centrodermatologista centro" and "centro",
        // index 0 fails on "d", and the result is 21.
        var from = 0
        while (from <= haystack.length - needle.length) {
            val idx = haystack.indexOf(needle, from)
            if (idx < 0) return null
            val before = idx.takeIf { it > 0 }?.let { haystack[it - 1] } ?: ' '
            val afterIdx = idx + needle.length
            val after = if (afterIdx < haystack.length) haystack[afterIdx] else ' '
            // A comma or hyphen directly before the needle is not a boundary, so "x,centro" does
            // not match.
            val boundaryBefore = before == ' ' || before.isDigit()
            val boundaryAfter = after == ' ' || after.isDigit() || after == ','
            if (boundaryBefore && boundaryAfter) return idx
            from = idx + 1
        }
        return null
    }

    /**
     * Casa query vs chave ignorando prefixos de loteamento/região — nunca cria bairro novo,
     * só reutiliza um já conhecido.
     */
    private fun aliasMatch(entries: List<Pair<String, String>>, raw: String): Hit? {
        // Matches whole strings only, never substrings. It compares the query and key with and
        // without place prefixes, so "residencial vista verde" and key "jardim vista verde" meet
        // on "vista verde".
        val n = normalize(raw)
        if (n.length < 4) return null
        val core = stripPlacePrefix(n)
        if (core.length < 4) return null
        for ((key, zone) in entries) {
            if (key in CITY_ONLY_KEYS) continue
            val kCore = stripPlacePrefix(key)
            val hit = when {
                key == n || kCore == n -> true
                kCore == core || key == core -> true
                else -> false
            }
            // Returns the first equal entry, which is the longest key because of the load order;
            // there is no city filtering beyond skipping city-only keys.
            if (hit) {
                if (zone == "Jacarei") return Hit(zone, "Jacareí", key)
                return Hit(zone, displayZone(zone), key)
            }
        }
        return null
    }

    /** Casa a query com a chave inteira, com o núcleo sem prefixo ou com as palavras do núcleo. */
    private fun fuzzyMatch(entries: List<Pair<String, String>>, raw: String): Hit? {
        // Only keys of 8 or more characters, with a core of at least 6 after prefixes are removed,
        // are scored. Ambiguous keys never take part.
        val n = normalize(raw)
        if (n.length < 5) return null
        val destinationIsJacarei = n.contains("jacarei")
        val destinationIsSjc = n.contains("sao jose dos campos") ||
            Regex("""\bsjc\b""").containsMatchIn(n)
        var best: Hit? = null
        var bestScore = 0
        for ((key, zone) in entries) {
            if (key.length < 8 || key in CITY_ONLY_KEYS) continue
            if (key in AMBIGUOUS_SHORT) continue
            // Unlike match, a Jacareí-only text here accepts only Jacarei zones, not SJC.
            if (zone != "Jacarei" && destinationIsJacarei && !destinationIsSjc) continue
            if (zone == "Jacarei" && destinationIsSjc && !destinationIsJacarei) continue
            val core = stripPlacePrefix(key)
            if (core.length < 6) continue
            // Score by how much of the key appears. Key "jardim vista verde" (18) with core "vista
            // verde" (11) scores 28 for the full key, 16 for the core alone, and 11 when both core
            // words appear apart.
            val score = when {
                containsToken(n, key) -> key.length + 10
                containsToken(n, core) -> core.length + 5
                coreWordsMatch(n, core) -> core.length
                else -> 0
            }
            if (score > bestScore) {
                bestScore = score
                best = Hit(
                    zone, displayZone(zone), key,
                )
            }
        }
        // The full-key and core scores always pass 10; a scattered-words match passes only when
        // the core is at least 10 characters long. Ties keep the earlier, longer key.
        return if (best != null && bestScore >= 10) best else null
    }

    /** Remove ruído de loteamento/região do início. */
    private fun stripPlacePrefix(key: String): String {
        // Repeats until no prefix applies, so stacked prefixes all go: "parque residencial jardim
        // aquarius" becomes "aquarius". Each prefix ends in a space, so "parquelandia" is left
        // untouched.
        var s = key
        var changed = true
        while (changed) {
            changed = false
            for (prefix in PLACE_PREFIXES) {
                if (s.startsWith(prefix)) {
                    s = s.removePrefix(prefix).trim()
                    changed = true
                }
            }
        }
        return s
    }

    /** Todas as palavras significativas do núcleo existem na query. */
    private fun coreWordsMatch(haystack: String, core: String): Boolean {
        // Words under 4 characters ("de", "dos") are ignored, and at least two words must remain.
        val tokens = core.split(' ').filter { it.length >= 4 }
        if (tokens.size < 2) return false
        return tokens.all { containsToken(haystack, it) }
    }

    /**
     * Only macro zones get the "Zona " prefix; other table zones are shown as stored.
     */
    private fun displayZone(zone: String): String = when {
        zone == "Jacarei" -> "Jacareí"
        zone == "SJC" -> "São José dos Campos"
        zone in MACRO_ZONES -> "Zona $zone"
        else -> zone
    }

    /**
     * The first marker in NAMED_PLACES order wins, so "pinheirinho dos palmares" is tested before
     * the bare "pinheirinho". The zone is the display name itself.
     */
    private fun resolveNamedPlace(raw: String): Hit? {
        val n = normalize(raw)
        if (n.isBlank()) return null
        for ((marker, zone) in NAMED_PLACES) {
            if (containsToken(n, marker)) return Hit(zone, zone, marker)
        }
        return null
    }

    /** Último trecho do card (destino). */
    fun destinationBlob(text: String): String {
        // The last leg is the destination; with no anchors the whole text is sliced, and "" means
        // nothing usable.
        parseCardLegs(text).let { legs ->
            if (legs.size >= 2) return finalizeAddressBlock(legs.last().address)
            if (legs.size == 1) return finalizeAddressBlock(legs.first().address)
        }
        return blobFromSlice(text) ?: ""
    }

    /** Endereço de embarque: primeiro trecho do card ou primeira linha de rua. */
    fun pickupBlob(text: String): String? {
        // The first leg is accepted only if it looks like a street; otherwise the first
        // street-prefixed segment is used, or null if there is none.
        parseCardLegs(text).firstOrNull()?.let { first ->
            val line = finalizeAddressBlock(first.address).ifBlank {
                cleanAddressQuery(first.address)
            }
            if (looksLikeStreetAddress(line)) return line
        }
        return streetAddressLines(text).firstOrNull()
    }

    /** Rua real, não marca do app. */
    fun looksLikeStreetAddress(raw: String): Boolean {
        // True for at least 8 cleaned characters with a street word or landmark, or for a
        // comma-bearing text of 20 or more characters without card UI words.
        val q = cleanAddressQuery(raw)
        if (q.length < 8) return false
        if (STREET_PREFIX.containsMatchIn(q) || LANDMARK_HINT.containsMatchIn(q)) return true
        if (q.contains(',') && q.length >= 20 && !Regex("""(?i)inclu[ií]do|radar|selecionar|aprox""").containsMatchIn(q)) {
            return true
        }
        return false
    }

    /** Endereços que começam com tipo de via. */
    fun streetAddressLines(text: String): List<String> {
        // Each street-word match starts a segment that runs to the next match, and any action word
        // and what follows is dropped. Because "dr." is a street word, "Rua Dr. Silva 10" becomes
        // the segments "Rua" (too short, dropped) and "Dr. Silva 10".
        val flat = text.replace('\n', ' ')
        val starts = STREET_PREFIX.findAll(flat).toList()
        if (starts.isEmpty()) return emptyList()
        return starts.mapIndexedNotNull { i, m ->
            val start = m.range.first
            val end = starts.getOrNull(i + 1)?.range?.first ?: flat.length
            val seg = flat.substring(start, end)
            val beforeAction = Regex("""(?i)\b(?:selecionar|aceitar|recusar|rejeitar)\b.*""")
                .replace(seg, " ")
            cleanAddressQuery(beforeAction).takeIf { looksLikeStreetAddress(it) }
        }.distinct()
    }

    /**
     * legKm returns 0.0 on failure, which falls outside the range, so the result is null.
     */
    fun pickupKm(text: String): Double? = parseCardLegs(text).firstOrNull()?.km
        ?.takeIf { it in 0.05..15.0 }

    /**
     * Trechos do card: texto entre uma âncora e a próxima âncora ou ação.
     */
    fun parseCardLegs(text: String): List<CardLeg> {
        // Decimals are repaired before anchor search so "3, 4 km" is found as one anchor. "5 min
        // (1,2 km) Rua A 10 20 min (8.5 km) Av B 300 Aceitar" gives (1.2, "Rua A 10") and (8.5,
        // "Av B 300").
        val flat = fixOcrDecimals(text)
        val anchors = DESTINATION_ANCHOR.findAll(flat).toList()
        if (anchors.isEmpty()) return emptyList()
        return anchors.mapIndexed { i, m ->
            val end = anchors.getOrNull(i + 1)?.range?.first
                ?: END_ACTION.find(flat, m.range.last + 1)?.range?.first
                ?: flat.length
            // coerceAtLeast keeps the range valid when the end falls before the anchor's end,
            // giving an empty address.
            val raw = flat.substring(m.range.last + 1, end.coerceAtLeast(m.range.last + 1))
            CardLeg(legKm(m.value), cleanAddressQuery(raw))
        }
    }

    fun fixOcrDecimals(text: String): String {
        // "3, 4 km" becomes "3.4 km"; whitespace after the separator is required. The second rule
        // turns "3,l km" into "3.1 km".
        var s = text.replace(Regex("""(\d)\s*[.,]\s+(\d{1,2})(?=\s*km)""", RegexOption.IGNORE_CASE), "$1.$2")
        s = s.replace(Regex("""(\d)[.,][lI](?=\s*km)""", RegexOption.IGNORE_CASE), "$1.1")
        return s
    }

    private fun finalizeAddressBlock(block: String): String {
        if (block.isBlank()) return ""
        blobFromSlice(block)?.let { return it }
        return cleanAddressQuery(block)
    }

    /**
     * Picks, in order: the last line with a landmark or macro tail, then the last street line with
     * a number, then the last line, then text from the first street word to the end, then the
     * whole slice if it has 6 or more characters, else null.
     */
    private fun blobFromSlice(slice: String): String? {
        val lines = addressLines(slice)
        lines.lastOrNull { LANDMARK_HINT.containsMatchIn(it) || hasExplicitMacroTail(it) }
            ?.let { return cleanAddressQuery(it) }
        lines.lastOrNull { STREET_PREFIX.containsMatchIn(it) && HOUSE_NUMBER.containsMatchIn(it) }
            ?.let { return cleanAddressQuery(it) }
        if (lines.isNotEmpty()) return cleanAddressQuery(lines.last())
        LAST_STREET.find(slice)?.value?.let { return cleanAddressQuery(it) }
        val q = cleanAddressQuery(slice)
        return if (q.length >= 6) q else null
    }

    /** Último trecho após vírgula/hífen é um sufixo macro conhecido. */
    private fun hasExplicitMacroTail(line: String): Boolean {
        // Takes the text after the last comma, then after the last " - ". "Rua X 10 - Zona Sul"
        // yields "zona sul", which is a known tail.
        val tail = normalize(line).substringAfterLast(',').substringAfterLast(" - ").trim()
        return tail in EXPLICIT_MACRO_TAILS
    }

    private fun legKm(leg: String): Double {
        val normalized = fixOcrDecimals(leg)
        val m = Regex("""([\dlI]+(?:[.,][\dlI]+)?)\s*km""", RegexOption.IGNORE_CASE).find(normalized) ?: return 0.0
        val digits = m.groupValues[1]
            .replace('l', '1')
            .replace('I', '1')
        return Regex("[.,]").replace(digits, ".").toDoubleOrNull() ?: 0.0
    }

    /**
     * Splits on newlines and, by lookahead, just before each street word, so the word starts the
     * next piece. Pieces shorter than 8 characters, or starting with app or UI words, are dropped,
     * and duplicates are removed.
     */
    private fun addressLines(text: String): List<String> {
        val raw = Regex("""\n+|(?=(?i)(?:\b(?:rua|r\.|av(?:enida|\.)?|alameda|travessa)(?:\b|(?<=\.))))""")
            .split(text)
            .map { cleanAddressQuery(it) }
        return raw.filter { line ->
            val n = normalize(line)
            if (line.length < 8) return@filter false
            STREET_PREFIX.containsMatchIn(line) ||
                LANDMARK_HINT.containsMatchIn(line) ||
                hasExplicitMacroTail(line) ||
                n.contains("jacarei") ||
                (line.contains(",") && (n.contains("sao jose dos campos") || n.contains("jacarei")))
        }.filter { !Regex("""(?i)^(?:uber|priority|selecionar|aceitar|exclusiv)""").containsMatchIn(it) }
            .distinct()
    }

    /**
     * Removes fares such as "R$ 15,90 aprox" or "R$ 2/km", including an "est. de" prefix. "R$
     * 15,90 aprox 4,92 (310) Rua A 10" becomes "Rua A 10".
     */
    fun cleanAddressQuery(raw: String): String {
        var s = raw.replace(Regex("""(?i)(?:est\.?\s*de\s*)?R\$\s*\d+(?:[.,]\d+)*(?:\s*/\s*(?:km|h))?(?:\s*aprox\w*)?"""), " ")
        s = s.replace(Regex(
            """(?i)\b(?:selecionar|aceitar|recusar|verificado|exclusiv\w*|priority|uber\s*x|uberx|radar\s+de\s+viagens|inclu[ií]do(?:\s+para\s+embarque)?)\b""",
        ), " ")
        // Removes ratings like "4,92 (310)"; it must run before parentheses are stripped below, or
        // the pattern could no longer match.
        s = s.replace(Regex("""(?<!\d)[3-5][.,]\d{1,2}\s*\(\s*\d+\s*\)"""), " ")
        // Durations go before distances, and only numbers directly followed by h, min or km are
        // removed, so house numbers stay.
        s = s.replace(Regex("""(?i)\b\d+\s*(?:h(?:oras?)?|min(?:utos)?)\b"""), " ")
        s = s.replace(Regex("""(?i)\b\d+(?:[.,]\d+)?\s*km\b"""), " ")
        s = s.replace(Regex("""[()·•|*]"""), " ")
        return s.replace(Regex("""\s+"""), " ").trim()
    }

    /**
     * geocodeBiases returns a list of at least one entry on every branch.
     */
    fun cityBias(query: String): String = geocodeBiases(query).first()

    /**
     * A single named city biases to that city. Text that names both cities, or neither, is checked
     * for shared names (plain substring is enough) and biased to both, Jacareí first; everything
     * else goes to SJC.
     */
    fun geocodeBiases(query: String): List<String> {
        val n = normalize(query)
        return when {
            n.contains("jacarei") && !n.contains("sao jose dos campos") ->
                listOf("Jacareí, SP, Brasil")
            n.contains("sao jose dos campos") && !n.contains("jacarei") ->
                listOf("São José dos Campos, SP, Brasil")
            SHARED_NAMES.any {
                containsToken(n, it) || n.contains(it)
            } -> listOf(
                "Jacareí, SP, Brasil",
                "São José dos Campos, SP, Brasil",
            )
            else -> listOf("São José dos Campos, SP, Brasil")
        }
    }

    /**
     * Double-checked locking: a lock-free read first, then a second read under the lock so the
     * asset is parsed only once. If opening or reading throws, the table stays null and the next
     * call tries again.
     */
    private fun ensureLoaded(context: Context): List<Pair<String, String>> {
        table.get()?.let { return it }
        synchronized(this) {
            table.get()?.let { return it }
            val loaded = context.assets.open("bairro_zonas.tsv").bufferedReader().useLines { lines ->
                lines.map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .mapNotNull { line ->
                        val parts = line.split('\t')
                        if (parts.size < 2) return@mapNotNull null
                        val key = parts[0].trim()
                        // Zones spelled "Jacareí" are rewritten so code comparisons with "Jacarei"
                        // work.
                        val zone = parts[1].trim().replace("Jacareí", "Jacarei")
                        // Keys are trimmed but not normalized here; keys under 3 characters are
                        // dropped. The rows are then sorted by key length, longest first, so
                        // first-match loops and ties favor longer keys.
                        if (key.length < 3) null else key to zone
                    }
                    .sortedByDescending { it.first.length }
                    .toList()
            }
            table.set(loaded)
            return loaded
        }
    }

    /** Bairro inteiro na query (evita "Centro" casar em "Centrodermatologista"). */
    private fun containsToken(haystack: String, needle: String): Boolean =
        indexOfToken(haystack, needle) != null

    /**
     * Lowercases, removes accents through NFD decomposition, and turns everything except a-z,
     * digits, space, comma and hyphen into spaces. "São José dos Campos" becomes "sao jose dos
     * campos", and "Nelson D'Aquino" becomes "nelson d aquino".
     */
    fun normalize(raw: String): String {
        var s = raw.lowercase(Locale.ROOT)
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = s.replace(Regex("""\p{Mn}+"""), "")
        s = s.replace('\'', ' ').replace('`', ' ')
        s = s.replace(Regex("""[^a-z0-9 ,-]"""), " ")
        s = s.replace(Regex("""\s+"""), " ").trim()
        return s
    }

    /**
     * The closing (?<=\.) accepts abbreviations like "r." followed by a space, where \b does not
     * match between two non-word characters.
     */
    private val STREET_PREFIX =
        Regex("""(?i)\b(?:rua|r\.|av(?:enida|\.)?|alameda|al\.|travessa|tv\.|estrada|rodovia|rod\.|largo|pra[cç]a|p[cç]\.|dra?\.|doutor(?:a)?|shopping|viela|passeio)(?:\b|(?<=\.))""")

    /** Cidade/bairro/POI sem tipo de via. */
    private val LANDMARK_HINT =
        Regex("""(?i)\b(?:terminal|rodovi[aá]ria|shopping|aeroporto|hospital|esta[cç][aã]o|mercado|rodoviaria|parque|jardim|vila|bairro|campus|residencial)\b""")
    /**
     * A standalone number of 1 to 5 digits, used as a house-number hint for street lines.
     */
    private val HOUSE_NUMBER = Regex("""\b\d{1,5}\b""")
    /**
     * find returns the leftmost street word, and the match runs to the end of the text.
     */
    private val LAST_STREET = Regex("""(?i)(?:rua|r\.|av(?:enida|\.)?|alameda|travessa)(?:\b|(?<=\.))[\s\S]*$""")

    /** Sufixo após vírgula = zona macro, não bairro. */
    private val EXPLICIT_MACRO_TAILS = mapOf(
        "centro" to "Centro",
        "norte" to "Norte",
        "sul" to "Sul",
        "leste" to "Leste",
        "oeste" to "Oeste",
        "sudeste" to "Sudeste",
        "zona centro" to "Centro",
        "zona norte" to "Norte",
        "zona sul" to "Sul",
        "zona leste" to "Leste",
        "zona oeste" to "Oeste",
        "zona sudeste" to "Sudeste",
    )

    /** Mesmo nome existe em SJC e Jacareí — não usar como âncora confiável. */
    private val SHARED_NAMES: Set<String> = setOf(
        "centro",
        "beira rio",
        "jardim america",
        "jardim bela vista",
        "jardim boa vista",
        "jardim paraiso",
        "jardim santa maria",
        "jardim sao jose",
        "jardim vista verde",
        "jardim altos de santana",
        "altos de santana",
        "altos de santana i",
        "altos de santana ii",
        "cidade jardim",
        "rio comprido",
        "vila santa rita",
        "santana",
        "jardim santana",
    )

    /**
     * Zones shown with the "Zona " prefix and treated as coarse by isWeak.
     */
    private val MACRO_ZONES = setOf("Norte", "Sul", "Leste", "Oeste", "Centro", "Sudeste")

    /** Chaves que só indicam cidade; ignoradas no match de bairro. */
    private val CITY_ONLY_KEYS = setOf(
        "sao jose dos campos",
        "sao jose",
        "sjc",
        "jacarei",
    )

    /** Prefixos de loteamento/região removidos antes de comparar. */
    private val PLACE_PREFIXES = listOf(
        "parque residencial ",
        "residencial jardim ",
        "residencial ",
        "parque ",
        "conj res ",
        "conj ",
        "conjunto ",
        "jardim ",
        "vila ",
        "bairro ",
        "loteamento ",
    )

    /** Nomes que só valem como palavra inteira na query. */
    private val AMBIGUOUS_SHORT = setOf(
        "centro",
        "santana",
        "miranda",
        "araujo",
        "avarei",
        "itapoa",
        "rhodia",
        "caete",
        "hawai",
        "mandi",
        "putim",
        "xingu",
        "dcta",
        "banhado",
        "cambuca",
        "ressaca",
        "serrote",
        "oliveiras",
        "vila abel",
        "vila nair",
        "vila rubi",
    )

    /**
     * Lugares conhecidos, verificados antes da rua.
     * (query_normalizada, label legível)
     */
    private val NAMED_PLACES: List<Pair<String, String>> = listOf(
        "centro tecnico aeroespacial" to "DCTA",
        "departamento de ciencia e tecnologia aeroespacial" to "DCTA",
        "pinheirinho dos palmares" to "Pinheirinho dos Palmares",
        "jardim jatoba" to "Jardim Jatobá",
        "res jatoba" to "Jardim Jatobá",
        "pinheirinho" to "Pinheirinho dos Palmares",
        "urbanova" to "Urbanova",
        "dcta" to "DCTA",
    )

    /** Rua → zona quando o bairro oficial não existe ou OCR só leu a via. */
    private val STREET_ZONES = listOf(
        "adhemar de barros" to "Centro",
        "adhemar barros" to "Centro",
        "nelson d aquino" to "Sul",
        "nelson daquino" to "Sul",
        "cidade jardim" to "Sul",
        "andrômeda" to "Leste",
        "andromeda" to "Leste",
        "cassiano ricardo" to "Oeste",
        "doutor cassiano ricardo" to "Oeste",
        "lineu de moura" to "Oeste",
        "rodovia lineu de moura" to "Oeste",
        "wagoner" to "Sudeste",
        "wagner" to "Sudeste",
    )
}
