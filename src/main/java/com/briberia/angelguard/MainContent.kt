/*
 * Builds the main screen: a Scaffold whose bottom bar and NavHost share one NavController, with
 * the routes "sos", "mensajes" and "yo", starting on "sos". While the screen is composed, it
 * installs a BindTokenHandler as the activity's onBindToken callback and removes it on dispose.
 * Once after the first composition, it passes any token the activity stored earlier to that
 * callback.
 */
package com.briberia.angelguard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.briberia.angelguard.ui.yo.YoScreen

/** Tabs SOS / Inbox / Yo; mientras está en pantalla recibe los bind tokens del deep link. */
@Composable
fun MainContent(activity: MainActivity, app: AngelGuardApp) {
    val navController = rememberNavController()
    // This is read as state, so the bottom bar recomposes on each route change. The route is null
    // until the NavHost shows its first destination.
    val backStackEntry by navController.currentBackStackEntryAsState()

    Scaffold(bottomBar = { NavBarContent(backStackEntry?.destination?.route, navController)() }) { padding ->
        NavHost(navController, startDestination = "sos", modifier = Modifier.padding(padding)) {
            composable("sos") { SosDestination(app, navController)(this, it) }
            composable("mensajes") { MessagesDestination(app)(this, it) }
            composable("yo") { YoScreen(app.vinculoController) }
        }
    }

    // The effect is keyed on activity and navController. If either changes, the old effect is
    // disposed, which sets the callback to null, and a handler for the new pair is installed.
    DisposableEffect(activity, navController) {
        activity.onBindToken = BindTokenHandler(app, navController)
        onDispose { activity.onBindToken = null }
    }
    // Corre después de la composición, cuando el NavHost ya tiene su grafo.
    LaunchedEffect(activity) {
        // The stored token is cleared before the handler runs, so it is delivered at most once. If
        // onBindToken is null at this point, the token is cleared and not delivered.
        activity.pendingBindToken?.let { token ->
            activity.pendingBindToken = null
            activity.onBindToken?.invoke(token)
        }
    }
}
