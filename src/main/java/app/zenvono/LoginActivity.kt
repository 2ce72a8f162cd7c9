/*
 * Shows the login and registration screen unless LicenseGate already allows entry, in which case
 * it opens MainActivity at once. Calls to LicenseApi run on one background thread, and their
 * results are posted back to the main thread. There handleAuth stores the session through
 * LicensePrefs and then either opens MainActivity or shows why it could not. When a token is saved
 * but the gate refuses entry, a background refresh starts on open and moves on if it succeeds. The
 * status label is rebuilt from the cached preferences after each change.
 */
package app.zenvono

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {

    /**
     * With a single thread, login and register requests run one at a time, in the order they were
     * submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Views may only be touched on the main thread, so every result from io is posted through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is never inflated on this path. The refresh still runs after finish, so it
        // can update the cached status for later launches.
        if (LicenseGate.allows(this)) {
            goMain()
            LicenseGate.refreshAsync(this) { ok ->
                if (!ok) main.post { isFinishing }
            }
            return
        }

        setContentView(R.layout.activity_login)
        bind()
        refreshStatusLabel()

        // A token exists but the gate refused entry, for example because the cached status is
        // unlicensed. A fresh server check may unlock it without asking for credentials.
        if (!LicensePrefs.token(this).isNullOrBlank()) {
            LicenseGate.refreshAsync(this) { ok ->
                main.post {
                    // The label is redrawn because the refresh may have changed the cached status.
                    if (ok) goMain() else refreshStatusLabel()
                }
            }
        }
    }

    private fun bind() {
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            val email = findViewById<EditText>(R.id.loginEmail).text?.toString()?.trim().orEmpty()
            val password = findViewById<EditText>(R.id.loginPassword).text?.toString().orEmpty()
            // The email is trimmed but the password is not, so spaces count toward the
            // six-character minimum.
            if (email.isBlank() || password.length < 6) {
                toast("E-mail e senha (mín. 6).")
                return@setOnClickListener
            }
            // Both buttons stay disabled until the result is posted back, so a second request
            // cannot be started meanwhile.
            setBusy(true)
            io.execute {
                val result = LicenseApi.login(this, email, password)
                main.post {
                    setBusy(false)
                    handleAuth(result, email)
                }
            }
        }

        findViewById<Button>(R.id.registerButton).setOnClickListener {
            val name = findViewById<EditText>(R.id.registerName).text?.toString()?.trim().orEmpty()
            val email = findViewById<EditText>(R.id.registerEmail).text?.toString()?.trim().orEmpty()
            val password = findViewById<EditText>(R.id.registerPassword).text?.toString().orEmpty()
            // The name must have at least two characters after trimming.
            if (name.length < 2 || email.isBlank() || password.length < 6) {
                toast("Preencha nome, e-mail e senha.")
                return@setOnClickListener
            }
            setBusy(true)
            io.execute {
                val result = LicenseApi.register(this, name, email, password)
                main.post {
                    setBusy(false)
                    handleAuth(result, email)
                }
            }
        }

        findViewById<Button>(R.id.openSiteButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://orbe.example/locacao/#app")))
        }
    }

    private fun handleAuth(result: LicenseApi.Result, fallbackEmail: String) {
        // Só aceita a sessão quando há ok e token
        if (result.ok && !result.token.isNullOrBlank()) {
            LicensePrefs.saveLogin(
                context = this,
                token = result.token,
                email = result.email ?: fallbackEmail,
                name = result.name ?: "",
                licensed = result.licensed,
                subscriptionUntil = result.subscriptionUntil,
            )
            if (result.licensed) {
                toast(result.message ?: "Liberado.")
                goMain()
            } else {
                refreshStatusLabel()
                toast(result.message ?: "Conta ok, mas ainda não liberada. Pague o PIX; a Orbe ativa no painel.")
            }
            return
        }

        // Server error codes are turned into user messages. For device_outro the server's own
        // message is used when present.
        val msg = when (result.error) {
            "email_em_uso" -> "E-mail já cadastrado — use Entrar."
            "credenciais" -> "E-mail ou senha inválidos."
            "device_outro" -> result.message
                ?: "Conta já vinculada a outro celular. Peça à Orbe para liberar a troca."
            "device_obrigatorio" -> "Não foi possível identificar este celular."
            "email_invalido" -> "E-mail inválido."
            "senha_curta" -> "Senha muito curta."
            else -> "Falha: ${result.error ?: "rede/servidor"}."
        }
        toast(msg)
    }

    private fun refreshStatusLabel() {
        // findViewById returns null when the label is not in the current layout, and the method
        // then does nothing.
        val label = findViewById<TextView>(R.id.licenseStatus) ?: return
        val email = LicensePrefs.email(this)
        // Order matters: the gate is checked first. The third branch is reached only when the
        // cache says licensed but LicenseGate.allows still refused entry.
        when {
            LicenseGate.allows(this) -> {
                label.text = "Liberado · ${LicensePrefs.subscriptionUntil(this)}"
                // 0xFF2DD4A8 is larger than Int.MAX_VALUE, so it is a Long literal. toInt keeps
                // the same 32 bits as an ARGB color, opaque because of the FF alpha byte.
                label.setTextColor(0xFF2DD4A8.toInt())
            }
            email.isNotBlank() && !LicensePrefs.cachedLicensed(this) -> {
                label.text = "Logado como $email — aguardando ativação / bloqueado remotamente."
                label.setTextColor(0xFFFF6B6B.toInt())
            }
            email.isNotBlank() -> {
                label.text = "Sessão de $email — renove a liberação."
                label.setTextColor(0xFFFFC857.toInt())
            }
            else -> label.text = ""
        }
    }

    private fun setBusy(busy: Boolean) {
        findViewById<Button>(R.id.loginButton).isEnabled = !busy
        findViewById<Button>(R.id.registerButton).isEnabled = !busy
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen from the back stack, so Back in MainActivity does not return
        // to login.
        finish()
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
