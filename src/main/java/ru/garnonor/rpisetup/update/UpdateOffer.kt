/*
 * Holds the manifest fields for one newer APK; check builds it and download reads it.
 */
package ru.garnonor.rpisetup.update

data class UpdateOffer(
    val version: String,
    val build: Int,
    val file: String,
    val size: Long,
    val sha256: String,
    val notes: String
)
