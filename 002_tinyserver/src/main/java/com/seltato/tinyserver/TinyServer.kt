/*
 * Runs an HTTP/1.1 and WebSocket server on one daemon thread that polls a non-blocking selector
 * every 20 ms. Each accepted socket carries an HttpConnection as its key attachment. Its reads go
 * through request() while it speaks HTTP and through frame() after an upgrade, and both queue
 * output on the connection. After each poll, any connection with queued output gains OP_WRITE
 * interest, and write() drains the queue. Dropping OP_READ marks a connection to be closed once
 * its queue is empty.
 */
package com.seltato.tinyserver

import com.seltato.tinyserver.connection.*
import com.seltato.tinyserver.connection.HttpConnection.Protocol
import com.seltato.tinyserver.connection.meta.HttpStatus
import com.seltato.tinyserver.handler.*
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.*
import java.nio.channels.SelectionKey.*
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

/**
 * HTTP and WebSocket server on one java.nio selector thread.
 *
 * A connection that no longer reads is closed once its writes are out.
 */
class TinyServer(private val port: Int) {
    private val routes = HashMap<String, RouteHandler>()
    private val selector = Selector.open()
    @Volatile private var running = true

    /** Registers [handler] for the exact [path]; the route `/` takes every path without one. */
    fun route(path: String, handler: RouteHandler) = apply { routes[path] = handler }

    fun start() = apply {
        ServerSocketChannel.open().bind(InetSocketAddress(port)).configureBlocking(false).register(selector, OP_ACCEPT)
        thread(isDaemon = true) {
            while (running) {
                selector.select(20)
                // The listening socket's key has no attachment, which is how accepts are told
                // apart from connection traffic; accept() may return null, and then nothing is
                // registered.
                for (key in selector.selectedKeys()) try {
                    val conn = key.attachment() as? HttpConnection
                    if (conn == null) (key.channel() as ServerSocketChannel).accept()?.run {
                        configureBlocking(false).register(selector, OP_READ, HttpConnection(this))
                    } else {
                        if (key.isReadable) read(key, conn)
                        if (key.isValid && key.isWritable) write(key, conn)
                    }
                } catch (e: Exception) {
                    // Any exception on a connection closes it and fires onClose, including a
                    // failed require in request() or frame(); the listening key has no attachment,
                    // so it stays open.
                    if (key.attachment() != null) close(key)
                }
                selector.selectedKeys().clear()
                // Checks every key after the pass, so output queued during reads is flushed once
                // the next select reports the socket writable.
                for (key in selector.keys()) if (key.isValid && (key.attachment() as? HttpConnection)?.nextWrite() != null)
                    key.interestOps(key.interestOps() or OP_WRITE)
            }
            selector.keys().forEach(::close)
            selector.close()
        }
    }

    fun stop() {
        running = false
        selector.wakeup()
    }

    private fun close(key: SelectionKey) {
        key.channel().close()
        (key.attachment() as? HttpConnection)?.session?.let { it.handler.onClose(it) }
    }

    private fun read(key: SelectionKey, conn: HttpConnection) {
        val buf = conn.readBuffer
        if (conn.channel.read(buf) < 0) return close(key)
        buf.flip()
        // Keeps parsing while a step reports more to do; request() returns true after an upgrade
        // so that frames arriving in the same read are handled at once.
        while (if (conn.protocol == Protocol.HTTP) request(key, conn, buf) else frame(key, conn, buf)) continue
        // Moves any partial request or frame to the front of the buffer, ready for the next read.
        buf.compact()
    }

    private fun write(key: SelectionKey, conn: HttpConnection) {
        while (true) {
            val buf = conn.nextWrite() ?: break
            conn.channel.write(buf)
            // On a partial write the buffer stays queued and OP_WRITE stays set, so writing
            // resumes when the socket can take more.
            if (buf.hasRemaining()) return
            conn.popWrite()
        }
        // With the queue empty, a connection that stopped reading (an HTTP reply or a close frame)
        // is closed; any other goes back to reading only.
        if (key.interestOps() and OP_READ == 0) close(key) else key.interestOps(OP_READ)
    }

    /** Answers a complete head; true once upgraded. */
    private fun request(key: SelectionKey, conn: HttpConnection, buf: ByteBuffer): Boolean {
        val text = String(buf.array(), 0, buf.limit(), Charsets.ISO_8859_1)
        val end = text.indexOf("\r\n\r\n")
        // With no blank line yet and a full buffer, the head can never fit, so the require throws
        // and the connection is closed.
        if (end < 0) return false.also { require(buf.limit() < buf.capacity()) }
        buf.position(end + 4)
        val request = HttpRequest.parse(text.substring(0, end))
        val handler = routes[request.path] ?: routes["/"]
        val wsKey = request.header("Sec-WebSocket-Key")
        if (handler is WebsocketHandler && wsKey != null && request.header("Upgrade").equals("websocket", true)) {
            // The accept value is the Base64 of SHA-1 over the client key plus the fixed GUID from
            // the WebSocket standard.
            val accept = MessageDigest.getInstance("SHA-1").digest("${wsKey}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray())
            conn.queueWrite(HttpResponse().status(HttpStatus.SWITCHING_PROTOCOLS).header("Upgrade", "websocket")
                .header("Connection", "Upgrade").header("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(accept)).toBuffer())
            conn.protocol = Protocol.WEBSOCKET
            conn.session = WebSocketSession(request, conn, handler).also { handler.onOpen(it) }
            return true
        }
        val response = try {
            (handler as? HttpHandler)?.handle(request) ?: HttpResponse().status(HttpStatus.NOT_FOUND).body("404 Not Found")
        } catch (e: IOException) {
            HttpResponse().status(HttpStatus.INTERNAL_SERVER_ERROR).body("500 Internal Server Error")
        }
        conn.queueWrite(response.header("Connection", "close").toBuffer())
        // OP_WRITE alone drops reading, so write() closes the connection once the reply is sent.
        key.interestOps(OP_WRITE)
        return false
    }

    /** Handles one whole frame; false while incomplete or closing. */
    private fun frame(key: SelectionKey, conn: HttpConnection, buf: ByteBuffer): Boolean {
        val at = buf.position()
        if (buf.remaining() < 2) return false
        val b1 = buf.get(at + 1).toInt() and 0xFF
        val size7 = b1 and 0x7F
        // Example: b1 = 0xFE (mask bit set, length code 126) gives 4 + 4 = 8 header bytes: two
        // fixed, two for the length, four for the mask.
        val head = (if (size7 == 126) 4 else if (size7 == 127) 10 else 2) + (b1 shr 7) * 4
        if (buf.remaining() < head) return false
        val size = if (size7 == 126) buf.getShort(at + 2).toInt() and 0xFFFF else if (size7 == 127) Math.toIntExact(buf.getLong(at + 2)) else size7
        // Payloads above 1 MiB throw, which closes the connection.
        require(size in 0..(1 shl 20))
        if (buf.remaining() < head + size) {
            // A frame larger than the buffer moves the bytes read so far into a new, larger buffer
            // left in write mode for the next read.
            if (head + size > buf.capacity()) conn.readBuffer = ByteBuffer.allocate(head + size).put(buf)
            return false
        }
        // Unmasks by XOR with the four key bytes that end the header, cycling by index mod 4;
        // unmasked frames pass unchanged.
        val payload = ByteArray(size) { (buf.get(at + head + it).toInt() xor if (b1 > 0x7F) buf.get(at + head - 4 + it % 4).toInt() else 0).toByte() }
        buf.position(at + head + size)
        val session = conn.session!!
        when (buf.get(at).toInt() and 0x0F) {
            0x1 -> session.handler.onMessage(session, String(payload, Charsets.UTF_8))
            // A close frame is echoed and reading stops, so write() closes the connection after
            // sending it.
            0x8 -> conn.queueFrame(0x8, payload).also { key.interestOps(OP_WRITE) }
            0x9 -> conn.queueFrame(0xA, payload)
        }
        // Returns false after a close frame, which stops parsing further frames.
        return key.interestOps() and OP_READ != 0
    }
}
