package com.dravinix.expo.nativemaps

import androidx.compose.ui.unit.dp

/**
 * The width of a marker's label.
 */
internal class Constants {
  companion object {
    val TextWidth = 100.dp
  }
}
