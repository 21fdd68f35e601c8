/*
 * Keeps per-socket state: the channel, current protocol, optional WebSocket session, a read buffer
 * and a FIFO of outgoing buffers. queueFrame encodes a final, unmasked WebSocket frame and appends
 * it to that queue. A writer peeks with nextWrite and must call popWrite only once that buffer is
 * drained.
 */
package com.seltato.tinyserver.connection

import kotlin.collections.ArrayDeque
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class HttpConnection(val channel: SocketChannel) {
    enum class Protocol { HTTP, WEBSOCKET }

    var protocol: Protocol = Protocol.HTTP
    var session: WebSocketSession? = null
    var readBuffer: ByteBuffer = ByteBuffer.allocate(16384)
    private val pendingWrites = ArrayDeque<ByteBuffer>()

    /** Queue a complete WebSocket frame. */
    fun queueFrame(opcode: Int, payload: ByteArray = ByteArray(0)) {
        // The length field grows with the payload: 200 bytes gives a 2+2 byte header, and 70000
        // bytes gives a 2+8 byte header.
        val headerSize = when {
            payload.size < 126 -> 2
            payload.size <= 0xFFFF -> 4
            else -> 10
        }
        val frame = ByteBuffer.allocate(headerSize + payload.size)
        frame.put((0x80 or (opcode and 0x0F)).toByte())

        if (payload.size < 126) {
            frame.put(payload.size.toByte())
        } else if (payload.size <= 0xFFFF) {
            frame.put(126.toByte())
            // toShort keeps the low 16 bits, so a length of 65535 is still written big-endian as
            // FF FF.
            frame.putShort(payload.size.toShort())
        } else {
            frame.put(127.toByte())
            frame.putLong(payload.size.toLong())
        }
        frame.put(payload)
        frame.flip()
        queueWrite(frame)
    }

    fun queueWrite(buffer: ByteBuffer) = pendingWrites.addLast(buffer)
    fun nextWrite(): ByteBuffer? = pendingWrites.firstOrNull()
    fun popWrite() {
        if (pendingWrites.isNotEmpty()) pendingWrites.removeFirst()
    }
}
