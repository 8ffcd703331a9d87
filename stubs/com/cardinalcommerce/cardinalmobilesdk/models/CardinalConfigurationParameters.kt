// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.cardinalmobilesdk.models

import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalUiType
import com.cardinalcommerce.shared.userinterfaces.UiCustomization
import org.json.JSONArray

/** The session settings that Cardinal.configure takes. */
class CardinalConfigurationParameters {
  var environment = CardinalEnvironment.STAGING
  var requestTimeout = 0
  var challengeTimeout = 0
  var uiType = CardinalUiType.BOTH
  private var uiCustomization: UiCustomization? = null
  private var renderType = JSONArray()

  fun setUICustomization(customization: UiCustomization) {
    uiCustomization = customization
  }

  fun setRenderType(types: JSONArray) {
    renderType = types
  }
}
