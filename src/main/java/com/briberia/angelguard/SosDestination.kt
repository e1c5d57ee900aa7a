/*
 * Renders the "sos" route by wiring SosScreen to controllers and monitors held by the app object,
 * and sends its settings request to the "yo" route.
 */
package com.briberia.angelguard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.briberia.angelguard.ui.sos.SosScreen

internal class SosDestination(
    private val app: AngelGuardApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // onOpenSettings uses launchSingleTop, so repeated requests while "yo" is already on top
        // add no extra back-stack entries.
        SosScreen(
            controller = app.sosController,
            connectivityMonitor = app.connectivityMonitor,
            vinculoController = app.vinculoController,
            neshamaBridge = app.neshamaBridge,
            onOpenSettings = { navController.navigate("yo") { launchSingleTop = true } },
        )
    }
}
