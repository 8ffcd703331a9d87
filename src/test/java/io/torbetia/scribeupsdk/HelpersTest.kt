/*
 * Checks the package's small helpers: retry delays, JSON to map, URL checks, interceptor
 * serialization and Parcelable lookup on an Intent.
 */
package io.torbetia.scribeupsdk

import android.content.Intent
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.merchant.MerchantInterceptorUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
  @Test
  fun retryDelaysDoubleFromHalfASecond() {
    // Attempt 0 waits 0 ms, and later attempts wait 500 ms doubled per attempt: attempt 4 waits
    // 500 × 2³ = 4000.
    assertEquals(listOf(0L, 500L, 1000L, 4000L), listOf(0, 1, 2, 4).map(::getCurrentDelay))
  }

  @Test
  fun jsonToMapKeepsEachValuesJsonTextAndIsEmptyForAnythingButAnObject() {
    // Each value keeps its JSON text, so a string keeps its quotes; an array or malformed input
    // gives an empty map instead of throwing.
    assertEquals(mapOf("a" to "\"x\"", "n" to "1", "o" to "{\"b\":[true]}"), """{"a":"x","n":1,"o":{"b":[true]}}""".jsonToMap())
    assertEquals(emptyMap<String, String>(), "[1]".jsonToMap())
    assertEquals(emptyMap<String, String>(), "{broken".jsonToMap())
  }

  @Test
  fun onlyHttpAndHttpsUrlsAreValid() {
    assertTrue(isValidURL("https://example.test/a"))
    assertTrue(isValidURL("http://example.test"))
    // Any scheme other than http or https, a missing scheme, or null is rejected.
    assertFalse(isValidURL("ftp://example.test"))
    assertFalse(isValidURL("example.test"))
    assertFalse(isValidURL(null))
  }

  @Test
  fun interceptorBlocksBecomeAJsonArray() {
    // Each default MerchantInterceptorUi serializes to an empty object.
    assertEquals("[{},{}]", jsonStringFromInterceptorBlocks(listOf(MerchantInterceptorUi(), MerchantInterceptorUi())))
  }

  @Test
  fun parcelablesComeBackFromAnIntentOrNull() {
    val intent = Intent().putExtra("error", SubscriptionManagerError(2003, "invalid"))
    assertEquals(SubscriptionManagerError(2003, "invalid"), intent.getParcelableCompat("error", SubscriptionManagerError::class.java))
    // A missing key gives null.
    assertNull(intent.getParcelableCompat("missing", SubscriptionManagerError::class.java))
  }
}
