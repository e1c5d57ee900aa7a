/*
 * Renders the messages route by showing MessagesScreen backed by the app's noticesStore; the
 * navigation scope and back-stack entry it receives are not read.
 */
package com.briberia.angelguard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.briberia.angelguard.ui.messages.MessagesScreen

internal class MessagesDestination(private val app: AngelGuardApp) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        MessagesScreen(store = app.noticesStore)
    }
}
