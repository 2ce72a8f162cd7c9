package app.zenvono

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/** Tela principal: metas do motorista, exemplo, ganhos de hoje e permissões. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!LicenseGate.allows(this)) {
            goLogin()
            return
        }
        setContentView(R.layout.activity_main)
        loadTargets()

        findViewById<TextView>(R.id.licenseAccount).text =
            "${LicensePrefs.email(this)} · assinatura até ${LicensePrefs.subscriptionUntil(this)}"
        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            LicensePrefs.clear(this)
            goLogin()
        }
        findViewById<TextView>(R.id.shiftToday).setOnLongClickListener {
            ShiftEarnings.resetToday(this)
            showShift()
            true
        }
        findViewById<Button>(R.id.enableAccessibility).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<Button>(R.id.enableOverlay).setOnClickListener {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        findViewById<Button>(R.id.enableLocation).setOnClickListener {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                1,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.lastStatus).text = RidePrefs.status(this)
        showExample()
        showShift()
        ShiftEarnings.pullFromServer(this) { runOnUiThread { showShift() } }
        val service = ComponentName(this, OfferReaderService::class.java).flattenToString()
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().contains(service)
        findViewById<TextView>(R.id.accessibilityStatus).text =
            if (enabled) "Leitura da tela ligada." else "Leitura da tela desligada."
        findViewById<TextView>(R.id.overlayStatus).text =
            if (Settings.canDrawOverlays(this)) "Janela no canto permitida." else "Janela no canto sem permissão."
    }

    override fun onPause() {
        super.onPause()
        // A field left empty or not a number keeps its stored value.
        val t = RidePrefs.targets(this)
        RidePrefs.saveTargets(
            this,
            perKm = number(R.id.minPerKm) ?: t.perKm,
            perHour = number(R.id.minPerHour) ?: t.perHour,
            timeAdjustUber = number(R.id.timeAdjustUber)?.toInt() ?: t.timeAdjustUber,
            timeAdjust99 = number(R.id.timeAdjust99)?.toInt() ?: t.timeAdjust99,
            showFare = checked(R.id.showFare),
            speakAdvice = checked(R.id.speakAdvice),
            showPickupGap = checked(R.id.showPickupGap),
            showPassengerRating = checked(R.id.showRating),
            showRatingOnlyWhenLow = checked(R.id.showRatingOnlyLow),
            speakRatingBad = checked(R.id.speakRating),
            ratingRegularMax = number(R.id.ratingRegularMax) ?: t.ratingRegularMax,
            ratingRuimMax = number(R.id.ratingRuimMax) ?: t.ratingRuimMax,
            ratingHorrivelMax = number(R.id.ratingHorrivelMax) ?: t.ratingHorrivelMax,
            phraseRegular = text(R.id.phraseRegular).ifBlank { t.phraseRegular },
            phraseRuim = text(R.id.phraseRuim).ifBlank { t.phraseRuim },
            phraseHorrivel = text(R.id.phraseHorrivel).ifBlank { t.phraseHorrivel },
        )
    }

    private fun loadTargets() {
        val t = RidePrefs.targets(this)
        setNumber(R.id.minPerKm, t.perKm)
        setNumber(R.id.minPerHour, t.perHour)
        findViewById<EditText>(R.id.timeAdjustUber).setText(t.timeAdjustUber.toString())
        findViewById<EditText>(R.id.timeAdjust99).setText(t.timeAdjust99.toString())
        findViewById<CheckBox>(R.id.showFare).isChecked = t.showFare
        findViewById<CheckBox>(R.id.speakAdvice).isChecked = t.speakAdvice
        findViewById<CheckBox>(R.id.showPickupGap).isChecked = t.showPickupGap
        findViewById<CheckBox>(R.id.showRating).isChecked = t.showPassengerRating
        findViewById<CheckBox>(R.id.showRatingOnlyLow).isChecked = t.showRatingOnlyWhenLow
        findViewById<CheckBox>(R.id.speakRating).isChecked = t.speakRatingBad
        setNumber(R.id.ratingRegularMax, t.ratingRegularMax)
        setNumber(R.id.ratingRuimMax, t.ratingRuimMax)
        setNumber(R.id.ratingHorrivelMax, t.ratingHorrivelMax)
        findViewById<EditText>(R.id.phraseRegular).setText(t.phraseRegular)
        findViewById<EditText>(R.id.phraseRuim).setText(t.phraseRuim)
        findViewById<EditText>(R.id.phraseHorrivel).setText(t.phraseHorrivel)
    }

    private fun showExample() {
        val t = RidePrefs.targets(this)
        val m = OfferParser.parse(OfferParser.EXAMPLE, t.includeWaitMinute, t.timeAdjustFor(DriverApps.UBER))
        findViewById<TextView>(R.id.exampleResult).text = if (m == null) "Exemplo não lido." else listOfNotNull(
            OfferFormatter.brl(m.fare),
            OfferFormatter.perKm(m.perKm),
            OfferFormatter.perHour(m.perHour),
            m.passengerRating?.let { "nota ${OfferFormatter.rating(it)}" },
        ).joinToString(" · ")
    }

    private fun showShift() {
        findViewById<TextView>(R.id.shiftToday).text = ShiftEarnings.snapshot(this).label()
    }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun text(id: Int): String = findViewById<EditText>(id).text?.toString()?.trim().orEmpty()

    private fun number(id: Int): Double? = text(id).replace(',', '.').toDoubleOrNull()

    private fun checked(id: Int): Boolean = findViewById<CheckBox>(id).isChecked

    private fun setNumber(id: Int, value: Double) =
        findViewById<EditText>(id).setText(String.format(Locale.US, "%.2f", value))
}
