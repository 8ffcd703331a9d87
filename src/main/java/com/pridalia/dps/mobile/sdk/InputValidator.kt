/*
 * Offers stateless input checks: phone number format, name length, one pattern match and whether
 * an image was chosen. isValidPhoneNumber first matches the whole string, then keeps only digits
 * and applies a pattern chosen by their count.
 */
package com.pridalia.dps.mobile.sdk

import android.graphics.Bitmap

object InputValidator
{



    fun isValidPhoneNumber(value: String): Boolean
    {



        if (!Regex(XorStringUtil.xorTransform("", 3127)).matches(value))
        {
            return false
        }

        // Digits keep their order, so "(555) 123-4567" becomes "5551234567".
        val digitsOnly = buildString {
            value.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }



        val digitsOnlyLength = digitsOnly.length == 11 && digitsOnly.startsWith("")

        if (digitsOnlyLength)
        {
            // drop(1) removes the leading digit, leaving ten for the pattern.
            val phoneCode = digitsOnly.drop(1)
            return Regex(XorStringUtil.xorTransform("", -19)).matches(phoneCode)
        }

        if (digitsOnly.length == 10) {
            return Regex(XorStringUtil.xorTransform("", 3)).matches(digitsOnly)
        }

        return false
    }



    fun isValidName(name: String): Boolean
    {
        // length counts untrimmed characters, so "  a" passes with length 3, while all-blank input
        // fails the trim check.
        val length = name.length
        return name.trim().isNotEmpty()
                && length in 2..30
    }

    fun matchesPattern(input: String): Boolean {
        return Regex(XorStringUtil.xorTransform("", 145)).matches(input)
    }

    fun isPresent(selectedImage: Bitmap?): Boolean {
        return selectedImage != null
    }
}
