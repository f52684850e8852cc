package de.ralvevel.android.features.players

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
import de.ralvevel.android.core.model.BlockedUser
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

class ItemsBlockedUserCard(
  private val items: List<BlockedUser>,
  private val coroutineScope: CoroutineScope,
  private val appSettings: AppSettings,
  private val resources: Resources,
  private val isLoading: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val moderation: MutableState<ModerationUiState>,
  private val message: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Bits 1–2 track the scope: 0b10 means unchanged, 0b100 means changed. The composer is asked
    // only if the caller left them unset.
    if ((changed and 0b0110) == 0) dirty = (if (composer.changed(scope)) 0b0100 else 0b0010) or changed

    // Bits 4–5 track the index the same way.
    if ((changed and 0b0011_0000) == 0) dirty = dirty or (if (composer.changed(index)) 0b0010_0000 else 0b0001_0000)

    // The body is skipped only when the masked flags match the all-unchanged pattern and bit 0 is
    // clear.
    if (composer.shouldExecute((dirty and 0b1001_0011) != 0b1001_0010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // The index must be within items, or this throws.
      val user = items[index]
      composer.startReplaceGroup(-259796911)
      sourceInformation(composer, "CN(blocked)*438@21421L52,435@21293L199:PlayersScreens.kt#w185mn")
      val isBusy = `PlayersScreen$lambda$38`(isLoading)

      sourceInformationMarkerStart(composer, -424018593, "CC(remember):PlayersScreens.kt#9igjgp")
      // The unblock action is rebuilt only when one of these four instances changes. The state
      // holders are not compared.
      val unblockChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(appSettings) or
        composer.changedInstance(resources) or composer.changedInstance(user)
      var onUnblock = composer.rememberedValue()
      // Composer.Empty means no value is stored yet for this slot.
      if (unblockChanged || onUnblock === Composer.Empty) {
        onUnblock = BlockedUserUnblockAction(
          coroutineScope,
          user,
          isLoading,
          error,
          appSettings,
          resources,
          moderation,
          message,
        )
        composer.updateRememberedValue(onUnblock)
      }
      sourceInformationMarkerEnd(composer)

      // The remembered value comes back as Any and is cast to the callback the card expects.
      BlockedUserCard(
        user = user,
        isBusy = isBusy,
        onUnblock = onUnblock as () -> Unit,
        composer = composer,
        changed = BlockedUser.`$stable`,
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
