package com.brinotor.kiosk

/** A resolved connection target for one substation. */
sealed class Route {
    abstract val key: String

    data class Bluetooth(val mac: String) : Route() {
        override val key: String get() = "bt:$mac"
    }

    data class Tcp(val ip: String, val port: Int) : Route() {
        override val key: String get() = "tcp:$ip:$port"
    }

    companion object {
        /**
         * Resolve where a job should print for [stationId].
         *
         * The job's own ip/port (when valid) win over the enrolled station's.
         * Returns null if the station isn't enrolled or has no usable target.
         */
        fun forJob(
            cfg: PrinterConfig,
            stationId: Long,
            jobIp: String?,
            jobPort: Int?,
        ): Route? {
            val st = cfg.station(stationId) ?: return null
            return when {
                st.isNetwork() -> {
                    // A blank, invalid or null job ip falls back to the station's ip. A job port
                    // outside 1..65535 falls back to 9100.
                    val ip = jobIp?.trim()?.takeIf { PrinterConfig.isValidIpv4(it) }
                        ?: st.ip.takeIf { PrinterConfig.isValidIpv4(it) }
                    if (ip == null) null
                    else Tcp(ip, jobPort?.takeIf { it in 1..65535 }
                        ?: 9100)
                }
                else -> if (PrinterConfig.isValidMac(st.mac)) Bluetooth(st.mac.uppercase()) else null
            }
        }

        /** The enrolled station's own route. */
        fun forStation(st: TabletStation): Route? = when {
            // Always port 9100. Job overrides apply only in forJob.
            st.isNetwork() -> if (PrinterConfig.isValidIpv4(st.ip)) Tcp(st.ip, 9100) else null
            else -> if (PrinterConfig.isValidMac(st.mac)) Bluetooth(st.mac.uppercase()) else null
        }
    }
}
