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
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

class ItemsFriendCard(
  private val items: List<FriendUser>,
  private val coroutineScope: CoroutineScope,
  private val appSettings: AppSettings,
  private val resources: Resources,
  private val isLoading: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val friends: MutableState<List<FriendUser>>,
  private val message: MutableState<String?>,
  private val reportingTarget: MutableState<ReportingTarget?>,
  private val blockingTarget: MutableState<BlockingTarget?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Bits 1–2 hold the scope's change state. The composer is asked only when the caller left them
    // unset: 0b10 means unchanged, 0b100 means changed.
    if ((changed and 0b0110) == 0) dirty = (if (composer.changed(scope)) 0b0100 else 0b0010) or changed

    // Bits 4–5 do the same for the index: 0b01_0000 means unchanged, 0b10_0000 means changed.
    if ((changed and 0b0011_0000) == 0) dirty = dirty or (if (composer.changed(index)) 0b0010_0000 else 0b0001_0000)

    // The body is skipped only when the masked flags match the all-unchanged pattern and bit 0 is
    // clear.
    if (composer.shouldExecute((dirty and 0b1001_0011) != 0b1001_0010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // The index must be within items, or this throws.
      val friend = items[index]
      composer.startReplaceGroup(-369262922)
      sourceInformation(
        composer,
        "CN(friend)*427@20740L93,428@20862L62,429@20952L61,424@20623L405:PlayersScreens.kt#w185mn",
      )
      val isBusy = `PlayersScreen$lambda$38`(isLoading)

      // Each remember block reads the next stored slot in turn, so these three blocks must keep
      // this order on every composition.
      sourceInformationMarkerStart(composer, 265186389, "CC(remember):PlayersScreens.kt#9igjgp")
      // The remove action is rebuilt only when one of these four instances changes. The state
      // holders are not compared.
      val removeChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(appSettings) or
        composer.changedInstance(resources) or composer.changedInstance(friend)
      var onRemove = composer.rememberedValue()
      // Composer.Empty means nothing has been stored yet, as on first composition.
      if (removeChanged || onRemove === Composer.Empty) {
        onRemove = FriendRemoveAction(
          coroutineScope,
          friend,
          isLoading,
          error,
          appSettings,
          resources,
          friends,
          message,
        )
        composer.updateRememberedValue(onRemove)
      }
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, 265190262, "CC(remember):PlayersScreens.kt#9igjgp")
      // Report captures only the friend and one state holder, so only the friend is compared.
      val reportChanged = composer.changedInstance(friend)
      var onReport = composer.rememberedValue()
      if (reportChanged || onReport === Composer.Empty) {
        onReport = FriendReportAction(friend, reportingTarget)
        composer.updateRememberedValue(onReport)
      }
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, 265193141, "CC(remember):PlayersScreens.kt#9igjgp")
      // Block has the same captures as report, so the same single check applies.
      val blockChanged = composer.changedInstance(friend)
      var onBlock = composer.rememberedValue()
      if (blockChanged || onBlock === Composer.Empty) {
        onBlock = FriendBlockAction(friend, blockingTarget)
        composer.updateRememberedValue(onBlock)
      }
      sourceInformationMarkerEnd(composer)

      // Remembered values come back as Any and are cast to the callback type the card takes.
      SocialFriendCard(
        friend = friend,
        isBusy = isBusy,
        onRemove = onRemove as () -> Unit,
        onReport = onReport as () -> Unit,
        onBlock = onBlock as () -> Unit,
        composer = composer,
        changed = FriendUser.`$stable`,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Nothing changed, so the previous output for this item is kept.
      composer.skipToGroupEnd()
    }
  }
}
