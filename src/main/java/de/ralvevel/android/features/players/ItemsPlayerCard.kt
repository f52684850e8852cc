/*
 * Supplies the composable content for one row of a lazy list of players, taking the player at the
 * given index. Each call works out whether the row is selected and builds or reuses four actions:
 * select, save, photo and delete. It passes them, with the player and the shared busy flag, to
 * PlayerCard. Save, photo and delete hold the scope, settings, resources and the error, players
 * and message holders, and the photo action also holds the context. Select holds only the player
 * and the selectedPlayer holder.
 */
package de.ralvevel.android.features.players

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

/** Renders one card of the players list (PlayersScreens.kt). */
internal class ItemsPlayerCard(
  private val items: List<Player>,
  private val showListAndDetail: Boolean,
  private val coroutineScope: CoroutineScope,
  private val appSettings: AppSettings,
  private val resources: Resources,
  private val context: Context,
  private val isLoading: MutableState<Boolean>,
  private val selectedPlayer: MutableState<Player?>,
  private val error: MutableState<String?>,
  private val players: MutableState<PlayersPayload?>,
  private val message: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val player = items[index]
    val isBusy = isLoading.value
    // The match is by id, not by object: with showListAndDetail true, a selected player that is a
    // separate object with this row's id still marks the row selected. With showListAndDetail
    // false, no row is selected.
    val isSelected = showListAndDetail && selectedPlayer.value?.id == player.id

    val onSelect = remember(player) { SelectPlayerAction(player, selectedPlayer) }
    val onSave = remember(coroutineScope, appSettings, resources, player) {
      SavePlayerAction(coroutineScope, player, isLoading, error, appSettings, resources, players, message)
    }
    // The context is an extra key because, of the four actions, only this one captures it.
    val onPhoto = remember(coroutineScope, appSettings, resources, context, player) {
      UploadPlayerPictureHandler(coroutineScope, context, player, isLoading, error, appSettings, resources, players, message)
    }
    // The delete action has the same captures as the save action, so the same four keys apply.
    val onDelete = remember(coroutineScope, appSettings, resources, player) {
      DeletePlayerAction(coroutineScope, player, isLoading, error, appSettings, resources, players, message)
    }

    PlayerCard(
      player = player,
      isBusy = isBusy,
      isSelected = isSelected,
      onSelect = onSelect,
      onSave = onSave,
      onPhoto = onPhoto,
      onDelete = onDelete,
    )
  }
}
