package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pridalia.dps.mobile.sdk.activity.ZelleContactDetailActivity
import com.pridalia.dps.mobile.sdk.activity.ZelleScanQRActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle
import com.pridalia.dps.mobile.sdk.bridge.view.BridgePopup
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView
import com.pridalia.dps.mobile.sdk.interfaces.GenericTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The bridge's jobs, as far as the first commit lets them run: the bridge fragment's onCreateView stops at
 * Integer.parseInt(""), so it never gets a view and the page never hears back; each call still reaches its handler.
 */
@RunWith(ZelleBridgeTest.Runner::class)
class ZelleBridgeTest {
    /** Loads Build.VERSION_CODES as on a device, with its constants only: getDeviceInfo reads all its fields. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.os.Build\$VERSION_CODES").build()
    }

    private val tags = mutableListOf<String>()
    private val page = mutableListOf<String>()

    private fun zelle() =
        Zelle("Bank", "https://zelle.test/", "inst", "prod", "sso", true, null, null, mapOf("lang" to "en"))

    /** Adds the bridge view as the host activity does and, acting as the page, makes the JavaScript interface. */
    private fun bridge(): Pair<AppCompatActivity, BridgeMessageHandler> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Bridge.genericTag = object : GenericTag {
            override fun sessionTag(name: String) { tags += "session:$name" }
            override fun getValue(name: String, url: String) { tags += "value:$name:$url" }
        }
        var handler: BridgeMessageHandler? = null
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                handler = BridgeMessageHandler(activity, f as BridgeFragment) { page += it }
            }
        }, false)
        val view = Bridge(activity, zelle()).view() as BridgeView
        assertThrows(NumberFormatException::class.java) {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, view).commitNow()
        }
        assertEquals(zelle().url, view.config.url)
        return activity to handler!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launched(activity: Activity) = shadowOf(activity).nextStartedActivityForResult

    @Test
    fun zelleBuildsTheUrlFromItsParts() {
        assertEquals("https://zelle.test/instprodssotruelangen", zelle().url)
        val plain = Zelle("Bank", "https://zelle.test/", "inst", "prod", "sso")
        assertEquals("https://zelle.test/instprodsso", plain.url)
        assertEquals("Bank", plain.appName)
        assertTrue(plain.appData.isEmpty())
    }

    @Test
    fun viewAndPopupHandTheConfigToTheFragment() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val popup = Bridge(activity, zelle()).popup() as BridgePopup
        assertEquals(zelle().url, popup.config.url)
        assertThrows(NumberFormatException::class.java) {
            popup.showNow(activity.supportFragmentManager, "bridge")
        }
    }

    @Test
    fun sessionTagsReachTheHost() {
        val (activity, handler) = bridge()
        handler.fetchTag("tag")
        handler.sessionTimeout("expired")
        assertEquals(listOf("value:tag:", "session:expired"), tags)
        handler.fetchTag("tag", "https://bank.test/help")
        assertEquals(Uri.parse("https://bank.test/help"), shadowOf(activity).nextStartedActivity.data)
        assertThrows(NumberFormatException::class.java) { handler.sessionTimeout() }
    }

    @Test
    fun deviceInfoIsGatheredForThePage() {
        // As on a device, the activity's context has a display (getScreenSize asks for it).
        System.setProperty("robolectric.createActivityContexts", "true")
        try {
            val (_, handler) = bridge()
            handler.getDeviceInfo()
            val looper = shadowOf(Looper.getMainLooper())
            assertTrue(looper.nextScheduledTaskTime.toMillis() > 0)
            // The answer goes a second later and is dropped: the fragment has no view.
            looper.idleFor(Duration.ofSeconds(2))
            assertTrue(page.isEmpty())
        } finally {
            System.clearProperty("robolectric.createActivityContexts")
        }
    }

    @Test
    fun networkAndPermissionChecksRunWithoutAnAnswer() {
        val (activity, handler) = bridge()
        handler.checkPermissions()
        // The network callback is registered; the check after it asks for a service by a hidden (empty) name.
        assertThrows(NullPointerException::class.java) { handler.checkNetworkStatus() }
        // A second check replaces the first one's callback; the fragment's destruction drops it.
        assertThrows(NullPointerException::class.java) { handler.checkNetworkStatus() }
        val connectivity = shadowOf(activity.getSystemService(android.net.ConnectivityManager::class.java))
        assertEquals(1, connectivity.networkCallbacks.size)
        idle()
        assertTrue(page.isEmpty())
        activity.supportFragmentManager.beginTransaction().remove(activity.supportFragmentManager.fragments.single()).commitNow()
        assertEquals(0, connectivity.networkCallbacks.size)
    }

    @Test
    fun oneContactOpensThePickerOnceGranted() {
        val (activity, handler) = bridge()
        shadowOf(activity.application).grantPermissions("")
        handler.getOneContact()
        val pick = launched(activity).intent
        assertEquals("", pick.action)
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.data)
        // The picker's answer waits for the fragment to start, which onCreateView's parseInt("") prevents.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")))
        idle()
        assertNull(launched(activity))
    }

    @Test
    fun withoutPermissionTheCallsAskForTheHiddenPermission() {
        val (_, handler) = bridge()
        for (call in listOf(handler::getContacts, handler::getOneContact, handler::getLocation, { handler.takePhoto(10, 10) })) {
            ShadowDialog.reset()
            call()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The permission's name is a hidden literal: empty, which the request refuses.
            assertThrows(IllegalArgumentException::class.java) { idle() }
        }
    }

    @Test
    fun photosAndScannerAreLaunched() {
        val (activity, handler) = bridge()
        handler.selectFromPhotos(10, 10)
        assertTrue(launched(activity) != null)
        handler.selectQRCodeFromPhotos()
        assertTrue(launched(activity) != null)
        shadowOf(activity.application).grantPermissions("")
        handler.takePhoto(10, 10)
        assertEquals("", launched(activity).intent.action)
        handler.scanQRCode()
        assertEquals(ZelleScanQRActivity::class.java.name, launched(activity).intent.component!!.className)
    }

    @Test
    fun textIsSharedAndPhotosStopAtHiddenNumbers() {
        val (activity, handler) = bridge()
        handler.shareText("hello", "subject")
        val chooser = launched(activity).intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("subject", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(""))
        assertThrows(NumberFormatException::class.java) { handler.sharePhoto("AAAA", null, null) }
        assertThrows(NumberFormatException::class.java) { handler.printPhoto("AAAA", null, null) }
    }

    @Test
    fun dismissPopupRemovesTheBridge() {
        val (activity, handler) = bridge()
        handler.dismissPopup()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentById(android.R.id.content))
    }

    private fun detail() = Robolectric.buildActivity(ZelleContactDetailActivity::class.java).setup().get()

    @Test
    fun contactDetailReturnsTheChosenEntry() {
        val activity = detail()
        activity.setupContactList(arrayListOf("P5551234567", "Eann@bank.test"), "Ann Lee")
        val row = activity.adapter.getView(0, null, activity.binding.contactList)
        val number = row.findViewById<TextView>(R.id.tv_mobile)!!
        assertEquals("5551234567", number.text.toString())
        number.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.hasExtra(""))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contactDetailCancelsByButtonOrBackAndRefusesAShortName() {
        val short = detail()
        short.setupContactList(arrayListOf("P5551234567"), "A")
        short.adapter.getView(0, null, short.binding.contactList).findViewById<TextView>(R.id.tv_mobile)!!.performClick()
        idle()
        assertTrue(!short.isFinishing && ShadowDialog.getLatestDialog().isShowing)

        val cancelled = detail()
        cancelled.binding.cancelButton.performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)

        val back = detail()
        back.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertTrue(back.isFinishing)
    }
}
