package ru.garnonor.rpisetup

import java.io.File

/** Remembers the downloaded update APK file. */
internal suspend fun setDownloadedApk(model: AppViewModel, file: File?) {
    // Null is accepted and replaces any previously remembered file.
    model.downloadedApk = file
}
