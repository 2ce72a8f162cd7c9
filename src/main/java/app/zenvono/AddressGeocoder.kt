/*
 * Turns free-text addresses into Result records. It queries a token-authenticated geocoding
 * endpoint first and falls back to Nominatim, then keeps only results that name the local area.
 * lookupAll drives the flow: it normalizes the query into a key for an in-memory cache and a miss
 * set shared by every caller, then appends each locale bias from DestinationZones. For each bias
 * it rotates through the API tokens using a shared atomic cursor. Both services' JSON is mapped
 * into the same Result shape, and every HTTP call goes through fetchBodyDetailed, whose Ok,
 * HttpError and Error outcomes decide whether another token or the fallback is tried.
 */
package app.zenvono

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** Geocodifica endereços via OSRMRoute (com rotação de chaves), com Nominatim como alternativa. */
object AddressGeocoder {

    private const val TAG = "AddressGeocoder"

    /**
     * Holds the address fields that both parsers fill in. parseOsrmHits always leaves town,
     * municipality and county null, so only Nominatim results carry those three.
     */
    data class Result(
        val displayName: String,
        val suburb: String?,
        val neighbourhood: String?,
        val cityDistrict: String?,
        val city: String?,
        val town: String?,
        val municipality: String?,
        val county: String?,
        val state: String?,
        val road: String?,
        // Coordenadas, quando a resposta as traz.
        val lat: Double? = null,
        val lon: Double? = null,
    ) {
        /**
         * Null fields are dropped rather than printed, and displayName comes last. Substring
         * checks such as inLocalArea therefore see every address level in a single string.
         */
        fun haystack(): String =
            listOfNotNull(
                suburb,
                neighbourhood,
                cityDistrict,
                road,
                city,
                town,
                municipality,
                county,
                displayName,
            ).joinToString(" ")

        /**
         * When the keyed parser copies the same district into suburb and cityDistrict, distinct
         * keeps only one copy of it.
         */
        fun bairroPieces(): List<String> =
            listOfNotNull(suburb, neighbourhood, cityDistrict).distinct()

        /**
         * Having both values set is not enough. A latitude of 120, for example, makes this false.
         */
        fun hasCoords(): Boolean =
            lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0

        /** Verdadeiro se o resultado cita São José, Jacareí ou SJC. */
        fun inLocalArea(): Boolean {
            // The literals below are compared with the normalized haystack, so they must be
            // spelled the way normalize outputs text.
            val h = DestinationZones.normalize(haystack())
            return h.contains("sao jose") || h.contains("jacarei") || h.contains("sjc")
        }
    }

    // Cache em memória por query normalizada; `misses` guarda as consultas sem resultado.
    private val cache = ConcurrentHashMap<String, List<Result>>()
    /**
     * Both collections are backed by ConcurrentHashMap, so lookups running at the same time can
     * read and add entries without extra locking.
     */
    private val misses = ConcurrentHashMap.newKeySet<String>()

    /** Cursor de rotação pra distribuir chamadas entre todas as chaves. */
    private val keyCursor = AtomicInteger(0)

    // Primeiro resultado de lookupAll, ou null.
    fun lookup(query: String, tokensCsv: String): Result? =
        lookupAll(query, tokensCsv).firstOrNull()

    fun lookupAll(query: String, tokensCsv: String): List<Result> {
        val q = query.trim()
        // A query shorter than 8 characters after trimming, such as "Rua A 1" (7 characters),
        // returns empty before the cache or any network call.
        if (q.length < 8) return emptyList()
        // The key is the normalized text, so queries that differ only in ways normalize folds away
        // share one cache entry and one miss entry.
        val key = DestinationZones.normalize(q)
        cache[key]?.let { return it }
        // Misses are never cleared, so a query that the services once answered with nothing stays
        // empty for the life of this object.
        if (key in misses) return emptyList()

        val tokens = parseTokens(tokensCsv)
        val biases = DestinationZones.geocodeBiases(q)
        val merged = mutableListOf<Result>()
        // Only a null from lookupNominatimMany sets this flag. Failures of the keyed service alone
        // never set it.
        var failed = false
        // merged accumulates across biases. The keyed service is queried for every bias whenever
        // tokens exist, while Nominatim is asked only while merged is still empty.
        for (bias in biases) {
            val withLocale = "$q, $bias"
            if (tokens.isNotEmpty()) {
                merged.addAll(lookupOsrmRouteRotated(withLocale, tokens, limit = 3))
            }
            if (merged.isEmpty()) {
                merged.addAll(lookupNominatimMany(withLocale, limit = 3) ?: run { failed = true; emptyList() })
            }
            // With biases [A, B], results from A that mention only São José do not end the loop. B
            // is then queried too, and its hits are appended after A's.
            if (merged.isNotEmpty() && biases.size == 1) break
            // Com vários biases, para assim que algum resultado cita Jacareí.
            if (merged.isNotEmpty() && merged.any { DestinationZones.normalize(it.haystack()).contains("jacarei") }) {
                break
            }
        }
        // distinctBy keeps the first occurrence, so results from earlier biases win over later
        // duplicates with the same normalized displayName.
        val result = merged
            .filter(Result::inLocalArea)
            .distinctBy { DestinationZones.normalize(it.displayName) }
        // An empty result is recorded as a miss only when no Nominatim request failed, so a lookup
        // made offline is asked again later.
        if (result.isNotEmpty()) cache[key] = result else if (!failed) misses.add(key)
        return result
    }

    /**
     * Accepts commas, spaces, newlines and tabs as separators, for example "k1, k2\nk1" gives [k1,
     * k2]. An empty string gives no tokens, so lookupAll skips the keyed service.
     */
    private fun parseTokens(csv: String): List<String> =
        csv.split(',', ' ', '\n', '\t')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * The match is case-insensitive and anchored at the start. After a dot \b cannot match before
     * a space, so the lookbehind lets abbreviations like "r." and "av." count as street prefixes.
     */
    private val STREET_START = Regex("""(?i)^\s*(?:rua|r\.|av(?:enida|\.)?|alameda|travessa|estrada|rodovia)(?:\b|(?<=\.))""")
    /**
     * When a hit's category is neither place nor highway, its name becomes a neighbourhood-level
     * candidate only if its type is in this set.
     */
    private val PLACE_TYPES =
        setOf("suburb", "neighbourhood", "neighborhood", "quarter", "city_district", "locality", "village", "hamlet")

    /**
     * Retry and Fail both make the rotation loop move to the next token. They differ only in what
     * gets logged.
     */
    private sealed class OsrmOutcome {
        data class Ok(val hits: List<Result>) : OsrmOutcome()
        data class Retry(val code: Int) : OsrmOutcome()
        data class Fail(val reason: String) : OsrmOutcome()
    }

    private fun lookupOsrmRouteRotated(
        query: String,
        tokens: List<String>,
        limit: Int,
    ): List<Result> {
        if (tokens.isEmpty()) return emptyList()
        // floorMod keeps the index non-negative after the counter wraps past Int.MAX_VALUE. For
        // example, with 3 tokens and a cursor of 7, start is 1, so tokens 1, 2, 0 are tried in
        // that order.
        val start = Math.floorMod(keyCursor.getAndIncrement(), tokens.size)
        for (i in tokens.indices) {
            val token = tokens[(start + i) % tokens.size]
            when (val r = lookupOsrmRouteOnce(query, token, limit)) {
                is OsrmOutcome.Ok -> {
                    if (r.hits.isEmpty()) {
                        Log.i(TAG, "OSRMRoute sem hits (key …${token.takeLast(4)})")
                    }
                    // A successful response with no hits returns at once. Only Retry and Fail move
                    // on to the remaining tokens.
                    return r.hits
                }
                is OsrmOutcome.Retry -> {
                    Log.w(TAG, "OSRMRoute ${r.code} — rotacionando chave")
                }
                is OsrmOutcome.Fail -> {
                    Log.w(TAG, "OSRMRoute falhou: ${r.reason}")
                    // Falha de rede/JSON: tenta a próxima chave.
                }
            }
        }
        // Reached only when every token returned Retry or Fail. The empty list lets lookupAll fall
        // through to Nominatim.
        return emptyList()
    }

    private fun lookupOsrmRouteOnce(query: String, token: String, limit: Int): OsrmOutcome {
        return try {
            val enc = URLEncoder.encode(query, Charsets.UTF_8.name())
            val url =
                URL(System.getProperty("zenvono.osrmroute", "https://osrmroute.com") + "/api/1/geocode?q=$enc&country=BR&lang=pt&limit=$limit")
            when (val http = fetchBodyDetailed(url, bearer = token)) {
                is FetchResult.Ok -> OsrmOutcome.Ok(parseOsrmHits(JSONObject(http.body)))
                is FetchResult.HttpError ->
                    if (http.code == 401 || http.code == 403 || http.code == 429 || http.code >= 500) {
                        OsrmOutcome.Retry(http.code)
                    } else {
                        OsrmOutcome.Fail("HTTP ${http.code}")
                    }
                is FetchResult.Error -> OsrmOutcome.Fail(http.message)
            }
        } catch (e: Exception) {
            // This also catches JSON parse errors from a 2xx body that is not a valid object.
            Log.w(TAG, "OSRMRoute", e)
            OsrmOutcome.Fail(e.message ?: "exception")
        }
    }

    /**
     * Returns null when the request fails with HttpError, Error or an exception. It returns an
     * empty list when the service answered with an empty array, and that distinction drives
     * lookupAll's failed flag.
     */
    private fun lookupNominatimMany(query: String, limit: Int): List<Result>? {
        return try {
            val enc = URLEncoder.encode(query, Charsets.UTF_8.name())
            val url = URL(
                System.getProperty("zenvono.nominatim", "https://nominatim.openstreetmap.org") + "/search?q=$enc&format=json&addressdetails=1" +
                    "&countrycodes=br&limit=$limit&accept-language=pt-BR",
            )
            val http = fetchBodyDetailed(
                url,
                bearer = null,
                userAgent = "ContaDoCard/1.0 (personal; zenvono)",
            )
            (http as? FetchResult.Ok)?.body?.let { parseNominatimArray(JSONArray(it)) }
        } catch (e: Exception) {
            Log.w(TAG, "Nominatim", e)
            null
        }
    }

    /**
     * A missing hits array yields an empty list, and entries that are not objects are skipped.
     */
    private fun parseOsrmHits(root: JSONObject): List<Result> {
        val hits = root.optJSONArray("hits") ?: return emptyList()
        val out = ArrayList<Result>(hits.length())
        for (i in 0 until hits.length()) {
            val o = hits.optJSONObject(i) ?: continue
            // optString returns "" for absent keys, so a hit with neither key gets a blank
            // displayName.
            val label = o.optString("label").ifBlank { o.optString("name") }
            val type = o.optString("type")
            val category = o.optString("category")
            // Com category=highway, `name` é a rua; o bairro vem de `district`, de `name` ou do label.
            val district = o.optString("district").takeIf(String::isNotBlank)
            val name = o.optString("name").takeIf(String::isNotBlank)
            val city = o.optString("city").takeIf(String::isNotBlank)
            val state = o.optString("state").takeIf(String::isNotBlank)
            // For example, take the label "Rua X, 100, Jardim Y, Jacareí, SP, Brasil" with
            // category highway, name "Rua X", city "Jacareí" and no district. That gives road "Rua
            // X" and pieces ["Jardim Y"], so suburb becomes "Jardim Y" and neighbourhood stays
            // null.
            val road = if (category == "highway") name else null
            val suburbFromName = when {
                category == "place" -> name
                category == "highway" -> null
                type in PLACE_TYPES -> name
                else -> null
            }
            val pieces = placesFromLabel(label, road, city, state)
            val suburb = district ?: suburbFromName ?: pieces.firstOrNull()
            // Takes the first candidate that differs from suburb. The second label piece is not
            // compared against suburb.
            val neighbourhood = listOf(
                suburbFromName.takeIf { it != suburb },
                pieces.firstOrNull().takeIf { it != suburb },
                pieces.getOrNull(1),
            ).firstNotNullOfOrNull { it }
            val (lat, lon) = coordsFromHit(o)
            out.add(
                Result(
                    displayName = label,
                    suburb = suburb,
                    neighbourhood = neighbourhood,
                    cityDistrict = district,
                    city = city,
                    town = null,
                    municipality = null,
                    county = null,
                    state = state,
                    road = road,
                    lat = lat,
                    lon = lon,
                ),
            )
        }
        return out
    }

    /** OSRMRoute: `point.lat/lng`, mas respeita variações (`lon`, GeoJSON `geometry.coordinates`). */
    private fun coordsFromHit(obj: JSONObject): Pair<Double?, Double?> {
        // The point object is read first: lng is preferred, then lon, then NaN through the nested
        // defaults.
        val point = obj.optJSONObject("point")
        if (point != null) {
            val lat = point.optDouble("lat", Double.NaN)
            val lon = point.optDouble("lng", point.optDouble("lon", Double.NaN))
            if (!lat.isNaN() && !lat.isInfinite() && !lon.isNaN() && !lon.isInfinite()) {
                return lat to lon
            }
        }
        val geometry = obj.optJSONObject("geometry")
        if (geometry != null) {
            val coords = geometry.optJSONArray("coordinates")
            if (coords != null && coords.length() >= 2) {
                // GeoJSON stores longitude first, so the indices are swapped relative to the other
                // formats.
                val lon = coords.optDouble(0, Double.NaN)
                val lat = coords.optDouble(1, Double.NaN)
                if (!lat.isNaN() && !lat.isInfinite() && !lon.isNaN() && !lon.isInfinite()) {
                    return lat to lon
                }
            }
        }
        val lat = obj.optDouble("lat", Double.NaN)
        val lon = obj.optDouble("lon", obj.optDouble("lng", Double.NaN))
        if (!lat.isNaN() && !lat.isInfinite() && !lon.isNaN() && !lon.isInfinite()) {
            return lat to lon
        }
        // A null pair leaves the Result without coordinates, so its hasCoords returns false.
        return null to null
    }

    private fun placesFromLabel(
        label: String,
        road: String?,
        city: String?,
        state: String?,
    ): List<String> {
        val roadN = DestinationZones.normalize(road.orEmpty())
        val cityN = DestinationZones.normalize(city.orEmpty())
        val stateN = DestinationZones.normalize(state.orEmpty())
        // Blank entries are removed so a missing road, city or state cannot match empty label
        // pieces.
        val admin = setOf(roadN, cityN, stateN, "brazil", "brasil", "sao paulo", "sp", "regiao sudeste").filter { it.isNotBlank() }.toSet()

        // Keeps label pieces of at least 4 characters that are not administrative names, "regiao
        // …" names, street-like pieces or house numbers such as "1500" or "123b".
        return label.split(',')
            .map { it.trim() }
            .filter { it.length >= 4 }
            .filter { piece ->
                val n = DestinationZones.normalize(piece)
                n !in admin &&
                    !n.startsWith("regiao ") &&
                    STREET_START.find(piece) == null &&
                    !piece.matches(Regex("""\d+[a-z]?"""))
            }
    }

    private fun parseNominatimArray(arr: JSONArray): List<Result> {
        val out = ArrayList<Result>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val addr = o.optJSONObject("address")
            // Nominatim sends coordinates as strings, so text parsing comes first and the numeric
            // read is the fallback.
            val lat = o.optString("lat").toDoubleOrNull()
                ?: o.optDouble("lat", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }
            val lon = o.optString("lon").toDoubleOrNull()
                ?: o.optDouble("lon", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }
            // The arguments are positional and follow the field order. suburb falls back to
            // city_district, neighbourhood accepts several land-use keys, and town also accepts
            // village.
            out.add(
                Result(
                    o.optString("display_name"),
                    firstAddress(addr, "suburb", "city_district"),
                    firstAddress(addr, "neighbourhood", "neighborhood", "quarter", "residential", "industrial", "commercial", "retail"),
                    firstAddress(addr, "city_district"),
                    firstAddress(addr, "city"),
                    firstAddress(addr, "town", "village"),
                    firstAddress(addr, "municipality"),
                    firstAddress(addr, "county"),
                    firstAddress(addr, "state"),
                    firstAddress(addr, "road", "pedestrian"),
                    lat = lat,
                    lon = lon,
                ),
            )
        }
        return out
    }

    private fun firstAddress(address: JSONObject?, vararg keys: String): String? {
        address ?: return null
        // Keys are tried in the given order and the first non-blank value wins. A null address
        // always yields null.
        for (k in keys) address.optString(k).takeIf(String::isNotBlank)?.let { return it }
        return null
    }

    private sealed class FetchResult {
        data class Ok(val body: String) : FetchResult()
        data class HttpError(val code: Int) : FetchResult()
        data class Error(val message: String) : FetchResult()
    }

    private fun fetchBodyDetailed(
        url: URL,
        bearer: String?,
        userAgent: String? = "ContaDoCard/1.0 (personal; zenvono)",
    ): FetchResult {
        // Connect and read time out after 5 and 6 seconds. A User-Agent header is sent unless the
        // caller passes null.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 6000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
            userAgent?.let { setRequestProperty("User-Agent", it) }
        }
        return try {
            // Reading responseCode is what sends the request, so connection failures and timeouts
            // surface here and end up as Error.
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "geocode HTTP $code ${url.host}")
                // Returning from inside try still runs the finally block, so the connection is
                // disconnected on every path.
                return FetchResult.HttpError(code)
            }
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                FetchResult.Ok(reader.readText())
            }
        } catch (e: Exception) {
            FetchResult.Error(e.message ?: "network")
        } finally {
            conn.disconnect()
        }
    }
}
