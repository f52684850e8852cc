package de.ralvevel.android.features.players

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

class ItemsPlayerCard(
  private val items: List<Player>,
  private val showListAndDetail: Boolean,
  private val coroutineScope: CoroutineScope,
  private val appSettings: AppSettings,
  private val resources: Resources,
  private val context: Context,
  private val isLoading: MutableState<Boolean>,
  private val selectedPlayer: MutableState<Player?>,
  private val error: MutableState<String?>,
  private val players: MutableState<List<Player>>,
  private val message: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Bits 1–2 track the scope: 0b10 means unchanged, 0b100 means changed. The composer is asked
    // only if the caller left them unset.
    if ((changed and 0b0110) == 0) dirty = changed or (if (composer.changed(scope)) 0b0100 else 0b0010)

    // Bits 4–5 track the index the same way.
    if ((changed and 0b0011_0000) == 0) dirty = dirty or (if (composer.changed(index)) 0b0010_0000 else 0b0001_0000)

    // The body is skipped only when the masked flags match the all-unchanged pattern and bit 0 is
    // clear.
    if (composer.shouldExecute((dirty and 0b1001_0011) != 0b1001_0010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // The index must be within items, or this throws.
      val player = items[index]
      composer.startReplaceGroup(-1384008389)
      sourceInformation(
        composer,
        "CN(player)*447@21796L27,448@21850L121,449@22006L120,450@22155L93,443@21600L663:PlayersScreens.kt#w185mn",
      )
      val isBusy = `PlayersScreen$lambda$38`(isLoading)
      // A card is marked selected only in list-and-detail layout. Matching is by id, so a
      // different Player object with the same id still counts. With no selection this is false.
      val isSelected = showListAndDetail && `PlayersScreen$lambda$23`(selectedPlayer)?.id == player.id

      // The four remember blocks read stored slots in order, so their order must stay fixed across
      // compositions.
      sourceInformationMarkerStart(composer, -44639796, "CC(remember):PlayersScreens.kt#9igjgp")
      // Select captures only the player and the selection holder, so only the player is compared.
      val selectChanged = composer.changedInstance(player)
      var onSelect = composer.rememberedValue()
      if (selectChanged || onSelect === Composer.Empty) {
        onSelect = PlayerSelectAction(player, selectedPlayer)
        composer.updateRememberedValue(onSelect)
      }
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -44637974, "CC(remember):PlayersScreens.kt#9igjgp")
      // The state holders are not compared; only these four instances trigger a rebuild.
      val messageChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(appSettings) or
        composer.changedInstance(resources) or composer.changedInstance(player)
      var onMessage = composer.rememberedValue()
      if (messageChanged || onMessage === Composer.Empty) {
        onMessage = PlayerMessageAction(
          coroutineScope,
          player,
          isLoading,
          error,
          appSettings,
          resources,
          players,
          message,
        )
        composer.updateRememberedValue(onMessage)
      }
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -44632983, "CC(remember):PlayersScreens.kt#9igjgp")
      // This action also captures context, so a new context rebuilds it as well.
      val contextChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(appSettings) or
        composer.changedInstance(resources) or composer.changedInstance(context) or composer.changedInstance(player)
      var onAddAsContext = composer.rememberedValue()
      if (contextChanged || onAddAsContext === Composer.Empty) {
        onAddAsContext = PlayerContextAction(
          coroutineScope,
          context,
          player,
          isLoading,
          error,
          appSettings,
          resources,
          players,
          message,
        )
        composer.updateRememberedValue(onAddAsContext)
      }
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -44628242, "CC(remember):PlayersScreens.kt#9igjgp")
      // The delete action has the same captures as the message action, so the same four checks
      // apply.
      val deleteChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(appSettings) or
        composer.changedInstance(resources) or composer.changedInstance(player)
      var onDelete = composer.rememberedValue()
      if (deleteChanged || onDelete === Composer.Empty) {
        onDelete = PlayerDeleteAction(
          coroutineScope,
          player,
          isLoading,
          error,
          appSettings,
          resources,
          players,
          message,
        )
        composer.updateRememberedValue(onDelete)
      }
      sourceInformationMarkerEnd(composer)

      // Message and context actions are cast to their own classes, because the card takes those
      // types rather than plain () -> Unit.
      PlayerCard(
        player = player,
        isBusy = isBusy,
        isSelected = isSelected,
        onSelect = onSelect as () -> Unit,
        onMessage = onMessage as PlayerMessageAction,
        onAddAsContext = onAddAsContext as PlayerContextAction,
        onDelete = onDelete as () -> Unit,
        composer = composer,
        changed = Player.`$stable`,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
