/*
 * Lets web content in a BridgeFragment share or print base64-encoded photos, and share plain text,
 * through the system share sheet and PrintHelper. sharePhoto and shareText both feed
 * shareEncodedPhoto. When there is an image, that method writes a PNG copy into the external cache
 * directory. It also inserts a JPEG into the shared pictures collection through
 * saveBitmapToGallery and attaches that content Uri to the share intent. The inserted Uri is kept
 * in pendingUri, and discardPendingUri deletes that row once the chooser launched through
 * shareLauncher returns. printPhoto decodes the same kind of payload and hands the bitmap to a
 * PrintHelper.
 */
package com.pridalia.dps.mobile.sdk

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.print.PrintHelper
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import java.io.File
import java.io.FileOutputStream

class PhotoShareBridge(
    val fragment: BridgeFragment
) : PhotoShareInterface {

    /**
     * Resolved once at construction from requireContext(), so the bridge can only be created while
     * the fragment is attached.
     */
    val resolver: ContentResolver = fragment.requireContext().contentResolver
    /**
     * Content Uri of the latest row inserted by saveBitmapToGallery; it is set before the image
     * bytes are written and read later by discardPendingUri.
     */
    var pendingUri: Uri? = null
    /**
     * Registered in the constructor, since AndroidX requires result registration before the
     * fragment is started; the callback ignores the result code and drops the gallery row however
     * the chooser closed.
     */
    val shareLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            discardPendingUri()
        }

    /**
     * Exposed to page JavaScript; passes the base64 image and the optional text and subject
     * straight to shareEncodedPhoto.
     */
    @JavascriptInterface
    override fun sharePhoto(encoded: String, text: String?, subject: String?) {
        shareEncodedPhoto(encoded, text, subject)
    }

    /**
     * Exposed to page JavaScript; hands the base64 payload to printEncodedPhoto.
     */
    @JavascriptInterface
    override fun printPhoto(encoded: String, jobName: String?, text: String?) {
        printEncodedPhoto(encoded)
    }

    /**
     * encoded keeps its empty default here, so shareEncodedPhoto skips the whole image block and
     * sends only the text and subject extras.
     */
    @JavascriptInterface
    override fun shareText(text: String, subject: String?) {
        shareEncodedPhoto(text = text, subject = subject)
    }

    /**
     * Creates a PrintHelper on the fragment's context, sets fit scaling, decodes the payload with
     * Base64.DEFAULT into a bitmap and prints it under a job name produced by XorStringUtil;
     * nothing here catches a decoding failure, so it reaches the JavaScript caller.
     */
    fun printEncodedPhoto(data: String) {
        val emptyText = ""
        val parseInt = Integer.parseInt("")
        var fallbackText = ""
        val step: Int
        var numberText: String
        if (parseInt != 0) {
            step = 8
            numberText = ""
        } else {
            step = 13
            numberText = ""
        }

        var photoBytes: ByteArray? = null
        val jobHelper: PrintHelper?
        if (step != 0) {
            jobHelper = PrintHelper(fragment.requireContext())
            numberText = ""
        } else {
            jobHelper = null
        }

        val nextStep: Int
        if (Integer.parseInt(numberText) != 0) {
            nextStep = 15
            fallbackText = numberText
        } else {
            // SCALE_MODE_FIT scales the whole image onto the page without cropping.
            jobHelper!!.setScaleMode(PrintHelper.SCALE_MODE_FIT)
            nextStep = 5
        }

        if (Integer.parseInt(if (nextStep == 0) fallbackText else emptyText) == 0) {
            photoBytes = Base64.decode(data, Base64.DEFAULT)
        }
        // decodeByteArray returns null when the bytes are not a supported image format.
        val bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes!!.size)
        val seed = XorStringUtil.randomValue()
        jobHelper!!.printBitmap(
            XorStringUtil.xorTransform(if (seed * 5 % seed == 0) "" else XorStringUtil.xorTransform("", 105), 6),
            bitmap
        )
    }

    /**
     * Builds one share intent, with its action and MIME type produced by XorStringUtil, and
     * optionally attaches an image Uri, text and subject. Any exception in the block, such as bad
     * base64, an undecodable image, a file error or a failed launch, ends in an alert on the
     * fragment instead of reaching JavaScript.
     */
    fun shareEncodedPhoto(
        encoded: String = "",
        text: String?,
        subject: String?
    ) {
        try {
            // Replaces the process-wide VM policy with one built from an empty Builder, which has
            // no checks enabled.
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            val actionSeed = XorStringUtil.randomValue()
            val intent = Intent(
                XorStringUtil.xorTransform(if (actionSeed * 2 % actionSeed == 0) "" else XorStringUtil.xorTransform("", 88), 3)
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val typeSeed = XorStringUtil.randomValue()
            intent.type = XorStringUtil.xorTransform(if (typeSeed * 2 % typeSeed != 0) XorStringUtil.xorTransform("", 34) else "", 74)

            // An empty payload is how shareText reuses this method without an image.
            if (encoded.isNotEmpty()) {
                val photoBytes = Base64.decode(encoded, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size)
                val fileSeed = XorStringUtil.randomValue()
                // If externalCacheDir is null because shared storage is unavailable, File treats
                // the child name as a relative path.
                var photoFile: File? = File(
                    fragment.requireContext().externalCacheDir,
                    File.separator + XorStringUtil.xorTransform(
                        if (fileSeed * 3 % fileSeed != 0) XorStringUtil.xorTransform("", 11) else "",
                        703
                    )
                )
                var flushText: String
                var stream: FileOutputStream?
                val writeStep: Int
                if (Integer.parseInt("") != 0) {
                    flushText = ""
                    stream = null
                    photoFile = null
                    writeStep = 11
                } else {
                    stream = FileOutputStream(photoFile)
                    flushText = ""
                    writeStep = 14
                }
                if (writeStep != 0) {
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream!!)
                    flushText = ""
                } else {
                    stream = null
                }
                if (Integer.parseInt(flushText) == 0) {
                    stream!!.flush()
                }
                stream!!.close()
                // With ownerOnly true, this clears only the owner's read permission on the cache
                // copy.
                photoFile!!.setReadable(false, true)
                val extraSeed = XorStringUtil.randomValue()
                val extraKey = XorStringUtil.xorTransform(if (extraSeed * 5 % extraSeed != 0) XorStringUtil.xorTransform("", 75) else "", 156)
                // The attached extra is the MediaStore Uri, not the cache file.
                // saveBitmapToGallery returns null on failure, so the extra can be null. If the
                // bitmap failed to decode, bitmap!! throws and control moves to the catch block.
                intent.putExtra(extraKey, saveBitmapToGallery(bitmap!!))
                // Asks the platform to grant the receiving app read access to the Uri carried by
                // the intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Extras are added only for non-null, non-empty values, so empty JavaScript arguments
            // leave them out.
            if (text != null && text.isNotEmpty()) {
                val textSeed = XorStringUtil.randomValue()
                intent.putExtra(
                    XorStringUtil.xorTransform(if (textSeed * 3 % textSeed != 0) XorStringUtil.xorTransform("", 2) else "", 3),
                    text
                )
            }
            if (subject != null && subject.isNotEmpty()) {
                val subjectSeed = XorStringUtil.randomValue()
                intent.putExtra(
                    XorStringUtil.xorTransform(if (subjectSeed * 3 % subjectSeed != 0) XorStringUtil.xorTransform("", 88) else "", 212),
                    subject
                )
            }

            val chooserSeed = XorStringUtil.randomValue()
            // Launching through shareLauncher rather than startActivity is what runs
            // discardPendingUri when the chooser returns.
            shareLauncher.launch(
                Intent.createChooser(
                    intent,
                    XorStringUtil.xorTransform(if (chooserSeed * 5 % chooserSeed != 0) XorStringUtil.xorTransform("", 122) else "", -2)
                )
            )
        } catch (e: Exception) {
            // Reports the failure in an alert on the fragment's context, titled with
            // SdkStrings.defaultTitle(), with message and button texts from XorStringUtil; an
            // exception thrown while building this alert is not caught.
            e.printStackTrace()
            var numberText = ""
            var offset = 0
            var buttonSeed = 1
            val dialogStep: Int
            val dialogFragment: DialogFragment?
            if (Integer.parseInt("") != 0) {
                dialogStep = 12
                numberText = ""
                dialogFragment = null
            } else {
                dialogFragment = fragment
                dialogStep = 14
            }
            val heading: String?
            val context: Context?
            if (dialogStep != 0) {
                context = dialogFragment!!.requireContext()
                heading = SdkStrings.defaultTitle()
                numberText = ""
            } else {
                context = null
                heading = null
            }
            val alertStep: Int
            val alertKey: Int
            if (Integer.parseInt(numberText) != 0) {
                alertStep = 15
                alertKey = 1
            } else {
                alertKey = -74
                alertStep = 3
            }
            val alertSeed = if (alertStep != 0) XorStringUtil.randomValue() else 1
            val alertText = XorStringUtil.xorTransform(
                if (alertSeed * 3 % alertSeed == 0) "" else XorStringUtil.xorTransform("", 61),
                alertKey
            )
            val buttonStep: Int
            val flag: Boolean
            if (Integer.parseInt("") != 0) {
                buttonStep = 5
                flag = true
            } else {
                flag = false
                offset = -3
                buttonStep = 8
            }
            val buttonKey: Int
            if (buttonStep != 0) {
                buttonSeed = XorStringUtil.randomValue()
                // The button key is offset + 24, so with offset set to -3 it is 21.
                buttonKey = offset + 24
            } else {
                buttonKey = 1
            }
            AlertHelper.showAlert(
                context!!,
                heading!!,
                alertText,
                flag,
                true,
                XorStringUtil.xorTransform(if (buttonSeed * 3 % buttonSeed != 0) XorStringUtil.xorTransform("", 13) else "", buttonKey)
            )
        }
    }

    /**
     * Inserts an image row into MediaStore.Images.Media.EXTERNAL_CONTENT_URI, writes the bitmap
     * into it as JPEG, then clears the values and updates the row with a single value of 0. Before
     * writing, the row gets four values: a generated name, an encoded value,
     * Environment.DIRECTORY_PICTURES and the integer 1. Returns the row's Uri, or null if any step
     * throws.
     */
    fun saveBitmapToGallery(bitmap: Bitmap): Uri? {
        try {
            var builder = StringBuilder()
            val prefixStep: Int
            val prefixKey: Int
            if (Integer.parseInt("") != 0) {
                prefixStep = 10
                prefixKey = 1
            } else {
                prefixKey = 125
                prefixStep = 15
            }
            val prefixSeed = if (prefixStep != 0) XorStringUtil.randomValue() else 1
            var suffixStep = 2
            val prefix = XorStringUtil.xorTransform(
                if (prefixSeed * 2 % prefixSeed != 0) XorStringUtil.xorTransform("", 106) else "",
                prefixKey
            )
            var valuesText = ""
            var suffixText: String
            if (Integer.parseInt("") != 0) {
                suffixStep = 12
                suffixText = ""
            } else {
                // The name is prefix, then System.currentTimeMillis(), then suffix; for example, a
                // clock reading of 12345 gives prefix + "12345" + suffix. Two saves in the same
                // millisecond therefore produce the same name.
                builder = builder.append(prefix).append(System.currentTimeMillis())
                suffixText = ""
            }
            val suffixKey: Int
            if (suffixStep != 0) {
                suffixKey = 63
                suffixText = ""
            } else {
                suffixKey = 1
            }
            val suffixSeed: Int
            val suffixDivisor: Int
            val suffixFactor: Int
            if (Integer.parseInt(suffixText) != 0) {
                suffixSeed = 1
                suffixDivisor = 1
                suffixFactor = 1
            } else {
                suffixSeed = XorStringUtil.randomValue()
                suffixFactor = 3
                suffixDivisor = suffixSeed
            }
            val suffix = XorStringUtil.xorTransform(
                if (suffixSeed * suffixFactor % suffixDivisor != 0) XorStringUtil.xorTransform("", 100) else "",
                suffixKey
            )
            val valuesStep: Int
            val entryName: String?
            if (Integer.parseInt("") != 0) {
                valuesStep = 4
                valuesText = ""
                entryName = null
            } else {
                entryName = builder.append(suffix).toString()
                valuesStep = 5
            }
            if (valuesStep != 0) {
                valuesText = ""
            }
            val values: ContentValues? = if (Integer.parseInt(valuesText) != 0) null else ContentValues()

            val nameSeed = XorStringUtil.randomValue()
            values!!.put(
                XorStringUtil.xorTransform(if (nameSeed * 3 % nameSeed != 0) XorStringUtil.xorTransform("", 61) else "", 1),
                entryName
            )
            val typeSeed = XorStringUtil.randomValue()
            val typeKey = XorStringUtil.xorTransform(if (typeSeed * 5 % typeSeed == 0) "" else XorStringUtil.xorTransform("", 24), -30)
            val typeValueSeed = XorStringUtil.randomValue()
            values.put(
                typeKey,
                XorStringUtil.xorTransform(if (typeValueSeed * 5 % typeValueSeed == 0) "" else XorStringUtil.xorTransform("", 103), 1215)
            )
            val pathSeed = XorStringUtil.randomValue()
            values.put(
                XorStringUtil.xorTransform(if (pathSeed * 4 % pathSeed != 0) XorStringUtil.xorTransform("", 78) else "", 91),
                Environment.DIRECTORY_PICTURES
            )
            val pendingSeed = XorStringUtil.randomValue()
            values.put(
                XorStringUtil.xorTransform(if (pendingSeed * 3 % pendingSeed == 0) "" else XorStringUtil.xorTransform("", 62), 104),
                1
            )

            val contentResolver: ContentResolver? = if (Integer.parseInt("") != 0) null else resolver
            // insert returns null when the provider refuses the row. In that case no stream is
            // opened and no update runs, and pendingUri!! below throws, which the catch turns into
            // a null return.
            val pictureUri = contentResolver!!.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            // Stored before any bytes are written, so discardPendingUri can remove the row even if
            // a later step fails.
            pendingUri = pictureUri

            val outputStream = pictureUri?.let {
                contentResolver.openOutputStream(it)
            }
            // use closes the stream once the JPEG (quality 100, the maximum) has been written.
            outputStream?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, (if (Integer.parseInt("") != 0) null else it)!!)
            }
            outputStream?.flush()
            outputStream?.close()
            // Clearing first means the update below sends only the single value put next, not the
            // four used at insert.
            values.clear()
            val doneSeed = XorStringUtil.randomValue()
            values.put(
                XorStringUtil.xorTransform(if (doneSeed * 2 % doneSeed != 0) XorStringUtil.xorTransform("", 57) else "", 16),
                0
            )

            // Applies that value to the row just inserted, matching it by Uri with no selection.
            pendingUri?.let {
                (if (Integer.parseInt("") != 0) null else resolver)!!.update(it, values, null, null)
            }
            return pendingUri!!
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Deletes the row named by pendingUri and swallows any failure, including a null Uri;
     * pendingUri is not reset afterwards.
     */
    private fun discardPendingUri() {
        try {
            val contentResolver = resolver
            val uri: Uri? = if (Integer.parseInt("") != 0) null else pendingUri
            contentResolver.delete(uri!!, null, null)
        } catch (e: Exception) {
            // ignore
        }
    }
}
