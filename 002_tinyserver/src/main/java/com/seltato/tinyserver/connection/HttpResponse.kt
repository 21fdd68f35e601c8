/*
 * Collects a status, headers in insertion order and a byte body through chained setters, then
 * serializes them into one ByteBuffer for the server's write queue.
 */
package com.seltato.tinyserver.connection

import com.seltato.tinyserver.connection.meta.HttpStatus
import java.nio.ByteBuffer

/** An HTTP response, built by chaining; status 200 unless set. */
class HttpResponse {
    private var status = HttpStatus.OK
    private val headers = linkedMapOf<String, String>()
    private var body = ByteArray(0)

    fun status(status: HttpStatus) = apply { this.status = status }
    fun header(name: String, value: String) = apply { headers[name] = value }
    fun contentType(type: String) = header("Content-Type", type)
    fun body(body: ByteArray) = apply { this.body = body }
    /**
     * Encodes as UTF-8, so Content-Length counts bytes, not characters.
     */
    fun body(text: String) = body(text.toByteArray())

    /** Status line, headers, Content-Length (none on 1xx) and body. */
    fun toBuffer(): ByteBuffer = ByteBuffer.wrap(("HTTP/1.1 ${status.code} ${status.reason}\r\n" +
        headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" } +
        (if (status.code < 200) "" else "Content-Length: ${body.size}\r\n") + "\r\n").toByteArray() + body)
}
