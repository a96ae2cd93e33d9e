package net.torsalor.ghreport.utils

import org.json.JSONObject

/**
 * The value of [key] as a string, without exception: "" when the key is missing or JSON null.
 */
fun JSONObject.getStringWE(key: String): String = if (isNull(key)) "" else optString(key)

@JvmName("getStringWEOf")
fun getStringWE(obj: JSONObject, key: String): String = obj.getStringWE(key)

/**
 * The value of [key] as an int, without exception: 0 when the key is missing, JSON null or not a
 * number.
 */
fun JSONObject.getIntWE(key: String): Int = optInt(key)

@JvmName("getIntWEOf")
fun getIntWE(obj: JSONObject, key: String): Int = obj.getIntWE(key)

/**
 * "" for null or the text "null" (what getString gives for a JSON null), otherwise the string.
 */
fun String?.escapeNullWithEmpty(): String = if (this == null || this == "null") "" else this

@JvmName("escapeNullWithEmptyOf")
fun escapeNullWithEmpty(value: String?): String = value.escapeNullWithEmpty()
