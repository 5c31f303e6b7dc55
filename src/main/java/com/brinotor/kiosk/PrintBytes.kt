package com.brinotor.kiosk

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Pure, dependency-free helpers shared by the printer path. No Android APIs,
 * so they're unit-testable on the JVM.
 */
object PrintBytes {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private val INDEX = IntArray(128) { -1 }.also { t ->
        ALPHABET.forEachIndexed { i, c -> t[c.code] = i }
        t['-'.code] = 62 // url-safe variants accepted for robustness
        t['_'.code] = 63
    }

    /**
     * Decode RFC 4648 base64 (standard + url-safe alphabets, optional padding,
     * tolerant of whitespace/newlines).
     */
    fun decodeBase64(text: String): ByteArray {
        val out = ByteArrayOutputStream(text.length * 3 / 4)
        var acc = 0
        var bits = 0
        var padding = false
        for (c in text) {
            if (c == '=') { padding = true; continue }
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') continue
            val v = if (c.code < 128) INDEX[c.code] else -1
            require(v >= 0 && !padding) { "b64 decode: bad character '$c'" }
            acc = ((acc shl 6) or v) and 0xFFFF
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((acc shr bits) and 0xFF)
            }
        }
        // Leftover bits <6 are normal trailing/padding slack; anything more
        // means the caller handed us a truncated/garbled string.
        require(bits < 6) { "b64 decode: truncated input" }
        return out.toByteArray()
    }

    /**
     * Test-print receipt: each of the caller's `lines` is reduced to printable
     * ASCII and terminated by a line feed, framed by header and trailer bytes.
     */
    @Throws(IOException::class)
    fun testPage(star: Boolean, lines: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1b, 0x40))
        for (l in lines) {
            out.write(l.filter { it >= ' ' && it < '\u007f' }.toByteArray(Charsets.US_ASCII))
            out.write(10)
        }
        if (star) {
            out.write(byteArrayOf(0x1b, 0x64, 0x02))
        } else {
            out.write(byteArrayOf(0x1d, 0x56, 0x41, 0x03))
        }
        return out.toByteArray()
    }
}
