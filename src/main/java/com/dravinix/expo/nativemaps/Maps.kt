/*
 * Renders a Google Map in Compose from a view model's state flows and draws its location markers.
 * `Maps` collects locations, camera target, zoom, selection, padding and interaction flags. It
 * keeps the camera in a saveable `CameraPositionState` and holds incoming locations back until the
 * map reports it has loaded. It then passes the markers to `MapsContent` and reports
 * gesture-driven camera moves through a callback. The helpers below pick a marker drawable from a
 * location's type and category, and draw either an icon-and-name marker or a pill-shaped rewards
 * marker. The rewards marker's label is shortened to fit and drawn with an outline.
 */
package com.dravinix.expo.nativemaps

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings

@Composable
fun Maps(
  viewModel: MapsViewModel,
  onCameraLocationChange: (Map<String, Any>) -> Unit,
  onMarkerSelected: (Map<String, Any>) -> Unit
) {
  // Each `collectAsState` subscribes this composable to one view model flow, so any emission
  // recomposes the whole map tree.
  val locations by viewModel.locations.collectAsState()
  val cameraLocation by viewModel.cameraLocation.collectAsState()
  val defaultZoom by viewModel.defaultZoom.collectAsState()
  val selectedMarkerId by viewModel.selectedMarkerId.collectAsState()
  val contentPadding by viewModel.contentPadding.collectAsState()
  val usePillAnnotations by viewModel.usePillAnnotations.collectAsState()
  val shouldBlockUserInteraction by viewModel.shouldBlockUserInteraction.collectAsState()
  val enableClustering by viewModel.enableClustering.collectAsState()

  // Held with `remember`, not `rememberSaveable`, so it resets to false when the activity is
  // recreated and the next camera update jumps again.
  var hasMovedInitialCamera by remember { mutableStateOf(false) }
  var isMapLoaded by remember { mutableStateOf(false) }
  // Always holds the latest locations, even before the map has loaded, so they can be shown once
  // loading finishes.
  var pendingMarkers by remember { mutableStateOf<Array<Location>>(emptyArray()) }
  // Keyed on `locations`, so a new list recreates this state as empty until the effect below
  // refills it.
  var displayedMarkers by remember(locations) { mutableStateOf<Array<Location>>(emptyArray()) }

  // These logs run on every recomposition, not only when the values change.
  Log.d("Maps", "Camera location: $cameraLocation")
  Log.d("Maps", "Enable clustering: $enableClustering")



  // The initial position uses only the first target and zoom; the saver keeps the user's camera
  // across recreation, and later target changes go through the effect below.
  val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
    CameraPositionState().apply {
      position = CameraPosition.fromLatLngZoom(cameraLocation, defaultZoom)
    }
  }
  // The first camera update jumps directly; later ones are animated.
  LaunchedEffect(cameraLocation, defaultZoom) {
    // `newLatLng` moves only the target and keeps the current zoom, so a change to `defaultZoom`
    // relaunches the effect without applying the new zoom.
    val update = CameraUpdateFactory.newLatLng(cameraLocation)
    if (!hasMovedInitialCamera) {
      hasMovedInitialCamera = true
      cameraPositionState.move(update)
    } else {
      cameraPositionState.animate(update)
    }
  }

  // Reading the move reason and position in composition subscribes to them, so while a
  // gesture-started move is in progress the callback fires on each recomposition. Latitude and
  // longitude are sent as strings, e.g. "40.7", while zoom is sent as a Float.
  if (cameraPositionState.cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) {
    onCameraLocationChange(
      mapOf(
        "lat" to "${cameraPositionState.position.target.latitude}",
        "lng" to "${cameraPositionState.position.target.longitude}",
        "zoom" to cameraPositionState.position.zoom
      )
    )
  }


  // Markers are only drawn once the map has finished loading.
  LaunchedEffect(locations) {
    pendingMarkers = locations
    if (isMapLoaded) {
      displayedMarkers = locations
    }
  }
  // Covers locations that arrived before `onMapLoaded`: they wait in `pendingMarkers` until this
  // effect copies them over.
  LaunchedEffect(isMapLoaded) {
    if (isMapLoaded) {
      displayedMarkers = pendingMarkers
    }
  }

  // Rebuilt only when the blocking flag flips, so all four gesture settings always switch
  // together.
  val settings = remember(shouldBlockUserInteraction) {
    MapUiSettings(
      scrollGesturesEnabled = !shouldBlockUserInteraction,
      zoomGesturesEnabled = !shouldBlockUserInteraction,
      tiltGesturesEnabled = !shouldBlockUserInteraction,
      scrollGesturesEnabledDuringRotateOrZoom = !shouldBlockUserInteraction
    )
  }

  
  Box(modifier = Modifier.fillMaxSize()) {
    // The four padding values from the view model are plain numbers, converted here to dp.
    GoogleMap(
      modifier = Modifier.fillMaxSize(),
      cameraPositionState = cameraPositionState,
      uiSettings = settings,
      onMapLoaded = { isMapLoaded = true },
      contentPadding = PaddingValues(
        start = contentPadding.start.dp,
        top = contentPadding.top.dp,
        end = contentPadding.end.dp,
        bottom = contentPadding.bottom.dp
      )
    ) {
      // Receives `displayedMarkers`, not the raw locations, so nothing is drawn before the map has
      // loaded.
      MapsContent(
        displayedMarkers,
        selectedMarkerId,
        usePillAnnotations,
        viewModel,
        onMarkerSelected,
        shouldBlockUserInteraction
      )
    }
    // Transparent overlay that swallows all pointer input while interaction is blocked.
    if (shouldBlockUserInteraction) {
      // The `pointerInput(Unit)` key never changes, so the loop runs as long as this Box is
      // composed. It is cancelled when the flag turns false and the Box leaves composition.
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(Color.Transparent)
          .pointerInput(Unit) {
            awaitPointerEventScope {
              while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
              }
            }
          }
      )
    }
  }
}

@Composable
internal fun calculateOffset(name: String): Offset {
  // Measures with the same style and width as the name text in `StandardMarkerContent`, so the
  // line count matches what that marker draws.
  val textMeasurer = rememberTextMeasurer()
  val textStyle = TextStyle(
    color = Color.Black,
    fontSize = 12.sp,
    fontFamily = VaroFonts.nhaasGroteskDsPro
  )
  val maxWidthPx = with(LocalDensity.current) {
    Constants.TextWidth.toPx().toInt()
  }

  // The measurement is cached per name, so recompositions with the same name skip re-measuring.
  val text = remember(name) {
    textMeasurer.measure(
      text = name,
      style = textStyle,
      maxLines = 2,
      constraints = Constraints(maxWidth = maxWidthPx)
    )
  }

  // The text is measured to the two lines the marker shows, so a long name counts two lines.
  val lines = text.lineCount

  // x drops by 0.1 per line: 1 line gives (0.1, 1) and 2 lines give (0.0, 1).
  return Offset(0.2f - (0.1f * lines), 1f)
}

/**
 * Only `LOCAL_OFFER` uses `noTailMarker`, and the no-tail icons have no selected variant. `GAS`
 * has a no-tail icon but no tailed entry, so with a tail it falls to `ic_marker_shop`. Unknown
 * categories give store (no tail) or shop (tailed), and unknown types give shop.
 */
internal fun getMarkerIconResource(isSelected: Boolean, location: Location, noTailMarker: Boolean): Int {
  return when (location.type) {
    "LOCAL_OFFER" -> {
      if (noTailMarker) {
        when (location.marker) {
          "TRAVEL" -> R.drawable.ic_marker_travel_notail
          "ENTERTAINMENT" -> R.drawable.ic_marker_entertainment_notail
          "GAS" -> R.drawable.ic_marker_gas_notail
          "FOOD" -> R.drawable.ic_marker_food_notail
          "MERCHANT" -> R.drawable.ic_marker_store_notail
          "SHOPPING" -> R.drawable.ic_marker_shop_notail
          else -> R.drawable.ic_marker_store_notail
        }
      } else {
        when (location.marker) {
          "TRAVEL" -> if (isSelected) R.drawable.ic_marker_travel_selected else R.drawable.ic_marker_travel
          "ENTERTAINMENT" -> if (isSelected) R.drawable.ic_marker_entertainment_selected else R.drawable.ic_marker_entertainment
          "FOOD" -> if (isSelected) R.drawable.ic_marker_food_selected else R.drawable.ic_marker_food
          "MERCHANT" -> if (isSelected) R.drawable.ic_marker_store_selected else R.drawable.ic_marker_store
          "SHOPPING" -> if (isSelected) R.drawable.ic_marker_shop_selected else R.drawable.ic_marker_shop
          else -> R.drawable.ic_marker_shop
        }
      }
    }
    "WITHDRAWAL" -> if (isSelected) R.drawable.ic_marker_atm_selected else R.drawable.ic_marker_atm
    "DEPOSIT" -> {
      // Comparing with `== true` treats a null flag as not free, giving the ATM icon.
      if (location.isFreeCashDepositLocation == true) {
        if (isSelected) R.drawable.ic_marker_cvs_selected else R.drawable.ic_marker_cvs
      } else {
        if (isSelected) R.drawable.ic_marker_atm_selected else R.drawable.ic_marker_atm
      }
    }
    else -> R.drawable.ic_marker_shop
  }
}

@Composable
internal fun StandardMarkerContent(iconResId: Int, markerName: String) {
  // Icon first, then the name in a fixed `Constants.TextWidth` column, cut with an ellipsis after
  // two lines.
  Row(
    modifier = Modifier.wrapContentSize(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    Image(
      painter = painterResource(id = iconResId),
      contentDescription = null,
      modifier = Modifier.wrapContentSize()
    )

    Text(
      modifier = Modifier
        .width(Constants.TextWidth)
        .padding(start = 4.dp, end = 2.dp)
        .wrapContentHeight()
        .align(Alignment.CenterVertically),
      text = markerName,
      color = Color.Black,
      fontSize = 12.sp,
      fontFamily = VaroFonts.nhaasGroteskDsPro,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2
    )
  }
}

@Composable
fun RewardsMarkerContent(location: Location, isSelected: Boolean) {
  val labelShape = RoundedCornerShape(30.dp)
  // Falls back from cashback to label to empty, skipping blank values. For example, a cashback of
  // "  " with label "5%" shows "5%".
  val amount = location.cashbackAmount?.takeIf { it.isNotBlank() }
    ?: location.label?.takeIf { it.isNotBlank() }
    ?: ""
  // Gas markers use the label for the name line, so a gas label can appear both in the pill and
  // beneath it.
  val markerName = if (location.marker == "GAS") location.label else location.name
  val backgroundColor = if (isSelected) Color(0xFF8C58D0) else Color.White

  Column(
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // The pill is 50–90dp wide and 35dp tall; the shadow is drawn unclipped and is deeper when
    // selected.
    Box(
      modifier = Modifier
        .widthIn(min = 50.dp, max = 90.dp)
        .height(35.dp)
        .shadow(
          elevation = if (isSelected) 16.dp else 14.dp,
          shape = labelShape,
          clip = false
        )
        .background(backgroundColor, labelShape)
        .border(1.dp, backgroundColor, labelShape)
    ) {
      Row(
        modifier = Modifier.padding(start = 2.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Image(
          painter = painterResource(id = getMarkerIconResource(isSelected, location, true)),
          contentDescription = null,
          modifier = Modifier.size(35.dp)
        )

        Text(
          text = amount,
          color = if (isSelected) Color.White else Color(0xFF1C1C1C),
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = VaroFonts.nhaasGroteskDsPro,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
    }

    // The label's `isSelected` flag comes from the gas category, not from selection; in
    // `RewardsMarkerLabel` that flag turns on keeping the trailing dollar amount whole.
    RewardsMarkerLabel(
      text = markerName,
      isSelected = location.marker == "GAS",
      modifier = Modifier.widthIn(max = Constants.TextWidth)
    )
  }
}

@Composable
private fun RewardsMarkerLabel(text: String?, isSelected: Boolean, modifier: Modifier = Modifier) {
  val trimmedText = text?.trim().orEmpty()
  // Blank or null text composes nothing at all.
  if (trimmedText.isBlank()) return

  val textMeasurer = rememberTextMeasurer()
  val maxWidthPx = with(LocalDensity.current) {
    Constants.TextWidth.toPx().toInt()
  }
  val textStyle = TextStyle(
    color = Color(0xFF1C1C1C),
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = VaroFonts.nhaasGroteskDsPro,
    textAlign = TextAlign.Center
  )
  // Matches a dollar sign, optional spaces, digits and an optional two-digit cents part, e.g.
  // "$3.49".
  val primaryAmountRegex = remember { Regex("\\$\\s*\\d+(?:\\.\\d{2})?") }

  // Uses two lines at the fixed text width; `hasVisualOverflow` is set once the text needs more
  // than that.
  fun fitsInTwoLines(value: String): Boolean {
    val result = textMeasurer.measure(
      text = AnnotatedString(value),
      style = textStyle,
      overflow = TextOverflow.Clip,
      maxLines = 2,
      constraints = Constraints(maxWidth = maxWidthPx)
    )
    return !result.hasVisualOverflow
  }

  // When requested, the last dollar amount is kept whole and only the text before it is shortened.
  fun ellipsize(value: String, visibleLength: Int): String {
    if (visibleLength >= value.length) return value
    if (!isSelected) {
      // Plain cut: for example, "Main Street" at length 6 becomes "Main S…".
      return value.take(visibleLength).trimEnd() + "…"
    }

    // Uses the last match; with no dollar amount it falls back to the plain cut.
    val primaryAmountMatch = primaryAmountRegex.findAll(value).lastOrNull()
      ?: return value.take(visibleLength).trimEnd() + "…"
    var amountStart = primaryAmountMatch.range.first
    // Pulls one preceding space into the amount so it stays separated from the shortened prefix.
    if (amountStart > 0 && value[amountStart - 1] == ' ') {
      amountStart -= 1
    }
    // An amount at the very start leaves no prefix to shorten, so the value is returned whole.
    if (amountStart <= 0) return value

    val prefix = value.substring(0, amountStart)
    val primaryAmount = value.substring(amountStart)
    val normalizedPrimaryAmount = if (primaryAmount.startsWith(" ")) {
      primaryAmount
    } else {
      " $primaryAmount"
    }
    // Worked example: "Shell Station $3.49" at length 12 gives amount " $3.49" (6 characters), a
    // budget of 12-6-1=5, and the result "Shell… $3.49".
    val prefixBudget = visibleLength - normalizedPrimaryAmount.length - "…".length
    // With no room for a prefix the result is only the ellipsis and the amount, which may be
    // longer than `visibleLength`.
    if (prefixBudget <= 0) {
      return "…$normalizedPrimaryAmount"
    }

    val ellipsizedPrefix = prefix.take(prefixBudget).trimEnd()
    return if (ellipsizedPrefix.isBlank()) {
      "…$normalizedPrimaryAmount"
    } else {
      ellipsizedPrefix + "…" + normalizedPrimaryAmount
    }
  }

  // Binary search for the longest shortened label that still fits in two lines.
  val displayed = remember(isSelected, trimmedText) {
    // Measuring repeats only when `isSelected` or the text changes.
    if (fitsInTwoLines(trimmedText)) {
      trimmedText
    } else {
      // Searches lengths 0..length. Rounding `mid` up guarantees `low = mid` always advances, so
      // the loop ends when `low == high`. The search relies on shorter candidates fitting whenever
      // longer ones do.
      var low = 0
      var high = trimmedText.length
      var bestLength = 0
      while (low < high) {
        val mid = (low + high + 1) / 2
        val candidate = ellipsize(trimmedText, mid)
        if (fitsInTwoLines(candidate)) {
          bestLength = mid
          low = mid
        } else {
          high = mid - 1
        }
      }
      // Every tested `mid` is at least 1, so `bestLength` stays 0 only when no candidate fit; then
      // a lone ellipsis is shown.
      if (bestLength <= 0) "…" else ellipsize(trimmedText, bestLength)
    }
  }

  RewardsMarkerOutlinedText(
    text = AnnotatedString(displayed),
    modifier = modifier,
    textStyle = textStyle,
    outlineColor = Color.White,
    outlineWidth = with(LocalDensity.current) { 1.75.dp.toPx() }
  )
}

@Composable
private fun RewardsMarkerOutlinedText(
  text: AnnotatedString,
  modifier: Modifier,
  textStyle: TextStyle,
  outlineColor: Color,
  outlineWidth: Float
) {
  // The outline copy differs only in draw style and color, so both Texts lay out identically and
  // overlap exactly at the Box's top-start.
  val outlineStyle = textStyle.copy(
    drawStyle = Stroke(
      width = outlineWidth,
      join = StrokeJoin.Round
    ),
    color = outlineColor
  )

  // The stroked copy is drawn first so the filled text sits on top of its outline.
  Box(modifier = modifier) {
  
    Text(
      text = text,
      maxLines = 2,
      overflow = TextOverflow.Clip,
      style = outlineStyle
    )

    Text(
      text = text,
      maxLines = 2,
      overflow = TextOverflow.Clip,
      style = textStyle
    )
  }
}
