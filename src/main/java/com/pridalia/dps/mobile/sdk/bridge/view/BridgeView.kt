/*
 * Two forms of BridgeFragment that differ only in the flag passed up: false for the in-activity
 * view, true for the dialog. Each keeps a no-argument constructor for the fragment framework's
 * recreation.
 */
package com.pridalia.dps.mobile.sdk.bridge.view

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig

/** The bridge as a full view, placed in the activity's own container. */
class BridgeView : BridgeFragment {
    constructor() : super()

    constructor(activity: Activity, config: BridgeConfig) : super(activity, config, false)
}

/** The bridge as a dialog sized to the window. */
class BridgePopup : BridgeFragment {
    constructor() : super()

    constructor(activity: Activity, config: BridgeConfig) : super(activity, config, true)
}
