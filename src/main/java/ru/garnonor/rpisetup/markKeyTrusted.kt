/*
 * Sets the status message asking the user to press install again.
 */
package ru.garnonor.rpisetup

fun PulseController.markKeyTrusted() {
    status = "SSH-ключ сохранён. Нажмите установку ещё раз."
}
