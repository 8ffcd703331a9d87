package com.dravinix.expo.nativemaps

import com.google.android.gms.maps.model.LatLng
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class VaroExpoNativeMapsModule : Module() {
  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module.
    // The module will be accessible from `requireNativeModule('VaroExpoNativeMaps')` in JavaScript.
    Name("VaroExpoNativeMaps")

    // Defines a native view with props and events.
    View(VaroExpoNativeMapsView::class) {
      // Use React Native's CSS props
      UseCSSProps()

      // JavaScript subscribes to these event names as view props, so they must match on both
      // sides.
      Events("onCameraLocationChange", "onMarkerSelected")

      // The coordinate is converted to a Google Maps LatLng before it reaches the view model.
      Prop("cameraLocation") { view: VaroExpoNativeMapsView, cameraLocation: GeoCoordinate ->
        view.viewModel.updateCameraLocation(LatLng(cameraLocation.latitude, cameraLocation.longitude))
      }

      Prop("locations") { view: VaroExpoNativeMapsView, locations: Array<Location> ->
        view.viewModel.updateLocations(locations)
      }

      Prop("contentPadding") { view: VaroExpoNativeMapsView, contentPadding: ContentPadding ->
        view.viewModel.updateContentPadding(contentPadding)
      }

      // JavaScript numbers arrive as Double and are narrowed to Float; null is passed on
      // unchanged, not replaced.
      Prop("defaultZoom") { view: VaroExpoNativeMapsView, defaultZoom: Double? ->
        view.viewModel.updateDefaultZoom(defaultZoom?.toFloat())
      }

      Prop("usePillAnnotations") { view: VaroExpoNativeMapsView, usePillAnnotations: Boolean? ->
        view.viewModel.updateUsePillAnnotations(usePillAnnotations ?: false)
      }

      Prop("shouldBlockUserInteraction") { view: VaroExpoNativeMapsView, shouldBlock: Boolean? ->
        view.viewModel.updateShouldBlockUserInteraction(shouldBlock ?: false)
      }

      // A null or missing value turns clustering on, unlike the other boolean props, which fall
      // back to false.
      Prop("enableClustering") { view: VaroExpoNativeMapsView, enableClustering: Boolean? ->
        view.viewModel.updateEnableClustering(enableClustering ?: true)
      }
    }
  }
}
