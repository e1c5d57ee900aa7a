/*
 * Draws a bottom navigation bar with three items for the "sos", "mensajes" and "yo" routes. The
 * caller passes the current route, and each item is highlighted when that route matches its own
 * and navigates to its route when clicked.
 */
package com.briberia.angelguard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * current is compared by exact string match, so a null or unrecognised route leaves every item
 * unselected.
 */
internal class NavBarContent(
    private val current: String?,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke() {
        NavigationBar {
            // With launchSingleTop, tapping the item whose route is already on top of the back
            // stack does not push a second copy.
            NavigationBarItem(
                selected = current == "sos",
                onClick = {
                    navController.navigate("sos") { launchSingleTop = true }
                },
                icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
                label = { Text("SOS") },
            )
            // The route string is "mensajes" while the visible label is "Inbox", so renaming one
            // does not change the other.
            NavigationBarItem(
                selected = current == "mensajes",
                onClick = {
                    navController.navigate("mensajes") { launchSingleTop = true }
                },
                icon = { Icon(Icons.Filled.Mail, contentDescription = null) },
                label = { Text("Inbox") },
            )
            NavigationBarItem(
                selected = current == "yo",
                onClick = {
                    navController.navigate("yo") { launchSingleTop = true }
                },
                icon = { Icon(Icons.Filled.Person, contentDescription = null) },
                label = { Text("Yo") },
            )
        }
    }
}
