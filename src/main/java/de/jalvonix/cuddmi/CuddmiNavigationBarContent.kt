/*
 * Draws a 58 dp bottom bar of icon-only tabs and navigates by writing to a shared list state used
 * as the page stack. The current page string decides both whether the bar appears and which tab is
 * marked selected.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Page is fixed per instance, so selection only updates when a new instance is built for the new
 * page.
 */
class CuddmiNavigationBarContent(private val page: String, private val stack: MutableState<List<String>>) {
    @Composable
    operator fun invoke() {
        // The second value of each pair is never shown as text, because labels are off; it only
        // becomes the item's accessibility description.
        val items = listOf("home" to "Charaktere", "chats" to "Chat", "me" to "Profil")
        // Only top-level pages show the bar; picking a tab replaces the whole navigation stack
        if (page in items.map { it.first }) NavigationBar(modifier = Modifier.height(58.dp), containerColor = background, tonalElevation = 0.dp, windowInsets = WindowInsets(0, 0, 0, 0)) { items.forEach { (target, label) -> NavigationBarItem(selected = page == target, onClick = { stack.value = listOf(target) }, icon = { NavIcon(target, page == target) }, modifier = Modifier.semantics { contentDescription = label }, label = null, alwaysShowLabel = false, colors = NavigationBarItemDefaults.colors(selectedIconColor = peach, selectedTextColor = peach, indicatorColor = background, unselectedIconColor = muted, unselectedTextColor = muted)) } }
    }
}
