/*
 * Which side of a check to capture, with its capture-mode string.
 */
package expo.modules.mitek

import expo.modules.kotlin.types.Enumerable

enum class CheckCaptureMode(val value: String) : Enumerable {
  FRONT("CheckFront"),
  BACK("CheckBack")
}
