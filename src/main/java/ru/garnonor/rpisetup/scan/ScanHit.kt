package ru.garnonor.rpisetup.scan

/** Кого нашли и где. */
data class ScanHit(
    val ip: String,
    val port: Int,
    val banner: String,
    val likelyPi: Boolean,
) {
    /** 0 — точно Raspberry, потом остальное по полезности. */
    fun rank(): Int = when {
        ip == "10.0.0.1"                       -> 3
        likelyPi                               -> 0
        NetworkScanner.bannerHasSoftware(banner) -> 1
        else                                   -> 2
    }

    fun address(): String = if (port == 22) ip else "$ip:$port"

    fun description(): String =
        if (banner.isBlank()) address() else "${address()} — ${banner.trim()}"
}
