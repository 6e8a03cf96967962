package ru.garnonor.rpisetup

fun PulseController.refreshAfterOperation() {
    // Read the username once and derive the permissions from it.
    username = api.username
    busy = false
    installing = false
    // An empty username disables both permissions, whatever the api reports.
    canInstall = api.canInstall && username.isNotEmpty()
    canManageNetwork = api.canManageNetwork && username.isNotEmpty()
}
