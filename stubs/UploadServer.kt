/*
 * Stand-in of the upload server, given a port and a folder: GET /settings answers its settings.json,
 * POST /upload appends "<key>TAB<body>" to its uploads.jsonl.
 */
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

fun startUploadServer(port: Int, folder: File): HttpServer = HttpServer.create(InetSocketAddress(port), 0).apply {
    createContext("/") { exchange ->
        val key = exchange.requestHeaders.getFirst("X-Api-Key")
        val settings = File(folder, "settings.json")
        var body = ByteArray(0)
        val code = when {
            key == null -> 401
            exchange.requestURI.path == "/settings" && settings.exists() -> 200.also { body = settings.readBytes() }
            exchange.requestMethod == "POST" && exchange.requestURI.path == "/upload" -> 200.also {
                File(folder, "uploads.jsonl").appendText("$key\t${exchange.requestBody.readBytes().decodeToString()}\n")
            }
            else -> 404
        }
        exchange.sendResponseHeaders(code, 0)
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

fun main(args: Array<String>) {
    startUploadServer(args[0].toInt(), File(args[1]).apply { mkdirs() })
}
