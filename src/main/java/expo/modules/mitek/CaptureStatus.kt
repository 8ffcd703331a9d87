/*
 * Result states reported for a check capture.
 */
package expo.modules.mitek

import expo.modules.kotlin.types.Enumerable

enum class CaptureStatus(val value: String) : Enumerable {
  SUCCESS("success"),
  ERROR("error"),
  CANCELLED("cancelled")
}
