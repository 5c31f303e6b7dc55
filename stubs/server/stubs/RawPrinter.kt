// Stand-in for a network receipt printer: a raw TCP port on 127.0.0.1 (a real one listens on
// 9100) that keeps the bytes of each connection it takes.
package stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class RawPrinter : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int = server.localPort
    /** What each connection sent, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()

    init {
        thread(isDaemon = true, name = "raw-printer-$port") {
            while (!server.isClosed) {
                try { server.accept().use { received += it.getInputStream().readBytes() } } catch (_: IOException) {}
            }
        }
    }

    /** Closes the port; a later connection to it is refused, like a printer that is off. */
    override fun close() = server.close()
}
