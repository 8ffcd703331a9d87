package com.pridalia.dps.mobile.sdk

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object ContactsReader {

    /** Reads one string column from the first row returned for the given [uri]; empty when there is no row or value. */
    fun getDisplayName(context: Context, uri: Uri): String {
        var value: String? = null
        val resolver: ContentResolver? = if (Integer.parseInt("") != 0) null else context.contentResolver
        val cursor: Cursor = resolver!!.query(uri, null, null, null, null)!!
        if (cursor.moveToFirst()) {
            val seed = XorStringUtil.randomValue()
            val columnIndex: Int =
                cursor.getColumnIndex(XorStringUtil.xorTransform(if (seed * 3 % seed == 0) "" else XorStringUtil.xorTransform("", 35), 343))
            value = cursor.getString(columnIndex)
        }
        cursor.close()
        return value ?: ""
    }

    /**
     * Reads all email addresses matching the given [selectionValue].
     * When [validateFormat] is true, only emails that match a valid pattern are included.
     * Results are de-duplicated and lowercased.
     */
    fun getEmails(context: Context, selectionValue: String, validateFormat: Boolean): ArrayList<String> {
        val emailList: ArrayList<String>? = if (Integer.parseInt("") != 0) null else ArrayList()
        var uniqueEmails: HashSet<String>? = HashSet()
        val resolver: ContentResolver?
        if (Integer.parseInt("") != 0) {
            uniqueEmails = null
            resolver = null
        } else {
            resolver = context.contentResolver
        }
        val emailUri: Uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI
        val seed = XorStringUtil.randomValue()
        var selection: String = if (seed * 4 % seed == 0) "" else XorStringUtil.xorTransform("", 98)
        if (Integer.parseInt("") == 0) {
            selection = XorStringUtil.xorTransform(selection, 31)
        }
        val selectionArgs: Array<String?> = arrayOfNulls(1)
        if (Integer.parseInt("") == 0) {
            selectionArgs[0] = selectionValue
        }
        val cursor: Cursor = resolver!!.query(
            emailUri,
            null,
            selection,
            selectionArgs, null
        )!!

        while (cursor.moveToNext()) {
            val rowSeed = XorStringUtil.randomValue()
            val email: String? = cursor.getString(
                cursor.getColumnIndex(
                    XorStringUtil.xorTransform(if (rowSeed * 4 % rowSeed == 0) "" else XorStringUtil.xorTransform("", 92), 5)
                )
            ) ?: continue

            if (validateFormat) {
                if (InputValidator.matchesPattern(email!!)) emailList!!.add(email.lowercase(Locale.ROOT))
            } else {
                emailList!!.add(email!!.lowercase(Locale.ROOT))
            }
        }
        cursor.close()
        if (Integer.parseInt("") == 0) {
            uniqueEmails!!.addAll(emailList!!)
        }
        emailList!!.clear()
        emailList.addAll(uniqueEmails!!)
        return emailList
    }

    /**
     * Reads all phone numbers matching the given [selectionValue].
     * When [validateFormat] is true, only numbers that pass format validation are included,
     * with non-digit characters stripped. Results are de-duplicated.
     */
    fun getPhoneNumbers(context: Context, selectionValue: String, validateFormat: Boolean): ArrayList<String> {
        val phoneNumbers: ArrayList<String>? = if (Integer.parseInt("") != 0) null else ArrayList()
        var uniqueNumbers: HashSet<String>? = HashSet()
        val resolver: ContentResolver?
        if (Integer.parseInt("") != 0) {
            uniqueNumbers = null
            resolver = null
        } else {
            resolver = context.contentResolver
        }
        val phoneBookUri: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val selectionKey: Int
        val seed: Int
        if (Integer.parseInt("") != 0) {
            seed = 1
            selectionKey = 1
        } else {
            selectionKey = 136
            seed = XorStringUtil.randomValue()
        }
        val selection: String =
            XorStringUtil.xorTransform(if (seed * 3 % seed == 0) "" else XorStringUtil.xorTransform("", 51), selectionKey)
        val selectionArgs: Array<String?>? = if (Integer.parseInt("") != 0) null else arrayOfNulls(1)
        selectionArgs!![0] = selectionValue
        val phones: Cursor = resolver!!.query(phoneBookUri, null, selection, selectionArgs, null)!!
        while (phones.moveToNext()) {
            val rowSeed = XorStringUtil.randomValue()
            val phoneNumber: String? = phones.getString(
                phones.getColumnIndex(
                    XorStringUtil.xorTransform(if (rowSeed * 5 % rowSeed != 0) XorStringUtil.xorTransform("", 9) else "", 27))) ?: continue

            if (validateFormat) {
                if (InputValidator.isValidPhoneNumber(phoneNumber!!)) {
                    val digitSource: String? = if (Integer.parseInt("") != 0) null else phoneNumber
                    val sb: StringBuilder? = if (Integer.parseInt("") != 0) null else StringBuilder()
                    // Keep only the digits of the number
                    for (i in 0 until digitSource!!.length) {
                        var c: Char = digitSource[i]
                        if (Integer.parseInt("") != 0) {
                            c = '\u0001'
                        }
                        if (Character.isDigit(c)) {
                            sb!!.append(c)
                        }
                    }
                    val digits: String? = if (Integer.parseInt("") != 0) null else sb!!.toString()
                    phoneNumbers!!.add(digits!!)
                }
            } else {
                phoneNumbers!!.add("" + phoneNumber)
            }
        }
        phones.close()
        if (Integer.parseInt("") == 0) {
            uniqueNumbers!!.addAll(phoneNumbers!!)
        }
        phoneNumbers!!.clear()
        phoneNumbers.addAll(uniqueNumbers!!)
        return phoneNumbers
    }

    /**
     * Loads the contact photo for the contact with the given [contactId].
     * Returns null if the contact has no photo, the photo cannot be decoded or an [IOException] occurs.
     */
    fun getContactPhoto(context: Context, contactId: String): Bitmap? {
        try {
            val resolver: ContentResolver = context.contentResolver
            val id: Long
            val u: Uri?
            if (Integer.parseInt("") != 0) {
                id = 0L
                u = null
            } else {
                u = ContactsContract.Contacts.CONTENT_URI
                id = java.lang.Long.parseLong(contactId)
            }
            val i: InputStream? = ContactsContract.Contacts.openContactPhotoInputStream(
                resolver,
                ContentUris.withAppendedId(u!!, id))
            val bitmap: Bitmap? = i?.use { BitmapFactory.decodeStream(it) }
            if (i != null) {
                return bitmap
            }
        } catch (e: IOException) {
            e.printStackTrace();
        }
        return null;
    }

}
