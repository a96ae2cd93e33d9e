// Stand-in for the app's backend (which can't be had here): one in-memory server on 127.0.0.1:443 (HTTPS)
// and 127.0.0.1:80 (HTTP) that answers every call in shared/API.md, seeded from stubs/backend/seed.json.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Starts the stand-in once per JVM. Codes it "sends" by email or SMS are appended to the queue in
 * System property "backend.outbox" as "<channel>:<address>:<two_step_id>:<code>"; every request
 * it receives is appended to "backend.log" as "METHOD path".
 */
object Backend {
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty("backend.started") != null) return
            queue("backend.outbox")
            queue("backend.log")
            val store = Store(JSONObject(File("stubs/backend/seed.json").readText()))
            // the address the hosts file gives the app's host names (127.0.0.1)
            val host = InetAddress.getByName("service.example")
            val pool = Executors.newFixedThreadPool(4) { Thread(it, "backend").apply { isDaemon = true } }
            HttpServer.create(InetSocketAddress(host, 80), 0).apply {
                createContext("/") { serve(store, it) }
                executor = pool
                start()
            }
            System.getProperty("stub.serverKeystore")?.let { path ->
                HttpsServer.create(InetSocketAddress(host, 443), 0).apply {
                    httpsConfigurator = HttpsConfigurator(tls(path))
                    createContext("/") { serve(store, it) }
                    executor = pool
                    start()
                }
            }
            System.setProperty("backend.started", "true")
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun queue(name: String): ConcurrentLinkedQueue<String> =
        System.getProperties().computeIfAbsent(name) { ConcurrentLinkedQueue<String>() } as ConcurrentLinkedQueue<String>

    private fun tls(keystore: String): SSLContext {
        val password = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keystore).use { ks.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun serve(store: Store, ex: HttpExchange) {
        val res = try {
            val req = Req(ex)
            queue("backend.log").add("${req.method} ${req.path}")
            synchronized(store) { store.route(req) }
        } catch (e: Exception) {
            message(500, e.toString())
        }
        val bytes = res.body as? ByteArray ?: res.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** A response: [body] is a JSONObject, a JSONArray or bytes of [type]. */
internal class Res(val status: Int, val body: Any = JSONObject(), val type: String = "application/json")

internal fun message(status: Int, text: String) = Res(status, JSONObject().put("message", text))

/** One uploaded file part. */
internal class Upload(val contentType: String, val extension: String, val bytes: ByteArray)

/**
 * A parsed request: the method (Fuel sends PATCH as a POST with X-HTTP-Method-Override), the
 * query string and the url-encoded or multipart form fields, and the file part, if any.
 */
internal class Req(ex: HttpExchange) {
    val method: String = (ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod).uppercase()
    val path: String = ex.requestURI.path
    val fields = HashMap<String, String>()
    var file: Upload? = null
    private val authorization = ex.requestHeaders.getFirst("Authorization").orEmpty()

    init {
        ex.requestURI.rawQuery?.let { urlEncoded(it) }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.startsWith("multipart/form-data")) multipart(body, type.substringAfter("boundary=").substringBefore(';').trim('"'))
        else if (body.isNotEmpty()) urlEncoded(String(body, Charsets.UTF_8))
    }

    operator fun get(name: String): String? = fields[name]

    fun bearer(): String? = authorization.takeIf { it.startsWith("Bearer ") }?.substring(7)

    fun basic(): Pair<String, String>? = authorization.takeIf { it.startsWith("Basic ") }?.let {
        val pair = String(Base64.getDecoder().decode(it.substring(6).trim()), Charsets.UTF_8)
        if (':' in pair) pair.substringBefore(':') to pair.substringAfter(':') else null
    }

    private fun urlEncoded(text: String) = text.split('&').filter { it.isNotEmpty() }.forEach {
        fields[decode(it.substringBefore('='))] = decode(it.substringAfter('=', ""))
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    /** Splits on the boundary; bytes pass through ISO-8859-1 unchanged. */
    private fun multipart(body: ByteArray, boundary: String) {
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName == null) {
                fields[name] = String(content, Charsets.UTF_8)
            } else if (name == "image" && content.isNotEmpty()) {
                val type = Regex("Content-Type:\\s*([^\r\n;]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
                    ?: "application/octet-stream"
                val extension = fileName.substringAfterLast('.', "").ifEmpty { type.substringAfter('/') }
                file = Upload(type, extension, content)
            }
        }
    }
}
