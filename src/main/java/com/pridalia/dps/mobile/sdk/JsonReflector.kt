/*
 * Copies an object's declared fields into a JSONObject of string values by reflection.
 */
package com.pridalia.dps.mobile.sdk

import java.lang.reflect.Field

import org.json.JSONException
import org.json.JSONObject

object JsonReflector {
    @Throws(IllegalAccessException::class, JSONException::class)
    fun toJson(obj: Any): JSONObject {
        // Only the class's own fields are read, private and static ones included; inherited fields
        // are not.
        val fields: Array<Field> = obj::class.java.declaredFields
        val json = JSONObject()
        fields.forEach { field ->
            field.isAccessible = true
            val key = field.name
            val value = java.lang.String.valueOf(field.get(obj))
            if (value != XorStringUtil.xorTransform("", 5)) json.put(key, value)
        }
        return json
    }
}
