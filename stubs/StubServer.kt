// Stand-in for the update server, which can't be had here: serves the files of this folder (stubs/)
// on 127.0.0.1:18089 with the JDK's HTTP server; a path with no file answers 404.
package fr.pelneren.boiteautobyblocmoteur

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object StubServer {
    const val URL = "http://127.0.0.1:18089/"

    private val server by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0).apply {
            createContext("/") { exchange ->
                val file = File("stubs", exchange.requestURI.path.removePrefix("/"))
                val body = if (file.isFile) file.readBytes() else null
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }

    /** Starts the server once; later calls find it running. */
    fun start() = server.address
}
