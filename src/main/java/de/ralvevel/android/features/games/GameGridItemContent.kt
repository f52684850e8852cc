/*
 * Renders one game grid cell by reading shared Compose state and wiring the card's four status
 * callbacks to action objects. Each callback builds a fresh action from the same scope, game,
 * settings and state holders and invokes it at once. The trailing lambda passed to GameCard stores
 * this game in the shared selected-game state.
 */
package de.ralvevel.android.features.games

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

internal class GameGridItemContent(
    private val items: List<Game>,
    private val isSearching: Boolean,
    private val useTwoPanes: Boolean,
    private val coroutineScope: CoroutineScope,
    private val appSettings: AppSettings,
    private val browseMode: MutableState<GameBrowseMode>,
    private val selectedGame: MutableState<Game?>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selectedCategory: MutableState<Int?>,
    private val payload: MutableState<GamesPayload?>
) {
    @Composable
    fun LazyGridItemScope.GridItem(index: Int) {
        // Indexes must come from this same items list; others throw.
        val game = items[index]
        // Discover styling applies while searching, regardless of the browse mode.
        val isDiscover = isSearching || browseMode.value == GameBrowseMode.Discover
        // Selection highlight appears only in two-pane layout and matches by id, not object
        // identity.
        val isSelected = useTwoPanes && selectedGame.value?.id == game.id
        GameCard(
            game,
            isDiscover,
            isSelected,
            {
                MarkOwnedClick(coroutineScope, game, isLoading, error, appSettings, selectedCategory, payload)()
            },
            {
                SetWishlistStatusAction(coroutineScope, game, isLoading, error, appSettings, selectedCategory, payload)()
            },
            {
                SetHiddenStatusAction(coroutineScope, game, isLoading, error, appSettings, selectedCategory, payload)()
            },
            {
                SetNullStatusAction(coroutineScope, game, isLoading, error, appSettings, selectedCategory, payload)()
            }
        ) {
            selectedGame.value = game
        }
    }
}
