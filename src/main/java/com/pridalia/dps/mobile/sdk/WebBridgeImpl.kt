/*
 * Implements JsBridge for a BridgeFragment and routes each web call either to Bridge.genericTag or
 * to Android UI. fetchTag with a URL opens it in another activity through an intent whose action
 * comes from XorStringUtil; with an empty URL it reports an empty value for the tag instead. The
 * no-argument sessionTimeout builds four texts and asks PermissionHelper to post a request on the
 * fragment. The overload taking a description forwards it to Bridge.genericTag.sessionTag, and it
 * is the only method here marked @JavascriptInterface.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class WebBridgeImpl(val fragment: BridgeFragment) : JsBridge {

    /**
     * Reports an empty string as the value for the given tag.
     */
    override fun fetchTag(tag: String) {
        var string = ""
        Bridge.genericTag.getValue(tag, string)
    }

    /**
     * Each of the four texts passed to PermissionHelper comes from XorStringUtil with its own key.
     * In the branch that stores the fragment, the first key is keyBase - keyOffset = 44 - 30 = 14,
     * and the others are 140, 23 and 2745.
     */
    override fun sessionTimeout() {
        // Texts are kept encoded and decoded on use
        val parseInt = Integer.parseInt("")
        var seedFactor = 5
        val keyBase: Int
        val dialogFragment: BridgeFragment?
        val keyOffset: Int
        val firstStep: Int
        if (parseInt != 0) {
            keyBase = 0
            dialogFragment = null
            keyOffset = 0
            firstStep = 5
        } else {
            dialogFragment = this.fragment
            keyBase = 44
            keyOffset = 30
            firstStep = 3
        }
        val otherMode = 1
        val firstKey: Int
        val firstSeed: Int
        if (firstStep != 0) {
            firstKey = keyBase - keyOffset
            firstSeed = XorStringUtil.randomValue()
        } else {
            firstKey = 1
            firstSeed = 1
        }
        val firstText = XorStringUtil.xorTransform(
            if (firstSeed * 4 % firstSeed != 0) XorStringUtil.xorTransform("", 57) else "",
            firstKey
        )

        val secondStep: Int
        val secondKey: Int
        if (Integer.parseInt("") != 0) {
            secondStep = 8
            secondKey = 1
        } else {
            secondKey = 140
            secondStep = 5
        }
        val secondSeed: Int
        if (secondStep != 0) {
            secondSeed = XorStringUtil.randomValue()
        } else {
            seedFactor = 1
            secondSeed = 1
        }
        val secondText = XorStringUtil.xorTransform(
            if (secondSeed * seedFactor % secondSeed == 0) "" else XorStringUtil.xorTransform("", 38),
            secondKey
        )

        val thirdStep: Int
        val thirdKey: Int
        if (Integer.parseInt("") != 0) {
            thirdStep = 10
            thirdKey = 1
        } else {
            thirdKey = 23
            thirdStep = 4
        }
        val thirdSeed: Int
        val thirdDivisor: Int
        val thirdFactor: Int
        if (thirdStep != 0) {
            thirdSeed = XorStringUtil.randomValue()
            thirdDivisor = thirdSeed
            thirdFactor = 2
        } else {
            thirdSeed = 1
            thirdDivisor = 1
            thirdFactor = 1
        }
        val thirdText = XorStringUtil.xorTransform(
            if (thirdSeed * thirdFactor % thirdDivisor == 0) "" else XorStringUtil.xorTransform("", 8),
            thirdKey
        )

        val fourthStep: Int
        val fourthKey: Int
        if (Integer.parseInt("") != 0) {
            fourthStep = 13
            fourthKey = 1
        } else {
            fourthKey = 2745
            fourthStep = 12
        }
        val fourthSeed: Int
        if (fourthStep != 0) {
            fourthSeed = XorStringUtil.randomValue()
        } else {
            fourthSeed = 1
        }

        // The fragment is dereferenced with !!, and the last argument is the mode, either 2 or
        // otherMode (1) depending on the check.
        PermissionHelper.postPermissionRequest(
            dialogFragment!!,
            firstText,
            secondText,
            thirdText,
            XorStringUtil.xorTransform(
                if (fourthSeed * 4 % fourthSeed != 0) XorStringUtil.xorTransform("", 121) else "",
                fourthKey
            ),
            if (Integer.parseInt("") == 0) 2 else otherMode
        )
    }

    override fun fetchTag(tag: String, urlStr: String) {
        // isBlank() together with length == 0 holds only for the empty string, so a
        // whitespace-only URL takes the else branch and is parsed as a Uri.
        if (urlStr.isBlank() && urlStr.length == 0) {
            val emptyValue = ""
            Bridge.genericTag.getValue(tag, emptyValue)
        } else {
            val seed = XorStringUtil.randomValue()
            val intent =
                Intent(
                    XorStringUtil.xorTransform(if (seed * 5 % seed == 0) "" else XorStringUtil.xorTransform("", 22), 69),
                    Uri.parse(urlStr)
                )

            // startActivity throws ActivityNotFoundException when no app handles the intent, and
            // that is not caught here.
            fragment.startActivity(intent)
        }
    }

    /**
     * Exposed to page JavaScript; passes the description unchanged to
     * Bridge.genericTag.sessionTag.
     */
    @JavascriptInterface
    override fun sessionTimeout(description: String) {
        Bridge.genericTag.sessionTag(description)
    }
}
