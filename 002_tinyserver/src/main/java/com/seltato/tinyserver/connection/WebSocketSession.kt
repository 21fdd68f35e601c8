package com.seltato.tinyserver.connection

import kotlin.text.Charsets
import com.seltato.tinyserver.handler.WebsocketHandler
import java.nio.ByteBuffer

/**
 * Wraps a WebSocket connection for sending messages.
 *
 * @property request The HTTP upgrade request
 */
class WebSocketSession(
    val request: HttpRequest,
    private val connection: HttpConnection,
    val handler: WebsocketHandler
) {

    /**
     * Queue a text message to be sent.
     *
     * @param text The message to send
     */
    fun send(text: String) {
        // Opcode 0x1 is a text frame, so the payload must be UTF-8.
        connection.queueFrame(0x1, text.toByteArray(Charsets.UTF_8))
    }

    /** Close the WebSocket connection with a normal closure code. */
    fun close() = close(1000, "Connection closed")

    /**
     * Close the WebSocket connection.
     *
     * @param code Close code (e.g., 1000 for normal, 1002 for protocol error)
     * @param reason Human-readable close reason
     */
    fun close(code: Int, reason: String) {
        val reasonBytes = reason.toByteArray(Charsets.UTF_8)
        // Close payload is a 2-byte big-endian code followed by the UTF-8 reason. The default
        // gives 2 + 17 = 19 bytes.
        val payload = ByteBuffer.allocate(2 + reasonBytes.size)
            .putShort(code.toShort())
            .put(reasonBytes)
            .array()
        // Opcode 0x8 is a close frame. This only queues it.
        connection.queueFrame(0x8, payload)
    }

    /**
     * Access query parameters from the upgrade request.
     */
    fun queryParam(name: String): String? = request.queryParam(name)
}
