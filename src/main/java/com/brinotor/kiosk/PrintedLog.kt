package com.brinotor.kiosk

/**
 * Bounded FIFO log of print-job IDs already sent to the printer. Pure (no
 * Android) so it's JVM-testable.
 *
 * Capped so the persisted string can't grow unbounded. Eviction is FIFO
 * (oldest first).
 */
class PrintedLog(private val capacity: Int = 200) {

    private val ids = ArrayDeque<Long>()

    fun contains(id: Long): Boolean = id in ids

    fun add(id: Long) {
        if (id in ids) return
        ids.addLast(id)
        while (ids.size > capacity) ids.removeFirst()
    }

    /** Comma-separated, oldest first — the persisted wire format. */
    fun serialize(): String = ids.joinToString(",")

    companion object {
        /** Parse the persisted comma-separated form, tolerating blanks/garbage. */
        fun parse(text: String?, capacity: Int = 200): PrintedLog {
            val log = PrintedLog(capacity)
            if (text.isNullOrBlank()) return log
            for (tok in text.split(',')) tok.trim().toLongOrNull()?.let(log::add)
            return log
        }
    }
}
