/*
 * Exposes check capture to JavaScript as the async function launchMisnapCamera. It maps the mode
 * string to a CheckCaptureMode and launches the activity through MisnapContract. The call resumes
 * with that contract's CheckCaptureOutcome.
 */
package expo.modules.mitek

import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoMitekModule : Module() {

  /**
   * Set inside RegisterActivityContracts, which must run before launchMisnapCamera can use it.
   */
  private lateinit var cameraLauncher: AppContextActivityResultLauncher<CheckCaptureMode, CheckCaptureOutcome>

  override fun definition() = ModuleDefinition {
    Name("ExpoMitek")

    // Any mode other than "back", including an unknown value, falls back to FRONT.
    AsyncFunction("launchMisnapCamera") Coroutine { mode: String ->
      val checkCaptureMode = when (mode) {
        "front" -> CheckCaptureMode.FRONT
        "back" -> CheckCaptureMode.BACK
        else -> CheckCaptureMode.FRONT
      }

      cameraLauncher.launch(checkCaptureMode)
    }

    RegisterActivityContracts {
      cameraLauncher = registerForActivityResult(MisnapContract())
    }
  }
}
