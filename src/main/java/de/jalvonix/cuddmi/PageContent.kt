/*
 * Routes a page key and an id string to the screen that fills the body area, handing each screen
 * the shared model and navigation callbacks. The returned lambda takes the scaffold's
 * PaddingValues, and the Box applies them and fills what remains, so every screen draws inside
 * those insets. Screens call go with a page key to move on and back to return.
 */
package de.jalvonix.cuddmi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Page and id are captured when the lambda is built, and a key that matches no branch leaves the
 * Box empty.
 */
@Composable
internal fun pageContent(
    model: AppModel,
    page: String,
    id: String,
    go: (String) -> Unit,
    back: () -> Unit
): @Composable (PaddingValues) -> Unit =
    { padding -> Box(Modifier.padding(padding).fillMaxSize()) {
        // For memorydetail, an id of "a/b" yields "a" and "b", and without a slash both calls
        // return the whole id. Archive reuses Chats with a true flag, and the five collection keys
        // pass page itself.
        when (page) {
            "chats" -> Chats(model, go)
            "archive" -> Chats(model, go, true, back)
            "chat" -> ChatScreen(model, id, go, back)
            "photo" -> PhotoScreen(model, id, back)
            "profile" -> ProfileEditor(model, back)
            "chatoptions" -> ChatOptions(model, id, go, back)
            "role" -> RoleDetails(model, id, go, back)
            "persona" -> PersonaEditor(model, id, back)
            "editor" -> CharacterEditor(model, id, back)
            "settings" -> SettingsScreen(model, go, back)
            "privacy" -> PrivacyScreen(back)
            "updates" -> UpdateScreen(back)
            "connection" -> ConnectionScreen(model, back)
            "provider" -> ProviderScreen(model, back) { go("connection") }
            "migration" -> MigrationScreen(model, back)
            "backup" -> BackupScreen(model, back)
            "event" -> EventScreen(model, go, back)
            "eventsettings" -> EventSettings(model, back)
            "wallet" -> WalletScreen(model, go, back)
            "pass" -> PassScreen(model, back)
            "rewards" -> RewardsScreen(model, back)
            "billing" -> BillingScreen(model, back)
            "home" -> Discover(model, go)
            "search" -> SearchScreen(model, go, back)
            "me" -> ProfileScreen(model, go)
            "global" -> MemoriesScreen(model, "", go, back)
            "memory" -> MemoriesScreen(model, id, go, back)
            // id has the form "<first>/<second>"
            "memorydetail" -> MemoryDetailsScreen(model, id.substringBefore('/'), id.substringAfter('/'), back)
            "personas" -> PersonasScreen(model, go, back)
            "history", "blocked", "liked", "drafts", "myroles" -> CollectionScreen(model, page, go, back)
            "feedbacks" -> FeedbackHistory(model, id, back)
            "about" -> AboutScreen(back)
            "management" -> ManagementScreen(go, back)
        }
    } }
