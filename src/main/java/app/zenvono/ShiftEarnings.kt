/*
 * Keeps a running tally of one day's fares and rides in SharedPreferences, driven by click and
 * screen events. noteOffer records the latest fare on screen, markAccepted opens a trip at that
 * fare, markEnded adds it to the day total, and armCancel, markCancelled and noteStillOnTrip drop
 * a trip without counting it. Most entry points first call rolloverIfNeeded, so a change of date
 * clears the stored day before it is read or written. After a trip state change, syncAsync runs
 * syncNow on one background thread, which pushes or fetches the day through ShiftApi, and
 * applyRemote caches the account-wide and other-device totals. snapshot shows the account total
 * for today when cached, else local plus other devices, else local alone.
 */
package app.zenvono

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONException

/**
 * Local day total + self/other/account sync.
 */
object ShiftEarnings {

    /**
     * All keys live in the one preferences file FILE; this first group holds this device's day,
     * totals, open trip, last offer and cancel arming.
     */
    private const val FILE = "shift_earnings"
    private const val DAY = "day"
    private const val TOTAL_FARE = "total_fare"
    private const val RIDES = "rides"
    private const val SESSION_START = "session_start"
    private const val LAST_END = "last_end"
    private const val IN_TRIP = "in_trip"
    private const val TRIP_FARE = "trip_fare"
    private const val TRIP_START = "trip_start"
    private const val LAST_OFFER_FARE = "last_offer_fare"
    private const val LAST_OFFER_AT = "last_offer_at"
    private const val CANCEL_ARMED_AT = "cancel_armed_at"
    /**
     * OTHER_* hold the summed totals of this account's other devices from the last sync; snapshot
     * uses them only while OTHER_DAY equals the local day.
     */
    private const val OTHER_DAY = "other_day"
    private const val OTHER_FARE = "other_fare"
    private const val OTHER_RIDES = "other_rides"
    private const val OTHER_SESSION = "other_session"
    private const val OTHER_LAST_END = "other_last_end"
    /**
     * ACCOUNT_* hold the server's account-wide day; snapshot prefers them over local plus others
     * while ACCOUNT_DAY equals the local day.
     */
    private const val ACCOUNT_DAY = "account_day"
    private const val ACCOUNT_FARE = "account_fare"
    private const val ACCOUNT_RIDES = "account_rides"
    private const val ACCOUNT_SESSION = "account_session"
    private const val ACCOUNT_LAST_END = "account_last_end"
    private const val SELF_FARE = "self_fare"
    private const val SELF_RIDES = "self_rides"
    /**
     * Reset counter compared with the server's in applyRemote; a larger remote value wipes the
     * local day.
     */
    private const val RESET_SEQ = "reset_seq"

    /** Mesmo valor tocando ACEITAR de novo em < isto = mesma corrida (não novo status). */
    const val SAME_FARE_NEW_TRIP_MS = 240_000L // 4 min

    /** Não registra R$ da tela já com corrida (tarifa cópia / ACEITAR tardio). */
    const val OFFER_ACCEPT_MS = 2_400_000L // 40 min

    /**
     * An armed cancel lasts this long; inside it markEnded cancels instead of counting, after it
     * the ride counts again.
     */
    private const val CANCEL_ARM_MS = 90_000L
    /**
     * Grace period in noteStillOnTrip before an unrelated screen update may disarm a fresh cancel.
     */
    private const val CANCEL_DIALOG_GRACE_MS = 8_000L
    /**
     * Minimum gap between unforced syncs, measured on elapsedRealtime so changes to the wall clock
     * do not affect it.
     */
    private const val SYNC_THROTTLE_MS = 12_000L

    /**
     * Volatile so a sync time written by one calling thread is visible to the others.
     */
    @Volatile
    private var lastSyncElapsed = 0L
    /**
     * One worker thread, so sync and reset jobs run one after another in submission order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Immutable view of one day; money is in reais, times are epoch ms and 0 means unset.
     */
    data class Snapshot(
        val day: String,
        val totalFare: Double,
        val rideCount: Int,
        val sessionStartMs: Long,
        val lastEndMs: Long,
        val inTrip: Boolean,
        val tripFare: Double,
        val lastOfferFare: Double,
    ) {
        fun fareSoFar(): Double = totalFare

        // Counts from session start to now while a trip is open, else to the last end. Example:
        // start 08:00, last end 10:30, no trip gives 2.5 h; a last end of 0 falls back to the
        // start and gives 0.
        fun workedMs(nowMs: Long = System.currentTimeMillis()): Long {
            if (sessionStartMs <= 0L) return 0L
            val end = if (inTrip) nowMs else maxOf(lastEndMs, sessionStartMs)
            return (end - sessionStartMs).coerceAtLeast(0L)
        }

        // Returns 0 under 0.05 h (3 minutes) so a first fare does not give a huge rate. Example:
        // R$ 90 over 2.5 h gives 36.0.
        fun perHour(nowMs: Long = System.currentTimeMillis()): Double {
            val h = workedMs(nowMs) / 3_600_000.0
            if (h < 0.05) return 0.0
            return fareSoFar() / h
        }

        // The rate part is left out when perHour is 0, e.g. in the first 3 minutes.
        fun label(nowMs: Long = System.currentTimeMillis()): String {
            if (rideCount == 0 && !inTrip) return "Hoje: nenhuma corrida ainda."
            val ph = perHour(nowMs)
            val rate = if (ph > 0) " · ${OfferFormatter.perHour(ph)} real" else ""
            val trip = if (inTrip) " · em corrida" else ""
            return "Hoje: ${OfferFormatter.brl(fareSoFar())} · $rideCount corrida${if (rideCount != 1) "s" else ""}$rate$trip"
        }

        // Null when there is no rate yet; otherwise the rate rounded to whole reais, e.g. 36.4
        // gives "hoje 36/h".
        fun bubbleLabel(nowMs: Long = System.currentTimeMillis()): String? {
            val ph = perHour(nowMs)
            if (ph <= 0) return null
            return "hoje ${round(ph).toInt()}/h"
        }

        // Adds other devices' sums to the local ones, keeping the earliest positive session start
        // and the latest end. Example: local start 09:00 and other start 08:00 give 08:00. Returns
        // this unchanged when the others have nothing.
        fun plusOthers(
            otherFare: Double,
            otherRides: Int,
            otherSessionStartMs: Long,
            otherLastEndMs: Long,
        ): Snapshot {
            if (otherRides == 0 && otherFare <= 0.0 && otherSessionStartMs <= 0L) return this
            val sessionMs = when {
                sessionStartMs <= 0L -> otherSessionStartMs
                otherSessionStartMs > 0L -> minOf(sessionStartMs, otherSessionStartMs)
                else -> sessionStartMs
            }
            return copy(
                totalFare = totalFare + otherFare,
                rideCount = rideCount + otherRides,
                sessionStartMs = sessionMs,
                lastEndMs = maxOf(lastEndMs, otherLastEndMs),
            )
        }

        // Replaces the local totals with the account ones instead of adding them, since the
        // account total already covers every device; fare is rounded to cents, and each time falls
        // back to the local value when the account's is 0.
        fun withAccount(
            accountFare: Double,
            accountRides: Int,
            accountSessionStartMs: Long,
            accountLastEndMs: Long,
        ): Snapshot {
            // Servidor indisponível: não exibimos um falso "R$ 0" por cima do local.
            if (accountRides <= 0 && !(accountFare > 0.0) && accountSessionStartMs <= 0L &&
                (rideCount > 0 || totalFare > 0.0)
            ) {
                return this
            }
            val sessionMs = if (accountSessionStartMs > 0L) accountSessionStartMs else sessionStartMs
            val lastEnd = if (accountLastEndMs > 0L) accountLastEndMs else lastEndMs
            return copy(
                totalFare = round(accountFare * 100.0) / 100.0,
                rideCount = accountRides,
                sessionStartMs = sessionMs,
                lastEndMs = lastEnd,
            )
        }
    }

    /**
     * The account cache wins over the other-device cache; clearLocal blanks both day keys, so
     * after a rollover only local data shows until a sync stores today's.
     */
    fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): Snapshot {
        val snap = localSnapshot(context, nowMs)
        val p = prefs(context)
        if (p.getString(ACCOUNT_DAY, "") == snap.day) {
            return snap.withAccount(
                accountMoney(p),
                p.getInt(ACCOUNT_RIDES, 0),
                p.getLong(ACCOUNT_SESSION, 0L),
                p.getLong(ACCOUNT_LAST_END, 0L),
            )
        }
        if (p.getString(OTHER_DAY, "") != snap.day) return snap
        return snap.plusOthers(
            p.getFloat(OTHER_FARE, 0f).toDouble(),
            p.getInt(OTHER_RIDES, 0),
            p.getLong(OTHER_SESSION, 0L),
            p.getLong(OTHER_LAST_END, 0L),
        )
    }

    /** Só houve oferta na tela. Não soma — serve para capturar o valor no ACEITAR. */
    fun noteOffer(context: Context, fare: Double, nowMs: Long = System.currentTimeMillis()) {
        // Fares under 4.0 are ignored; markAccepted checks the same floor.
        if (fare < 4.0) return
        rolloverIfNeeded(context, nowMs)
        prefs(context).edit()
            .putFloat(LAST_OFFER_FARE, fare.toFloat())
            .putLong(LAST_OFFER_AT, nowMs)
            .apply()
    }

    /**
     * Clique em ACEITAR (primário). Remonta pelo último valor na tela.
     * Nova corrida sem FINALIZAR encerra a anterior.
     */
    fun markAccepted(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Opens a trip at the last offered fare; returns false when no usable offer exists or the
        // tap repeats the open trip.
        rolloverIfNeeded(context, nowMs)
        val p = prefs(context)
        val offer = p.getFloat(LAST_OFFER_FARE, 0f).toDouble()
        val offerAt = p.getLong(LAST_OFFER_AT, 0L)
        if (offer < 4.0) return false
        // ACEITAR tardio (corrida já aceita / cópia da tarifa na tela de navegação).
        if (!offerStillValid(offerAt, nowMs)) return false

        // With a trip already open, the same fare (within 0.05) tapped less than 4 minutes after
        // its start is a repeated tap; anything else closes the old trip through markEnded, which
        // counts it, or cancels it if a cancel is armed.
        if (p.getBoolean(IN_TRIP, false)) {
            val curFare = p.getFloat(TRIP_FARE, 0f).toDouble()
            val tripStart = p.getLong(TRIP_START, 0L)
            val sameFare = abs(curFare - offer) < 0.05
            val recentSameTrip = sameFare &&
                tripStart > 0L &&
                nowMs - tripStart < SAME_FARE_NEW_TRIP_MS
            if (recentSameTrip) return false
            markEnded(context, nowMs)
        }

        // The session start is set only by the first accepted trip of the day and kept for later
        // ones.
        val sessionStart = p.getLong(SESSION_START, 0L).let { if (it <= 0L) nowMs else it }
        p.edit()
            .putBoolean(IN_TRIP, true)
            .putFloat(TRIP_FARE, offer.toFloat())
            .putLong(TRIP_START, nowMs)
            .putLong(SESSION_START, sessionStart)
            .apply()

        // Forced so the throttle never delays pushing a new trip.
        syncAsync(context, push = true, force = true)
        return true
    }

    /** FINALIZAR da corrida: soma e sincroniza. */
    fun markEnded(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        // An armed cancel within CANCEL_ARM_MS turns this FINALIZAR into a cancellation, so no
        // fare is added.
        rolloverIfNeeded(context, nowMs)
        if (isCancelArmed(context, nowMs)) {
            return markCancelled(context, nowMs)
        }
        val p = prefs(context)
        if (!p.getBoolean(IN_TRIP, false)) return false

        val fare = p.getFloat(TRIP_FARE, 0f).toDouble()
        // The running total is stored as Float, so each fare is added in Float precision.
        p.edit()
            .putBoolean(IN_TRIP, false)
            .putFloat(TOTAL_FARE, (p.getFloat(TOTAL_FARE, 0f) + fare.toFloat()))
            .putInt(RIDES, p.getInt(RIDES, 0) + 1)
            .putLong(LAST_END, nowMs)
            .putFloat(TRIP_FARE, 0f)
            .putLong(TRIP_START, 0L)
            .putLong(CANCEL_ARMED_AT, 0L)
            .apply()
        syncAsync(context, push = true, force = true)
        return true
    }

    /** Clique em cancelar corrida/viagem (dois cliques). Estorna se estava em corrida. */
    fun markCancelled(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        rolloverIfNeeded(context, nowMs)
        val p = prefs(context)
        // No open trip: only clears any arming so it cannot catch a later trip.
        if (!p.getBoolean(IN_TRIP, false)) {
            p.edit().putLong(CANCEL_ARMED_AT, 0L).apply()
            return false
        }
        val sessionStart = p.getLong(SESSION_START, 0L)
        p.edit()
            .putBoolean(IN_TRIP, false)
            .putFloat(TRIP_FARE, 0f)
            .putLong(TRIP_START, 0L)
            .putLong(LAST_END, if (sessionStart <= 0L) p.getLong(LAST_END, 0L) else nowMs)
            .putFloat(LAST_OFFER_FARE, 0f)
            .putLong(LAST_OFFER_AT, 0L)
            .putLong(CANCEL_ARMED_AT, 0L)
            .apply()
        syncAsync(context, push = true, force = true)
        return true
    }

    /** Primeiro clique no cancelar: arma; segundo confirma (ou timeout). */
    fun armCancel(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        rolloverIfNeeded(context, nowMs)
        val p = prefs(context)
        if (!p.getBoolean(IN_TRIP, false)) return false
        p.edit().putLong(CANCEL_ARMED_AT, nowMs).apply()
        return true
    }

    /** Desarma cancelamento se a tela mostra que a corrida ainda não acabou. */
    fun noteStillOnTrip(
        context: Context,
        screenText: String,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        rolloverIfNeeded(context, nowMs)
        // Disarms at once when the screen shows payment or finish wording; any other screen
        // disarms only after the 8 s grace. Example: armed at t, plain update at t+3 s keeps it,
        // at t+9 s clears it.
        if (!isCancelArmed(context, nowMs)) return
        val t = screenText.lowercase(Locale.getDefault())
        val paymentOrFinish = t.contains("coletar pagamento") ||
            t.contains("cobrar passageiro") ||
            t.contains("complete o pagamento") ||
            t.contains("finalizar viagem") ||
            t.contains("encerrar viagem") ||
            t.contains("complete a viagem")
        // Evita desarmar no mesmo instante do primeiro clique (painel atualiza depois).
        val armedAt = prefs(context).getLong(CANCEL_ARMED_AT, 0L)
        val sinceArm = nowMs - armedAt
        val tooSoon = !paymentOrFinish && sinceArm < CANCEL_DIALOG_GRACE_MS
        if (tooSoon) return
        prefs(context).edit().putLong(CANCEL_ARMED_AT, 0L).apply()
    }

    private fun isCancelArmed(context: Context, nowMs: Long): Boolean {
        val at = prefs(context).getLong(CANCEL_ARMED_AT, 0L)
        if (at <= 0L) return false
        return nowMs - at < CANCEL_ARM_MS
    }

    /**
     * Clears the local day at once; clearLocal keeps today's reset counter. Errors are swallowed.
     * If the server reset fails, syncNow runs, but the cleared day counts as fresh in pushShift,
     * so it only fetches rather than pushing zeros.
     */
    fun resetToday(context: Context, nowMs: Long = System.currentTimeMillis(), accountWide: Boolean = true) {
        val day = today(nowMs)
        clearLocal(context, nowMs)
        if (!accountWide) return
        val app = context.applicationContext
        io.execute {
            try {
                val remote = ShiftApi.reset(app, day)
                if (remote.ok) {
                    applyRemote(app, remote)
                } else {
                    syncNow(app, push = true)
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Clique claramente em recusar. */
    fun looksLikeRejectClick(text: String): Boolean {
        val t = text.lowercase(Locale.getDefault())
        return !t.contains("aceitar") && !t.contains("selecionar") &&
            (t.contains("recusar") || t.contains("rejeitar"))
    }

    fun clearLastOffer(context: Context) {
        prefs(context).edit()
            .putFloat(LAST_OFFER_FARE, 0f)
            .putLong(LAST_OFFER_AT, 0L)
            .apply()
    }

    /** Oferta recente o bastante para um clique em ACEITAR contar como corrida. */
    fun offerStillValid(offerAt: Long, nowMs: Long, maxAgeMs: Long = OFFER_ACCEPT_MS): Boolean {
        if (offerAt <= 0L) return true
        if (nowMs - offerAt > maxAgeMs) return false
        return true
    }

    /** Botão que começa/confirma a corrida ("ACEITAR"). */
    fun looksLikeAcceptClick(text: String): Boolean {
        val t = text.lowercase(Locale.getDefault())
        if (t.contains("recusar") || t.contains("rejeitar")) return false
        // Evita cliques em cancelar.
        if (t.contains("cancelar")) return false
        return t.contains("aceitar") || t.contains("selecionar")
    }

    /** Clique em cancelar corrida/viagem em andamento. */
    fun looksLikeCancelClick(text: String): Boolean {
        val t = text.lowercase(Locale.getDefault())
        if (t.contains("recusar") || t.contains("rejeitar")) return false
        // Labels like "não cancelar" or "voltar" are the buttons that keep the trip, so they are
        // excluded.
        if (t.contains("não cancel") || t.contains("nao cancel") || t.contains("voltar")) return false
        return t.contains("cancelar")
    }

    /** Diálogo final "confirmar cancelamento". */
    fun looksLikeCancelConfirmClick(text: String): Boolean {
        val t = text.lowercase(Locale.getDefault())
        if (t.contains("não cancel") || t.contains("nao cancel")) return false
        return t.contains("cancelar corrida") ||
            t.contains("cancelar viagem") ||
            t.contains("sim, cancelar") ||
            t.contains("sim cancelar") ||
            t.contains("confirmar cancel") ||
            t.contains("confirmar o cancel")
    }

    /** Puxa a conta da nuvem e reenvia o local se o servidor atrasou. */
    fun syncAsync(
        context: Context,
        force: Boolean = false,
        push: Boolean = true,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        // A throttled call reports success at once on the caller's thread without syncing;
        // otherwise onDone runs on the io thread. The time is stamped before the job runs, so
        // calls queued meanwhile are throttled too.
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastSyncElapsed < SYNC_THROTTLE_MS) {
            onDone?.invoke(true)
            return
        }
        lastSyncElapsed = now
        val app = context.applicationContext
        io.execute {
            val ok = try {
                syncNow(app, push)
            } catch (_: Exception) {
                false
            }
            onDone?.invoke(ok)
        }
    }

    /**
     * Forced, and push=false makes pushShift only fetch, so local data is never sent.
     */
    fun pullFromServer(context: Context, onDone: ((Boolean) -> Unit)? = null) {
        syncAsync(context, force = true, push = false, onDone = onDone)
    }

    @Throws(IOException::class, JSONException::class)
    fun syncNow(context: Context, push: Boolean = true): Boolean {
        rolloverIfNeeded(context)
        var remote = pushShift(context, push)
        if (!remote.ok) remote = ShiftApi.get(context, localSnapshot(context).day)
        if (!remote.ok) return false
        applyRemote(context, remote)
        if (push && remote.stale) {
            val again = pushShift(context, true)
            if (again.ok) applyRemote(context, again)
        }
        return true
    }

    /**
     * Sends the local reset counter with each PUT; a push is skipped both for push=false and for a
     * fresh day.
     */
    private fun pushShift(context: Context, push: Boolean): ShiftApi.Remote {
        val snap = localSnapshot(context)
        // Não zerar a conta pelo primeiro abrir do dia sem dado (GET/PUT/reset).
        val fresh = snap.rideCount <= 0 && snap.totalFare <= 0.0 && !snap.inTrip &&
            snap.sessionStartMs <= 0L
        if (!push || fresh) return ShiftApi.get(context, snap.day)
        return ShiftApi.put(
            context = context,
            day = snap.day,
            totalFare = snap.totalFare,
            rideCount = snap.rideCount,
            sessionStartMs = snap.sessionStartMs,
            lastEndMs = snap.lastEndMs,
            resetSeq = prefs(context).getInt(RESET_SEQ, 0),
        )
    }

    /**
     * Handles a server reset first, clearing local data under the server's day, then splits
     * devices: self matches the local DeviceId or the server's selfDeviceId, others exclude blanks
     * and both ids. The stored counter takes the larger value so it never goes down.
     */
    private fun applyRemote(context: Context, remote: ShiftApi.Remote) {
        if (!remote.ok) return
        val deviceId = DeviceId.get(context)
        val p = prefs(context)
        val localResetSeq = p.getInt(RESET_SEQ, 0)
        if (remote.resetSeq > localResetSeq) {
            clearLocal(context, System.currentTimeMillis(), remote.day)
        }
        // Separa este aparelho dos demais aparelhos da conta.
        val self = remote.devices.firstOrNull {
            it.deviceId == deviceId || (remote.selfDeviceId.isNotBlank() && it.deviceId == remote.selfDeviceId)
        }
        val others = remote.devices.filter {
            it.deviceId.isNotBlank() && it.deviceId != deviceId &&
                it.deviceId != remote.selfDeviceId
        }
        p.edit()
            .putInt(RESET_SEQ, maxOf(remote.resetSeq, localResetSeq))
            .putString(ACCOUNT_DAY, remote.day)
            .putString(ACCOUNT_FARE, moneyText(remote.totalFare))
            .putInt(ACCOUNT_RIDES, remote.rideCount)
            .putLong(ACCOUNT_SESSION, remote.sessionStartMs)
            .putLong(ACCOUNT_LAST_END, remote.lastEndMs)
            .putString(SELF_FARE, moneyText(self?.totalFare ?: 0.0))
            .putInt(SELF_RIDES, self?.rideCount ?: 0)
            .putString(OTHER_DAY, remote.day)
            .putFloat(OTHER_FARE, others.sumOf { it.totalFare }.toFloat())
            .putInt(OTHER_RIDES, others.sumOf { it.rideCount })
            .putLong(OTHER_SESSION, others.map { it.sessionStartMs }.filter { it > 0L }.minOrNull() ?: 0L)
            .putLong(OTHER_LAST_END, others.maxOfOrNull { it.lastEndMs } ?: 0L)
            .apply()
    }

    /**
     * Reads only this device's keys; DAY defaults to today, though the rollover just before has
     * already set it.
     */
    private fun localSnapshot(context: Context, nowMs: Long = System.currentTimeMillis()): Snapshot {
        rolloverIfNeeded(context, nowMs)
        val p = prefs(context)
        return Snapshot(
            day = p.getString(DAY, today(nowMs)).orEmpty(),
            totalFare = p.getFloat(TOTAL_FARE, 0f).toDouble(),
            rideCount = p.getInt(RIDES, 0),
            sessionStartMs = p.getLong(SESSION_START, 0L),
            lastEndMs = p.getLong(LAST_END, 0L),
            inTrip = p.getBoolean(IN_TRIP, false),
            tripFare = p.getFloat(TRIP_FARE, 0f).toDouble(),
            lastOfferFare = p.getFloat(LAST_OFFER_FARE, 0f).toDouble(),
        )
    }

    /**
     * Compares the stored day with today in the device's default time zone; on a different day
     * everything is cleared, cached account and other-device totals included.
     */
    private fun rolloverIfNeeded(context: Context, nowMs: Long = System.currentTimeMillis()) {
        val p = prefs(context)
        val day = today(nowMs)
        if (p.getString(DAY, "") == day) return
        clearLocal(context, nowMs)
    }

    /**
     * keepDay lets applyRemote stamp the server's day instead of the local date.
     */
    private fun clearLocal(context: Context, nowMs: Long, keepDay: String? = null) {
        val day = keepDay ?: today(nowMs)
        // The reset sequence belongs to the day: a clear on the same day keeps it, so the next sync
        // does not take the server's sequence for a newer reset and wipe the rides since.
        val p = prefs(context)
        val resetSeq = if (p.getString(DAY, "") == day) p.getInt(RESET_SEQ, 0) else 0
        p.edit()
            .putString(DAY, day)
            .putFloat(TOTAL_FARE, 0f)
            .putInt(RIDES, 0)
            .putLong(SESSION_START, 0L)
            .putLong(LAST_END, 0L)
            .putBoolean(IN_TRIP, false)
            .putFloat(TRIP_FARE, 0f)
            .putLong(TRIP_START, 0L)
            .putFloat(LAST_OFFER_FARE, 0f)
            .putLong(LAST_OFFER_AT, 0L)
            .putLong(CANCEL_ARMED_AT, 0L)
            .putString(OTHER_DAY, "")
            .putFloat(OTHER_FARE, 0f)
            .putInt(OTHER_RIDES, 0)
            .putLong(OTHER_SESSION, 0L)
            .putLong(OTHER_LAST_END, 0L)
            .putString(ACCOUNT_DAY, "")
            .putString(ACCOUNT_FARE, "0.00")
            .putInt(ACCOUNT_RIDES, 0)
            .putLong(ACCOUNT_SESSION, 0L)
            .putLong(ACCOUNT_LAST_END, 0L)
            .putString(SELF_FARE, "0.00")
            .putInt(SELF_RIDES, 0)
            .putInt(RESET_SEQ, resetSeq)
            .apply()
    }

    /**
     * Locale.US keeps the digits ASCII; the day boundary follows the default time zone.
     */
    private fun today(nowMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowMs))

    /**
     * Cents as dot-decimal text, e.g. 12.3 gives "12.30"; accountMoney parses it back.
     */
    private fun moneyText(value: Double): String =
        String.format(Locale.US, "%.2f", round(value * 100.0) / 100.0)

    /**
     * Blank or unparsable text gives 0.0; the catch reads a Float stored under the same key.
     */
    private fun accountMoney(p: SharedPreferences): Double =
        try {
            p.getString(ACCOUNT_FARE, null)?.takeIf { it.isNotBlank() }?.toDoubleOrNull() ?: 0.0
        } catch (_: ClassCastException) {
            // Valor gravado como float.
            p.getFloat(ACCOUNT_FARE, 0f).toDouble()
        }

    /**
     * Android keeps one cached instance per file, and apply updates it in memory at once, so reads
     * right after an edit, as in markAccepted after markEnded, see the new values.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
