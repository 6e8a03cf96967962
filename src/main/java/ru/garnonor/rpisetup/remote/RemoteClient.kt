/*
 * These JSONObject readers return null for a missing or JSON-null key, and optStringOrNull also
 * turns an empty string into null.
 */
package ru.garnonor.rpisetup.remote

import org.json.JSONObject

private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

private fun JSONObject.optBooleanOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null
