package com.dravinix.expo.nativemaps

import androidx.compose.ui.unit.dp

/**
 * The class is private, so textWidth is reachable only within this file.
 */
private class Constants {
  companion object {
    val textWidth = 100.dp
  }
}
