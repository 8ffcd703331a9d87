// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

interface AppContextActivityResultLauncher<I, O> {
  /** Starts the activity and suspends until its result is parsed. */
  suspend fun launch(input: I): O
}

/** The receiver of RegisterActivityContracts, bound to the host activity. */
class AppContextActivityResultCaller(private val activity: ComponentActivity) {
  private var count = 0

  fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>): AppContextActivityResultLauncher<I, O> {
    var pending: Pair<I, CancellableContinuation<O>>? = null
    val key = "expo-" + contract.javaClass.name + "-" + count++
    val launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.StartActivityForResult()) { result ->
      val (input, continuation) = pending ?: return@register
      pending = null
      continuation.resume(contract.parseResult(input, result.resultCode, result.data))
    }
    return object : AppContextActivityResultLauncher<I, O> {
      override suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
        pending = input to continuation
        launcher.launch(contract.createIntent(activity, input))
      }
    }
  }
}
