package com.brinotor.kiosk

/**
 * Pure scheduling helpers for the native print loop. No Android dependencies,
 * so they're JVM-tested. The loop applies an increasing backoff after
 * consecutive failures and resets to the base cadence on any success.
 */
object PrintTiming {

    /** Steady-state poll cadence while everything is healthy. */
    const val POLL_MS = 3000L

    /**
     * Delay before the next poll, given the count of CONSECUTIVE failures.
     * Schedule:
     *   0 → 3s (base)   1 → 5s   2 → 10s   3 → 20s   4+ → 30s (cap)
     */
    fun backoffMs(failures: Int): Long = when {
        failures <= 0 -> POLL_MS
        failures == 1 -> 5_000L
        failures == 2 -> 10_000L
        failures == 3 -> 20_000L
        else -> 30_000L
    }
}
