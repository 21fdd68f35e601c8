/*
 * Starts a real server on a free port and drives it through java.net.http's client: query
 * decoding, a handler throwing IOException, static files with and without SPA fallback, a
 * WebSocket echo and path normalization.
 */
package com.seltato.tinyserver

import com.seltato.tinyserver.connection.HttpResponse
import com.seltato.tinyserver.connection.WebSocketSession
import com.seltato.tinyserver.handler.*
import com.seltato.tinyserver.routing.StaticResourceHandler
import java.io.IOException
import java.net.ServerSocket
import java.net.URI
import java.net.http.*
import java.net.http.HttpResponse.BodyHandlers
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.*

class TinyServerTest {
    // Binds port 0 to get a free port number, then releases it for the server.
    private val port = ServerSocket(0).use { it.localPort }
    private val client = HttpClient.newHttpClient()
    private val static = StaticResourceHandler(javaClass.classLoader, "/static")
    private val closed = CountDownLatch(1)
    // Each test gets a new class instance and so a new server; the "/" route takes every path
    // without its own route.
    private val server = TinyServer(port).route("/", static)
        .route("/hello", HttpHandler { HttpResponse().body("hi " + it.queryParam("name")) })
        .route("/fail", HttpHandler { throw IOException() })
        .route("/ws", object : WebsocketHandler {
            // Replies with the p query parameter of the upgrade request in front of the received
            // text.
            override fun onMessage(session: WebSocketSession, text: String) = session.send(session.queryParam("p") + text)
            override fun onClose(session: WebSocketSession) = closed.countDown()
        }).start()

    // Stops the selector thread, which then closes every connection and the listening socket.
    @AfterTest
    fun stop() = server.stop()

    private fun get(path: String) =
        client.send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).build(), BodyHandlers.ofString())

    @Test
    fun routesToHandlers() {
        assertEquals("hi Ann B", get("/hello?name=Ann+B").body())
        assertEquals(500, get("/fail").statusCode())
    }

    @Test
    fun servesStaticFiles() {
        assertEquals("<h1>home</h1>", get("/").body())
        assertEquals("text/css", get("/app.css").headers().firstValue("Content-Type").get())
        assertEquals(404, get("/a/b").statusCode())
        static.setSpaFallback(true)
        assertEquals("<h1>home</h1>", get("/a/b").body())
    }

    @Test
    fun speaksWebSocket() {
        val reply = CompletableFuture<String>()
        val ws = client.newWebSocketBuilder().buildAsync(URI("ws://localhost:$port/ws?p=echo:"), object : WebSocket.Listener {
            override fun onText(ws: WebSocket, data: CharSequence, last: Boolean) = null.also { reply.complete("$data") }
        }).join()
        // 200 characters exceed 125, so the frame uses the 126 length form with two extra length
        // bytes.
        val text = "x".repeat(200)
        ws.sendText(text, true)
        assertEquals("echo:$text", reply.get(5, SECONDS))
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "")
        // onClose runs when the server closes the connection after echoing the close frame.
        assertTrue(closed.await(5, SECONDS))
    }

    @Test
    fun normalizesPaths() {
        assertEquals("/b/c", normalizePath("/a/../../b//./c"))
    }
}
