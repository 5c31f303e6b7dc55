package com.brinotor.kiosk

/** The /24 host range worth probing: the device's own subnet (taken from its
 * own address), skipping itself. Returns empty when the address is not
 * usable IPv4 (the same shape [PrinterConfig.isValidIpv4] accepts) or not
 * RFC1918, so a public or bogus address scans nothing. */
fun subnetHosts(ownIp: String): List<String> {
    if (!PrinterConfig.isValidIpv4(ownIp)) return emptyList()
    val p = ownIp.split('.').map { it.toInt() }
    val private = p[0] == 10 ||
        (p[0] == 172 && p[1] in 16..31) ||
        (p[0] == 192 && p[1] == 168)
    if (!private) return emptyList()
    return (1..254).filter { it != p[3] }.map { "${p[0]}.${p[1]}.${p[2]}.$it" }
}

/** The ack body: job_id, status (FAILED or PRINTED) and the note, cut to 300
 * characters and escaped. */
fun printAckJson(jobId: Long, status: String, note: String): String {
    val s = if (status == "FAILED") "FAILED" else "PRINTED"
    val sb = StringBuilder("{\"job_id\":").append(jobId)
        .append(",\"status\":\"").append(s).append("\",\"note\":\"")
    for (c in note.take(300)) when (c) {
        '"' -> sb.append("\\\"")
        '\\' -> sb.append("\\\\")
        '\n' -> sb.append("\\n")
        '\r' -> sb.append("\\r")
        '\t' -> sb.append("\\t")
        else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
    }
    return sb.append("\"}").toString()
}
