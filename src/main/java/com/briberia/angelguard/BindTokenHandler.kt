/*
 * Passes a bind token to the app's vinculoController first, then navigates to the "yo" route as a
 * single top entry.
 */
package com.briberia.angelguard

import androidx.navigation.NavHostController

internal class BindTokenHandler(
    private val app: AngelGuardApp,
    private val navController: NavHostController,
) : (String) -> Unit {
    override fun invoke(token: String) {
        app.vinculoController.vincularConBind(token)
        navController.navigate("yo") { launchSingleTop = true }
    }
}
