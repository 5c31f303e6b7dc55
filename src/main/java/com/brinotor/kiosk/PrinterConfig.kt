package com.brinotor.kiosk

/** A tablet's printing setup: the API host, the shared print secret, the
 * claim and the stations bound to it. */
data class PrinterConfig(
    val host: String,          // the API host
    val secret: String,        // the shared print secret
    val claim: String,         // the claim this tablet is paired under
    val stations: List<TabletStation>,
    val enabled: Boolean = true,
) {
    /** The station with this id, or null. */
    fun station(id: Long): TabletStation? = stations.firstOrNull { it.stationId == id }

    /** The poll URL for all stations in one call; stations in [held] are also
     * listed as `hold`. */
    fun pollUrl(held: Set<Long> = emptySet()): String {
        val ids = stations.joinToString(",") { it.stationId.toString() }
        val hold = stations.filter { it.stationId in held }.joinToString(",") { it.stationId.toString() }
        return "https://$host/inventory/api/print/pending/?stations=$ids" +
            if (hold.isEmpty()) "" else "&hold=$hold"
    }

    /** The ack URL; it carries no station. */
    fun ackUrl(): String = "https://$host/inventory/api/print/ack/"

    /** The first failed host/secret/claim/station invariant, phrased for an
     * operator, or null when the config is valid. */
    fun problem(): String? = when {
        !isAllowedHost(host) -> "host must be a printhub.example address"
        secret.length < 16 -> "missing print secret"
        !CLAIM_RE.matches(claim) -> "missing claim"
        stations.isEmpty() -> "no station"
        else -> stations.firstNotNullOfOrNull { it.problem() }
    }

    /** Adds [st], replacing any station with the same id. */
    fun with(st: TabletStation): PrinterConfig =
        copy(stations = stations.filterNot { it.stationId == st.stationId } + st)

    /** Removes the station with this id; the other stations stay. */
    fun without(id: Long): PrinterConfig =
        copy(stations = stations.filterNot { it.stationId == id })

    /** Persists the config in the format [load] reads. */
    fun save(store: KeyValueStore) = store.putStrings(
        buildMap {
            put(K_HOST, host); put(K_SECRET, secret); put(K_CLAIM, claim)
            put(K_ENABLED, if (enabled) "1" else "0")
            put(K_STATIONS, stations.joinToString(",") { it.stationId.toString() })
            put(K_LEGACY_STATION, null) // clears the legacy single-station key
            for (st in stations) {
                val p = "${st.stationId}."
                put("${p}name", st.stationName); put("${p}kind", st.kind)
                put("${p}mac", st.mac.uppercase()); put("${p}ip", st.ip)
                put("${p}printer", st.printerName); put("${p}lang", st.language)
            }
        },
    )

    companion object {
        private const val K_HOST = "host"
        private const val K_SECRET = "secret"
        private const val K_CLAIM = "claim"
        private const val K_ENABLED = "enabled"
        private const val K_STATIONS = "stations"
        private const val K_TABLET_ID = "tablet_id"
        private const val K_LEGACY_STATION = "station_id"

        private val CLAIM_RE = Regex("[A-Za-z0-9_-]{8,64}")
        private val TABLET_ID_RE = Regex("kt-[0-9a-f]{8}")
        private val MAC_RE = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

        /** This tablet's stable id: the stored one when valid, else a stored
         * claim of the same shape, else a new one made from [random]. The
         * result is persisted. */
        fun tabletId(store: KeyValueStore, random: () -> Int): String {
            store.getString(K_TABLET_ID)?.let { if (TABLET_ID_RE.matches(it)) return it }
            val id = store.getString(K_CLAIM)?.takeIf { TABLET_ID_RE.matches(it) }
                ?: "kt-%08x".format(random())
            store.putStrings(mapOf(K_TABLET_ID to id))
            return id
        }

        /** Only our own API hosts: the shared secret must never be sent
         * anywhere else. A bare host only, with no path, port, userinfo, query or fragment. */
        fun isAllowedHost(host: String): Boolean {
            val h = host.trim().lowercase()
            if (h.isEmpty() || '/' in h || ':' in h || '@' in h || '?' in h || '#' in h) return false
            return h == "printhub.example" || h.endsWith(".printhub.example")
        }

        fun isValidMac(mac: String): Boolean = mac.trim().matches(MAC_RE)

        fun isValidIpv4(ip: String): Boolean =
            ip.trim().split('.').let { p ->
                p.size == 4 && p.all { it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) && it.toInt() in 0..255 }
            }

        /** Loads the persisted config, or null when unconfigured or when any
         * invariant fails. A legacy single-station record (station_id) is
         * read as one station. */
        fun load(store: KeyValueStore): PrinterConfig? {
            val host = store.getString(K_HOST) ?: return null
            val stations = mutableListOf<TabletStation>()
            val listed = store.getString(K_STATIONS)
            if (listed != null) {
                val ids = listed.split(',').mapNotNull { it.trim().toLongOrNull() }
                for (id in ids) {
                    val p = "$id."
                    stations.add(TabletStation(
                        stationId = id,
                        stationName = store.getString("${p}name") ?: "",
                        kind = store.getString("${p}kind") ?: "",
                        mac = store.getString("${p}mac") ?: "",
                        ip = store.getString("${p}ip") ?: "",
                        printerName = store.getString("${p}printer") ?: "",
                        language = store.getString("${p}lang") ?: "",
                    ))
                }
            } else {
                // Legacy single-station record.
                store.getString(K_LEGACY_STATION)?.toLongOrNull()?.let { id ->
                    stations.add(TabletStation(
                        stationId = id,
                        stationName = store.getString("station_name") ?: "",
                        kind = TabletStation.KIND_BT,
                        mac = store.getString("mac") ?: "",
                        printerName = store.getString("printer_name") ?: "",
                        language = store.getString("language") ?: "",
                    ))
                }
            }
            return PrinterConfig(
                host,
                store.getString(K_SECRET) ?: "",
                store.getString(K_CLAIM) ?: "",
                stations,
                store.getString(K_ENABLED) != "0",
            ).takeIf { it.problem() == null }
        }

        /** Persists only the enabled flag, leaving the rest of the pairing as is. */
        fun setEnabled(store: KeyValueStore, on: Boolean) =
            store.putStrings(mapOf(K_ENABLED to if (on) "1" else "0"))
    }
}
