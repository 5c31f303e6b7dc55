package com.brinotor.kiosk

/**
 * One physical substation (printer) this tablet is paired to.
 */
data class TabletStation(
    val stationId: Long,
    val stationName: String,
    val kind: String,           // KIND_BT | KIND_NET
    val mac: String = "",       // Bluetooth devices
    val ip: String = "",        // Network printers (IPv4)
    val printerName: String = "",
    val language: String = "",
) {
    /** True when the printer language is StarPRNT. */
    val isStar: Boolean get() = language.lowercase().contains("starprnt")
    /**
     * Only the exact lowercase "net" counts. Route treats every other kind as Bluetooth.
     */
    fun isNetwork(): Boolean = kind == KIND_NET

    /** Reason this enrolled station can't be used, or null if it's ready. */
    fun problem(): String? = when {
        // Checks run in order and the first match wins, so a bad id hides address problems.
        stationId <= 0 -> "missing station"
        kind == KIND_BT && !PrinterConfig.isValidMac(mac) -> "invalid printer address"
        kind == KIND_NET && !PrinterConfig.isValidIpv4(ip) -> "invalid network address"
        kind != KIND_BT && kind != KIND_NET -> "unknown printer kind"
        else -> null
    }

    companion object {
        const val KIND_BT = "bt"
        const val KIND_NET = "net"
    }
}
