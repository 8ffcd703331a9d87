/*
 * Holds six settings plus two string-to-string maps as one data value with generated equality and
 * copy.
 */
package expo.modules.zellesdk

data class ZelleInlineConfig(
  val appName: String,
  val baseUrl: String,
  val instId: String,
  val product: String,
  val ssoKey: String,
  val fiCallback: Boolean,
  val loaderData: HashMap<String, String>,
  val parameters: HashMap<String, String>
)
