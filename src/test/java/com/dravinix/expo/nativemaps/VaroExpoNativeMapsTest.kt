/*
 * Drives the VaroExpoNativeMaps view as JS would. show builds the view through MainActivity's
 * module registry, applies props and makes it the content. Each test then reads the view model's
 * state, the Text semantics Compose draws, or the events recorded on the AppContext for that view.
 * appContext and view are set only by show, so every test calls it before texts or events.
 */
package com.dravinix.expo.nativemaps

import android.view.ViewGroup.LayoutParams
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.google.android.gms.maps.model.LatLng
import com.lanbenex.bank.MainActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The map view as JS uses it: created through the app's module registry, its props set, its events read. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VaroExpoNativeMapsTest {
  /**
   * Launches MainActivity, which gives both the wrapped React delegate that holds the AppContext
   * and the Compose tree the semantics queries read.
   */
  @get:Rule
  val rule = createAndroidComposeRule<MainActivity>()
  private lateinit var appContext: AppContext
  private lateinit var view: VaroExpoNativeMapsView

  /**
   * Builds a location in the shape the JS side sends, with __typename fields on the location and
   * its coordinate. extra is merged last, so it adds keys such as address or label, or replaces a
   * default one.
   */
  private fun place(id: String, name: String, lat: Double, lng: Double, extra: Map<String, Any?> = emptyMap()) = mapOf(
    "id" to id, "name" to name, "type" to "WITHDRAWAL", "__typename" to "Location",
    "coordinate" to mapOf("latitude" to lat, "longitude" to lng, "__typename" to "GeoCoordinate"),
  ) + extra

  /**
   * Creation, props and setContentView all run in one main-thread task. The props are applied
   * before the view is attached, so its first composition already sees them, and waitForIdle lets
   * that composition settle before the test reads anything.
   */
  private fun show(vararg props: Pair<String, Any?>) {
    rule.runOnUiThread {
      appContext = (rule.activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
      view = appContext.createView("VaroExpoNativeMaps", rule.activity) as VaroExpoNativeMapsView
      props.forEach { (name, value) -> appContext.setProp(view, name, value) }
      rule.activity.setContentView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    rule.waitForIdle()
  }

  /**
   * Collects every Text value in the semantics tree in tree order. A node holding several texts
   * contributes each one.
   */
  private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
    .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

  /**
   * Keeps only events with the given name whose source is this very view, checked by identity.
   */
  private fun events(name: String) = appContext.events.filter { it.name == name && it.source === view }

  @Test
  fun propsReachTheViewModelWithTheModuleDefaults() {
    // The three boolean props are sent as null to show the module defaults: false, false and true.
    // The contentPadding doubles 10.0 and 20.0 arrive as whole numbers.
    show(
      "cameraLocation" to mapOf("latitude" to 40.7, "longitude" to -74.0, "__typename" to "GeoCoordinate"),
      "contentPadding" to mapOf("top" to 10.0, "bottom" to 20.0),
      "defaultZoom" to 15.0, "usePillAnnotations" to null, "shouldBlockUserInteraction" to null, "enableClustering" to null,
    )
    val model = view.viewModel
    assertEquals(LatLng(40.7, -74.0), model.cameraLocation.value)
    assertEquals(ContentPadding(top = 10, bottom = 20), model.contentPadding.value)
    assertEquals(15f, model.defaultZoom.value)
    assertFalse(model.usePillAnnotations.value)
    assertFalse(model.shouldBlockUserInteraction.value)
    assertTrue(model.enableClustering.value)
    // Setting defaultZoom back to null restores the default of 13 rather than keeping 15.
    rule.runOnUiThread { appContext.setProp(view, "defaultZoom", null) }
    assertEquals(13f, model.defaultZoom.value)
  }

  @Test
  fun aTappedMarkerIsSelectedAndSentToJs() {
    // The third place has its coordinate key removed, so only Cafe and Bank are drawn. Bank
    // carries a nested address with a city.
    show("locations" to listOf(place("1", "Cafe", 37.7749, -122.4194), place("2", "Bank", 37.78, -122.41, mapOf("address" to mapOf("city" to "Austin", "__typename" to "Address"))), place("3", "Nowhere", 0.0, 0.0) - "coordinate"))
    assertEquals(listOf("Cafe", "Bank"), texts())
    rule.onNodeWithText("Bank").performClick()
    rule.waitForIdle()
    assertEquals("2", view.viewModel.selectedMarkerId.value)
    // The selection event holds the whole location under "location", and the nested address stays
    // a map.
    val location = (events("onMarkerSelected").single().payload as Map<*, *>)["location"] as Map<*, *>
    assertEquals("2", location["id"])
    assertEquals("Bank", location["name"])
    assertEquals("Austin", (location["address"] as Map<*, *>)["city"])
  }

  @Test
  fun aTapIsIgnoredWhileInteractionIsBlocked() {
    // With interaction blocked, neither the tap nor the 200-pixel swipe may select a marker or
    // record any event at all.
    show("shouldBlockUserInteraction" to true, "locations" to listOf(place("1", "Cafe", 37.7749, -122.4194)))
    rule.onNodeWithText("Cafe").performClick()
    rule.onRoot().performTouchInput { swipe(center, center + Offset(-200f, 0f)) }
    rule.waitForIdle()
    assertNull(view.viewModel.selectedMarkerId.value)
    assertTrue(appContext.events.isEmpty())
  }

  @Test
  fun aDragSendsTheNewCameraLocationAndALaterCameraLocationMovesTheCamera() {
    show("cameraLocation" to mapOf("latitude" to 37.7749, "longitude" to -122.4194, "__typename" to "GeoCoordinate"))
    // Setting the first cameraLocation by prop sends no onCameraLocationChange; only a user drag
    // does.
    assertTrue(events("onCameraLocationChange").isEmpty())
    // Swiping 200 pixels left moves the camera east. Longitude rises, latitude stays within
    // 0.0001, and the event reports lat and lng as strings with zoom as the float default 13.
    rule.onRoot().performTouchInput { swipe(center, center + Offset(-200f, 0f)) }
    rule.waitForIdle()
    val camera = events("onCameraLocationChange").last().payload as Map<*, *>
    assertEquals(37.7749, (camera["lat"] as String).toDouble(), 0.0001)
    assertTrue((camera["lng"] as String).toDouble() > -122.4194)
    assertEquals(13f, camera["zoom"])
    // A later cameraLocation moves the camera there: the next drag starts from it.
    rule.runOnUiThread { appContext.setProp(view, "cameraLocation", mapOf("latitude" to 40.7, "longitude" to -74.0, "__typename" to "GeoCoordinate")) }
    rule.waitForIdle()
    rule.onRoot().performTouchInput { swipe(center, center + Offset(-200f, 0f)) }
    rule.waitForIdle()
    // The drag after the new cameraLocation reports a latitude near 40.7, showing that the prop
    // moved the camera.
    assertEquals(40.7, ((events("onCameraLocationChange").last().payload as Map<*, *>)["lat"] as String).toDouble(), 0.01)
  }

  @Test
  fun pillLabelsAreCutToTwoLinesKeepingAGasAmountWholeAndBlankNamesShowNone() {
    val long = "Very Long Merchant Name With Many Words That Cannot Fit"
    // Pill labels: a short name "Deli" must appear as two Text entries. The long name is shortened
    // to a prefix ending in "…". The gas label keeps "$3.50" whole after its cut text. The blank
    // names "" and "  " draw no name, and "2%" is drawn once.
    show(
      "usePillAnnotations" to true,
      "locations" to listOf(
        place("1", "Deli", 37.7749, -122.4194, mapOf("cashbackAmount" to "5%")),
        place("2", long, 37.78, -122.41, mapOf("cashbackAmount" to "3%")),
        place("3", "", 37.77, -122.42, mapOf("marker" to "GAS", "label" to "Shell Station On The Long Highway Road $3.50")),
        place("4", "  ", 37.76, -122.43, mapOf("label" to "2%")),
      ),
    )
    val labels = texts()
    assertEquals(2, labels.count { it == "Deli" })
    val cut = labels.filter { it.endsWith("…") }.distinct().single()
    assertTrue(cut.length < long.length && long.startsWith(cut.dropLast(1)))
    val gas = labels.filter { it.endsWith("… \$3.50") }.distinct().single()
    assertTrue("Shell Station On The Long Highway Road".startsWith(gas.removeSuffix("… \$3.50")))
    assertEquals(1, labels.count { it == "2%" })
  }

  @Test
  fun markerIconsFollowTypeKindAndSelection() {
    // Builds a Location with only type, marker and the free flag set, every other constructor
    // argument null. It then asks getMarkerIconResource for the icon, given selection and whether
    // the tail is dropped.
    fun icon(type: String?, marker: String? = null, free: Boolean? = null, selected: Boolean = false, noTail: Boolean = false) =
      getMarkerIconResource(selected, Location(null, null, null, type, null, null, null, null, null, null, null, null, marker, free, "Location"), noTail)
    // Expected icons: a selected FOOD offer gets food_selected, while a selected GAS offer gets
    // shop, and an unselected GAS offer without tail gets gas_notail. A selected WITHDRAWAL gets
    // atm_selected. A DEPOSIT gets cvs when free is true and atm when it is null. A missing type
    // falls back to shop.
    assertEquals(R.drawable.ic_marker_food_selected, icon("LOCAL_OFFER", "FOOD", selected = true))
    assertEquals(R.drawable.ic_marker_shop, icon("LOCAL_OFFER", "GAS", selected = true))
    assertEquals(R.drawable.ic_marker_gas_notail, icon("LOCAL_OFFER", "GAS", noTail = true))
    assertEquals(R.drawable.ic_marker_atm_selected, icon("WITHDRAWAL", selected = true))
    assertEquals(R.drawable.ic_marker_cvs, icon("DEPOSIT", free = true))
    assertEquals(R.drawable.ic_marker_atm, icon("DEPOSIT", free = null))
    assertEquals(R.drawable.ic_marker_shop, icon(null))
  }
}
