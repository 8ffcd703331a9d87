/*
 * Marks every incoming pointer change as consumed until the gesture coroutine running it is
 * cancelled.
 */
package com.dravinix.expo.nativemaps

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.consumeAllChanges

internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
  // Never returns normally, so only cancelling the awaiting coroutine ends it.
  while (true) {
    val event = awaitPointerEvent()
    event.changes.forEach { it.consumeAllChanges() }
  }
}
