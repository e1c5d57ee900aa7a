package com.briberia.angelguard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.briberia.angelguard.ui.theme.AngelGuardTheme

class MainActivity : ComponentActivity() {

    /**
     * Handler de bind token por deep link. Mientras está instalado, los intents
     * posteriores se despachan al callback.
     *
     * Si no hay handler cuando llega el token, queda en [pendingBindToken].
     */
    var onBindToken: ((String) -> Unit)? = null
    var pendingBindToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as AngelGuardApp

        // Cubrir el caso cold-start: si la app se abrió por deep-link.
        handleDeepLink(intent)

        setContent {
            AngelGuardTheme {
                MainContent(this, app)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later intent reads then see this deep link instead of the launch intent.
        setIntent(intent)
        val token = handleDeepLink(intent)
        if (token != null) {
            // With no handler installed, the token stays in pendingBindToken.
            onBindToken?.invoke(token) ?: run { pendingBindToken = token }
        }
    }

    private fun handleDeepLink(intent: Intent?): String? {
        val data: Uri = intent?.data ?: return null
        if (data.scheme != "angelguard" || data.host != "bind") return null
        val token = data.getQueryParameter("bind")?.trim().orEmpty()
        if (token.isBlank()) {
            Log.w(TAG, "deep link sin bind token: $data")
            return null
        }
        // Only the first 8 characters of the token reach the log.
        Log.i(TAG, "deep link bind recibido (${token.take(8)}…)")
        pendingBindToken = token
        return token
    }

    companion object {
        private const val TAG = "AngelGuardMain"
    }
}
